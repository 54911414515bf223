/*
 * Runs a two-step password reset for the app lock. First, the user enters an email and a
 * background thread posts it to a password service; a usable reply's verify_code is saved in the
 * lock_app preferences. Second, the user types the emailed code, and its MD5 hex digest must equal
 * that saved value. Meanwhile, a second thread counts down sixty seconds on the send button. Both
 * threads reach the views only through the handler field, using what 0 for a tick, 1 to restore
 * the button and 2 for a result toast. The countingDown flag is shared by the email watcher, both
 * threads and onDestroy.
 */
package com.galtenor.kxqp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.Versioning;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends Activity implements View.OnClickListener {
	private Button sendButton;
	private Button codeButton;
	private TextView forgetHint;
	private TextView codeHint;
	private EditText sendEdit;
	private EditText codeEdit;
	private ImageView backIcon;
	private SharedPreferences prefs;
	/**
	 * True while the send-button countdown runs. The countdown thread loops on it, a failed
	 * request or onDestroy clears it early, and the email watcher leaves the button alone while it
	 * is set.
	 */
	boolean countingDown = false;
	/**
	 * Scratch holder for the last resource id looked up by name; getIdentifier yields 0 when the
	 * name is not found.
	 */
	private int tempResId = 0;
	private String verifyToken;
	/**
	 * Value of the incoming "from" extra, 0 when absent; it is passed on to LockAppActivity on
	 * success and refreshed by onNewIntent.
	 */
	private int fromSource = 0;

	/**
	 * Posts jsonData to urlStr with a JSON device header and, on a usable reply, stores its
	 * verify_code. The outcome reaches the UI as a what-2 message, not through the return value,
	 * which is "-1" on every path. It blocks on network I/O, so it is called from a background
	 * thread.
	 */
	private String postVerifyRequest(final String urlStr, final String jsonData) {
		try {
			byte[] data = jsonData.getBytes("utf-8");
			int resultCode = 0;
			HttpURLConnection httpConnection = null;
			// Stays empty if the Android ID lookup throws, so the header is still built.
			String ANDROID_ID = "";
			try {
				ANDROID_ID = Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// These fields go into the phead request header as one JSON string. Any failure while
			// filling it is swallowed, and the partly filled header is still sent.
			JSONObject header = new JSONObject();
			try {
				header.put("pversion", "2");
				header.put("aid", ANDROID_ID);
				header.put("gadid", "222222");
				header.put("uid", 1);
				header.put("cid", 1);
				String versionName = "";
				int versionCode = 0;
				try {
					PackageInfo packageInfo = getPackageManager()
							.getPackageInfo(this.getPackageName(), 0);
					versionName = packageInfo.versionName;
					versionCode = packageInfo.versionCode;
					versionName = packageInfo.versionName;
				} catch (Exception e) {
				}
				header.put("cversionname", versionName);
				header.put("cversion", versionCode);
				header.put("cid", 1);
				String localeCode = getResources().getConfiguration().locale
						.toString();
				if (localeCode != null) {
					// Only a locale string with exactly two parts is used: "en_US" gives local
					// "us" and lang "en", while "en" alone adds neither key.
					String[] codes = localeCode.split("_");
					if (codes != null && codes.length == 2) {
						header.put("local", codes[1].toLowerCase());
						header.put("lang", codes[0].toLowerCase());
					}
				}
				// The request time is formatted in the device's default time zone.
				Date now = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String requestTime = dateFormat.format(now);
				header.put("requesttime", requestTime);
			} catch (Exception e) {

			}
			StringBuilder response = new StringBuilder();
			String str = null;
			try {
				// The server setting routes the app's server hosts.
				GameUtil.getServerDomain(this);
				URL url = new URL(urlStr);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setDoOutput(true);
				httpConnection.setDoInput(true);
				httpConnection.setUseCaches(false);

				httpConnection.setRequestMethod("POST");
				httpConnection.setRequestProperty("phead", header.toString());
				httpConnection.setRequestProperty("Content-type",
						"application/json");
				// Both timeouts are 60 seconds, so an unresponsive server can hold this thread for
				// about a minute on connect and again on read.
				httpConnection.setReadTimeout(60 * 1000);
				httpConnection.setConnectTimeout(60 * 1000);
				httpConnection.connect();
				DataOutputStream dos = new DataOutputStream(
						httpConnection.getOutputStream());
				dos.write(data);
				dos.flush();
				dos.close();
				resultCode = httpConnection.getResponseCode();
				// Only HTTP 200 reads the body; any other status leaves str null, which is
				// reported as a network error below.
				if (resultCode == 200) {
					InputStream in = httpConnection.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(
							in));
					String tmp;
					// Lines are joined without separators, which is enough for a JSON body.
					while ((tmp = br.readLine()) != null) {
						response.append(tmp);
					}
					str = response.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String verifyPwd = null;
			String code = "";

			// A null str means there was no 200 reply or an exception happened before the read
			// finished.
			if (str != null) {
				if (str != null && str.length() > 0) {
					verifyPwd = null;
					try {
						JSONObject jsonObject = new JSONObject(str);
						verifyPwd = jsonObject.getString("verify_code");

					} catch (Exception e) {

					}

					// Success needs a JSON body whose verify_code is longer than four characters.
					// A missing key or an unparsable body leaves verifyPwd null and code empty.
					if (verifyPwd != null && verifyPwd.length() > 4) {

						code = 1 + "";
						// This stored value is what the code button later compares against the MD5
						// hex of the typed code.
						prefs.edit().putString("verify_code", verifyPwd)
								.commit();

					}
				}

			} else {
				Log.d("ForgetPwdActivity", "response error: ");
			}

			// On failure, clearing the flag makes the countdown thread stop after its current
			// second and send the message that re-enables the send button.
			if (code.equals("")) {
				countingDown = false;
			}

			// Any pending result toast is dropped first. arg1 0 means sent and 1 means error,
			// matching the handler's choice of string.
			handler.removeMessages(2);
			Message msg = handler.obtainMessage(2);
			msg.arg1 = code.equals("") ? 1 : 0;

			handler.sendMessageDelayed(msg, 10);

		} catch (IOException e) {
			Log.d("dbg", "e:" + e);
		}

		return "-1";
	}

	/**
	 * Finds every view and drawable by resource name, wires both text watchers and the click
	 * listeners, and sets the tags that onClick dispatches on. It must run after setContentView.
	 */
	private void initViews() {
		tempResId = getResources().getIdentifier("send_but", "id",
				getPackageName());
		sendButton = (Button) findViewById(tempResId);
		tempResId = getResources().getIdentifier("send_edit", "id",
				getPackageName());
		sendEdit = (EditText) findViewById(tempResId);
		sendEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// While the countdown runs, editing the email must not re-enable the button that
				// the handler has disabled.
				if (countingDown) {
					return;
				}
				String editStr = sendEdit.getText().toString();
				if (editStr != null && editStr.length() > 0) {
					sendButton.setEnabled(true);
				} else {
					sendButton.setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}
		});

		tempResId = getResources().getIdentifier("code_but", "id",
				getPackageName());
		codeButton = (Button) findViewById(tempResId);
		tempResId = getResources().getIdentifier("code_edit", "id",
				getPackageName());
		codeEdit = (EditText) findViewById(tempResId);
		codeEdit.addTextChangedListener(new TextWatcher() {
			// The code button is enabled only while the code field is non-empty.
			public void afterTextChanged(Editable s) {
				String editStr = codeEdit.getText().toString();
				if (editStr != null && editStr.length() > 0) {
					codeButton.setEnabled(true);
				} else {
					codeButton.setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});

		tempResId = getResources().getIdentifier("ib_back", "id",
				getPackageName());
		backIcon = (ImageView) findViewById(tempResId);
		tempResId = getResources().getIdentifier("button_back_normal",
				"drawable", getPackageName());
		backIcon.setImageResource(tempResId);
		backIcon.setOnClickListener(this);
		backIcon.setTag("LockAppActivity_back");

		tempResId = getResources().getIdentifier("hint_tv_forget", "id",
				getPackageName());
		forgetHint = (TextView) findViewById(tempResId);
		tempResId = getResources().getIdentifier("hint_tv_code", "id",
				getPackageName());
		codeHint = (TextView) findViewById(tempResId);

		// These tag strings are the literals that onClick tests for, so both places must keep them
		// identical.
		sendButton.setTag("send_but");
		codeButton.setTag("code_but");
		tempResId = getResources().getIdentifier("lock_but_bg", "drawable",
				getPackageName());
		Drawable drawable = getResources().getDrawable(tempResId);
		Versioning.setBackground(sendButton, drawable);
		tempResId = getResources().getIdentifier("lock_but_bg", "drawable",
				getPackageName());
		Drawable drawable2 = getResources().getDrawable(tempResId);
		Versioning.setBackground(codeButton, drawable2);
		sendButton.setOnClickListener(this);
		codeButton.setOnClickListener(this);
	}

	private String fetchToken() {
		return null;
	}

	public static boolean isValidEmail(String email) {
		boolean valid = false;
		String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"; // regex for valid email
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(email);
		valid = matcher.matches();
		return valid;
	}

	/**
	 * Dispatches on the view tag set in initViews: send the email, check the code, or go back.
	 */
	@Override
	public void onClick(View v) {
		if (v.getTag() == "send_but") {
			final String emailString = sendEdit.getText().toString();
			boolean isValidEmail = isValidEmail(emailString);
			// An invalid email shows the hint and returns before any countdown or request starts.
			if (isValidEmail == true) {
				forgetHint.setVisibility(View.GONE);

			} else {
				forgetHint.setVisibility(View.VISIBLE);
				return;
			}

			JSONObject jsonObject = new JSONObject();
			// The flag is set before either thread starts, so the countdown loop runs and the
			// email watcher holds off.
			countingDown = true;
			try {
				new Thread() {
					public void run() {
						// Starting at 60, each pass decrements before sending, so the button shows
						// 59 down to 0, one per second. When count is 1 the flag is cleared and
						// the 0 tick is sent. After that sleep the loop exits and message 1
						// restores the button.
						int count = 60;
						while (countingDown) {
							try {
								if (count <= 1) {
									countingDown = false;
								}
								Message msg = Message.obtain();
								count--;
								msg.arg1 = count;
								msg.what = 0;
								handler.sendMessage(msg);
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						handler.sendEmptyMessage(1);

					};
				}.start();
				jsonObject.put("lang", getResources().getConfiguration().locale
						.toString());
				jsonObject.put("email", emailString);
				jsonObject.put("emId", "1");
				new Thread() {
					@Override
					public void run() {
						final String serviceUrl = "http://password.service.example/password_service/api/v1/";
						final String productKey = "YOUR_PROD_KEY";
						final String productSecret = "YOUR_PROD_SECRET";
						final int clientVersion = GameUtil
								.getSelfVersionCode(ForgetPwdActivity.this);
						// The service credentials and client version go in the query string, while
						// the email and locale travel in the POST body.
						final String sendTokenUrl = serviceUrl
								+ "sendVerifyCodeEmail?" + "prodKey="
								+ productKey + "&prodSecret=" + productSecret
								+ "&clientVersion=" + clientVersion;
						postVerifyRequest(sendTokenUrl, jsonObject.toString());
						verifyToken = fetchToken();
					};
				}.start();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The keyboard is hidden once both threads have been started.
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		} else if (v.getTag() == "code_but") {
			// The saved verify_code from the last successful send is compared with the lowercase
			// MD5 hex of the typed code. check stays false when either is empty or hashing throws.
			final String codeString = codeEdit.getText().toString();
			boolean check = true;
			check = false;
			verifyToken = "1";
			String tmpStr = prefs.getString("verify_code", null);

			if (!TextUtils.isEmpty(codeString) && !TextUtils.isEmpty(tmpStr)) {
				try {
					MessageDigest md = null;
					md = MessageDigest.getInstance("MD5");
					byte[] byteArray = codeString.getBytes();
					md.update(byteArray);
					byte[] md5Bytes = md.digest();
					StringBuffer hexValue = new StringBuffer();
					// Each digest byte becomes exactly two hex digits: 0x0a gives 10+256=266,
					// "10a", then "0a" after dropping the first character; a byte of -1 masks to
					// 255, giving "1ff" and then "ff".
					for (int i = 0; i < md5Bytes.length; i++) {
						int val = md5Bytes[i] & 0xff;
						String tmpVal = Integer.toString(val + 0x100, 16)
								.substring(1);
						hexValue.append(tmpVal);
					}

					String pwdMd5 = hexValue.toString();

					if (tmpStr.equals(pwdMd5)) {
						check = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// A match blanks the stored lock password, opens LockAppActivity with this activity's
			// extras plus the current from value, and closes this screen.
			if (check) {
				codeHint.setVisibility(View.GONE);
				prefs.edit().putString("lock_password", "").commit();
				Intent intent = new Intent(ForgetPwdActivity.this,
						LockAppActivity.class);
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					intent.putExtras(extras);
				}
				intent.putExtra("from", fromSource);
				startActivity(intent);
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				finish();

			} else {
				// A wrong or empty code only shows the hint; the field and the stored code are
				// left as they are.
				codeHint.setVisibility(View.VISIBLE);
			}

		} else if ("LockAppActivity_back".equals(v.getTag())) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			finish();
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tempResId = getResources().getIdentifier("activity_forget", "layout",
				getPackageName());

		// The layout is set only when its name resolves to a nonzero id.
		if (tempResId > 0) {
			setContentView(tempResId);
		}

		fromSource = getIntent().getIntExtra("from", 0);

		// On Honeycomb and later, MODE_MULTI_PROCESS makes these preferences reread from disk, so
		// values written by the app's other processes are seen.
		prefs = this.getSharedPreferences("lock_app",
				Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
						: Context.MODE_MULTI_PROCESS);

		initViews();
		// A saved lock email prefills the send field; the watcher added in initViews reacts to
		// that setText.
		if (!TextUtils.isEmpty(prefs.getString("lock_email", ""))) {
			sendEdit.setText(prefs.getString("lock_email", ""));
		}
		// Button states are set explicitly because a watcher fires only on a change: with no saved
		// email neither field changes.
		String emailString = sendEdit.getText().toString();
		if (!TextUtils.isEmpty(emailString)) {
			sendButton.setEnabled(true);
		} else {
			sendButton.setEnabled(false);
		}
		String codeString = codeEdit.getText().toString();
		if (!TextUtils.isEmpty(codeString)) {
			codeButton.setEnabled(true);
		} else {
			codeButton.setEnabled(false);
		}
	}

	/**
	 * Clearing the flag ends the countdown thread after its current sleep, and already queued tick
	 * and restore messages are removed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		countingDown = false;
		if (handler != null) {
			handler.removeMessages(0);
			handler.removeMessages(1);
		}
	}

	/**
	 * A reused instance takes the new from value and clears any typed code.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			fromSource = intent.getIntExtra("from", 0);
		}
		codeEdit.setText("");
	}

	/**
	 * Built with the no-argument constructor on the thread that creates the activity, so the
	 * countdown and request threads change views only through it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A tick disables the send button and shows its label followed by the remaining
			// seconds, e.g. "(59)".
			case 0:
				sendButton.setFocusable(false);
				sendButton.setClickable(false);
				sendButton.setEnabled(false);
				sendButton.setText(getResources().getString(
						getResources().getIdentifier("forget_send", "string",
								getPackageName()))
						+ "(" + msg.arg1 + ")");
				break;
			// Restores the send button's plain label and makes it usable again.
			case 1:
				sendButton.setFocusable(true);
				sendButton.setClickable(true);
				sendButton.setEnabled(true);
				sendButton.setText(getResources().getString(
						getResources().getIdentifier("forget_send", "string",
								getPackageName())));
				break;
			case 2:
				// arg1 0 shows the email-sent string; any other value shows the network error
				// string.
				int showKey = msg.arg1;
				String showResult = getResources().getString(
						getResources().getIdentifier(
								showKey == 0 ? "forget_email_sent"
										: "network_error", "string",
								getPackageName()));
				Toast.makeText(ForgetPwdActivity.this, showResult,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
