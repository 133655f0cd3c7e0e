/*
 * Models a loca as the server sends it and as it is posted back. The JSON constructor requires id
 * and title, reads the other fields in tolerant groups with defaults, derives isWatching and
 * person from several keys, and rethrows only JSON errors that escape those groups. toJson writes
 * the editable fields back under the same key names, with person as a nested JSON string the
 * constructor can read again. Getters and setters give plain access to the public fields.
 */
package pl.dravonix.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AppUtils;

public class Loca
    implements Serializable {

  private static final String TAG = "Loca->";
  public int      id;
  public int      serverId;
  public int      userId;
  /**
   * Also the value used when the JSON has no loca_type.
   */
  public LocaType type          = LocaType.AD;
  public String   title;
  public String   description;
  public String   createTime;
  public String   updateTime;
  public int      timeToLive;
  public int      range;
  public int      targetSex;
  public int      ageMin;
  public int      ageMax;
  public float    lat;
  public float    lon;
  /**
   * Stays -1 when the server sends no dist; getDistanceKm then returns a negative value.
   */
  public float    distance;
  public boolean  isMine      = false;
  public boolean  isWatching  = false;
  public Person   person      = null;
  public int      unreadMessages = 0;
  public int      emissions = 0;
  public String   picture1;
  public String   picture2;
  public String   picture3;

  /**
   * Creates loca from json params received from server
   */
  public Loca(JSONObject jsonObject) throws JSONException {
    try {
      // id and title are required: a missing or mistyped value reaches the outer catch and is
      // rethrown.
      id = jsonObject.getInt("id");
      title = jsonObject.getString("title");
      type = LocaType.getType(jsonObject.optInt("loca_type", LocaType.AD.getValue()));
      userId = jsonObject.optInt("user_id", -1);
      description = jsonObject.optString("desc", null);
      // Each inner group stops at its first missing or mistyped key, leaving that field and later
      // ones at their defaults. For example, with no create_tm, timeToLive is set but createTime
      // stays null.
      try {
        timeToLive = jsonObject.getInt("ttl");
        createTime = jsonObject.getString("create_tm");
      } catch (Exception e1) {
        AppLog.error(
            TAG,
            "Loca exception e1: " + e1.toString()
        );
      }
      // The same rule applies here: if min_age is missing, range, lat and lon are set while
      // ageMin, ageMax, updateTime and targetSex stay 0 or null.
      try {
        range = jsonObject.getInt("range");
        lat = (float) jsonObject.getDouble("lat");
        lon = (float) jsonObject.getDouble("lon");
        ageMin = jsonObject.getInt("min_age");
        ageMax = jsonObject.getInt("max_age");
        updateTime = jsonObject.getString("update_tm");
        targetSex = jsonObject.getInt("target_sex");
      } catch (Exception e1) {
        AppLog.error(
            TAG,
            "Loca exception e1: " + e1.toString()
        );
      }

      /*
      process optional received params
       */
      isMine = false;
      unreadMessages = jsonObject.optInt("unread", 0);
      // Any non-zero favorites value marks the loca as watched.
      isWatching = jsonObject.optInt("favorites", 0) != 0;
      emissions = jsonObject.optInt("emissions", 0);

      {
        try {
          // A non-empty messages array also sets isWatching; the empty catch ignores a messages
          // key that is missing or is not an array.
          if (jsonObject.getJSONArray("messages").length() > 0) {
            isWatching = true;
          }
        } catch (JSONException e) {
        }
      }

      // A flat age key builds the person from flat nick, sex and avatar_url; if any of those is
      // missing, the JSONException aborts the whole constructor.
      if (jsonObject.optInt("age", -1) != -1) {
        person = new Person(
            jsonObject.getString("nick"),
            jsonObject.getInt("sex"),
            jsonObject.getInt("age"),
            jsonObject.getString("avatar_url")
        );
      }
      distance = (float) jsonObject.optDouble(
          "dist",
          -1
      );

      // A person key, read as a string and parsed as JSON, replaces any person built above;
      // malformed text throws JSONException out of the constructor.
      if (jsonObject.optString("person", null) != null) {
        person = new Person(
            new JSONObject(jsonObject.optString("person"))
        );
      }

      // Absent photos become empty strings, which hasPictures counts as no picture.
      picture1 = jsonObject.optString("photo1", "");
      picture2 = jsonObject.optString("photo2", "");
      picture3 = jsonObject.optString("photo3", "");
    } catch (JSONException e) {
      AppLog.error(
          TAG,
          "Loca constructor JSONException: " + e.toString() +
              " json: " + jsonObject.toString()
      );
      // Rethrows with only the original message text, after logging the JSON that failed.
      throw new JSONException(e.toString());
    }
  }

  /**
   * Leaves every field at its declared default, such as type AD and isMine false, for callers that
   * fill it through setters.
   */
  public Loca() {
  }

  //--------------------------------------- GETTERS AND SETTERS --->>

  public int getAgeMax() {
    return ageMax;
  }

  public void setLat(final float lat) {
    this.lat = lat;
  }

  public void setAgeMax(int ageMax) {
    this.ageMax = ageMax;
  }

  /**
   * index is zero-based: 0, 1 and 2 select picture1 to picture3. Any other value is ignored.
   */
  public void setPicture(
      final int index,
      final String url
  ) {
    switch (index) {
      case 0: {
        setPicture1(url);
        break;
      }
      case 1: {
        setPicture2(url);
        break;
      }
      case 2: {
        setPicture3(url);
        break;
      }
    }
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public void setType(LocaType type) {
    this.type = type;
  }

  public void setMine(boolean mine) {
    isMine = mine;
  }

  public int getAgeMin() {
    return ageMin;
  }

  public void setLon(float lon) {
    this.lon = lon;
  }

  public void setAgeMin(int ageMin) {
    this.ageMin = ageMin;
  }

  public void setPicture1(String picture1) {
    this.picture1 = picture1;
  }

  public void setWatching(boolean watching) {
    isWatching = watching;
  }

  public String getCreateTime() {
    return createTime;
  }

  public void setRange(int range) {
    this.range = range;
  }

  public void setPicture2(String picture2) {
    this.picture2 = picture2;
  }

  public String getDescription() {
    return description;
  }

  public void setTargetSex(int targetSex) {
    this.targetSex = targetSex;
  }

  public void setPicture3(String picture3) {
    this.picture3 = picture3;
  }

  public float getDistance() {
    return distance;
  }

  public void setTimeToLive(int ttl) {
    timeToLive = ttl;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Divides distance by 1000 before rounding; for example, 1534 gives 1.534.
   */
  public float getDistanceKm() {
    return AppUtils.roundToTwoDecimals(distance / 1000);
  }

  public int getEmissions() {
    return emissions;
  }

  public int getId() {
    return id;
  }

  public LocaType getType() {
    return type;
  }

  public float getLat() {
    return lat;
  }

  public float getLon() {
    return lon;
  }

  public Person getPerson() {
    return person;
  }

  public String getPicture1() {
    return picture1;
  }

  public String getPicture2() {
    return picture2;
  }

  public String getPicture3() {
    return picture3;
  }

  public int getRange() {
    return range;
  }

  public int getTargetSex() {
    return targetSex;
  }

  public int getTimeToLive() {
    return timeToLive;
  }

  public String getTitle() {
    return title;
  }

  public int getUnreadMessages() {
    return unreadMessages;
  }

  public String getUpdateTime() {
    return updateTime;
  }

  @Override
  public String toString() {
    return "Loca{" +
        "id=" + id +
        ", serverId=" + serverId +
        ", userId=" + userId +
        ", locaType=" + type +
        ", title='" + title + '\'' +
        ", description='" + description + '\'' +
        ", createTime='" + createTime + '\'' +
        ", updateTime='" + updateTime + '\'' +
        ", timeToLive=" + timeToLive +
        ", range=" + range +
        ", sex=" + targetSex +
        ", ageMin=" + ageMin +
        ", ageMax=" + ageMax +
        ", locationLat=" + lat +
        ", locationLon=" + lon +
        ", distance=" + distance +
        ", isMyLoca=" + isMine +
        ", isWatching=" + isWatching +
        ", person=" + (person == null ? "null" : person.toString()) +
        ", unreadMessages=" + unreadMessages +
        ", emissions=" + emissions +
        ", picture1='" + picture1 + '\'' +
        ", picture2='" + picture2 + '\'' +
        ", picture3='" + picture3 + '\'' +
        '}';
  }

  /**
   * Returns true as soon as any of the three pictures is non-null and non-empty, checking them in
   * slot order.
   */
  public boolean hasPictures() {
    if (picture1 != null && picture1.length() > 0) {
      return true;
    }
    if (picture2 != null && picture2.length() > 0) {
      return true;
    }
    if (picture3 != null && picture3.length() > 0) {
      return true;
    }

    return false;
  }

  public boolean isWatching() {
    return isWatching;
  }

  /**
   * Leaves out serverId, userId, the times, distance and the flags; null strings such as a missing
   * description or picture are dropped as keys by JSONObject.put.
   */
  public JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("title", title);
      jsonObject.put("desc", description);
      jsonObject.put("range", range);
      // Float coordinates are stored as JSON numbers; the constructor reads them back as double
      // and narrows them to float.
      jsonObject.put("lat", lat);
      jsonObject.put("lon", lon);
      jsonObject.put("ttl", timeToLive);
      jsonObject.put("min_age", ageMin);
      jsonObject.put("max_age", ageMax);
      jsonObject.put("loca_type", type.getValue());
      jsonObject.put("target_sex", targetSex);
      jsonObject.put("id", id);
      if (person != null) {
        // Stored as a string to match the constructor, which reads person with optString and
        // parses it.
        jsonObject.put("person", person.toJson().toString());
      }
      jsonObject.put("photo1", picture1);
      jsonObject.put("photo2", picture2);
      jsonObject.put("photo3", picture3);
    } catch (JSONException jsex) {
      AppLog.error(
          TAG,
          "toJson error: " + jsex.toString()
      );
    }
    return jsonObject;
  }
}
