/*
 * Checks which notification channels are switched off, stores a JSON summary per package through
 * SpManager under the check_notification_permission group, and shows a dialog that sends the user
 * to the system notification settings. shouldShowNotificationDialog first refreshes the running
 * app's summary via getChannelSummary. It then combines the ignore_, alreadied_app_ and must_show_
 * flags with the stored less_notification value to decide. showNotificationDialog reads the same
 * summary to name a disabled channel, clears must_show_, and records the user's button and
 * checkbox choices for the caller's PermissionDialogListener.
 */
package com.galtenor.kxqp.ui.notification;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.util.NoticeDialogUtil;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPermissionHelper {


    /**
     * Cached by getNotificationManager on first use and reused afterwards, whichever context was
     * passed first.
     */
    private static NotificationManager notificationManager;

    /**
     * The one dialog currently tracked; replaced on each showNotificationDialog call and set back
     * to null when that dialog is dismissed.
     */
    private static Dialog permissionDialog;

    /**
     * Returns the JSON summary stored for the package, or null when none has been saved, in which
     * case showNotificationDialog skips channel parsing.
     */
    protected static String getPermissionValue(Context context, String packageName) {
        return SpManager.getString(
                context,
                "check_notification_permission",
                "permission_"+packageName,
                null
        );
    }

    /**
     * Stores the summary under permission_ plus the package name, the key getPermissionValue reads
     * back.
     */
    public static void savePermissionValue(Context context, String packageName, String value) {
        SpManager.putString2(context, "check_notification_permission", "permission_" + packageName, value);
    }
    /**
     * Sets the alreadied_app_ flag read by wasAppAlreadyPrompted; for the running app's own
     * package this must be stored true before shouldShowNotificationDialog can return true.
     */
    public static void saveAlreadyPromptedFlag(Context context, String packageName, boolean more) {
        SpManager.putBoolean2(
                context,
                "check_notification_permission",
                "alreadied_app_"+packageName,
                more
        );
    }

    /**
     * @return  特定应用是否打开了通知权限
     */
    public static boolean areNotificationsEnabled(Context context, String pkg, int uid) {
        // Starts true so that any failure below, such as a hidden method being absent, reports
        // notifications as enabled.
        boolean result = true;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService
                    (Context.NOTIFICATION_SERVICE);
            // Reaches the hidden getService binder through reflection, then calls its
            // areNotificationsEnabledForPackage with the package name and uid.
            Method getServiceMethod = notificationManager.getClass().getDeclaredMethod
                    ("getService");
            getServiceMethod.setAccessible(true);

            Object iNotificationManager = getServiceMethod.invoke(notificationManager);
            Method areNotificationsEnabledMethod = iNotificationManager.getClass().getDeclaredMethod
                    ("areNotificationsEnabledForPackage", String.class, Integer.TYPE);
            areNotificationsEnabledMethod.setAccessible(true);
            result = (boolean) areNotificationsEnabledMethod.invoke(iNotificationManager, pkg, uid);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * @param listener 回调外部是否跳转至通知打开页面，用于判断再次回到该app后，弹窗是否显示
     */
    public static boolean showNotificationDialog(Context context, String pkg, PermissionDialogListener listener) {
        // Summary stored for pkg by savePermissionValue; its data_sort array sets the order in
        // which channel keys are examined.
        String data = getPermissionValue(context, pkg);
        StringBuffer sb = new StringBuffer();
        int index = 0;
        String mainTitle = ResourceHelper.getString(context, "wx_notification_permission");
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONArray dataSort = jsonObject.optJSONArray("data_sort");
                for (int i = 0; dataSort != null && i < dataSort.length(); i++) {
                    String keyS =  dataSort.getString(i);
                    boolean value = jsonObject.optBoolean(keyS, true);
                    // Only disabled entries count, skipping the aggregate all key and data_sort
                    // itself, and sb keeps just the first disabled name that differs from
                    // mainTitle. For example, data_sort [all, Chat, Promo] with Chat and Promo
                    // both false gives sb = Chat.
                    if (!value && !TextUtils.equals("all", keyS) && !TextUtils.equals("data_sort", keyS)) {
                        if(sb.length() <= 0 && !TextUtils.equals(mainTitle, keyS)) {
                            sb.append(keyS);
                        }
                        index += 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /** show notification dialog **/
        if (null != permissionDialog) {
            if (permissionDialog.isShowing())
                permissionDialog.dismiss();
        }
        // The content format receives four arguments, the last being a newline, a bullet and the
        // disabled channel name, or empty when sb is empty. The text is then converted to HTML so
        // line breaks, tabs and spaces survive and the bullet is drawn bold black.
        permissionDialog = NoticeDialogUtil.createNoticeDialog(
                context,
                ResourceHelper.getString(context, "notification_permission_titile"),
                true,
                true,
                Html.fromHtml(String.format(ResourceHelper.getString(context, "notification_permission_content"), new Object[]{"", ResourceHelper.getString(context, "notification_permission_content_part"), mainTitle, sb.length() > 0 ? "\n·" + sb.toString() : ""})
                        .replaceAll("\n", "<br/>")
                        .replaceAll("\t", "&emsp;")
                        .replaceAll(" ","&nbsp;")
                        .replaceAll("·", "<strong><font color=\"#000000\">·</font></strong>")),
                false,
                ResourceHelper.getString(context, "close"),
                ResourceHelper.getString(context, "go_setting"),
                new NoticeDialogUtil.DialogButtonListener() {
                    @Override
                    public void onLeftClick(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightClick(Dialog dialog) {
                        // Recorded before leaving for settings so the caller's listener can tell,
                        // once the dialog closes, that the settings page was opened.
                        if (listener != null)
                            listener.settingsRequested = true;
                        openNotificationSettings(context, pkg);
                        dialog.dismiss();
                    }
                },
                true,
                new NoticeDialogUtil.CheckListener() {
                    @Override
                    public void onChecked(boolean ischecked) {
                        // Writes the ignore_ flag read by isAppIgnored, so a checked box stops
                        // shouldShowNotificationDialog from returning true for this package.
                        SpManager.putBoolean2(
                                context,
                                "check_notification_permission",
                                "ignore_"+pkg,
                                ischecked
                        );
                    }
                }
        );
        // must_show_ defaults to true, so the first check for a package forces the dialog; once
        // shown, the flag is stored false and later prompts depend on less_notification.
        boolean isMustShowAgain = SpManager.getBoolean(
                context,
                "check_notification_permission",
                "must_show_"+pkg,
                true
        );
        if (isMustShowAgain) {
            SpManager.putBoolean2(context, "check_notification_permission", "must_show_" + pkg, false);
        }
        Log.d("NotificationHelper", "showDialog: aaaaaaaaa");
        permissionDialog.show();
        permissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        /** consume the back key so the dialog stays open **/
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        // With the back key already consumed, this also stops a touch outside from closing the
        // dialog.
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the static reference so the next call starts fresh, then forwards the
                // dismissal to the caller's listener.
                permissionDialog = null;
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
            }
        });
        return true;
    }

    /**
     * Builds a JSON object for the running app: all holds the app-wide switch, and each channel
     * name maps to whether its importance is above none. data_sort lists keys in display order,
     * and less_notification is true when the app switch or any channel is off. Below Android O
     * only data_sort and a false less_notification are written.
     */
    public static JSONObject getChannelSummary(Context context) {
        JSONObject o = new JSONObject();
        JSONArray cpArray = new JSONArray();
        boolean recommendedOpen = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                boolean boolAll = areNotificationsEnabled(context, context.getPackageName(), getAppUid(context));
                recommendedOpen = !boolAll;
                o.put("all", boolAll);
                cpArray.put("all");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<NotificationChannel> channels = getNotificationManager(context).getNotificationChannels();
            if (channels != null) {
                // Channels are keyed by display name, so two channels with the same name keep only
                // the last value while data_sort lists that name twice.
                for (NotificationChannel channel : channels) {
                    try {
                        String keyS = String.valueOf(channel.getName());
                        boolean ok = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                        recommendedOpen = recommendedOpen || !ok;
                        o.put(keyS, ok);
                        // The channel named 其他通知 is left out here and placed at the end of
                        // data_sort by the block below.
                        if (!TextUtils.equals(keyS, "其他通知")) {
                            cpArray.put(keyS);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            if(o.optString("其他通知") != null) {
                cpArray.put("其他通知");
            }
            o.put("data_sort", cpArray);
            /** recommend: some notif turn off  **/
            o.put("less_notification", recommendedOpen);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("NotificationHelper", "getNotificationChannels: "+o);
        return o;
    }

    /**
     * Returns the running app's uid, or -1 when its package info cannot be found.
     */
    public static int getAppUid(Context mContext) {
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo ai;
        int uid = -1;
        try {
            ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            uid = ai.uid;
            Log.i("ai.uid: ", "" + uid);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return uid;
    }

    /**
     *
     * 特定app是否已被主动弹窗过
     */
    public static boolean wasAppAlreadyPrompted(Context context, String packageName) {
        // An unsaved flag defaults to false for the running app's own package and true for any
        // other package, so other packages count as already prompted.
        boolean defaultValue = !TextUtils.equals(context.getPackageName(), packageName);
        return SpManager.getBoolean(
                context,
                "check_notification_permission",
                "alreadied_app_"+packageName,
                defaultValue
        );
    }

    private static NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Opens the system notification settings for pkg; any failure to start the activity is only
     * logged.
     */
    public static void openNotificationSettings(Context context, String pkg) {
        try {
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param pkg
     * 判断特定app的通知，用户是否选择了不再提醒
     */
    public static boolean isAppIgnored(Context context, String pkg) {
        return SpManager.getBoolean(
                context,
                "check_notification_permission",
                "ignore_"+pkg,
                false
        );
    }

    /**
     *
     * @param pkg 主动弹窗包名
     * @return  是否需要弹出通知权限提示
     */
    public static boolean shouldShowNotificationDialog(Context context, String pkg) {
        // Refreshes the running app's summary on every check, so when pkg is the running app the
        // data read next is current.
        savePermissionValue(context, context.getPackageName(), NotificationPermissionHelper.getChannelSummary(context).toString());  //始终保存最新
        String data = getPermissionValue(context, pkg);
        // True is possible only on Android O or later, for a package that is not ignored and is
        // already prompted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!isAppIgnored(context, pkg)) {
                if (wasAppAlreadyPrompted(context, pkg)) {
                    boolean isMustShowAgain = SpManager.getBoolean(
                            context,
                            "check_notification_permission",
                            "must_show_"+pkg,
                            true
                    );
                    // With a stored summary, the dialog is shown when must_show_ is still true or
                    // less_notification is true. With no summary or unparsable JSON, the result
                    // falls back to must_show_. Example: must_show_ false with less_notification
                    // true returns true.
                    if (data != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (isMustShowAgain || jsonObject.optBoolean("less_notification", false)) {
                                return true;
                            }
                            return false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return isMustShowAgain;
                }
            }
        }
        return false;
    }

    /**
     * Dismissal callback for showNotificationDialog; subclasses implement onDismiss and can read
     * settingsRequested there to see whether the settings button was pressed.
     */
    public static abstract class PermissionDialogListener implements DialogInterface.OnDismissListener {
        protected boolean settingsRequested = false;

    }


}
