/*
 * Shows a rating screen in two stages. The first layout asks whether the user likes the app, and
 * each answer is logged as click_grade_feedback with is_love. Liking it opens the first grade
 * dialog from GradeDialogs, while not liking it swaps in the second layout. That layout's buttons
 * log click_sugestion_page with is_sure, then either open the feedback screen or just close. All
 * views and resources are found by name against packageName, which onCreate sets before initViews
 * runs.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.sdk.AppsflyerTracker;
import com.galtenor.kxqp.swipe.GifView;
import com.galtenor.kxqp.swipe.GradeDialogs;

import java.util.HashMap;
import java.util.Map;

public class GradeActivity extends Activity implements View.OnClickListener {
	private String packageName;
	private ImageView backButton;
	private ImageView bannerView;
	private Button loveButton, notLoveButton;
	private Button sureButton, cancelButton;
	private LinearLayout gradeTwoLayout, gradeOneLayout;
	private GifView starsView;

	/**
	 * Finds each view by resource name, tags every button with the string onClick matches, and
	 * makes this activity their listener. The back icon and banner are set only when their
	 * drawable names resolve.
	 */
	private void initViews() {
		int id = getResources().getIdentifier("ib_back", "id", packageName);
		backButton = (ImageView) findViewById(id);
		id = getResources().getIdentifier("button_back", "drawable",
				packageName);
		if (id > 0) {
			Drawable drawable = getResources().getDrawable(id);
			backButton.setImageDrawable(drawable);
		}
		backButton.setTag("ib_back");
		backButton.setOnClickListener(this);
		id = getResources().getIdentifier("iv_banner", "id", packageName);
		bannerView = (ImageView) findViewById(id);
		id = getResources().getIdentifier("banner", "drawable", packageName);
		if (id != 0) {
			Versioning.setBackgroundDrawable(id, bannerView, getResources());
		}
		id = getResources().getIdentifier("bt_sure1", "id", packageName);
		loveButton = (Button) findViewById(id);
		loveButton.setTag("bt_love");
		loveButton.setOnClickListener(this);
		id = getResources().getIdentifier("bt_cance1", "id", packageName);
		notLoveButton = (Button) findViewById(id);
		notLoveButton.setTag("bt_not_love");
		notLoveButton.setOnClickListener(this);
		id = getResources().getIdentifier("bt_sure2", "id", packageName);
		sureButton = (Button) findViewById(id);
		sureButton.setTag("bt_sure");
		sureButton.setOnClickListener(this);
		id = getResources().getIdentifier("bt_cance2", "id", packageName);
		cancelButton = (Button) findViewById(id);
		cancelButton.setTag("bt_cancle");
		cancelButton.setOnClickListener(this);
		id = getResources().getIdentifier("iv_starts", "id", packageName);
		// The stars animation is loaded from a raw resource into the GifView, which is made
		// visible from the start.
		starsView = (GifView) findViewById(id);
		starsView.setVisibility(View.VISIBLE);
		id = getResources().getIdentifier("stars", "raw", packageName);
		starsView.setMovieResource(id);
		id = getResources().getIdentifier("ly_grade1_ll", "id", packageName);
		gradeOneLayout = (LinearLayout) findViewById(id);
		id = getResources().getIdentifier("ly_grade2_ll", "id", packageName);
		gradeTwoLayout = (LinearLayout) findViewById(id);
	}
	
	/**
	 * Shows the first grade dialog for the given context.
	 */
	private static void initFeedbackSdk(Context context) {		
		GradeDialogs.showGrade1(context);
	}

	@Override
	public void onClick(View v) {
		// Every tag set in initViews is a String, so the cast holds. Calling equals on the literal
		// also copes with a view that has no tag.
		String tag = (String) v.getTag();
		if ("ib_back".equals(tag)) {
			finish();
		} else if ("bt_love".equals(tag)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("is_love", true);
			AppsflyerTracker.trackEventWithParams(this, "click_grade_feedback",
					params);
			initFeedbackSdk(this);
		} else if ("bt_not_love".equals(tag)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("is_love", false);
			AppsflyerTracker.trackEventWithParams(this, "click_grade_feedback",
					params);
			// Not liking the app switches stages in place instead of leaving the activity.
			gradeOneLayout.setVisibility(View.GONE);
			gradeTwoLayout.setVisibility(View.VISIBLE);
		} else if ("bt_sure".equals(tag)) {
			// Opens an activity in this package that handles the show_feedback action. The package
			// restriction is applied only on Donut and later, and NEW_TASK is set on every
			// version.
			Intent intent = new Intent("show_feedback");
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.DONUT) {
				intent.setPackage(packageName);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("is_sure", true);
			AppsflyerTracker.trackEventWithParams(this, "click_sugestion_page", params);
			finish();
		} else if ("bt_cancle".equals(tag)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("is_sure", false);
			AppsflyerTracker.trackEventWithParams(this, "click_sugestion_page", params);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		packageName = this.getPackageName();
		// The layout id is looked up by name; packageName is assigned first because this lookup
		// and initViews both use it.
		final int layout = getResources().getIdentifier("ly_grade", "layout", packageName);
		setContentView(layout);
		initViews();
	}
}
