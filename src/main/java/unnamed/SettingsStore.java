package unnamed;

/**
 * Per-user settings and profile storage; clear() is meant to drop every stored value at once.
 */
public interface SettingsStore {
   boolean isLogged();

   boolean isFirstRun();

   boolean isPremium();

   boolean isNotificationsEnabled();

   boolean isLocationEnabled();

   int getUserType();

   int getUserId();

   int getMyLocaCount();

   String getUserName();

   String getEmail();

   String getPhone();

   String getCity();

   String getAvatarUrl();

   long getLastUpdate();

   void setUserType(int userType);

   void setUserId(int userId);

   void setAccessToken(String accessToken);

   String getAccessToken();

   void setUserName(String userName);

   void setEmail(String email);

   void setPhone(String phone);

   void setCity(String city);

   void setAvatarUrl(String avatarUrl);

   void setLastUpdate(long lastUpdate);

   void setAlarmEnabled(boolean enabled);

   void setSoundEnabled(boolean enabled);

   void setVibrationEnabled(boolean enabled);

   void setNotificationsEnabled(boolean enabled);

   void setLocationEnabled(boolean enabled);

   /**
    * Seven values in a fixed order, five strings and two ints; callers must match the positional
    * order, since the parameter names carry no meaning.
    */
   void saveProfile(String first, String second, String third, String fourth, int firstNumber, int secondNumber, String fifth);

   void clear();
}
