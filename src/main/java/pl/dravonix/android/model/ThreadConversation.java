package pl.dravonix.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadConversation implements Serializable {
  public int    id;
  public Person person;
  public int    unread;
  /**
   * The loca the thread answers. Not read from JSON; only setLocaId assigns it.
   */
  public int    locaId;

  public ThreadConversation(
      final JSONObject jsonObject
  ) throws JSONException {
    // Any missing key or wrongly typed value throws to the caller.
    person = new Person(
        jsonObject.getString("nick"),
        jsonObject.getInt("sex"),
        jsonObject.getInt("age"),
        jsonObject.getString("avatar_url")
    );
    unread = jsonObject.getInt("unread");
    id = jsonObject.getInt("id");
  }

  public int getId() {
    return id;
  }

  public void setLocaId(final int locaId) {
    this.locaId = locaId;
  }

  public int getLocaId() {
    return locaId;
  }

  public Person getPerson() {
    return person;
  }

  public int getUnread() {
    return unread;
  }

  @Override
  public String toString() {
    return "" + id + " " + person.toString() + " unread: " + unread + " " + locaId;
  }
}
