/*
 * Contract for persisted user settings: profile fields (login email, user hash, avatar URL, nick,
 * age, sex, birthday), the push token and whether it was sent, launch count, last update time, and
 * on/off flags for login type, tips, tutorial and new-user notifications. saveProfile takes the
 * profile fields in one call, and clear is declared for wiping. Storage and defaults belong to the
 * implementation.
 */
package unnamed;

public interface SettingsStore {
   boolean isPushTokenSent();

   boolean isFacebookLogin();

   boolean isTipsDisabled();

   boolean isNewUserNotificationEnabled();

   boolean isTutorialShown();

   int getAge();

   int getLaunchCount();

   int getSex();

   String getPushToken();

   String getAvatarUrl();

   String getUserHash();

   String getNick();

   String getBirthday();

   long getLastUpdate();

   void setLaunchCount(int launchCount);

   void setAge(int age);

   void setPushToken(String pushToken);

   String getLoginEmail();

   void setNick(String nick);

   void setBirthday(String birthday);

   void setAvatarUrl(String avatarUrl);

   void setLoginEmail(String loginEmail);

   void setUserHash(String userHash);

   void setLastUpdate(long lastUpdate);

   void setNewUserNotificationEnabled(boolean enabled);

   void setFacebookLogin(boolean enabled);

   void setPushTokenSent(boolean enabled);

   void setTutorialShown(boolean enabled);

   void setTipsDisabled(boolean enabled);

   void saveProfile(String loginEmail, String userHash, String avatarUrl, String nick, int age, int sex, String birthday);

   void clear();
}
