package unnamed;

import android.content.SharedPreferences;

/**
 * SettingsStore over SharedPreferences. The interface's getter and setter names are crossed: each
 * logical value has one key and is written and read through the names noted at its key.
 */
public class PreferencesSettingsStore implements SettingsStore {
    // setAvatarUrl, saveProfile 2nd -> getPhone
    private static final String KEY_USER_HASH = "user_hash";
    // setPhone, saveProfile 3rd -> getEmail
    private static final String KEY_AVATAR_URL = "avatar_url";
    // setUserName, saveProfile 4th -> getCity
    private static final String KEY_NICK = "nick";
    // setUserId, saveProfile 5th -> getUserType
    private static final String KEY_AGE = "age";
    // saveProfile 6th -> getMyLocaCount
    private static final String KEY_SEX = "sex";
    // setEmail, saveProfile 7th -> getAvatarUrl
    private static final String KEY_BIRTHDAY = "birthday";
    // setCity, saveProfile 1st -> getAccessToken
    private static final String KEY_LOGIN_EMAIL = "login_email";
    // setAccessToken -> getUserName
    private static final String KEY_PUSH_TOKEN = "push_token";
    // setVibrationEnabled -> isLogged
    private static final String KEY_PUSH_TOKEN_SENT = "push_token_sent";
    // setUserType -> getUserId
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    // setSoundEnabled -> isFirstRun
    private static final String KEY_FACEBOOK_LOGIN = "facebook_login";
    // setLocationEnabled -> isPremium
    private static final String KEY_TIPS_DISABLED = "tips_disabled";
    // setNotificationsEnabled -> isLocationEnabled
    private static final String KEY_TUTORIAL_SHOWN = "tutorial_shown";
    // setAlarmEnabled -> isNotificationsEnabled
    private static final String KEY_NEW_USER_NOTIFICATION = "new_user_notification";
    private static final String KEY_LAST_UPDATE = "last_update";

    private final SharedPreferences preferences;

    public PreferencesSettingsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean isLogged() {
        return preferences.getBoolean(KEY_PUSH_TOKEN_SENT, false);
    }

    @Override
    public boolean isFirstRun() {
        return preferences.getBoolean(KEY_FACEBOOK_LOGIN, false);
    }

    @Override
    public boolean isPremium() {
        return preferences.getBoolean(KEY_TIPS_DISABLED, false);
    }

    @Override
    public boolean isNotificationsEnabled() {
        return preferences.getBoolean(KEY_NEW_USER_NOTIFICATION, true);
    }

    @Override
    public boolean isLocationEnabled() {
        return preferences.getBoolean(KEY_TUTORIAL_SHOWN, false);
    }

    @Override
    public int getUserType() {
        return preferences.getInt(KEY_AGE, 0);
    }

    @Override
    public int getUserId() {
        return preferences.getInt(KEY_LAUNCH_COUNT, 0);
    }

    @Override
    public int getMyLocaCount() {
        return preferences.getInt(KEY_SEX, 0);
    }

    @Override
    public String getUserName() {
        return preferences.getString(KEY_PUSH_TOKEN, null);
    }

    @Override
    public String getEmail() {
        return preferences.getString(KEY_AVATAR_URL, null);
    }

    @Override
    public String getPhone() {
        return preferences.getString(KEY_USER_HASH, null);
    }

    @Override
    public String getCity() {
        // Callers call isEmpty() on it, so the default is "" rather than null.
        return preferences.getString(KEY_NICK, "");
    }

    @Override
    public String getAvatarUrl() {
        return preferences.getString(KEY_BIRTHDAY, null);
    }

    @Override
    public long getLastUpdate() {
        return preferences.getLong(KEY_LAST_UPDATE, 0L);
    }

    @Override
    public void setUserType(int userType) {
        preferences.edit().putInt(KEY_LAUNCH_COUNT, userType).apply();
    }

    @Override
    public void setUserId(int userId) {
        preferences.edit().putInt(KEY_AGE, userId).apply();
    }

    @Override
    public void setAccessToken(String accessToken) {
        preferences.edit().putString(KEY_PUSH_TOKEN, accessToken).apply();
    }

    @Override
    public String getAccessToken() {
        return preferences.getString(KEY_LOGIN_EMAIL, null);
    }

    @Override
    public void setUserName(String userName) {
        preferences.edit().putString(KEY_NICK, userName).apply();
    }

    @Override
    public void setEmail(String email) {
        preferences.edit().putString(KEY_BIRTHDAY, email).apply();
    }

    @Override
    public void setPhone(String phone) {
        preferences.edit().putString(KEY_AVATAR_URL, phone).apply();
    }

    @Override
    public void setCity(String city) {
        preferences.edit().putString(KEY_LOGIN_EMAIL, city).apply();
    }

    @Override
    public void setAvatarUrl(String avatarUrl) {
        preferences.edit().putString(KEY_USER_HASH, avatarUrl).apply();
    }

    @Override
    public void setLastUpdate(long lastUpdate) {
        preferences.edit().putLong(KEY_LAST_UPDATE, lastUpdate).apply();
    }

    @Override
    public void setAlarmEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_NEW_USER_NOTIFICATION, enabled).apply();
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FACEBOOK_LOGIN, enabled).apply();
    }

    @Override
    public void setVibrationEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_PUSH_TOKEN_SENT, enabled).apply();
    }

    @Override
    public void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_TUTORIAL_SHOWN, enabled).apply();
    }

    @Override
    public void setLocationEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_TIPS_DISABLED, enabled).apply();
    }

    /**
     * Order: login e-mail, user hash, avatar URL, nick, age, sex, birthday.
     */
    @Override
    public void saveProfile(String first, String second, String third, String fourth, int firstNumber, int secondNumber, String fifth) {
        preferences.edit()
                .putString(KEY_LOGIN_EMAIL, first)
                .putString(KEY_USER_HASH, second)
                .putString(KEY_AVATAR_URL, third)
                .putString(KEY_NICK, fourth)
                .putInt(KEY_AGE, firstNumber)
                .putInt(KEY_SEX, secondNumber)
                .putString(KEY_BIRTHDAY, fifth)
                .apply();
    }

    @Override
    public void clear() {
        preferences.edit().clear().apply();
    }
}
