/*
 * Drives the settings screen: it binds the profile views and option cards, reads and writes user
 * settings through a shared SettingsStore, and sends Volley JSON POST requests for birthday and
 * password edits, avatar upload and the banned-user list. Each request builder shows the loading
 * overlay as soon as it is built, and its listeners hide it again, so builders are meant to be
 * handed straight to RequestManager's queue. Changing the avatar is a chain of activity results:
 * the gallery or camera yields a file path, CropperActivity crops it, and the cropped file becomes
 * a circular bitmap that is shown at once and uploaded. bindViews must run before any request or
 * click handler, since they all use the views and dialog it stores.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request.Method;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;
import pl.dravonix.android.activities.CropperActivity;
import pl.dravonix.android.activities.TipsActivity;
import pl.dravonix.android.activities.TutorialActivity;
import pl.dravonix.android.ui.login.LoginActivity;
import pl.dravonix.android.ui.main.MainActivity;
import pl.dravonix.android.view.LoadingView;

/**
 * View fields stay null until bindViews runs. editNewPassword and editOldPassword are set only
 * once the password dialog is shown, and photoPathForCamera only by createAvatarFile.
 */
public class SettingsFragment extends Fragment
{

	public SettingsStore userSession;
	public Button buttonLogout;
	public Button buttonPickAvatar;
	public CardView cardPassword;
	public CardView cardBirthday;
	public CardView cardTutorial;
	public CardView cardTips;
	public CardView cardBannedUsers;
	public CardView cardRateApp;
	public CardView cardContactSupport;
	public CardView cardInfoFirst;
	public CardView cardInfoSecond;
	public TextView textNickname;
	public TextView textSexAge;
	public TextView textBirthday;
	public EditText editNewPassword;
	public EditText editOldPassword;
	public CheckBox checkTipsAtStartup;
	public CheckBox checkNewUserNotification;
	/**
	 * Hosts listBannedUsers. It is built once per view in bindViews, shown only when the server
	 * returns a non-empty ban list, and dismissed when unlocking empties that list.
	 */
	public AlertDialog dialog;
	public ListView listBannedUsers;
	/**
	 * Absolute path of the temp file handed to the camera. It is written before the camera starts
	 * and read back when request code 12 returns, so it has to outlive the round trip to the
	 * camera app.
	 */
	public String photoPathForCamera;
	public ImageView imageAvatar;
	public RelativeLayout layoutLoader;
	public LoadingView loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// A retained instance keeps fields such as photoPathForCamera across configuration changes
		// while another app handles the camera or gallery. The call is made before super.onCreate.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		AppLog.debug("SettingsFragment->", "onCreate");

