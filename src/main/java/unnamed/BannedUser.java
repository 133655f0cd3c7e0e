package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user I banned; id is the server-side ban id sent back to unlock.
 */
public class BannedUser {
    public int id;
    public String nick;
    public String avatarUrl;

    public BannedUser(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        this.nick = jsonObject.optString("nick");
        this.avatarUrl = jsonObject.optString("avatar_url", null);
    }

    public int getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
