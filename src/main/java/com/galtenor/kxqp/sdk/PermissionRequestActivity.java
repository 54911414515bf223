/*
 * Asks for permissions through PermissionUtil and, once they are granted, passes the launching
 * intent's extras to SmtServService. Result code 101 from PermissionUtil sets needRequest, and 102
 * also sets alternateRequested. Request code 1001 in onRequestPermissionsResult and
 * onActivityResult reruns its callback and updates the same flags. The activity closes on denial,
 * after the service starts, on a home or recent-apps press seen in onPause, or when PermissionUtil
 * flags a resume check. onStop broadcasts ".action.addList.done" while a 101 request is pending.
 */
package com.galtenor.kxqp.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.galtenor.kxqp.receiver.HomeKeyEventReceiver;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.notification.NotificationPermissionHelper;
import com.galtenor.kxqp.util.PermissionUtil;

public class PermissionRequestActivity extends Activity implements
		ActivityCompat.OnRequestPermissionsResultCallback {
	private static Context appContext;
	private HomeKeyEventReceiver homeKeyReceiver;
	private SharedPreferences prefs;
	/**
	 * Set on a 101 or 102 result and cleared when the service starts. alternateRequested is set
	 * only on 102, is never cleared, and stops onStop from broadcasting.
	 */
	private boolean needRequest = false;
	private boolean alternateRequested = false;

	private void startSmtService() {
         Log.d("PermissionRequest", "startSmtServService");
         needRequest = false;
		Intent flintent = getIntent();

		String action = flintent.getStringExtra("action");
		Intent intent = null;

		// An empty "action" extra falls back to this package's ".action.plta64" action for the
		// service intent.
		if(TextUtils.isEmpty(action)) {
			intent = new Intent(getPackageName() + ".action.plta64");
		} else {
			intent = new Intent(action);
		}

		intent.setComponent(new ComponentName(getPackageName(),
				"com.galtenor.cloneapp.SmtServService"));
		intent.setPackage(getPackageName());
		intent.putExtras(flintent.getExtras());
		Log.d("PermissionRequest", "startSmtServService from="
				+ flintent.getIntExtra("from", 0));
		startService(intent);

		// Type 2 launches stay open here; onPause closes them once no request is pending.
		if (flintent.getIntExtra("type", -1) != 2) {

			finishWithFade();
		}

	}

	private void notifyPermissionDone() {
		String toast = ResourceHelper.getString(appContext, "permission_string");
		if (!TextUtils.isEmpty(toast)) {
			Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
		}
		// The broadcast repeats the launch's "from" and "pkg" extras, with permission set to 1.
		Intent intent = new Intent(getPackageName() + ".action.addList.done");
		intent.putExtra("from", this.getIntent().getIntExtra("from", 0));
		intent.putExtra("permission", 1);
		intent.putExtra("pkg", getIntent().getStringExtra("pkg"));
		sendBroadcast(intent);
	}

	private void finishWithFade() {
		// fade_out is looked up by name. The transition is overridden right after finish so the
		// exit uses it, and 0 means no enter animation.
		int anim = appContext.getResources().getIdentifier("fade_out", "anim",
				appContext.getPackageName());
		finish();
		overridePendingTransition(0, anim);
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PermissionRequest", "onCreate");
		appContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int contentId = getResources().getIdentifier("ly_mainactivity",
				"layout", getPackageName());
		setContentView(contentId);

		Launch64Activity.hideLaunch(appContext);
		prefs = Build.VERSION.SDK_INT < 11 ? getSharedPreferences("extractInfo", Context.MODE_PRIVATE)
				: getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS);
		Intent intent = getIntent();
		// Defaults to "STORAGE"; only a type 2 launch replaces it with the "pkg" extra.
		String pkg = "STORAGE";
		if (intent != null) {
			if (intent.getIntExtra("type", -1) == 2) {
				pkg = intent.getStringExtra("pkg");
			}
		}

		homeKeyReceiver = new HomeKeyEventReceiver();
		homeKeyReceiver.setHomeKeyPressed(false);
		registerHomeKeyReceiver(appContext);

		// Types 2 and 4 use the system dialog, and PermissionUtil receives the inverse of this
		// flag.
		boolean isUseSystemDialog = false;
		int type = intent.getIntExtra("type", -1);
		if(type == 2 || type == 4) {
			isUseSystemDialog = true;
		}
		int uid = intent.getIntExtra("uid", 0);
		int result = PermissionUtil.getInstance().showPermissionDialog(appContext, pkg, uid, !isUseSystemDialog, new PermissionUtil.PermissionCallBack() {
			@Override
			public void onGranted() {
				if(NotificationPermissionHelper.shouldShowNotificationDialog(appContext, appContext.getPackageName())) {
					NotificationPermissionHelper.showNotificationDialog(appContext, appContext.getPackageName(), new NotificationPermissionHelper.PermissionDialogListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(settingsRequested) {
								PermissionRequestActivity.this.finishWithFade();
							} else {
								startSmtService();
							}
						}
					});
				} else {
					startSmtService();
				}
			}

			@Override
			public void onDenied() {
				finishWithFade();
			}
		});


		// 101 means the permission still has to be requested; 102 sets both flags.
		if (result == 101) {//需要申请权限
			needRequest = true;
		} else if (result == 102) {
			needRequest = true;
			alternateRequested = true;
		}
	}

	public void registerHomeKeyReceiver(Context context) {
		if (null != context) {
			if (homeKeyReceiver == null) {
				homeKeyReceiver = new HomeKeyEventReceiver();
			}
			IntentFilter intentFilter = new IntentFilter(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.registerReceiver(homeKeyReceiver, intentFilter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles 1001 here only when no resume check is pending; otherwise onResume deals with
		// the return.
		if (requestCode == 1001 && !PermissionUtil.getInstance().needResumeCheck()) {
			int result = PermissionUtil.getInstance().executeCallBack(this);
			if (result == 101) {
				needRequest = true;
			} else if (result == 102) {
				needRequest = true;
				alternateRequested = true;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (homeKeyReceiver != null) {
			unregisterReceiver(homeKeyReceiver);
		}
	}

	@Override
	protected void onPause() {
		Log.d("PermissionRequest", "onPause() mNeedRequest = " + needRequest);
		super.onPause();
		// Closes when the home or recent-apps key was pressed. It also closes for a type 2 launch
		// with no pending request and no resume check.
		if (homeKeyReceiver.isHomeKeyPressed()
				|| (null != getIntent()
						&& getIntent().getIntExtra("type", -1) == 2 && !needRequest && !PermissionUtil.getInstance().needResumeCheck())) {
			finishWithFade();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		Log.d("PermissionRequest", "onRequestPermissionsResult");
		if (requestCode == 1001) {
			boolean isUseSystemDialog = false;
			int type = getIntent().getIntExtra("type", -1);
			if(type == 2 || type == 4) {
				isUseSystemDialog = true;
			}
			int result = PermissionUtil.getInstance().executeCallBack(this, !isUseSystemDialog);
			if (result == 101) {//需要申请权限
				needRequest = true;
			} else if (result == 102) {
				needRequest = true;
				alternateRequested = true;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared first so this runs once per check. A done broadcast with "from" set
		// to 3 is sent, then the activity closes.
		if (PermissionUtil.getInstance().needResumeCheck()) {
			PermissionUtil.getInstance().setResumeFlag(false);
			Intent intent = new Intent(getPackageName() + ".action.addList.done");
			intent.putExtra("from", 3);
			sendBroadcast(intent);
			finishWithFade();
		}
	}

	@Override
	protected void onStop() {
		Log.d("PermissionRequest", "onStop() mNeedRequest = " + needRequest);
		super.onStop();
        // Reports done only for a pending request from a 101 result. Once a 102 result has set
        // alternateRequested, nothing is sent here for the rest of this activity's life.
        if (!alternateRequested && needRequest) {
            notifyPermissionDone();
        }
    }
}
