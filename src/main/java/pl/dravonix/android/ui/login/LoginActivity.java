/*
 * Runs the entry screen that signs a user in by email and password, registers an account, requests
 * a password reset or logs in through Facebook. Each of these builds a Volley JSON POST and adds
 * it to the shared RequestManager queue. Each request carries the device language, and the login
 * and registration handlers compare the returned "status" with "OK" before saving data to
 * SettingsStore or opening MainActivity. onResume sends first-time users to the tutorial, then to
 * tips, and otherwise skips this screen when a user hash is already stored. Facebook login runs in
 * order: the SDK callback fetches the Graph profile into fields, LoginByFacebookTask downloads the
 * avatar off the main thread, and its onPostExecute sends the backend request.
 */
package pl.dravonix.android.ui.login;

import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;
import pl.dravonix.android.activities.TipsActivity;
import pl.dravonix.android.activities.TutorialActivity;
import pl.dravonix.android.ui.main.MainActivity;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.RequestManager;
import unnamed.SettingsStore;
import unnamed.ToastCountdownTimer;

public class LoginActivity extends AppCompatActivity {
    /**
     * Compared case-insensitively with the "status" field of login, registration and Facebook
     * login responses; any other value is treated as a failure whose "response" text is shown to
     * the user.
     */
    private static final String SERVER_STATUS_OK = "OK";

    FirebaseAnalytics analytics;
	/**
	 * Facebook profile values written by the Graph callback in fetchFacebookProfile and read later
	 * by LoginByFacebookTask.onPostExecute, so they must be filled before that task runs.
	 */
	private String userName;
	private String email;
	private String firstName;
	private String lastName;
	private String birthday;
	private String gender;
	private String avatarUrl;

	private EditText loginEmailField;
	private EditText loginPasswordField;
    private EditText registerEmailField;
    private EditText registerNickField;
    private EditText registerPasswordField;
    private Spinner sexSpinner;
    private TextView sexLabel;
    private TextView birthDateLabel;
	/**
	 * Shared by registration and email login: each builder stores the submitted email here so its
	 * response handler can save it after the request completes.
	 */
	private String registerEmail;
	private String registerNick;
    /**
     * Guards the one-time view binding and listener setup in initRegisterForm, which runs each
     * time the register form is opened.
     */
    private boolean registerFormReady = false;
    /**
     * Set to true by the request builders and reset by their handlers; the click handlers queue a
     * new request only while the matching flag is false, so repeated taps don't send duplicates.
     */
    boolean accountCreating = false;
    boolean loginInProgress = false;
	// 0 = male; 1 = female
	private int selectedSex = 0;

	/**
	 * Date the picker opens on; initRegisterForm resets it to today on each call, and the month is
	 * zero-based as in Calendar.
	 */
	private int birthYear;
	private int birthMonth;
	private int birthDay;
	/**
	 * Becomes true only when the picker accepts a date giving an age of at least 10; registration
	 * is refused while it is false.
	 */
	private boolean birthDateValid = false;
	private DatePickerDialog.OnDateSetListener dateSetListener;
	private View createAccountForm;
	private TextView showRegisterButton;
	private View signInForm;
	/**
	 * Used by onBackPressed: a second back press less than 4000 ms after the first closes the
	 * screen, and the held toast is cancelled first.
	 */
	private Toast exitToast;
	private long lastBackPressTime;
	private SettingsStore settings;
	// bitmap avatara facebook
	private Bitmap avatar;
	// id użytkownika Facebook
	private String facebookId;

	/**
	 * Must receive every onActivityResult call, otherwise the Facebook LoginButton callback
	 * registered in initLoginForm never fires.
	 */
	private CallbackManager callbackManager;
    private ProgressDialog progressDialog;

