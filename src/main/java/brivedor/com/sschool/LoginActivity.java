/*
 * Signs a user in against the web service and sets up push registration for the device. onCreate
 * checks the network and Play Services, loads any stored FCM token and requests a fresh one, jumps
 * straight to RootActivity when a USERNAME is already saved, and fetches the UI strings for the
 * chosen language. Login starts GetResourceLanguage and then CallLoginWS. The login task reads the
 * form on the main thread and calls WebService.Login in the background. On success it saves the
 * user, token and students in the default SharedPreferences and opens RootActivity. The
 * registrationId field is written by the FCM listener and sent by the login task.
 */
package brivedor.com.sschool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import brivedor.com.RootActivity;
import brivedor.com.control.AlertMessageBox;
import brivedor.com.model.LoginResult;
import brivedor.com.model.ResourceLanguage;
import brivedor.com.model.Student;
import brivedor.com.util.AppUtil;
import brivedor.com.util.OSUtil;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity{

	/**
	 * Holds the application context, assigned in onCreate after initControl has already run.
	 */
	Context context;
	/**
	 * Written by CallLoginWS.doInBackground and read in its onPostExecute; AsyncTask makes the
	 * background write visible on the main thread.
	 */
	private LoginResult rs;

	private WebService serverUtil;
	/**
	 * Created once in onCreate and reused by every login attempt.
	 */
	private ProgressDialog pDialog;

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog so its result can be told apart from
	 * other activity results.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	static final String TAG = "eSchool GCM";
	AtomicInteger msgId = new AtomicInteger();
	/**
	 * Set to this in onCreate; the tasks pass it to StringUtil.GetResource as the context for
	 * localized strings.
	 */
	private LoginActivity loginActivity;

	/**
	 * Starts null. initControl loads the stored token into it, and the FCM listener overwrites it
	 * when a token arrives. CallLoginWS reads it on a background thread, so a login sent before
	 * the listener fires carries the earlier value.
	 */
	private String registrationId;
	/**
	 * Filled from the form in CallLoginWS.onPreExecute and saved as USERNAME after a successful
	 * login.
	 */
	private String username;

	/**
	 * Order matters: initControl runs before context is assigned below. This is harmless only
	 * because getGcmPreferences ignores its argument.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
        pDialog = new ProgressDialog(this);

		this.initControl();
		this.initComponent();
		loginActivity =this;

        context = getApplicationContext();
        // Captured by the four language listeners below, which all write the same preference.
        final SharedPreferences sharedPreferences	= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // First label load, using the stored CURRENT_LANGUAGE or "cam" when none is stored.
        new GetResourceLanguage().execute();


		ImageButton btnEng = (ImageButton) findViewById(R.id.btnEng);

		ImageView btnEn = (ImageView) findViewById(R.id.btnEng1);

		// Each language has an ImageButton and an ImageView with identical handlers. commit writes
		// synchronously, so the task started next already reads the new language.
		btnEn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("CURRENT_LANGUAGE", "en");
				editor.commit();
				new GetResourceLanguage().execute();
			}
		});

		btnEng.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("CURRENT_LANGUAGE", "en");
				editor.commit();
				new GetResourceLanguage().execute();
			}
		});

		ImageButton btnCam = (ImageButton) findViewById(R.id.btnCam);

		ImageView btnCam1 = (ImageView) findViewById(R.id.btnCam1);

		btnCam1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("CURRENT_LANGUAGE", "cam");
				editor.commit();
				new GetResourceLanguage().execute();
			}
		});

		btnCam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("CURRENT_LANGUAGE", "cam");
				editor.commit();
				new GetResourceLanguage().execute();
			}
		});


	}

	/**
	 * Runs on every return to the screen, so a device that loses Play Services support is caught
	 * again and the activity may finish.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Đảm bảo Google Play Services APK tồn tại và một cập nhật mới nhất.
		checkPlayServices();
	}

	/**
	 * Returns true only on SUCCESS. A recoverable error shows the resolution dialog; any other
	 * error logs and finishes the activity. Both failure cases return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("GCM", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Keeps the token together with the current versionCode in the activity-named preferences
	 * file.
	 */
	private void storeRegistrationId(Context context, String regid) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regid);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Returns "" when no token has been stored. The saved app version is not compared here.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			return "";
		}

		return registrationId;
	}
	/**
	 * @return Ứng dụng phiên bản.
	 */
	private static int getAppVersion(Context context) {
		// A NameNotFoundException for the app's own package is rethrown unchecked.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// The file is named after the class's simple name, "LoginActivity", in private mode.
		return getSharedPreferences(LoginActivity.class.getSimpleName(),Context.MODE_PRIVATE);
	}

	/**
	 * Gửi registration id của thiết bị lên máy chủ.
	 */
	private void sendRegistrationId() {
		// Reads the USERNAME, USERTYPE and USERID values that a successful login writes to the
		// default preferences, plus the device's ANDROID_ID.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		String email = sp.getString("USERNAME", "");
		int userType = sp.getInt("USERTYPE", 0);
		String userId = sp.getString("USERID", "");
		String android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Registers only with a non-empty token; otherwise the user gets a notification message
		// instead.
		if (!registrationId.equals("")) {
			WebService.Register(registrationId, email, android_id, userId, userType);
		} else {
			AppUtil.notifyMessage(getApplicationContext(),"GCMRegistrar can't register your device");
		}
	}

	/**
	 * USERNAME is written only after a successful login. If it is present, the login screen is
	 * skipped and this activity finishes.
	 */
	public void initComponent() {
	    // Reads the same default preferences that CallLoginWS.onPostExecute writes on success.
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    String UserName = sp.getString("USERNAME", "");
	    if(UserName!=""){
	    	Intent intent = new Intent(getApplicationContext() , RootActivity.class);
			startActivity(intent);
			finish();
		}

	}


	/**
	 * Both tasks use execute(). On the default serial executor the language fetch finishes before
	 * the login request starts.
	 */
	public void  Login(View v)
	{

		new GetResourceLanguage().execute();
		new CallLoginWS().execute();
	}

	private class CallLoginWS extends AsyncTask<String, Void, Void> {
		private String strpassword;
		@Override
		protected Void doInBackground(String... arg0) {
			String android_id = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);

			rs = WebService.Login(LoginActivity.this.username, strpassword, android_id, registrationId);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(Void result) {
			hidePDialog();
			// A result of 1 means success. Any other value leaves the preferences untouched and
			// shows the incorrect-credentials alert.
			if (rs.result == 1) {

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("USERNAME", LoginActivity.this.username);
				editor.putString("USERID", rs.userId);
				editor.putInt("USERTYPE", rs.userType);
				editor.putString("TOKEN", rs.token);

				// The whole student list is stored as a JSON array under STUDENTS.
				Gson gSon = new Gson();
				String student_list_obj = gSon.toJson(rs.students);

				editor.putString("STUDENTS", student_list_obj);

				// The first student becomes the current one. With an empty list, STUDENTID,
				// SCHOOLNAME and AVATAR keep whatever values they had before.
				if(rs.students.size()>0){
					Student st = rs.students.get(0);
					editor.putString("STUDENTID", st.id);
					editor.putString("SCHOOLNAME", st.schoolName);
					editor.putString("AVATAR",st.avatar);
				}

				editor.commit();

				// Requests the FCM token again now that the user is logged in. The listener
				// completes later, possibly after this activity has finished.
				registerInBackgroundFCM();

				Intent intent = new Intent(getApplicationContext(), RootActivity.class);
				startActivity(intent);
				finish();

			} else {
				AlertMessageBox.Show(
						LoginActivity.this,
						StringUtil.GetResource("Thong_bao", "Notice", loginActivity),
						StringUtil.GetResource("Tai_khoan_mat_khau_sai", "Username or password incorrect", loginActivity),
						AlertMessageBox.AlertMessageBoxIcon.Info);
			}
		}

		@Override
		protected void onPreExecute() {
			// The form is read here, on the main thread.
			EditText username = (EditText) LoginActivity.this
					.findViewById(R.id.username);
			EditText password = (EditText) LoginActivity.this
					.findViewById(R.id.password);
			LoginActivity.this.username = username.getText().toString();
			strpassword = password.getText().toString();

			// The dialog's message is localized through the strings stored by GetResourceLanguage,
			// with "Loading..." as the fallback.
			if (pDialog != null) {
				String msg = StringUtil.GetResource("Dang_tai", "Loading...", loginActivity);
				pDialog.setMessage(msg);
				pDialog.show();
			}
		}

	}

	   /**
	    * The dialog is kept, so a later login shows it again.
	    */
	   private void hidePDialog() {
	        if (pDialog != null) {
	            pDialog.dismiss();
	        }
	    }

	/**
	 * When offline, this shows an alert and returns before any token work, so registrationId stays
	 * null.
	 */
	private void initControl() {

		boolean connected = new OSUtil().IsNetworkAvailable(this);
		if (!connected) {
			AlertMessageBox.Show(this, "Internet Connection Error",
					"Please activate your Internet connection",
					AlertMessageBox.AlertMessageBoxIcon.Info);
			return;

		}

				if (checkPlayServices()) {

					// Loads the token saved by an earlier run, or "" if none; FCM registration
					// below may replace it.
					registrationId = getRegistrationId(context);
				} else {
					Log.i(TAG, "No valid Google Play Services APK found.");
				}
				// Runs even when Play Services is missing; a failed task is only logged by the
				// listener.
				registerInBackgroundFCM();


	}


	/**
	 * Đăng ký GCM bl Firebase Instance ID API.
	 */
	private void registerInBackgroundFCM() {

		//Bật dịch vụ FRibase
		FCMHandler fcmHandler = new FCMHandler();
		fcmHandler.enableFCM();

		//Lấy id của app nếu có trả về null. Trong trường hợp null,
		//cài đặt ID & gọi callback onTokenRefresh()
		FirebaseInstanceId.getInstance().getToken();

		// Play Services delivers this callback on the main thread once the instance ID request
		// completes.
		OnCompleteListener<InstanceIdResult> listener = new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					Log.w(TAG, "getInstanceId failed", task.getException());
					return;
				}

				// Get new Instance ID token
				registrationId = task.getResult().getToken();

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sp.edit();
				// The token is saved twice: under PROPERTY_REG_ID in the default preferences, and
				// with the app version through storeRegistrationId.
				editor.putString(PROPERTY_REG_ID, registrationId);
				editor.commit();
				storeRegistrationId(getApplicationContext(), registrationId);

			}
		};

		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(listener);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private class GetResourceLanguage extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			ArrayList<ResourceLanguage> listLanguages = new ArrayList<ResourceLanguage>();

			try {

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// "cam" is the default language when the user has picked none.
				String LANGUAGE 	= sp.getString("CURRENT_LANGUAGE", "cam");
				// Fetches the resource strings for that language and converts them to a list; a
				// JSONException skips the save below.
				listLanguages 		= StringUtil.toLanguageResult(WebService.getResourceByLanguage(LANGUAGE));

				SharedPreferences.Editor editor = sp.edit();
				Gson gSon = new Gson();
				String str_list_obj = gSon.toJson(listLanguages);
				// Other screens can read the list back with Gson from LANGUAGES.
				editor.putString("LANGUAGES", str_list_obj);
				editor.commit();

			} catch (JSONException e) {

			}

			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(Void result) {

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(loginActivity.getApplicationContext());
			sp.getString("LANGUAGES", "");

			// Each label uses StringUtil.GetResource with a resource key and an English fallback.
			String tv_forgot_pass_app =  StringUtil.GetResource("Bạn_quen_mat_khau_app","Forgot password?", loginActivity);

			SpannableString spannableString = new SpannableString(tv_forgot_pass_app);
			// Underlines the whole string, from 0 to its length, so the text looks like a link.
			spannableString.setSpan(new UnderlineSpan(), 0, tv_forgot_pass_app.length(), 0);

			TextView tv_forgot_pass = (TextView) findViewById(R.id.link_to_register);
			tv_forgot_pass.setText(spannableString);

			TextView lbUsername = (TextView) findViewById(R.id.lbUsername);
			String Ten_dang_nhap =  StringUtil.GetResource("Ten_dang_nhap","Username", loginActivity);
			lbUsername.setText(Ten_dang_nhap);

			TextView lbPassword = (TextView) findViewById(R.id.lbPassword);
			String Mat_khau =  StringUtil.GetResource("Mat_khau","Password", loginActivity);
			lbPassword.setText(Mat_khau);

			Button btnLogin = (Button) findViewById(R.id.btnLogin);
			String Dang_nhap =  StringUtil.GetResource("Dang_nhap","Login", loginActivity);
			btnLogin.setText(Dang_nhap);



		}
	}
}
