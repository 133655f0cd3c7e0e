/*
 * Stores the app's profile, push and flag settings in the SharedPreferences it is given, each
 * value under its own key. Every getter returns a fixed default when the key is absent. Every
 * setter opens its own editor and calls apply(), so the new value is readable at once while the
 * disk write finishes in the background. saveProfile writes seven profile values in one editor.
 * clear empties the whole preferences file.
 */
package unnamed;

import android.content.SharedPreferences;

/**
 * SettingsStore over SharedPreferences, one key per value.
 */
public class PreferencesSettingsStore implements SettingsStore {
    /**
     * These strings are the keys on disk; renaming one makes an existing install read that value
     * back as its default.
     */
    private static final String KEY_USER_HASH = "user_hash";
    private static final String KEY_AVATAR_URL = "avatar_url";
    private static final String KEY_NICK = "nick";
    private static final String KEY_AGE = "age";
    private static final String KEY_SEX = "sex";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_LOGIN_EMAIL = "login_email";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_PUSH_TOKEN_SENT = "push_token_sent";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FACEBOOK_LOGIN = "facebook_login";
    private static final String KEY_TIPS_DISABLED = "tips_disabled";
    private static final String KEY_TUTORIAL_SHOWN = "tutorial_shown";
    private static final String KEY_NEW_USER_NOTIFICATION = "new_user_notification";
    private static final String KEY_LAST_UPDATE = "last_update";

    /**
     * Every read and write in this class goes through this one instance.
     */
    private final SharedPreferences preferences;

    public PreferencesSettingsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean isPushTokenSent() {
        // false until setPushTokenSent(true) has been stored.
        return preferences.getBoolean(KEY_PUSH_TOKEN_SENT, false);
    }

    @Override
    public boolean isFacebookLogin() {
        return preferences.getBoolean(KEY_FACEBOOK_LOGIN, false);
    }

    @Override
    public boolean isTipsDisabled() {
        return preferences.getBoolean(KEY_TIPS_DISABLED, false);
    }

    @Override
    public boolean isNewUserNotificationEnabled() {
        // This flag defaults to true, so the notification is on until turned off; the other flags
        // here default to false.
        return preferences.getBoolean(KEY_NEW_USER_NOTIFICATION, true);
    }

    @Override
    public boolean isTutorialShown() {
        return preferences.getBoolean(KEY_TUTORIAL_SHOWN, false);
    }

    @Override
    public int getAge() {
        // Returns 0 when no age was saved, as getLaunchCount and getSex do for their keys.
        return preferences.getInt(KEY_AGE, 0);
    }

    @Override
    public int getLaunchCount() {
        return preferences.getInt(KEY_LAUNCH_COUNT, 0);
    }

    @Override
    public int getSex() {
        return preferences.getInt(KEY_SEX, 0);
    }

    @Override
    public String getPushToken() {
        // null until a token is stored, so callers must handle a missing token.
        return preferences.getString(KEY_PUSH_TOKEN, null);
    }

    @Override
    public String getAvatarUrl() {
        return preferences.getString(KEY_AVATAR_URL, null);
    }

    @Override
    public String getUserHash() {
        // null until setUserHash or saveProfile has written it.
        return preferences.getString(KEY_USER_HASH, null);
    }

    @Override
    public String getNick() {
        // Callers call isEmpty() on it, so the default is "" rather than null.
        return preferences.getString(KEY_NICK, "");
    }

    @Override
    public String getBirthday() {
        return preferences.getString(KEY_BIRTHDAY, null);
    }

    @Override
    public long getLastUpdate() {
        // 0L means no update time has been stored.
        return preferences.getLong(KEY_LAST_UPDATE, 0L);
    }

    @Override
    public void setLaunchCount(int launchCount) {
        // apply() makes the value visible to the getters at once; the disk write is not awaited.
        preferences.edit().putInt(KEY_LAUNCH_COUNT, launchCount).apply();
    }

    @Override
    public void setAge(int age) {
        preferences.edit().putInt(KEY_AGE, age).apply();
    }

    @Override
    public void setPushToken(String pushToken) {
        preferences.edit().putString(KEY_PUSH_TOKEN, pushToken).apply();
    }

    @Override
    public String getLoginEmail() {
        return preferences.getString(KEY_LOGIN_EMAIL, null);
    }

    @Override
    public void setNick(String nick) {
        preferences.edit().putString(KEY_NICK, nick).apply();
    }

    @Override
    public void setBirthday(String birthday) {
        preferences.edit().putString(KEY_BIRTHDAY, birthday).apply();
    }

    @Override
    public void setAvatarUrl(String avatarUrl) {
        preferences.edit().putString(KEY_AVATAR_URL, avatarUrl).apply();
    }

    @Override
    public void setLoginEmail(String loginEmail) {
        preferences.edit().putString(KEY_LOGIN_EMAIL, loginEmail).apply();
    }

    @Override
    public void setUserHash(String userHash) {
        preferences.edit().putString(KEY_USER_HASH, userHash).apply();
    }

    @Override
    public void setLastUpdate(long lastUpdate) {
        preferences.edit().putLong(KEY_LAST_UPDATE, lastUpdate).apply();
    }

    @Override
    public void setNewUserNotificationEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_NEW_USER_NOTIFICATION, enabled).apply();
    }

    @Override
    public void setFacebookLogin(boolean enabled) {
        preferences.edit().putBoolean(KEY_FACEBOOK_LOGIN, enabled).apply();
    }

    @Override
    public void setPushTokenSent(boolean enabled) {
        preferences.edit().putBoolean(KEY_PUSH_TOKEN_SENT, enabled).apply();
    }

    @Override
    public void setTutorialShown(boolean enabled) {
        preferences.edit().putBoolean(KEY_TUTORIAL_SHOWN, enabled).apply();
    }

    @Override
    public void setTipsDisabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_TIPS_DISABLED, enabled).apply();
    }

    @Override
    public void saveProfile(String loginEmail, String userHash, String avatarUrl, String nick, int age, int sex, String birthday) {
        // One editor and one apply store all seven profile values together, so the getters see
        // either none or all of this call's values.
        preferences.edit()
                .putString(KEY_LOGIN_EMAIL, loginEmail)
                .putString(KEY_USER_HASH, userHash)
                .putString(KEY_AVATAR_URL, avatarUrl)
                .putString(KEY_NICK, nick)
                .putInt(KEY_AGE, age)
                .putInt(KEY_SEX, sex)
                .putString(KEY_BIRTHDAY, birthday)
                .apply();
    }

    @Override
    public void clear() {
        // Removes every key in this preferences file, including any not named above, so every
        // getter returns its default afterward.
        preferences.edit().clear().apply();
    }
}