	/**
	 * Set when TipsActivity returns result code 101; this is an instance field, so a recreated
	 * activity shows tips again unless they are disabled in settings.
	 */
	private boolean tipsShown = false;
    /**
     * facebookDataLoaded means the profile fields are filled; facebookLoginPending means the user
     * asked to log in before they were, so the Graph callback must start the login itself.
     */
    private boolean facebookDataLoaded = false;
    private boolean facebookLoginPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Created before initLoginForm because the Facebook button registers its callback with
		// this manager there.
		callbackManager = CallbackManager.Factory.create();

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "LoginScreen");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

		// Settings must be available before onResume, which reads the tutorial, tips and user hash
		// flags from them.
		settings = ((DravoNixApplication) getApplication()).getPrefs();

		// stworzenie kanału notyfikacji
		createNotificationChannel();

		initLoginForm();

		// Counted on every onCreate, which also runs when the system recreates the activity.
		settings.setLaunchCount(settings.getLaunchCount() + 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.log("LoginActivity->", "onResume language: " + Locale.getDefault().getLanguage());
		AppLog.log("LoginActivity->", "onResume TIPS_DISABLE=" + settings.isTipsDisabled());

		// Only one branch runs per resume, in priority order: the tutorial once ever (the flag is
		// saved before launch so returning moves on), then tips, then the network check and
		// auto-login.
		if (!settings.isTutorialShown()) { // show tutorial
			settings.setTutorialShown(true);
			Intent intent = new Intent(this, TutorialActivity.class);
			startActivity(intent);
		} else if (!settings.isTipsDisabled() && !tipsShown) {
			Intent intent = new Intent(this, TipsActivity.class);
			// Request code 101; onActivityResult marks tips as shown only when the result code is
			// also 101.
			startActivityForResult(intent, 101);
		} else {
			// Without a connection the dialog is shown and auto-login is skipped; opening settings
			// and coming back triggers onResume and this check again.
			if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
				showNoInternetDialog();
				return;
			}

			String lastLoginEmail = settings.getLoginEmail();
			String userHash = settings.getUserHash();

			loginEmailField.setText(lastLoginEmail);
			// A stored hash means a session exists, so this screen is finished and replaced with
			// MainActivity.
			if (userHash != null) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Builds the password-reset POST with body {"email": toMail, "lang": device language}. Both
	 * success and error dismiss the input dialog passed in; success then shows an info dialog. On
	 * a JSONException it shows a toast and returns null.
	 */
	private JsonObjectRequest requestPasswordReset(String toMail, final AlertDialog alertDialog) {
		AppLog.log("LoginActivity->", "getResetPassJOR params: " + toMail);

		try {
			String url = getString(R.string.api_url) + getString(R.string.request_change_pass);

			// Post params
			JSONObject json = new JSONObject();
			json.put("email", toMail);

            String deviceLang = Locale.getDefault().getLanguage();
            json.put("lang", deviceLang);

            AppLog.log("LoginActivity->", "getResetPassJOR json=" + json.toString());
			return new JsonObjectRequest(Request.Method.POST,
					url,
					json,
					response -> {
						alertDialog.dismiss();
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
						alertDialogBuilder.setTitle(R.string.info_check_email);
						alertDialogBuilder.setNeutralButton(R.string.button_ok, null);
						AlertDialog infoDialog = alertDialogBuilder.show();
						TextView okButton = infoDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
						// The neutral button exists only after show(), so its colour is set here
						// rather than on the builder.
						okButton.setTextColor(getResources().getColor(R.color.primaryDarkColor));
					},
					error -> {
						alertDialog.dismiss();
						Toast.makeText(LoginActivity.this, R.string.error_proccess_request, Toast.LENGTH_LONG).show();
					}
			);
		} catch (JSONException e) {
			// Logowanie błędu oraz info dla usera
			AppLog.log("LoginActivity->", "getResetPassJOR JsonException: " + e.toString());

			Toast.makeText(getApplicationContext(), R.string.error_proccess_request,
					Toast.LENGTH_LONG).show();
		}
		return null;
	}

	/**
	 * Builds the registration POST from the form JSON and adds "lang". Building it has side
	 * effects: accountCreating becomes true and a non-cancelable progress dialog opens, so callers
	 * must queue the returned request or the dialog stays up.
	 */
	private JsonObjectRequest createAccountRequest(final JSONObject json) {
		AppLog.log("LoginActivity->", "getCreateAccountJOR email: " + json.optString("email"));

		try {
			// Email and nick are copied to fields so the success handler can save them and refill
			// the login form.
			registerEmail = json.getString("email");
			registerNick = json.getString("nick");

			String deviceLang = Locale.getDefault().getLanguage();
			json.put("lang", deviceLang);

			String url = getString(R.string.api_url) + getString(R.string.request_create_acc);

			accountCreating = true;
			progressDialog = ProgressDialog.show(LoginActivity.this, "", getResources().getString(R.string.creating_account), true, false);

			return new JsonObjectRequest(Request.Method.POST,
					url,
					json,
					response -> {
						// Parsowanie danych logowania w odpowiedzi
						String status = response.optString("status");
						String msg = response.optString("response");

						Toast toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
						toast.show();
						// The server message toast is handed to ToastCountdownTimer with 7000 and
						// 1000 ms, so the message is shown longer than a plain short toast.
						ToastCountdownTimer toastCountdownTimer = new ToastCountdownTimer(LoginActivity.this, 7000, 1000, toast);
						toastCountdownTimer.start();

						if (status.equalsIgnoreCase(SERVER_STATUS_OK)) {
							settings.setLoginEmail(registerEmail);
							settings.setNick(registerNick);
							// The birth date is read from the label before the form is cleared
							// below; the reverse order would save an empty string.
							settings.setBirthday(birthDateLabel.getText().toString().trim());

							registerEmailField.setText(null);
							registerNickField.setText(null);
							registerPasswordField.setText(null);
							birthDateLabel.setText(null);

							// Prefills the login email and swaps the forms back so the user can
							// sign in with the new account at once.
							loginEmailField.setText(registerEmail);
							showRegisterButton.setVisibility(View.VISIBLE);
							createAccountForm.setVisibility(View.GONE);
							signInForm.setVisibility(View.VISIBLE);
						}

						// The dialog is dismissed and the flag cleared whatever the status, so a
						// rejected registration can be retried.
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						accountCreating = false;
					},
					error -> {
						// Komunikat błędu
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						loginInProgress = false;
						accountCreating = false;
						Toast.makeText(getApplicationContext(), R.string.error_proccess_request,
								Toast.LENGTH_LONG).show();
					}
			);
		} catch (JSONException e) {
			// Logowanie błędu oraz info dla usera
			AppLog.log("LoginActivity->", "getLoginJor JsonException: " + e.toString());

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			loginInProgress = false;
			Toast.makeText(getApplicationContext(), R.string.error_proccess_request,
					Toast.LENGTH_LONG).show();
		}
		return null;
	}

	/**
	 * Parameters are positional: Facebook id, email, nick, first name, last name, birthday,
	 * gender; any further argument is not sent. The avatar bitmap must already be loaded by
	 * LoginByFacebookTask, since it is converted to a circle and sent as base64 under "img".
	 */
	private JsonObjectRequest facebookLoginRequest(String... params) {
		AppLog.log("LoginActivity->", "getLoginByFacebookJOR params: " + params.toString());
		try {
			String url = getString(R.string.api_url) + getString(R.string.request_login_facebook);

			try {
				// If showing the dialog throws, progressDialog stays null, and the null checks in
				// the handlers skip dismissing it.
				progressDialog = ProgressDialog.show(LoginActivity.this, "", getResources().getString(R.string.login_in_progress), true, false);
			} catch (Exception ignored) {
				progressDialog = null;
			}

			// Post params
			JSONObject json = new JSONObject();
			json.put("facebook_user_id", params[0]);
			json.put("email", params[1]);
			json.put("facebook_nick", params[2]);
			json.put("facebook_name", params[3]);
			json.put("facebook_surname", params[4]);
			json.put("date_of_birth", params[5]);
			json.put("sex", params[6]);

			String deviceLang = Locale.getDefault().getLanguage();
			json.put("lang", deviceLang);

			avatar = AppUtils.toCircleBitmap(avatar);

			String userImageBase64 = AppUtils.imageToString(avatar);
			json.put("img", userImageBase64);

			AppLog.log("LoginActivity->", "getLoginByFacebookJOR json=" + json.toString());

			return new JsonObjectRequest(Request.Method.POST,
					url,
					json,
					response -> {
						// Parsowanie danych logowania w odpowiedzi
						String status = null;
						String userHash = null;
						String nick = null;
						String avatarUrl = null;
						String msg = "";
						// Defaults of age 1 and sex 0 apply when the response omits those fields.
						int sex = 0;
						int age = 1;

						boolean authSuccess = false;
						if (response != null) {
							// Parsowanie danych logowania w odpowiedzi
							status = response.optString("status");
							userHash = response.optString("user_hash");
							nick = response.optString("nick");
							avatarUrl = response.optString("avatar_url");
							age = response.optInt("age", 1);
							sex = response.optInt("sex", 0);

							if (status.equalsIgnoreCase(SERVER_STATUS_OK)) {
								// Facebook logins store no email or birth date (both null), and a
								// facebook-login flag is set.
								settings.saveProfile(null, userHash, avatarUrl, nick, age, sex, null);
								settings.setFacebookLogin(true);
								authSuccess = true;
							} else {
								msg = response.optString("response");
							}
						}

						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						loginInProgress = false;
						if (authSuccess) {
							startActivity(new Intent(LoginActivity.this, MainActivity.class));
							finish();
						} else {
							// For a null response msg stays "", so the toast is empty.
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						}
					},
					error -> {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						loginInProgress = false;
						Toast.makeText(getApplicationContext(), R.string.error_proccess_request,
								Toast.LENGTH_LONG).show();
					}
			);
		} catch (JSONException e) {
			// Logowanie błędu oraz info dla usera
			AppLog.log("LoginActivity->", "getLoginByFacebookJOR JsonException: " + e.toString());

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			loginInProgress = false;
			Toast.makeText(getApplicationContext(), R.string.error_proccess_request,
					Toast.LENGTH_LONG).show();
		}
		return null;
	}

	/**
	 * Sets the global access token so later Facebook button clicks see a logged-in user, then asks
	 * the Graph API for the listed profile fields asynchronously. The callback fills the profile
	 * fields, falling back to the defaults given (birthday "01/01/2000", gender "male"), and
	 * builds the avatar URL from the id.
	 */
	private void fetchFacebookProfile(LoginResult loginResult) {
		AccessToken accessToken = loginResult.getAccessToken();
		AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
		GraphRequest request = GraphRequest.newMeRequest(
				accessToken,
				(json, response) -> {
					AppLog.log("LoginActivity->", "onCompleted response: " + response.getRawResponse());
					Profile profile = Profile.getCurrentProfile();

					if (profile!=null) {
						AppLog.log("LoginActivity->", "onCompleted profile=" + profile.getName() + " " + profile.getId() + " " + profile.getFirstName() + " " + profile.getLastName());
					}
					if (json != null) {
						AppLog.log("LoginActivity->", "onCompleted user=" + json.toString());
						email = json.optString("email", "");
						birthday = json.optString("birthday", "01/01/2000"); // 01/31/1980 format
						facebookId = json.optString("id", "");

						avatarUrl = "http://graph.facebook.com/" + facebookId + "/picture";

						userName = json.optString("name", "");
						firstName = json.optString("first_name", "");
						lastName = json.optString("last_name", "");
						gender = json.optString("gender", "male");

						AppLog.log("LoginActivity->", "User id:" + facebookId + " " +
								"\nuser nick:" + userName + " \nfirstname:" + firstName + " \nlastname:" + lastName +
								" \nbirthday:" + birthday + " \nsex:" + gender + " \nemail:" + email + " \navatar url:" + avatarUrl );

						// If json is null nothing below runs, facebookLoginPending stays set and
						// no login is sent.
						facebookDataLoaded = true;

						// request do REST API
						if (facebookLoginPending) {
							facebookLoginPending = false;

							(new LoginByFacebookTask()).execute(avatarUrl);
						}
					}
				}
		);

		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,email,gender,birthday,first_name,last_name");
		request.setParameters(parameters);
		request.executeAsync();

		AppLog.log("LoginActivity->", "onSuccess: end");
	}

	private boolean isValidEmail(CharSequence target) {
		// The whole string must match Patterns.EMAIL_ADDRESS, not just contain an address.
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	private boolean isValidNick(String nick) {
		// Callers trim first, so "ab" fails and "abc" passes.
		return nick.length() >= 3;
	}

	private boolean isValidPassword(String password) {
		// At least 5 characters and no space; since callers trim, only inner spaces fail, e.g. "ab
		// cde" is rejected and "abcde" accepted.
		if (password.length() < 5) {
			return false;
		} else return !password.contains(" ");
	}

	/**
	 * Builds the email login POST and adds "lang"; like createAccountRequest it sets
	 * loginInProgress and opens a non-cancelable progress dialog while building, and returns null
	 * after a JSONException.
	 */
	private JsonObjectRequest loginRequest(final JSONObject json) {
		AppLog.log("LoginActivity->", "getLoginJor email: " + json.optString("email"));
		try {
			registerEmail = json.getString("email");

			String deviceLang = Locale.getDefault().getLanguage();
			json.put("lang", deviceLang);
			String url = getString(R.string.api_url) + getString(R.string.request_login);

			loginInProgress = true;
			progressDialog = ProgressDialog.show(LoginActivity.this, "", getResources().getString(R.string.login_in_progress), true, false);

			return new JsonObjectRequest(Request.Method.POST,
					url,
					json,
					response -> {
						// Parsowanie danych logowania w odpowiedzi
						AppLog.log("LoginActivity->", "getLoginJOR onResponse: " + response.toString());
						String status = response.optString("status");
						String userHash = response.optString("user_hash");
						String nick = response.optString("nick");
						String avatarUrl = response.optString("avatar_url");
						int age = response.optInt("age", 1);
						int sex = response.optInt("sex", 0);
						String msg = "";

						// Missing birth date defaults to "" and is saved with the profile along
						// with the submitted email.
						String date_of_birth = response.optString("date_of_birth", "");

						boolean authSuccess = false;

						if (status.equalsIgnoreCase(SERVER_STATUS_OK)) {
							settings.saveProfile(registerEmail, userHash, avatarUrl, nick, age, sex, date_of_birth);
							authSuccess = true;
						} else {
							msg = response.optString("response");
						}

						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						loginInProgress = false;
						// Jeśli logowanie się powiodło uruchom główny widok aplikacji
						if (authSuccess) {
							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						} else {
							// Wyświetl błąd z komunikatu
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						}
					},
					error -> {
						// Komunikat błędu
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						loginInProgress = false;
						Toast.makeText(getApplicationContext(), R.string.error_proccess_request,
								Toast.LENGTH_LONG).show();
					}
			);
		} catch (JSONException e) {
			// Logowanie błędu oraz info dla usera
			AppLog.log("LoginActivity->", "getLoginJor JsonException: " + e.toString());

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			loginInProgress = false;
			Toast.makeText(getApplicationContext(), R.string.error_proccess_request,
					Toast.LENGTH_LONG).show();
		}
		return null;
	}

	private void createNotificationChannel() {
		// Notification channel only for version Android O
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("1", "loca_channel", importance);
			channel.setDescription("Loca notifications");

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = (NotificationManager) getSystemService(
					NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
			AppLog.log("LoginActivity->", "created Notification Channel");
		}

	}

	/**
	 * Binds the register views and listeners once, guarded by registerFormReady, but on every call
	 * resets the picker's start date to today and recreates dateSetListener. The birth date click
	 * listener reads dateSetListener when clicked, so the assignment at the end of this method is
	 * in place before any click.
	 */
	private void initRegisterForm() {
		if (!registerFormReady) {
		    registerEmailField = (EditText) findViewById(R.id.etCreate_email);
			registerNickField = (EditText) findViewById(R.id.etCreate_shortcut);
            registerPasswordField = (EditText) findViewById(R.id.etCreate_password);
            sexSpinner = findViewById(R.id.sCreate_sex);
            RelativeLayout rlSex = findViewById(R.id.rlSexSelect);
            sexLabel = (TextView) findViewById(R.id.tvCreate_sex);
            sexLabel.setText(R.string.button_sex_choose);
            birthDateLabel = (TextView) findViewById(R.id.tvCreate_birth);
            TextView createAccountButton = (TextView) findViewById(R.id.tvSignup_createAccount);

            birthDateLabel.setOnClickListener(v -> {
				AppLog.log("LoginActivity->", "tvCreateBirthDate onClick");
				new DatePickerDialog(LoginActivity.this, dateSetListener,
						birthYear, birthMonth, birthDay).show();
			});
			// Checks run in order (email, nick, password, birth date) and the first failure shows
			// its toast and stops; with no network the no-internet dialog is shown instead.
			createAccountButton.setOnClickListener(v -> {
				// Jeśli sieć jest dostępna wykonaj przepływ dla logowanie usera
				if (AppUtils.isNetworkAvailable(getApplicationContext())) {
					String email = registerEmailField.getText().toString().trim();

					// Jeśli email nie poprawny, wyświetl info i zakończ
					if (!isValidEmail(email)) {
						Toast.makeText(getApplicationContext(), getString(R.string.error_invalid_email),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Pobierz nick i sprawdź czy ma min 3 znaki
                    String nick = registerNickField.getText().toString().trim();
					if (!isValidNick(nick)) {
						Toast.makeText(getApplicationContext(), getString(R.string.error_invalid_nick),
								Toast.LENGTH_LONG).show();
						return;
					}

					String password = registerPasswordField.getText().toString().trim();
					if (!isValidPassword(password)) {
						Toast.makeText(getApplicationContext(), getString(R.string.error_invalid_pass),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Pobierz datę urodzenia
                    String birthDate = birthDateLabel.getText().toString().trim();

					if (!birthDateValid) {
						Toast.makeText(getApplicationContext(), getString(R.string.error_invalid_year),
								Toast.LENGTH_LONG).show();
						return;
					}

					AppLog.log("LoginActivity->", "Dane do stworzenia konta: " + email + " " + birthDate + " " + selectedSex);

					// Utwórz obiekt JSON i wypełnij parametrami
					JSONObject json = new JSONObject();
					try {
						json.put("email", email);
						json.put("nick", nick);
						json.put("pass", password);
						json.put("date_of_birth", birthDate);
						json.put("sex", selectedSex);
					} catch (JSONException e) {
						AppLog.log("LoginActivity->", "JSONException: " + e);
						e.printStackTrace();
					}

					// Jeśli nie pobieram jeszcze danych z serwera uruchom request
					if (!accountCreating) {
						RequestManager.getInstance(LoginActivity.this).addToRequestQueue(createAccountRequest(json));
					}
					return;
				}

				showNoInternetDialog();
			});

            ArrayAdapter<String> sexAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, getResources().getStringArray(R.array.register_sex)) {
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }
            };
            sexAdapter.setDropDownViewResource(R.layout.spinner_item);
            sexSpinner.setAdapter(sexAdapter);
            sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    AppLog.log("LoginActivity->", "onItemClick position = " + position);
                    // Only positions 0 and 1 change selectedSex and the label; any other position
                    // leaves both as they were.
                    switch (position) {
                        case 0:
                            sexLabel.setText(R.string.button_sex_male);
                            selectedSex = 0;
                            break;
                        case 1:
                            sexLabel.setText(R.string.button_sex_female);
                            selectedSex = 1;
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Tapping the row shows the current choice on the label and opens the spinner's
            // dropdown through performClick.
            rlSex.setOnClickListener(v -> {
                AppLog.log("LoginActivity->", "onItemClick rlSex");
                sexLabel.setText(selectedSex == 1 ? R.string.button_sex_female : R.string.button_sex_male);
                sexSpinner.performClick();
            });

			registerFormReady = true;
		}

        final Calendar today = Calendar.getInstance();
		birthYear = today.get(Calendar.YEAR);
		birthMonth = today.get(Calendar.MONTH);
		birthDay = today.get(Calendar.DAY_OF_MONTH);

		// Age under 10 is rejected: for a date nine years ago getAge gives 9, the error toast
		// shows with 10, and the label and stored picker date keep their previous values.
		dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
            final Calendar cal = Calendar.getInstance();
			cal.set(year, monthOfYear, dayOfMonth);
            int age = AppUtils.getAge(cal.getTime());
			AppLog.log("LoginActivity->", "datePickerListener age: " + age);

			if (age < 10) {
				birthDateValid = false;
				Toast.makeText(LoginActivity.this, String.format(getString(R.string.error_invalid_year_1), 10), Toast.LENGTH_LONG).show();
				return;
			}

			birthYear = year;
			birthMonth = monthOfYear;
			birthDay = dayOfMonth;

			birthDateValid = true;
            // Only an accepted date updates the picker's start date and the label that is later
            // sent as "date_of_birth".
            birthDateLabel.setText(AppUtils.formatDateParts(year, monthOfYear, dayOfMonth));
        };
	}

	/**
	 * Binds the login screen's views and sets all its click handlers: Facebook SDK button, email
	 * login, Facebook login row, anonymous entry, switch to registration and password reset.
	 * Visibility of showRegisterButton, createAccountForm and signInForm is kept in step here, in
	 * the registration success handler and in onBackPressed.
	 */
	private void initLoginForm() {
	    loginEmailField = (EditText) findViewById(R.id.etLogin_email);
        loginPasswordField = (EditText) findViewById(R.id.etLogin_password);
        TextView loginButton = (TextView) findViewById(R.id.tvLogin);
        showRegisterButton = (TextView) findViewById(R.id.tvSignup);
        TextView resetPassButton = (TextView) findViewById(R.id.tvLogin_restorePass);
        LinearLayout loginWithFacebook = findViewById(R.id.llFacebook);
        LinearLayout showAnonymous = findViewById(R.id.llAnonymous);
        createAccountForm = findViewById(R.id.llLoginForm);
        signInForm = findViewById(R.id.llRegisterForm);

		LoginButton facebookLoginButton = findViewById(R.id.login_button);

		// Requests only the public_profile and email permissions from the Facebook SDK login.
		facebookLoginButton.setPermissions(Arrays.asList("public_profile", "email"));
		facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				AppLog.log("LoginActivity->", "onSuccess: " + loginResult.toString());

                // pobierz dane z facebooka
                fetchFacebookProfile(loginResult);
			}

			@Override
			public void onCancel() {
				AppLog.log("LoginActivity->", "onCancel");
			}

			@Override
			public void onError(FacebookException error) {
				AppLog.log("LoginActivity->", "onError: " + error.getMessage());
			}
		});

		// Logowanie za pomocą email i hasła
		loginButton.setOnClickListener(v -> {
			if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
				showNoInternetDialog();
				return;
			}

			String email = loginEmailField.getText().toString().trim();
			String password = loginPasswordField.getText().toString().trim();

			// One generic error covers both a bad email and a bad password, so the message does
			// not say which check failed.
			if (!isValidEmail(email)
					|| !isValidPassword(password)) {
				Toast.makeText(getApplicationContext(), getString(R.string.error_login_data),
						Toast.LENGTH_LONG).show();
				return;
			}

			JSONObject json = new JSONObject();
			try {
				// Utwórz obiekt JSON i wypełnij parametrami
				json.put("email", email);
				json.put("pass", password);

				// Jeśli nie pobieram jeszcze danych z serwera uruchom request
				if (!loginInProgress) {
					RequestManager.getInstance(LoginActivity.this).addToRequestQueue(loginRequest(json));
				}
			} catch (JSONException e) {
			}
		});

		// Logowanie za pomocą Facebook
		loginWithFacebook.setOnClickListener(v -> {
			AppLog.log("LoginActivity->", "tvFacebookLogin");

			// If user is already logged in load data
			if (AccessToken.getCurrentAccessToken() != null) {
                facebookDataLoaded = true;
            }
			if (facebookDataLoaded) {
				AppLog.log("LoginActivity->", "tvFacebookLogin facebookLogin true");
				(new LoginByFacebookTask()).execute(avatarUrl);
			} else {
				AppLog.log("LoginActivity->", "tvFacebookLogin facebookLogin false");
                // Marks the login as pending and starts the SDK flow; fetchFacebookProfile
                // launches the task when the profile arrives.
                facebookLoginPending = true;
				facebookLoginButton.performClick();
			}
		});

		showAnonymous.setOnClickListener(v -> {
            Bundle eventParams = new Bundle();
            eventParams.putString("value", "show_how_it_works");
            analytics.logEvent("login_activity", eventParams);

			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			// MainActivity is started with the "anonymous" extra set to true.
			intent.putExtra("anonymous", true);
			startActivity(intent);
			finish();
		});

		// Initialises the register form lazily on first open, then hides the sign-in form;
		// onBackPressed reverses this swap.
		showRegisterButton.setOnClickListener(view -> {
			initRegisterForm();
			showRegisterButton.setVisibility(View.GONE);
			createAccountForm.setVisibility(View.VISIBLE);
			signInForm.setVisibility(View.GONE);
		});

		resetPassButton.setOnClickListener(view -> {
			View dialogView = getLayoutInflater().inflate(R.layout.dialog_reset_pass, null);
			final EditText editText = dialogView.findViewById(R.id.etInput);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
			alertDialogBuilder.setView(dialogView);
			alertDialogBuilder.setTitle(R.string.recover_pass_title);
			alertDialogBuilder.setNegativeButton(R.string.button_cancel, null);
			// The positive button gets a null listener here and its real listener is set after
			// show(), so an invalid email keeps the dialog open instead of auto-dismissing it.
			alertDialogBuilder.setPositiveButton(R.string.button_send, null);

			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
				String toMail = editText.getText().toString();
				if (!isValidEmail(toMail)) {
					Toast.makeText(LoginActivity.this, R.string.info_invalid_mail, Toast.LENGTH_LONG).show();
					return;
				}

				// The dialog stays open while the request runs; the request's success and error
				// handlers dismiss it.
				RequestManager.getInstance(LoginActivity.this).addToRequestQueue(requestPasswordReset(toMail, alertDialog));
			});

			TextView bOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			bOk.setTextColor(getResources().getColor(R.color.primaryDarkColor));

			TextView bCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			bCancel.setTextColor(getResources().getColor(R.color.primaryDarkColor));
		});
	}

	private void showNoInternetDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
		alertDialogBuilder.setTitle(R.string.error_no_internet_connection);
		// The dialog can't be cancelled, so the user must exit or open wireless settings;
		// returning from settings runs onResume again.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNegativeButton(R.string.button_exit, (dialog, which) -> finish());
		alertDialogBuilder.setPositiveButton(R.string.button_settings, (dialog, which) -> startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)));

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

		TextView bNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		bNegative.setTextColor(getResources().getColor(R.color.primaryDarkColor));

		TextView bPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		bPositive.setTextColor(getResources().getColor(R.color.primaryDarkColor));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.log("LoginActivity->", "onActivityResult");
		// Forwarded first so the Facebook SDK can deliver its login result to the registered
		// callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 101) {
			tipsShown = true;
		}
	}

	@Override
	public void onBackPressed() {
		// A hidden register button means the registration form is open, so back returns to sign-in
		// instead of leaving.
		if (showRegisterButton.getVisibility() != View.VISIBLE) {
			showRegisterButton.setVisibility(View.VISIBLE);
			createAccountForm.setVisibility(View.GONE);
			signInForm.setVisibility(View.VISIBLE);
		} else {
			// lastBackPressTime starts at 0, so the first press always shows the toast. A press at
			// t shows it, a press at t+3000 finishes the activity, and a press at t+5000 shows it
			// again.
			if (lastBackPressTime < System.currentTimeMillis() - 4000) {
				exitToast = Toast.makeText(this, getResources().getString(R.string.back_exit), Toast.LENGTH_SHORT);
				exitToast.show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				if (exitToast != null) {
					exitToast.cancel();
				}
				finish();
			}
		}
	}

	/**
	 * Pobiera avatar z Facebooka i wysyła request logowania przez Facebook
	 */
	private class LoginByFacebookTask extends AsyncTask<String, Void, Void> {

		/**
		 * Runs off the main thread because loadImageSync blocks while downloading from params[0];
		 * if no image is returned, the bundled circle logo is used so the login request always has
		 * an avatar.
		 */
		@Override
		protected Void doInBackground(String... params) {
			// pobranie avatara uzytkownika
			avatar = ImageLoader.getInstance().loadImageSync(params[0]);

			if (avatar == null) {
				AppLog.log("LoginActivity->", "LoginByFacebookAsyncTask avatar null przypisane z zasobow");
				avatar = BitmapFactory.decodeResource(getResources(), R.drawable.logo_local_user_circle);
			} else {
				AppLog.log("LoginActivity->", "LoginByFacebookAsyncTask avatar NOT null pobrany z sieci");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);

			// Runs on the main thread after the avatar is set and queues the Facebook login with
			// the stored profile fields in the order facebookLoginRequest expects.
			RequestManager.getInstance(LoginActivity.this).addToRequestQueue(facebookLoginRequest(facebookId, email, userName, firstName, lastName, birthday, gender, avatarUrl));
		}
	}
}
