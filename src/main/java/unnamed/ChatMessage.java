package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat message. type 1 is written by the loca's owner, 0 by the watcher; createTm is
 * "yyyy-MM-dd HH:mm:ss".
 */
public class ChatMessage {
    public String text;
    public String createTm;
    public int type;

    public ChatMessage(String text, String createTm, int type) {
        this.text = text;
        this.createTm = createTm;
        this.type = type;
    }

    public ChatMessage(JSONObject jsonObject) throws JSONException {
        this.text = jsonObject.getString("msg");
        this.createTm = jsonObject.getString("create_tm");
        this.type = jsonObject.getInt("type");
    }

    public String getText() {
        return text;
    }

    public String getCreateTm() {
        return createTm;
    }

    public int getType() {
        return type;
    }
}
