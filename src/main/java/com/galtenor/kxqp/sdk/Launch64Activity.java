/*
 * Runs in a package whose name ends in ".b64", the companion of a main package with the same name
 * minus that suffix. On creation it hides its own launcher entry if the main app is installed and
 * starts SmtServService in this package. It then shows a dialog pointing to the main app, opens
 * the main app, or stays. Dismissing the dialog posts message 11, which finishes the activity 200
 * ms later. Outside a ".b64" package the activity finishes at once.
 */
package com.galtenor.kxqp.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.galtenor.kxqp.swipe.GradeDialogs;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.util.AppInfoUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;

public class Launch64Activity extends Activity implements
		ActivityCompat.OnRequestPermissionsResultCallback {

	private Dialog dialog;
	/**
	 * Set to this activity in onCreate; dialog callbacks and the static helpers use it as their
	 * context.
	 */
	private static Context appContext;

	private boolean pending = false;
	private boolean launchHidden;
	private boolean needsDialog;
    private Dialog hintDialog = null;

	/**
	 * Handles only message 11. It drops any other queued copies before finishing, so a second copy
	 * cannot finish again.
	 */
	private Handler finishHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 11:
				removeMessages(11);
				finish();
				break;
			}
		}
	};

	/**
	 * Disabling changes the component only when it is in the default or enabled state, so an
	 * already disabled component is left alone. Enabling always resets it to its manifest default.
	 * DONT_KILL_APP keeps the running process alive through either change.
	 */
	public static void setLaunchComponentEnabled(boolean enable,
			String componentClassName, Context context) {
		PackageManager packageManager = context.getPackageManager();
		ComponentName cn = new ComponentName(context, componentClassName);
		int com = packageManager.getComponentEnabledSetting(cn);
		if (!enable
				&& (com == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
						|| com == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
			packageManager.setComponentEnabledSetting(cn,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		} else if (enable) {
			packageManager.setComponentEnabledSetting(cn,
					PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
					PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Returns whether the main package is installed. The launcher entry is disabled only when it
	 * is installed and differs from this package, so the main package never hides itself. Example:
	 * from "a.b.b64" it checks "a.b".
	 */
	public static boolean hideLaunch(Context context) {
		String pkgName = getMainPackageName(context);
		boolean appExist = AppInfoUtil.isAppInstalled(context, pkgName);
		Log.d("Launch64Activity", "hideLaunch: " + appExist + pkgName);
		if (appExist && !TextUtils.equals(context.getPackageName(), pkgName)) {
			setLaunchComponentEnabled(false, Launch64Activity.class.getName(),
					context);
		}
		return appExist;
	}

	public static String getMainPackageName(Context context) {
		// The regex strips only a trailing ".b64": "a.b.b64" gives "a.b", and a name without the
		// suffix is returned unchanged.
		return context.getPackageName().replaceAll("\\.b64$", "");
	}

	private void startSmtService() {
		Log.d("Launch64Activity", "startSmtServService");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getPackageName(),
				"com.galtenor.cloneapp.SmtServService"));
		intent.setPackage(getPackageName());
		startService(intent);
	}

	public static String getB64PackageName(Context context) {
		return context.getPackageName() + ".b64";
	}

	/**
	 * The back key is ignored, so the activity closes only through the dialog or the finish paths.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Launch64Activity", "onCreate");
        appContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is looked up by name at run time, so "ly_mainactivity" has to exist in the
        // running package's resources.
        int contentId = getResources().getIdentifier("ly_mainactivity",
                "layout", getPackageName());
        setContentView(contentId);
        if (appContext.getPackageName().endsWith(".b64")) {
            launchHidden = hideLaunch(appContext);
            needsDialog = shouldShowDialog();
            startSmtService();
            if (needsDialog) {
                return;
            }
        } else {
            finish();
        }
    }

	/**
	 * Picks the start-up flow and returns whether it ran. autoLaunch is turned off only when the
	 * intent action contains ".action.plta64"; then nothing is shown and false is returned. The
	 * "lauch" extra (default true) marks an open by a tap.
	 */
	private boolean shouldShowDialog() {
        Intent intent = getIntent();
        boolean openByClicked = true;
        boolean autoLaunch = true;
        if (intent != null) {
            openByClicked = intent.getBooleanExtra("lauch", true);
            String action = intent.getAction();
            if (action != null && action.contains(".action.plta64")) {
                autoLaunch = false;
            }
        }

        boolean show = autoLaunch;
        if (show) {
            if (dialog == null) {
                dialog = NoticeDialogUtil.createTwoButtonDialog(appContext, ResourceHelper.getString(appContext, "version_main_needed"),
                        true, null, ResourceHelper.getString(appContext, "b64_download"), new NoticeDialogUtil.DialogButtonListener() {
                            @Override
                            public void onLeftClick(Dialog dialog) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }

                            @Override
                            public void onRightClick(Dialog dialog) {
                                if (dialog != null && dialog.isShowing()) {
                                    GradeDialogs.showGrade1ForPackage(appContext, getMainPackageName(appContext));
                                    dialog.dismiss();
                                }
                            }
                        });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // 延时200毫秒后关闭页面
                        finishHandler.sendEmptyMessageDelayed(11, 200);
                    }
                });
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // launchHidden holds hideLaunch's result, which is whether the main app is installed.
            // If it is missing, the download dialog shows. If it is installed and the activity was
            // opened by a tap, the main app's launch intent starts and this activity finishes. If
            // it is installed and not tapped, nothing happens and the activity stays.
            if (!launchHidden && dialog != null) {
                dialog.show();
            } else if (launchHidden && openByClicked) {
                Intent launchIntent = getPackageManager()
                        .getLaunchIntentForPackage(
                                getMainPackageName(appContext));
                startActivity(launchIntent);
                finish();
            }
        }
        return show;
    }


	@Override
	protected void onPause() {
		super.onPause();

		// Launches carrying type 2 close as soon as they lose the foreground.
		if (null != getIntent() && getIntent().getIntExtra("type", -1) == 2) {

			finish();
		}

	}
}
