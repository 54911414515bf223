package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for the e-mail that a forgotten PIN is recovered through (ForgetPwdActivity sends the code
 * there), keeps it in lock_app/lock_email and goes on to the extra targetActivity, a class of this
 * package, as LockAppActivity would have.
 */
public class SetEmailActivity extends Activity implements View.OnClickListener {
	private EditText emailEdit;
	private TextView errorHint;
	private SharedPreferences prefs;

	/**
	 * Views and the layout are found by name at run time, so a renamed resource fails only when
	 * this screen opens; an unknown name gives 0.
	 */
	private int getViewId(String name) {
		return getResources().getIdentifier(name, "id", getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("activity_set_email", "layout", getPackageName()));
		// From API 11 on, MODE_MULTI_PROCESS makes this process re-read the file after another
		// process has changed it.
		prefs = getSharedPreferences("lock_app",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		emailEdit = (EditText) findViewById(getViewId("set_email_edit"));
		errorHint = (TextView) findViewById(getViewId("set_email_hint"));
		findViewById(getViewId("set_email_ok")).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String email = emailEdit.getText().toString().trim();
		// The address must pass the same check as ForgetPwdActivity, which mails the code to it.
		if (!ForgetPwdActivity.isValidEmail(email)) {
			errorHint.setVisibility(View.VISIBLE);
			return;
		}
		// commit writes before returning, so lock_email is stored before the next screen starts.
		prefs.edit().putString("lock_email", email).commit();
		// A class name in this package; without the extra the screen just closes after saving.
		String targetActivity = getIntent().getStringExtra("targetActivity");
		if (targetActivity != null) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(getPackageName(), targetActivity));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}
}
