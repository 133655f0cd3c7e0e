/*
 * Holds a person's nick, sex code, age and avatar URL. The JSON constructor logs and swallows
 * parse errors, so fields read before the first bad key are kept and the rest stay at their
 * defaults. toJson writes the same four keys back, so its output reads in again unchanged.
 */
package pl.dravonix.android.model;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.R;

import unnamed.AppLog;

public class Person implements Serializable {

  public String nick;
  public int sex;
  public int age;
  public String avatarUrl;

  public Person(String nick, int sex, int age, String avatarUrl) {
    this.nick = nick;
    this.sex = sex;
    this.age = age;
    this.avatarUrl = avatarUrl;
  }

  /**
   * Unlike Loca, this never throws: a missing avatar_url still leaves nick, sex and age filled.
   */
  public Person(JSONObject jsonObject) {
    try {
      nick = jsonObject.getString("nick");
      sex = jsonObject.getInt("sex");
      age = jsonObject.getInt("age");
      avatarUrl = jsonObject.getString("avatar_url");
    } catch (JSONException e) {
      AppLog.error(
          "Person->",
          "Person jsonexception: " + e.toString()
      );
    }
  }

  public Person() {
  }

  public int getAge() {
    return age;
  }

  public String getAgeLabel(Context ctx) {
    // Sex 0 selects the man string and any other value the woman string. For example, sex 1 and
    // age 25 give the woman text, ", 25" and the plural form chosen for 25.
    return ctx.getString(sex == 0
                             ? R.string.man
                             : R.string.woman) +
        ", " +
        age +
        ctx.getResources().getQuantityString(R.plurals.age,
                                             age);
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public String getNick() {
    return nick;
  }

  public int getSex() {
    return sex;
  }

  public JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("nick", nick);
      jsonObject.put("sex", sex);
      jsonObject.put("age", age);
      jsonObject.put("avatar_url", avatarUrl);
    } catch (JSONException e) {
      AppLog.error(
          "Person->",
          "toJson error: " + e.toString()
      );
    }
    return jsonObject;
  }

  @Override
  public String toString() {
    return "Person{" +
        "nick='" + nick + '\'' +
        ", sex=" + sex +
        ", age=" + age +
        ", imageUrl='" + avatarUrl + '\'' +
        '}';
  }
}
