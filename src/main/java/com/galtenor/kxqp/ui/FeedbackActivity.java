/*
 * A feedback form: the user types a message and a contact, and submitting reports both as an event
 * with the two texts as parameters. Ids, layout and strings are all found by name through
 * getIdentifier against the app's package.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galtenor.kxqp.sdk.AppsflyerTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The feedback screen (action show_feedback): the text and a contact go out with the
 * click_submit_feedback event; an empty text is not sent.
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {
	private String packageName;
	private EditText contentEdit, contactEdit;

	/**
	 * Looks the view id up by name in the app's package, so packageName must be set before the
	 * first call.
	 */
	private View findViewByName(String name) {
		return findViewById(getResources().getIdentifier(name, "id", packageName));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved first because every lookup below and in onClick needs it.
		packageName = getPackageName();
		setContentView(getResources().getIdentifier("ly_feedback", "layout", packageName));
		contentEdit = (EditText) findViewByName("et_feedback_content");
		contactEdit = (EditText) findViewByName("et_feedback_contact");
		findViewByName("ib_back").setOnClickListener(this);
		findViewByName("bt_feedback_submit").setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any click other than submit, that is the back button, just closes the screen.
		if (v.getId() != getResources().getIdentifier("bt_feedback_submit", "id", packageName)) {
			finish();
			return;
		}
		String content = contentEdit.getText().toString().trim();
		// The text is trimmed first, so a message made only of spaces counts as empty and the
		// screen stays open.
		if (content.length() == 0) {
			Toast.makeText(this, getResources().getIdentifier("feedback_empty", "string", packageName),
					Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("feedback_content", content);
		// The contact is optional and goes out as an empty string when left blank.
		params.put("feedback_contact", contactEdit.getText().toString().trim());
		AppsflyerTracker.trackEventWithParams(this, "click_submit_feedback", params);
		Toast.makeText(this, getResources().getIdentifier("feedback_sent", "string", packageName),
				Toast.LENGTH_SHORT).show();
		// Closes only after the event is sent and the toast is shown.
		finish();
	}
}