		userSession = DravoNixApplication.getInstance().getPrefs();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		AppLog.debug("SettingsFragment->", "onCreateView");
		FragmentActivity activity = getActivity();
		if (null != activity)
		{
			// Logs one view_item analytics event each time the view is created, and only while the
			// fragment is attached to an activity.
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SettingsScreen");
			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
		}
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppLog.debug("SettingsFragment->", "onResume");
		// The checked-change listeners are attached in bindViews, which runs before this, so
		// setting the boxes here can write the same values straight back to the store.
		checkTipsAtStartup.setChecked(!userSession.isTipsDisabled());
		checkNewUserNotification.setChecked(userSession.isNewUserNotificationEnabled());

	}

	public final JsonObjectRequest getBannedUserListRequest()
	{
		AppLog.debug("SettingsFragment->", "getBannedUserListJOR");

		// The loader appears when the request is built, not when it is sent. The response path,
		// the error path and the JSON failure path below each hide it again.
		showLoader();
		try
		{
			JSONObject json = new JSONObject();
			json.put("user_hash", userSession.getUserHash());
			json.put("operation_type", "list");

			// The endpoint is api_base plus api_bannedUsers. The unlock request posts to the same
			// endpoint, and the two are told apart by operation_type.
			JsonObjectRequest jor = new JsonObjectRequest(Method.POST, getString(R.string.api_base) + getString(R.string.api_bannedUsers), json, response -> {
				if (response != null)
				{
					AppLog.debug("SettingsFragment->", "getBannedUserListJOR.onResponse response=" + response);
					String status = response.optString("status");
					try
					{
						if (status.equalsIgnoreCase("OK"))
						{
							// getJSONArray throws when bannedList is missing. The catch below then
							// ends the parsing, and hideLoader still runs after the try.
							JSONArray users = response.getJSONArray("bannedList");
							int len = users.length();
							List<BannedUser> bannedUsers = new ArrayList<>();
							for (int i = 0; i < len; i++)
							{
								BannedUser bannedUser = new BannedUser(users.getJSONObject(i));
								bannedUsers.add(bannedUser);
							}
							// A non-empty list replaces the dialog's adapter each time and then
							// shows the dialog. An empty list only gives a toast, so the dialog
							// never opens with no rows.
							if (!bannedUsers.isEmpty())
							{

								listBannedUsers.setAdapter(new BannedUserAdapter(bannedUsers, getMainActivity(), this));

								dialog.show();
							}
							else
							{
								Toast.makeText(getActivity(), R.string.settings_banned_list_empty, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// Any status other than OK, compared ignoring case, shows the server's
							// response text as the toast.
							Toast.makeText(getActivity(), response.optString("response"), Toast.LENGTH_LONG).show();
						}
					}
					catch (Exception e)
					{

					}

				}
				hideLoader();
			}, error -> {
				AppLog.error("SettingsFragment->", "getBannedUserJOR.onErrorResponse error: " + error.getMessage());
				hideLoader();
			});
			// The shared tag groups this fragment's requests so Volley can cancel them together by
			// tag.
			jor.setTag("SettingsFragment->");
			return jor;
		}
		catch (JSONException e)
		{
			AppLog.error("SettingsFragment->", "getBannedUserListJOR jsonexception error: " + e.toString());
			hideLoader();
			// Returns null after hiding the loader when the request body could not be built.
			return null;
		}


	}

	/**
	 * json is posted as is. The birthday and password flows build it from user_hash plus only the
	 * fields being changed.
	 */
	public final JsonObjectRequest getEditUserRequest(JSONObject json)
	{
		AppLog.debug("SettingsFragment->", "getEditUserJOR");
		showLoader();
		JsonObjectRequest jor = new JsonObjectRequest(Method.POST, getString(R.string.api_base) + getString(R.string.api_user), json, response -> {
			Toast toast;
			if (response != null)
			{
				AppLog.debug("SettingsFragment->", "getEditUserJOR.onResponse response=" + response);
				String status = response.optString("status");
				try
				{
					if (status.equalsIgnoreCase("OK"))
					{
						String new_birth = response.optString("date_of_birth", null);
						// user_hash is required on success: getString throws when it is missing,
						// the catch then skips the toast, and hideLoader still runs. Otherwise the
						// stored hash is replaced with the returned one.
						String user_hash = response.getString("user_hash");
						String avatar = response.optString("avatar_url", null);
						userSession.setUserHash(user_hash);
						getMainActivity().hideKeyboard();
						// The avatar view is reloaded only when the returned URL differs, ignoring
						// case, from the stored one.
						if (avatar != null && !avatar.equalsIgnoreCase(userSession.getAvatarUrl()))
						{
							userSession.setAvatarUrl(avatar);
							getMainActivity().displayImage(imageAvatar, avatar);
						}
						if (new_birth != null)
						{
							// birthday was edited, show it

							String birthLong = AppUtils.formatLongDate(AppUtils.parseDate(new_birth));

							textBirthday.setText(birthLong);
							userSession.setBirthday(new_birth);
							// Age is recomputed from the new date before the sex and age label is
							// rebuilt, because the label reads the stored age.
							userSession.setAge(AppUtils.getAge(AppUtils.parseDate(new_birth)));
							textSexAge.setText(AppUtils.getSexAgeLabel(userSession.getSex(), userSession.getAge(), getActivity()));
						}
						// The birthday sent in the request is applied after the one in the
						// response, so for a birthday edit the sent value ends up on screen and in
						// the store. A password edit carries no date_of_birth and skips this
						// block.
						new_birth = json.optString("date_of_birth", null);
						if (new_birth != null)
						{
							textBirthday.setText(AppUtils.formatLongDate(AppUtils.parseDate(new_birth)));
							userSession.setBirthday(new_birth);
							userSession.setAge(AppUtils.getAge(AppUtils.parseDate(new_birth)));
							textSexAge.setText(AppUtils.getSexAgeLabel(userSession.getSex(), userSession.getAge(), getActivity()));
						}
						toast = Toast.makeText(getActivity(), R.string.editUser_successful, Toast.LENGTH_LONG);
					}
					else
					{
						toast = Toast.makeText(getActivity(), response.optString("response"), Toast.LENGTH_LONG);
					}
					toast.show();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
			hideLoader();
		}, error -> {
			hideLoader();
			AppLog.error("SettingsFragment->", "getEditUserJOR.onErrorResponse error: " + error.getMessage());
		});
		jor.setTag("SettingsFragment->");
		return jor;
	}

	/**
	 * banUserId is the server-side ban id, and position is the row position in the adapter. The row
	 * is removed locally only after the server replies OK.
	 */
	public JsonObjectRequest getUnlockUserRequest(int banUserId, int position)
	{
		showLoader();
		AppLog.debug("SettingsFragment->", "getUnlockUserJOR");

		try
		{
			JSONObject json = new JSONObject();
			json.put("user_hash", userSession.getUserHash());
			json.put("operation_type", "unlock");
			json.put("ban_user_id", banUserId);
			// The unlock runs against the banned-users endpoint with operation_type unlock and the
			// ban id from the adapter row.
			JsonObjectRequest jor = new JsonObjectRequest(Method.POST, getString(R.string.api_base) + getString(R.string.api_bannedUsers), json, response -> {
				if (response != null)
				{
					AppLog.debug("SettingsFragment->", "getUnlockUserJOR.onResponse response=" + response);
					String status = response.optString("status");
					try
					{
						if (status.equalsIgnoreCase("OK"))
						{
							// position is the row index captured when the request was built. The
							// row is removed and the adapter notified, then the empty check closes
							// the dialog once the last ban is lifted.
							try
							{
								((BannedUserAdapter) listBannedUsers.getAdapter()).removeItem(position);
								((BannedUserAdapter) listBannedUsers.getAdapter()).notifyDataSetChanged();
								if (listBannedUsers.getAdapter().isEmpty())
								{
									dialog.dismiss();
								}
								hideLoader();
							}
							catch (UnsupportedOperationException e)
							{
								AppLog.error("SettingsFragment->", "getUnlockUserJOR.onResponse uoe: " + e.toString());
								RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(getBannedUserListRequest());
							}
						}
						else
						{
							Toast.makeText(getActivity(), response.optString("response"), Toast.LENGTH_LONG).show();
							hideLoader();
						}
					}
					catch (Exception e)
					{
						hideLoader();
					}


				}
			}, error -> {
				hideLoader();
				AppLog.error("SettingsFragment->", "getBannedUserJOR.onErrorResponse error: " + error.getMessage());
			});
			jor.setTag("SettingsFragment->");
			return jor;
		}
		catch (JSONException e)
		{
			hideLoader();
			AppLog.error("SettingsFragment->", "getBannedUserListJOR jsonexception error: " + e.toString());
			return null;
		}


	}

	/**
	 * b64 is the Base64 form of the circular bitmap. On OK, the returned avatar URL is stored
	 * through setAvatarUrl.
	 */
	public final JsonObjectRequest getChangeAvatarRequest(String b64)
	{
		AppLog.debug("SettingsFragment->", "getChangeAvatarJOR");
		showLoader();
		try
		{
			JSONObject json = new JSONObject();
			json.put("user_hash", userSession.getUserHash());
			json.put("img", b64);
			// The cropped avatar is already drawn locally before this request goes out. On a
			// non-OK status the server message is shown, but the local image stays.
			JsonObjectRequest jor = new JsonObjectRequest(Method.POST, getString(R.string.api_base) + getString(R.string.api_changeAvatar), json, response -> {
				if (response != null)
				{
					AppLog.debug("SettingsFragment->", "getChangeAvatarJOR.onResponse response=" + response);
					String status = response.optString("status");
					try
					{
						if (status.equalsIgnoreCase("OK"))
						{
							String avatar = response.getString("avatar_url");
							userSession.setAvatarUrl(avatar);
						}
						else
						{
							Toast.makeText(getActivity(), response.optString("response"), Toast.LENGTH_LONG).show();
						}
					}
					catch (Exception e)
					{

					}
				}
				hideLoader();
			}, error -> {
				hideLoader();
				AppLog.error("SettingsFragment->", "getChangeAvatarJOR.onErrorResponse error: " + error.getMessage());
			});
			jor.setTag("SettingsFragment->");
			return jor;
		}
		catch (JSONException e)
		{
			hideLoader();
			AppLog.error("SettingsFragment->", "getChangeAvatarJOR jsonexception error: " + e.toString());
			return null;
		}


	}

	public final void bindViews(View v)
	{
		// The loader views are looked up first. showLoader and hideLoader skip whichever of them
		// is still null.
		layoutLoader = v.findViewById(R.id.fragment_settings_layout_loader);
		loadingView = v.findViewById(R.id.fragment_settings_view_loading);
		checkTipsAtStartup = v.findViewById(R.id.fragment_settings_check_tips_at_startup);
		checkNewUserNotification = v.findViewById(R.id.fragment_settings_check_notification_new_user);
		cardPassword = v.findViewById(R.id.fragment_settings_card_password);
		cardBirthday = v.findViewById(R.id.fragment_settings_card_birthday);
		cardTutorial = v.findViewById(R.id.fragment_settings_card_tutorial);
		cardTips = v.findViewById(R.id.fragment_settings_card_tips);
		cardBannedUsers = v.findViewById(R.id.fragment_settings_card_banned_users);
		cardRateApp = v.findViewById(R.id.fragment_settings_card_rate_app);
		cardContactSupport = v.findViewById(R.id.fragment_settings_card_contact_support);
		cardInfoFirst = v.findViewById(R.id.fragment_settings_card_info_first);
		cardInfoSecond = v.findViewById(R.id.fragment_settings_card_info_second);
		buttonLogout = v.findViewById(R.id.fragment_settings_button_logout);
		buttonPickAvatar = v.findViewById(R.id.fragment_settings_button_pick_avatar);
		textNickname = v.findViewById(R.id.fragment_settings_text_nickname);
		textSexAge = v.findViewById(R.id.fragment_settings_text_locations_number);
		imageAvatar = v.findViewById(R.id.fragment_settings_image_avatar);
		textBirthday = v.findViewById(R.id.fragment_settings_text_birthday);
		// The banned-user dialog view is inflated with the activity's inflater and no parent. The
		// dialog is created once here, so the list request only has to fill the adapter and show
		// it.
		View dialogView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_banned_users, null, false);
		listBannedUsers = dialogView.findViewById(R.id.fragment_banned_list_list);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
		dialog = builder.create();

		// setClickListeners and setFields read the views found above, so every lookup must stay
		// before these calls.
		setClickListeners();
		setFields();

		if (userSession.isFacebookLogin())
		{
			cardPassword.setVisibility(View.GONE);
		}
	}

	public final void setClickListeners()
	{
		buttonLogout.setOnClickListener(v -> {
			// Anonymous users get the login dialog instead of a logout.
			if (getMainActivity().isAnonymous())
			{
				getMainActivity().showLoginDialog();
			}
			else
			{
				// isFacebookLogin also gates the Facebook logout here. userSession.clear() comes before
				// LoginActivity starts, so the next screen sees a cleared session.
				if (userSession.isFacebookLogin())
				{
					LoginManager.getInstance().logOut();
				}
				userSession.clear();
				AppUtils.cancelNotification(getActivity(), 0);
				AppUtils.cancelAllNotifications(getActivity());
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				// The facebook_logout extra is set to true on every logout, whatever the login
				// type.
				intent.putExtra("facebook_logout", true);
				getActivity().startActivity(intent);
				// Finishing the main activity removes the settings screen, so back does not return
				// to it after logout.
				getMainActivity().finish();
			}
		});
		buttonPickAvatar.setOnClickListener(v -> {
			if (getMainActivity().isAnonymous())
			{
				getMainActivity().showLoginDialog();
			}
			else
			{
				// Without storage write permission this click only asks for it. The picker is not
				// opened in the same tap.
				int writePermission = ContextCompat.checkSelfPermission(getMainActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (writePermission != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(getMainActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 18);
				}
				else
				{
					// With a camera, the user chooses between camera and gallery through the
					// context menu. Without one, the gallery opens directly.
					if (AppUtils.hasCamera(getActivity()))
					{
						registerForContextMenu(buttonPickAvatar);
						buttonPickAvatar.showContextMenu();
					}
					else
					{
						pickFromGallery();
					}
				}

			}
		});
		cardPassword.setOnClickListener(v -> {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(R.layout.dialog_password);
			builder.setTitle(R.string.params_changePassword);
			builder.setPositiveButton(R.string.common_edit, (dialog, which) -> {
				//set change password
				String new_pass = editNewPassword.getText().toString();
				String old_pass = editOldPassword.getText().toString();
				// Both passwords must be at least 6 characters long and must differ. Old "secret1"
				// with new "secret2" passes. A 5-character new password, or a repeat of the old
				// one, sends nothing, and the dialog closes with no message.
				boolean isOk = new_pass != null && new_pass.length() > 5 && old_pass != null && old_pass.length() > 5 && !old_pass.equals(new_pass);

				if (isOk)
				{
					JSONObject json = new JSONObject();
					try
					{
						json.put("user_hash", userSession.getUserHash());
						json.put("new_pass", new_pass);
						json.put("old_pass", old_pass);
						AppLog.debug("SettingsFragment->", "llPassword changePassword");
						RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(getEditUserRequest(json));
						getMainActivity().hideKeyboard();
					}
					catch (JSONException e)
					{
						Toast.makeText(getActivity(), R.string.auth_credentials_invalid, Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> {
				dialog.dismiss();
			});
			AlertDialog dialog = builder.create();
			// The edit fields and buttons are looked up only after show, because the dialog's
			// content is created when it is first shown. The positive-button handler above reads
			// the fields stored here.
			dialog.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.ggBlue));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.ggBlue));
			editNewPassword = dialog.findViewById(R.id.dialog_password_text_new_password);
			editOldPassword = dialog.findViewById(R.id.dialog_password_text_old_password);
		});
		cardBirthday.setOnClickListener(v -> {

			Calendar myCalendar = Calendar.getInstance();
			// start the picker at the stored birthday, if any
			String old_birth = userSession.getBirthday();

			Date oldBirthDate = null;
			if (old_birth != null)
			{
				oldBirthDate = AppUtils.parseDate(old_birth);
				// The calendar starts at the stored birthday when there is one, otherwise at the
				// current time.
				myCalendar.setTime(oldBirthDate);


			}
			final Date oldBirthDateF = oldBirthDate;
			DatePickerDialog.OnDateSetListener dateSetListener = (datePicker, year, month, day) -> {
				// set keeps the time-of-day fields already in the calendar. Re-picking the stored
				// date therefore gives a Date equal to oldBirthDateF, and editBirth stays false.
				myCalendar.set(year, month, day);
				AppLog.debug("SettingsFragment->", "llBirthday - datePickerDialog - onDateSet: " + myCalendar.getTime().toGMTString());

				// date changed or no date was present
				boolean editBirth = (oldBirthDateF == null || !oldBirthDateF.equals(myCalendar.getTime()));
				//detect too early birthday
				int age = AppUtils.getAge(myCalendar.getTime());
				AppLog.debug("SettingsFragment->", "datePickerDialog age: " + age);

				// Dates giving an age under 10 are refused with a message. A date 9 years back,
				// for example, gives age 9: no request is sent and the stored birthday is
				// unchanged.
				if (age < 10)
				{
					editBirth = false;
					Toast.makeText(getActivity(), String.format(getString(R.string.editUser_ageError), 10), Toast.LENGTH_LONG).show();
				}
				if (editBirth)
				{
					JSONObject json = new JSONObject();
					try
					{
						json.put("user_hash", userSession.getUserHash());
						// The date is sent in AppUtils.formatDate form. getEditUserRequest later
						// parses that same value back from the request to update the screen and
						// the store.
						json.put("date_of_birth", AppUtils.formatDate(myCalendar.getTime()));
						RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(getEditUserRequest(json));
					}
					catch (JSONException e)
					{
						Toast.makeText(getActivity(), R.string.auth_credentials_invalid, Toast.LENGTH_LONG).show();
					}
				}
			};
			DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.TripleA_dialog,
					dateSetListener,
					myCalendar.get(Calendar.YEAR),
					myCalendar.get(Calendar.MONTH),
					myCalendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.ggBlue));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.ggBlue));
		});
		cardTutorial.setOnClickListener(v -> {
			startActivity(new Intent(getActivity(), TutorialActivity.class));
		});
		cardTips.setOnClickListener(v -> {
			getActivity().startActivity(new Intent(getActivity(), TipsActivity.class));
		});
		// The checkbox shows the inverse of the stored flag. onResume checks it as !isTipsDisabled, and
		// a change writes !isChecked through setTipsDisabled.
		checkTipsAtStartup.setOnCheckedChangeListener((buttonView, isChecked) -> {
			AppLog.debug("SettingsFragment->", "cbTipsAtStartup isChecked: " + isChecked);
			userSession.setTipsDisabled(!isChecked);
		});
		// Each tap fetches the list again. The dialog appears only once the response arrives with
		// at least one entry.
		cardBannedUsers.setOnClickListener(v -> {
			RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(getBannedUserListRequest());
		});
		checkNewUserNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
			AppLog.debug("SettingsFragment->", "cbNotificationNewUser isChecked: " + isChecked);
			userSession.setNewUserNotificationEnabled(isChecked);
		});
		cardRateApp.setOnClickListener(v -> {

			try
			{
				// The store app's market scheme is tried first. If no app handles it,
				// ActivityNotFoundException leads to the web store page instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.app_id))).setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			catch (ActivityNotFoundException anfe)
			{

				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getString(R.string.app_id)))
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}

		});
		cardContactSupport.setOnClickListener(v -> {
			// The message/rfc822 type narrows the chooser to email apps, with the support address
			// and subject already filled in.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]   {getString(R.string.settings_support_correspondent)});
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_support_email_suggestion));
			intent.setType("message/rfc822");
			startActivity(Intent.createChooser(intent, getString(R.string.common_send)));
		});
		// Both info cards open a message dialog with a single Back button, which only closes it.
		cardInfoFirst.setOnClickListener(v -> {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.settings_info_components_dialog));
			builder.setNeutralButton(R.string.common_back, null);
			AlertDialog dialog = builder.create();
			dialog.show();
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.ggBlue));
		});
		cardInfoSecond.setOnClickListener(v -> {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.settings_info_legal_dialog));
			builder.setNeutralButton(R.string.common_back, null);
			AlertDialog dialog = builder.create();
			dialog.show();
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.ggBlue));
		});

	}

	public final void setFields()
	{
		getMainActivity().displayImage(imageAvatar, userSession.getAvatarUrl());
		String nick = userSession.getNick();
		// An empty nickname is shown as the placeholder string.
		if (nick.isEmpty())
		{
			nick = getString(R.string.recycler_nobody);
		}
		String sexAgeLabel = null;
		textNickname.setText(nick);
		// Anonymous users get no sex and age label, and the view is cleared with null.
		if (!getMainActivity().isAnonymous())
		{
			sexAgeLabel = AppUtils.getSexAgeLabel(userSession.getSex(), userSession.getAge(), getActivity());
			textSexAge.setText(sexAgeLabel);
		}
		else
		{
			textSexAge.setText(sexAgeLabel);
		}

		String old_birth = userSession.getBirthday();
		// The stored birthday is reformatted for display. With none stored, the text is set to
		// null and stays blank.
		if (old_birth != null)
		{
			AppLog.debug("SettingsFragment->", "setFields from prefs birthday=" + old_birth);
			old_birth = AppUtils.formatLongDate(AppUtils.parseDate(old_birth));

		}

		textBirthday.setText(old_birth);

	}

	/**
	 * Assumes the host activity is a MainActivity. getActivity returns null while the fragment is
	 * detached.
	 */
	public final MainActivity getMainActivity()
	{
		return (MainActivity) getActivity();
	}

	public final File createAvatarFile() throws IOException
	{
		// createTempFile adds random digits after this prefix, giving names like
		// loca_avatar_<millis><digits>.jpg, so files made in the same millisecond still differ.
		String timeStamp = "loca_avatar_" + (new Date()).getTime();
		File storageDir = AppUtils.getPicturesDirectory(getMainActivity().getApplicationContext());


		// A missing pictures directory is created. If that fails, the IOException makes
		// pickFromCamera skip the camera.
		if (!storageDir.exists())
		{
			if (!storageDir.mkdirs())
			{
				throw new IOException();
			}
		}

		File image = File.createTempFile(
				timeStamp,  // prefix
				".jpg",         // suffix
				storageDir      // directory
		);
		// The path is remembered because the camera result comes back to onActivityResult under
		// code 12, where it becomes the file to crop.
		photoPathForCamera = image.getAbsolutePath();

		return image;
	}

	public final void pickFromCamera()
	{
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		File avatarTmpFile = null;
		try
		{
			avatarTmpFile = createAvatarFile();
			AppLog.debug("SettingsFragment->", "pickFromCamera  avatarTmpFile: " + avatarTmpFile.getAbsolutePath());
		}
		catch (IOException e)
		{
			AppLog.error("SettingsFragment->", "pickFromCamera ioexception: " + e.toString());
		}
		if (avatarTmpFile != null)
		{
			Context context = getContext();
			if (context != null)
			{
				// The file is exposed through a FileProvider whose authority is the package name
				// plus .provider. The camera writes the full image to this URI, so the result
				// handler reads the saved path rather than the returned intent.
				Uri outputFileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", avatarTmpFile);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				startActivityForResult(cameraIntent, 12);
			}
		}

	}

	@SuppressLint("InlinedApi")
	public final void pickFromGallery()
	{
		Intent intent;
		int requestCode;

		// Before KitKat, the picker uses GET_CONTENT in a chooser with request code 1. Later
		// versions use OPEN_DOCUMENT with code 2, whose grant flags let onActivityResult take a
		// persistable permission.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent = Intent.createChooser(intent, getString(R.string.common_choose_picture));
			requestCode = 1;
		}
		else
		{
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			requestCode = 2;
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		}
		startActivityForResult(intent, requestCode);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		AppLog.debug("SettingsFragment->", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		// Any cancelled or failed result returns here, so no crop or upload starts.
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}

		String filepath = null;
		Uri targetUri;
		switch (requestCode)
		{
			case 1: // gallery, before KitKat

				if (data == null)
				{
					//Display an error
					Toast.makeText(getContext(), "Error opening image", Toast.LENGTH_SHORT).show();
				}
				else
				{

					targetUri = data.getData();
					if (targetUri != null)
					{
						// The content URI is resolved to a file path because CropperActivity
						// receives a file path, not a URI.
						filepath = UriPathResolver.getFilePath(getContext(), targetUri);
						AppLog.debug("SettingsFragment->", "filePath: " + filepath);
					}
				}

				break;
			case 2: // gallery, KitKat and newer
				targetUri = data.getData();
				getContext().grantUriPermission(getContext().getPackageName(), targetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					int takeFlags = data.getFlags();
					// Only the read and write grant bits of the returned flags are kept. For
					// example, flags 0x43 (read, write and persistable grant) become 0x3 before
					// takePersistableUriPermission.
					takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					getContext().getContentResolver().takePersistableUriPermission(targetUri, takeFlags);
				}
				if (targetUri != null)
				{
					try
					{

						filepath = UriPathResolver.getFilePath(getContext(), targetUri);
						AppLog.debug("SettingsFragment->", "filePath: " + filepath);

					}
					catch (SecurityException se)
					{
						// A SecurityException while resolving leaves filepath null, so no crop
						// starts.
						AppLog.error("SettingsFragment->", "Security exception= " + se.toString());
					}
				}

				break;
			case 12: // camera
				// The camera returns no path of its own here, so the path saved by
				// createAvatarFile is used.
				filepath = photoPathForCamera;
				AppLog.debug("SettingsFragment->", "onActivityResult from Camera photoPathForCamera: " + photoPathForCamera);
				break;
			case 13: // cropped picture
				AppLog.debug("SettingsFragment->", "onActivityResult crop_picture");
				if (data != null)
				{
					Bundle extras = data.getExtras();
					if (extras != null)
					{
						String photoUrl = extras.getString("PHOTO_URL", "");
						AppLog.debug("SettingsFragment->", "onActivityResult REQUEST_CROP_PICTURE pictureUrl: " + photoUrl);
						try
						{
							// The cropped file is decoded, cut to a circle, shown at once and
							// uploaded as Base64. Any failure along the way is only logged.
							Bitmap bmp = BitmapFactory.decodeFile(photoUrl);
							bmp = AppUtils.toCircleBitmap(bmp);
							imageAvatar.setImageBitmap(bmp);
							RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(
									getChangeAvatarRequest(AppUtils.imageToString(bmp)));
						}
						catch (Exception e)
						{
							AppLog.error("SettingsFragment->", "onActivityResult REQUEST_CROP_PICTURE bitmap exception: " + e.toString());
						}


					}
				}

				break;
			default:

				break;
		}

		// Codes 1, 2 and 12 leave a file path and go on to CropperActivity with code 13. Code 13
		// sets no path, so the chain ends after the upload.
		if (filepath != null)
		{
			AppLog.debug("SettingsFragment->", "it's an image, just upload file to server; filePaht: " + filepath);
			Intent pictureIntent = new Intent(getMainActivity(), CropperActivity.class);
			pictureIntent.putExtra("PHOTO_FILEPATH", filepath);
			pictureIntent.putExtra("PHOTO_INDEX", -1);
			startActivityForResult(pictureIntent, 13);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.context_menu_pick_avatar, menu);
		// The first menu item is hidden when the device reports no camera, leaving only the
		// gallery choice.
		if (!AppUtils.hasCamera(getActivity()))
		{
			menu.getItem(0).setVisible(false);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.context_menu_pick_avatar_item_gallery:
				pickFromGallery();
				// Returning false lets normal menu processing continue after the picker is
				// launched.
				return false;

			case R.id.context_menu_pick_avatar_item_camera:
				pickFromCamera();
				return false;

			default:
				return false;
		}
	}

	public final void showLoader()
	{
		AppLog.debug("SettingsFragment->", "showLoader");
		// Both views are null-checked, so this can run even before bindViews has found them.
		if (layoutLoader != null)
		{
			layoutLoader.setVisibility(View.VISIBLE);
		}
		if (loadingView != null)
		{
			loadingView.startLoading();
		}

	}

	/**
	 * Each request listener calls this on its end path. It keeps no count, so one call clears the
	 * overlay even while other requests are still in flight.
	 */
	public final void hideLoader()
	{
		AppLog.debug("SettingsFragment->", "hideLoader");
		if (layoutLoader != null)
		{
			layoutLoader.setVisibility(View.GONE);
		}
		if (loadingView != null)
		{
			loadingView.stopLoading();
		}

	}
}
