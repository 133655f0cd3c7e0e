/*
 * Maps the five loca type codes to their icon and name resources. The constructor fills the
 * resource ids from the code, and getType turns a server code back into a constant.
 */
package pl.dravonix.android.model;

import pl.dravonix.android.R;

public enum LocaType {

  ALL(0), NEED(1), OFFER(2), AD(3), GENERAL(4);

  public int value;
  public int iconId;
  public int whiteIconId;
  public int nameId;

  LocaType(final int value) {
    this.value = value;
    // Each declared code from 0 to 4 has a case, so every constant gets all three resource ids.
    switch (value) {
      case 0: {
        iconId = R.drawable.ic_loca_black;
        whiteIconId = R.drawable.ic_loca_white;
        nameId = R.string.loca_all;
        break;
      }
      case 1: {
        iconId = R.drawable.ic_privacy_black;
        whiteIconId = R.drawable.ic_privacy_white;
        nameId = R.string.loca_type_privacy;
        break;
      }
      case 2: {
        iconId = R.drawable.ic_car_black;
        whiteIconId = R.drawable.ic_car_white;
        nameId = R.string.loca_type_car;
        break;
      }
      case 3: {
        iconId = R.drawable.ic_home_black;
        whiteIconId = R.drawable.ic_home_white;
        nameId = R.string.loca_type_home;
        break;
      }
      case 4: {
        iconId = R.drawable.ic_dots_black;
        whiteIconId = R.drawable.ic_dots_white;
        nameId = R.string.loca_type_general;
        break;
      }
    }
  }

  public int getIconId() {
    return iconId;
  }

  public int getNameId() {
    return nameId;
  }

  public int getValue() {
    return value;
  }

  public int getWhiteIconId() {
    return whiteIconId;
  }

  /**
   * Unknown codes fall back to GENERAL; for example, getType(7) returns GENERAL. Loca uses AD, not
   * this fallback, when the key is absent.
   */
  public static LocaType getType(final int value) {
    switch (value) {
      case 0: return LocaType.ALL;
      case 1: return LocaType.NEED;
      case 2: return LocaType.OFFER;
      case 3: return LocaType.AD;
      case 4: return LocaType.GENERAL;
      default: return LocaType.GENERAL;
    }
  }
}
