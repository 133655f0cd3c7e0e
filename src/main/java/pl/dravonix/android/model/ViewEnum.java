/*
 * Names eight views as plain constants, with no fields or behavior.
 */
package pl.dravonix.android.model;

public enum ViewEnum {

  VIEW_NEAR_LOCA,
  VIEW_MY_LOCA,
  VIEW_MY_LOCA_TALK,
  VIEW_ADD_EDIT_LOCA,
  VIEW_WATCHING,
  VIEW_WATCHING_LOCA_TALK,
  VIEW_SETTINGS,
  VIEW_MY_LOCA_ANSWERS

}
