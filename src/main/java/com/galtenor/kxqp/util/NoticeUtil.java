/*
 * Shows the shortcut-permission notice dialog and opens the matching settings screen.
 * showNoticeDialog does nothing once the shared preference flag not_remind is true. Otherwise it
 * builds the dialog text from string resources, replaces any notice still on screen and wires the
 * two buttons. The right button either finishes the calling Activity (noticeType 1) or calls
 * openPermissionSettings. That method prefers a vendor launcher activity listed by
 * ShortcutPermissionUtil and falls back to the system app details page. The static dialog and
 * remind fields are shared by every call, so one notice is tracked at a time and the checkbox
 * state lasts from show to left click.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.kxqp.holder.ConfigHolder;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;

/**
 * 本地通知对话框工具类
 */

public class NoticeUtil {
    /**
     * Last dialog created here, kept so a later call can dismiss a notice that is still on screen.
     */
    private static Dialog dialog;
    /**
     * Checkbox state for the current dialog. It is reset to false on each show and read by the
     * left button to decide whether not_remind is stored or removed.
     */
    private static Boolean remind;

    /**
     * 打开权限设置界面
     */
    public static void openPermissionSettings(Context activity) {
        GameUtil gameUtil = GameUtil.getIntance();
        String brand = gameUtil.getBrand();
        String model = gameUtil.getModel();
        // Builds the lookup key used by ShortcutPermissionUtil: brand "OPPO" with model "OPPO R11"
        // gives "oppo_oppo r11" after lower-casing, and "oppo_oppor11" once spaces are removed.
        String deviceInfo = (brand + "_" + model).toString().trim().toLowerCase().replace(" ", "");
        Log.d("NoticeUtil", "deviceInfo = " + deviceInfo);
        ConfigHolder permissionInfo = ShortcutPermissionUtil.getPermissionInfo(deviceInfo);
        // The vendor screen is used only when a config entry exists for this key and
        // PackageManager resolves its package and activity; value holds the package and extra the
        // class name.
        if (permissionInfo != null && ShortcutPermissionUtil.isActivityExist(activity, permissionInfo.getValue(), permissionInfo.getExtra())) {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(permissionInfo.getValue(), permissionInfo.getExtra());
            intent.setComponent(componentName);
            // FLAG_ACTIVITY_NEW_TASK allows a non-Activity context, and a launch failure is logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("NoticeUtil", "exception = " + e.getMessage());
            }
        } else {
            // Fallback: the system screen for this app's own package.
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The two version checks cover every API level: 9 and up use the app details settings
            // action with a package URI, while 8 and below name the settings activity directly and
            // pass the package as an extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                final String PKG = "com.android.settings";
                final String CLS = "com.android.settings.InstalledAppDetails";
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName(PKG, CLS);
                intent.putExtra("com.android.settings.ApplicationPkgName", activity.getPackageName());
            }
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("NoticeUtil", "exception = " + e.getMessage());
            }
        }
    }

    /**
     * 显示提醒对话框
     *
     * @param noticeType 1:第一次打开APP, 点击右键关闭当前Activity
     *                   其他: 点击右键打开权限设置界面
     */
    public static void showNoticeDialog(final Context context, final int noticeType) {
        final SharedPreferences sp = context.getSharedPreferences("permissionSp",
                Context.MODE_MULTI_PROCESS);
        // Once the user has ticked the box and pressed the left button, every later call returns
        // here without showing anything.
        if (!sp.getBoolean("not_remind", false)) {
            remind = false;
            String title = ResourceHelper.getString(context, "notice_title");
            String contentFirst = "";
            // noticeType 1 selects the first-launch text and buttons; any other value selects the
            // permission text.
            final boolean first = noticeType == 1;
            String leftText = first ? ResourceHelper.getString(context, "shortcut_first_notice"):
                    ResourceHelper.getString(context, "shortcut_permission");
            // The chosen string is a format pattern that takes the app name; leftText is then
            // reused for the left button label.
            String content = String.format(leftText, ResourceHelper.getString(context, "app_name"));
            if (first) {
                leftText = ResourceHelper.getString(context, "goto_desktop");
            } else {
                contentFirst = ResourceHelper.getString(context, "has_started");
                leftText = ResourceHelper.getString(context, "go_started");
            }
            // Dismissing the previous notice first keeps the static field pointing at the one
            // visible dialog; a failed dismiss is only printed.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // For first-launch notices the checkbox flag (!first) is false and the check listener
            // is null, so remind stays false and the left button removes not_remind.
            dialog = NoticeDialogUtil.createNoticeDialog(context, title, true, false,
                    content, first, contentFirst, leftText, new NoticeDialogUtil.DialogButtonListener() {
                        @Override
                        public void onLeftClick(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                // A ticked box stores not_remind=true, which blocks future
                                // notices; an unticked box removes the key so the default false
                                // applies again.
                                if (remind) {
                                    sp.edit().putBoolean("not_remind", true).apply();
                                } else {
                                    sp.edit().remove("not_remind").apply();
                                }
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onRightClick(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                // For a first-launch notice with a non-Activity context nothing
                                // happens and the dialog stays open.
                                if (noticeType == 1) {
                                    boolean res = context instanceof Activity;
                                    Log.d("NoticeUtil", "result = " + res);
                                    if (res) {
                                        dialog.dismiss();
                                        ((Activity) context).finish();
                                    }
                                } else {
                                    // Launch failures are caught inside openPermissionSettings, so
                                    // the dialog is still dismissed afterwards.
                                    openPermissionSettings(context);
                                    dialog.dismiss();
                                }
                            }
                        }
                    }, !first, first? null : new NoticeDialogUtil.CheckListener() {
                        @Override
                        public void onChecked(boolean flag) {
                            remind = flag;
                        }
                    });
            if (dialog != null && !dialog.isShowing()) {
                // A tap outside the dialog does not close it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }
}
