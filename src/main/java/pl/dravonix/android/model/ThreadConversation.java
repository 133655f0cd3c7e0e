package pl.dravonix.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadConversation implements Serializable {
  public int    id;
  public Person person;
  public int    unread;
  /**
   * Not read from JSON; only setStatus assigns it.
   */
  public int    status;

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

  public void setStatus(final int status) {
    this.status = status;
  }

  public int getStatus() {
    return status;
  }

  public Person getPerson() {
    return person;
  }

  public int getUnread() {
    return unread;
  }

  @Override
  public String toString() {
    return "" + id + " " + person.toString() + " unread: " + unread + " " + status;
  }
}
