/*
 * Decides, for a target package, which runtime permissions the host activity still lacks, and
 * either completes the caller's callback at once or shows a guide dialog. That dialog leads either
 * to the system permission prompt or to the app's settings screen. showPermissionDialog is the
 * entry point: it computes the denied set from a per-package permission list, stores the callback
 * and denied list in static fields, and picks a dialog through shouldShowRationaleAny. That choice
 * relies on earlier requests having been recorded by markPermissionsRequested. createGuideDialog
 * builds the dialogs from named layout and string resources, with a message of permission groups
 * produced by buildPermissionMessage. After the settings screen is opened, needResumeCheck reports
 * true, so executeCallBack can run the check again; one shared instance holds the current dialog,
 * the target package name and the flags used across these calls.
 */
package com.galtenor.kxqp.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PermissionUtil {
    private static final String TAG = "PermissionUtil";
    /**
     * Denied permissions described by the open guide dialog. showPermissionDialog sets them, both
     * guide dialogs read them to build their message, and they are reset to empty after a dialog's
     * cancel path completes the callback.
     */
    private static String[] sPermissions = new String[0];
    /**
     * Callback of the request currently waiting on a dialog. Because it is static, a newer
     * showPermissionDialog call replaces it; the dialogs' cancel handlers call it once and then
     * null it.
     */
    private static PermissionCallBack sCallBack;
    public static final String[] STORAGE_LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static final String[] STORAGE_LOCATION_PHONE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
    };

    /**
     * Chosen by getPermissionsForPackage for the "STORAGE" name, the only request whose in-app
     * dialog cancel path reports onDenied.
     */
    public static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static final String[] CAMERA_AUDIO_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    public static final String[] ALL_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.CAMERA,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO,

            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.PROCESS_OUTGOING_CALLS,

            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
    };

    public static final String[] WHATSAPP_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.CAMERA,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
    };

    public static final String[] CLASH_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.CAMERA,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
    };

    /**
     * On manufacturers listed in XIAOMI_MANUFACTURERS this permission is left out of the settings
     * dialog and requested on its own instead.
     */
    public static final String[] SENSOR_PERMISSIONS = new String[]{
            Manifest.permission.BODY_SENSORS,
    };

    /**
     * Pairs each permission with the name of a string resource used in the dialog text. Several
     * permissions share one name, e.g. all five message permissions map to
     * permission_name_messages, so buildPermissionMessage shows them as a single line.
     */
    public static final String[][] PERMISSION_NAME_KEYS = new String[][]{
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, "permission_name_folder"},
            {Manifest.permission.ACCESS_FINE_LOCATION, "permission_name_location"},
            {Manifest.permission.READ_CALENDAR, "permission_name_calendar"},
            {Manifest.permission.CAMERA, "permission_name_camera"},
            {Manifest.permission.BODY_SENSORS, "permission_name_sensor"},
            {Manifest.permission.READ_CONTACTS, "permission_name_contacts"},
            {Manifest.permission.RECORD_AUDIO, "permission_name_recorder"},

            {Manifest.permission.RECEIVE_SMS, "permission_name_messages"},
            {Manifest.permission.SEND_SMS, "permission_name_messages"},
            {Manifest.permission.READ_SMS, "permission_name_messages"},
            {Manifest.permission.RECEIVE_MMS, "permission_name_messages"},
            {Manifest.permission.RECEIVE_WAP_PUSH, "permission_name_messages"},
            {Manifest.permission.PROCESS_OUTGOING_CALLS, "permission_name_phone"},

            {Manifest.permission.READ_PHONE_STATE, "permission_name_phone"},
            {Manifest.permission.READ_CALL_LOG, "permission_name_calllog"},
            {Manifest.permission.WRITE_CALL_LOG, "permission_name_calllog"}
    };

    /**
     * Matched against Build.MANUFACTURER after lowercasing, so entries must be written in lower
     * case.
     */
    public static final String[] XIAOMI_MANUFACTURERS = new String[]{
            "xiaomi",
    };

    private static final String[] SMS_PHONE_PERMISSIONS = new String[]{
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.PROCESS_OUTGOING_CALLS,

            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
    };


    /**
     * For these packages showPermissionDialog always takes the settings-screen dialog instead of
     * the in-app request dialog.
     */
    private static final String[] NOTICE_PACKAGES = new String[]{
        "com.whatsapp", "com.supercell.clashofclans"
    };


    /**
     * Packages that get the cancel button and the never-remind checkbox in createGuideDialog, and
     * that skip the dialog entirely once that box was ticked.
     */
    private static final String[] CLASH_PACKAGES = new String[]{
            "com.supercell.clashofclans"
    };

    /**
     * Checked by containsLocationOrPhone; a denied permission from this list sets mNeedStopGms.
     */
    public static final String[] LOCATION_PHONE_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    private boolean mHasRequested = false;
    /**
     * The single guide dialog this instance tracks; each create method dismisses a showing one
     * before replacing it.
     */
    private Dialog mDialog = null;
    /**
     * True only after the settings screen was launched from the jump dialog; needResumeCheck reads
     * it, and showPermissionDialog and resumeWithCallBack clear it.
     */
    private boolean mResumeFlag = false;
    /**
     * Last non-null callback given to showPermissionDialog, kept for executePendingCallBack.
     */
    private PermissionCallBack mPendingCallBack;
    /**
     * Target package of the latest request. The dialog text, the STORAGE and clash checks, the
     * never-remind key and executeCallBack all read it.
     */
    private String mPackageName;
    /**
     * Set when the latest denied set contained a location or phone permission; consumed by
     * stopGmsIfNeeded on a later call that finds nothing denied.
     */
    private boolean mNeedStopGms;
    /**
     * Task id of the latest request that reached the dialog stage, used by stopGmsIfNeeded to look
     * up the package map.
     */
    private int mTaskId;

    private static PermissionUtil sInstance;

    private PermissionUtil() {
    }

    /**
     * Creates the instance lazily on first call. Every caller shares it, so the dialog, flags and
     * target package belong to whichever request came last.
     */
    public static PermissionUtil getInstance() {
        if(sInstance == null) {
            sInstance = new PermissionUtil();
        }
        return sInstance;
    }

    /**
     * Treated as a fresh, not resumed, request with task id 0.
     */
    public int showPermissionDialog(Context context, String packageName, PermissionCallBack callBack) {
        return showPermissionDialog(context, packageName, false, callBack);
    }

    /**
     * A non-Activity context cannot host a dialog or a permission request, so this returns 100
     * without calling the callback.
     */
    public int showPermissionDialog(Context context, String packageName, boolean fromResume, PermissionCallBack callBack) {
        if (context instanceof Activity) {
            return showPermissionDialog((Activity) context, packageName, 0, fromResume, callBack);
        }
        return 100;
    }

    /**
     * Same as the overload above, but keeps the caller's task id for stopGmsIfNeeded.
     */
    public int showPermissionDialog(Context context, String packageName, int taskId, boolean fromResume, PermissionCallBack callBack) {
        if (context instanceof Activity) {
            return showPermissionDialog((Activity) context, packageName, taskId, fromResume, callBack);
        }
        return 100;
    }

    // 返回 100: 已直接回调; 101: 显示申请引导框; 102: 显示跳转设置引导框
    public int showPermissionDialog(final Activity activity, String packageName, int taskId, final boolean fromResume, PermissionCallBack callBack) {
        // Only a non-null callback with at least one denied permission can reach 101 or 102. Every
        // early return gives 100, and on all of them except the null-callback one, onGranted runs
        // before returning.
        Log.d(TAG, "showPermissionNoticeDialog: activity = " + activity + " callBack = " + callBack + " pak = " + packageName);
        // Cleared first; only the confirm button of the jump dialog sets it again, so
        // needResumeCheck stays false on every other outcome.
        setResumeFlag(false);
        // For a fresh request the caller's callback is wrapped so that a grant goes through
        // resumeWithCallBack, which clears mResumeFlag before calling the original onGranted. A
        // call with fromResume true uses the callback as given.
        if (!fromResume && callBack != null) {
            final PermissionCallBack original = callBack;
            callBack = new PermissionCallBack() {

                @Override
                public void onGranted() {
                    resumeWithCallBack(activity, original);
                }

                @Override
                public void onDenied() {
                    original.onDenied();
                }
            };
        }

        if (callBack != null) {
            // Remembered even when the request is settled right below, so executePendingCallBack
            // can replay it later.
            setPendingCallBack(callBack);
        }

        if (callBack == null) {
            return 100;
        }

        // Stored before the early returns, because the dialogs, the never-remind key and
        // executeCallBack all read it from the instance.
        mPackageName = packageName;
        // With no activity or no package there is nothing to check, so the request counts as
        // granted.
        if (activity == null || TextUtils.isEmpty(packageName)) {
            callBack.onGranted();
            return 100;
        }


        // Empty below API 23, where permissions are granted at install time, so those devices
        // always end in the next branch.
        String[] deniedPermissions = getDeniedPermissions(activity, packageName);

        // mNeedStopGms still holds the value from an earlier call here, since it is reassigned
        // only further down. So the package-map step runs when a request that once lacked location
        // or phone now finds everything granted.
        if(deniedPermissions == null || deniedPermissions.length == 0) {
            stopGmsIfNeeded(activity);
            callBack.onGranted();
            return 100;
        }

        if (containsLocationOrPhone(deniedPermissions)) {
            mNeedStopGms = true;
        } else {
            mNeedStopGms = false;
        }

        boolean jumpFlag = false;
        // Listed packages always go to the settings-screen dialog, whether or not the system would
        // still show its own prompt.
        if (isInNoticePackages(packageName)) {
            jumpFlag = true;
        }

        if (jumpFlag) {
            // For the clash package, a ticked never-remind box, saved by createGuideDialog's
            // dismiss listener, skips the dialog and counts as granted.
            if (isClashPackage(packageName)) {
                if (SpManager.getBoolean(activity, "permission_config",
                        "key_never_mind_" + mPackageName, false)) {
                    callBack.onGranted();
                    return 100;
                }
            }
        }

        Log.d(TAG, "showPermissionNoticeDialog: jumpFlag = " + jumpFlag);

        // Shared with the dialog handlers below: the cancel paths complete sCallBack, and the
        // message builders read sPermissions.
        sCallBack = callBack;
        sPermissions = deniedPermissions;
        mTaskId = taskId;

        // Example: WRITE_EXTERNAL_STORAGE is denied, was marked as requested earlier, and the
        // system reports no rationale. Another request would then not bring up the system prompt,
        // so shouldShowRationaleAny is true and the settings dialog is used.
        if (jumpFlag || shouldShowRationaleAny(activity, deniedPermissions)) {
            List<String> temp_xiaomi = Arrays.asList(SENSOR_PERMISSIONS);
            List<String> XIAOMI = Arrays.asList(XIAOMI_MANUFACTURERS);
            Log.d(TAG, "showPermissionNoticeDialog: MANUFACTURER:" + Build.MANUFACTURER);

            // 小米机型上传感器权限单独申请，不计入引导框
            if (XIAOMI.contains(Build.MANUFACTURER.toLowerCase())) {
                // pList starts as a copy of deniedPermissions, so their indices match, and walking
                // backwards keeps earlier indices valid while removing. Example: [storage,
                // sensors, phone] drops index 1 and leaves temp = [sensors].
                List<String> pList = new ArrayList<>(Arrays.asList(sPermissions));
                List<String> temp = new ArrayList<>();
                boolean isXiaomi = false;
                for (int i = deniedPermissions.length - 1; i >= 0; i--) {
                    if (temp_xiaomi.contains(deniedPermissions[i])) {
                        pList.remove(i);
                        temp.add(deniedPermissions[i]);
                        isXiaomi = true;
                    }
                }
                // sPermissions is replaced only when something was removed, so the dialog text
                // omits the sensor permission.
                if (isXiaomi) {
                    sPermissions = new String[pList.size()];
                    pList.toArray(sPermissions);
                }
                Log.d(TAG, "showPermissionNoticeDialog: mPermissions.l=" + sPermissions.length);
                // When the sensor permission was the only denied one, it is requested directly
                // with request code 0. The callback is then granted at once, without waiting for
                // the result.
                if (sPermissions.length == 0) {
                    Log.d(TAG, "showPermissionNoticeDialog: temp.size:" + temp.size());
                    if (temp.size() > 0) {
                        String[] arr = new String[temp.size()];
                        temp.toArray(arr);
                        Log.d(TAG, "showPermissionNoticeDialog: array:" + arr.length);
                        requestPermissions(activity, arr, 0);
                    }
                    callBack.onGranted();
                    return 100;
                }
            }
            // Confirm opens the system details screen of the host app, activity.getPackageName()
            // and not the target package, with request code 1001. It sets mResumeFlag only if the
            // launch did not throw, so needResumeCheck reports true afterwards.
            getInstance().showGuideJumpDialog(activity, new PermissionCallBack() {

                @Override
                public void onGranted() {
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, 1001);
                        setResumeFlag(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDenied() {
                    // Declining the settings route still lets the caller continue: the stored
                    // callback is granted and the shared state reset.
                    if (sCallBack != null) {
                        sCallBack.onGranted();
                        sCallBack = null;
                        sPermissions = new String[0];
                    }
                }
            });
            return 102;
        } else {
            getInstance().showGuideDialog(activity, new PermissionCallBack() {

                @Override
                public void onGranted() {
                    // Requests this call's full denied set with code 1001 and marks each
                    // permission as requested. That mark lets later calls detect a denial the
                    // system will no longer prompt for.
                    requestPermissions(activity, deniedPermissions, 1001);
                }

                @Override
                public void onDenied() {
                    if (sCallBack != null) {
                        // Only the STORAGE request reports a refusal; for any other target,
                        // declining the guide still lets the caller continue as granted.
                        if ("STORAGE".equals(packageName)) {
                            sCallBack.onDenied();
                        } else {
                            sCallBack.onGranted();
                        }
                        sCallBack = null;
                        sPermissions = new String[0];
                    }
                }
            });
        }
        return 101;
    }

    /**
     * Runs at most once per time the flag is set. The flag is cleared before the lookup, so an
     * exception from the remote call still leaves it false.
     */
    private void stopGmsIfNeeded(Context context) {
        if (!mNeedStopGms) {
            return;
        }
        mNeedStopGms = false;
        try {
            // Each map value is read as a HashMap with a "pkg" entry. A null map, a null entry or
            // a missing "pkg" makes the loop throw, which the catch below logs.
            SparseArray map = RemoteServiceProxy.getInstance().getPackageMap(mTaskId);
            for (int i = 0; i < map.size(); i++) {
                HashMap one = (HashMap) map.get(map.keyAt(i));
                String packageName = one.get("pkg").toString();
                Log.d(TAG, "checkToStopGms: packageName = " + packageName);
                // Only the package named here is handed to PlatSdk.cacheApp, together with the
                // task id recorded for this request.
                if ("com.google.android.gms".equals(packageName)) {
                    Log.d(TAG, "checkToStopGms: stop");
                    PlatSdk.getInstance().cacheApp(context, packageName, mTaskId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both methods do nothing by default, so callers override only the outcome they need.
     */
    public static class PermissionCallBack {
        public void onGranted() {

        }

        public void onDenied() {

        }
    }

    public int executeCallBack(Activity activity) {
        return executeCallBack(activity, false);
    }

    /**
     * Replays the stored request for the stored target package. It goes through the overload that
     * passes task id 0, so mTaskId becomes 0. Returns 100 when no request is waiting.
     */
    public int executeCallBack(Activity activity, boolean fromResume) {
        Log.d(TAG, "executeCallBack: activity = " + activity + " mCallBack = " + sCallBack);
        if(sCallBack != null) {
            return showPermissionDialog(activity, mPackageName, fromResume, sCallBack);
        }
        return 100;
    }

    /**
     * Marks the permissions right after asking, whatever the user answers. shouldShowRationaleAny
     * needs this mark to tell a lasting denial from a permission never asked for.
     */
    public void requestPermissions(Activity activity, String[] deniedPermissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, deniedPermissions, requestCode);
        markPermissionsRequested(activity, deniedPermissions);
    }

    public String[] getDefaultPermissions(Context context) {
        return getDeniedPermissions(context, STORAGE_LOCATION_PHONE_PERMISSIONS);
    }

    public String[] getDeniedPermissions(Context context, String packageName) {
        return getDeniedPermissions(context, getPermissionsForPackage(packageName));
    }

    /**
     * Keeps the input order. An empty array means nothing is missing, and it is also what API
     * levels below 23 return.
     */
    public String[] getDeniedPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new String[0];
        }

        ArrayList<String> deniedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                deniedPermissions.add(permission);
            }
        }

        String[] array = new String[deniedPermissions.size()];
        for (int i = 0; i < deniedPermissions.size(); i++) {
            array[i] = deniedPermissions.get(i);
        }

        return array;
    }

    /**
     * Writes true under each permission's own name in permission_config. Keys already true are not
     * rewritten, and nothing here clears the mark.
     */
    public void markPermissionsRequested(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!isPermissionRequested(context, permission)) {
                SpManager.putBoolean2(context, "permission_config", permission, true);
            }
        }
    }

    /**
     * Unknown or null names fall back to storage, location and phone; "STORAGE" selects storage
     * alone.
     */
    public String[] getPermissionsForPackage(String packageName) {
        String[] activePermissions = PermissionUtil.STORAGE_LOCATION_PHONE_PERMISSIONS;
        if ("com.whatsapp".equals(packageName)) {
            activePermissions = PermissionUtil.WHATSAPP_PERMISSIONS;
        } else if ("com.supercell.clashofclans".equals(packageName)) {
            activePermissions = PermissionUtil.CLASH_PERMISSIONS;
        } else if ("STORAGE".equals(packageName)) {
            activePermissions = PermissionUtil.STORAGE_PERMISSIONS;
        }
        return activePermissions;
    }

    public boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isPermissionRequested(Context context, String permission) {
        return SpManager.getBoolean(context, "permission_config", permission, false);
    }

    public boolean isClashPackage(String packageName) {
        for (String pack : CLASH_PACKAGES) {
            if (pack.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInNoticePackages(String packageName) {
        for (String pack : NOTICE_PACKAGES) {
            if (pack.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * True only if some permission is still denied, was marked as requested, and the system
     * reports no rationale. The requested check matters because the rationale is also false before
     * the first request; without it, a permission never asked for would look permanently denied.
     * Always false below API 23.
     */
    public boolean shouldShowRationaleAny(Activity activity, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            for(String permission : permissions) {
                if (!isPermissionGranted(activity, permission)) {
                    if (isPermissionRequested(activity, permission)) {
                        if (!shouldShowRationale(activity, permission)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True on the first permission that is ACCESS_FINE_LOCATION or READ_PHONE_STATE; an empty
     * argument gives false.
     */
    public boolean containsLocationOrPhone(String... permissions) {
        for (String permission : permissions) {
            for (String permission2 : LOCATION_PHONE_PERMISSIONS) {
                if (permission2.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the request dialog. message1 is formatted with the target's label, or the host's
     * app_name when the label lookup gives an empty string, plus the bullet list of sPermissions;
     * so sPermissions must be set before this call.
     */
    public void showGuideDialog(Context context, PermissionCallBack callBack) {
        Log.d(TAG, "showGuideDialog: ");
        if (context == null) {
            return;
        }

        Resources res = context.getResources();
        String packageName = context.getPackageName();

        String dialogTitle = context.getString(res.getIdentifier("permission_dialog_title", "string", packageName));

        int id = res.getIdentifier("permission_dialog_message1", "string", packageName);

        String appName = getAppLabel(context, mPackageName);
        String dialogMessage;
        if (TextUtils.isEmpty(appName)) {
            int appIdRes = res.getIdentifier("app_name", "string", packageName);
            String appNameRes = res.getString(appIdRes);
            dialogMessage = String.format(res.getString(id), appNameRes, buildPermissionMessage(context, sPermissions));
        } else {
            dialogMessage = String.format(res.getString(id), appName, buildPermissionMessage(context, sPermissions));
        }

        String btnAllowText = context.getString(res.getIdentifier("permission_dialog_btn_i_know", "string", packageName));
        String btnCancelText;
        // The STORAGE request gets its own cancel label, matching its cancel path that reports
        // onDenied.
        if ("STORAGE".equals(mPackageName)) {
            btnCancelText = context.getString(res.getIdentifier("permission_dialog_btn_cancel1", "string", packageName));

        } else {
            btnCancelText = context.getString(res.getIdentifier("permission_dialog_btn_cancel", "string", packageName));
        }
        createGuideDialog(context, dialogTitle, dialogMessage, true, btnAllowText, btnCancelText, callBack);
    }

    /**
     * Same layout as showGuideDialog but with message2 and the jump button label; its confirm path
     * in showPermissionDialog opens the settings screen.
     */
    public void showGuideJumpDialog(Context context, PermissionCallBack callBack) {
        Log.d(TAG, "showGuideJumpDialog: ");
        if (context == null) {
            return;
        }

        Resources res = context.getResources();
        String packageName = context.getPackageName();

        String dialogTitle = context.getString(res.getIdentifier("permission_dialog_title", "string", packageName));

        int id = res.getIdentifier("permission_dialog_message2", "string", packageName);
        String dialogMessage;
        String appName = getAppLabel(context, mPackageName);
        if (TextUtils.isEmpty(appName)) {
            int appIdRes = res.getIdentifier("app_name", "string", packageName);
            String appNameRes = res.getString(appIdRes);
            dialogMessage = String.format(res.getString(id), appNameRes, buildPermissionMessage(context, sPermissions));
        } else {
            dialogMessage = String.format(res.getString(id), appName, buildPermissionMessage(context, sPermissions));
        }

        String btnAllowText = context.getString(res.getIdentifier("permission_dialog_btn_jump", "string", packageName));
        String btnCancelText;
        if ("STORAGE".equals(mPackageName)) {
            btnCancelText = context.getString(res.getIdentifier("permission_dialog_btn_cancel1", "string", packageName));

        } else {
            btnCancelText = context.getString(res.getIdentifier("permission_dialog_btn_cancel", "string", packageName));
        }
        createGuideDialog(context, dialogTitle, dialogMessage, true, btnAllowText, btnCancelText, callBack);
    }

    /**
     * Returns the empty string when the package is not installed, and the dialog builders then use
     * the host app's name instead.
     */
    private String getAppLabel(Context context, String packageName) {
        String appName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            appName = applicationInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * When hideCancelButton is true the cancel button is hidden, except for the clash package, which
     * always gets it. Both guide dialogs pass true, so in practice only the clash package can
     * cancel.
     */
    public void createGuideDialog(final Context context, String title, String message,
                                  boolean hideCancelButton, String btnAllowText, String btnCancelText, final PermissionCallBack callBack) {
        // Only one guide dialog is kept at a time; a showing one is closed before mDialog is
        // replaced.
        dismissDialog3();

        final Resources resources = context.getResources();
        String packageName = context.getPackageName();
        final boolean isClash;
        // 首次启动之后才显示“不再提醒”
        boolean showCheckBox = false;
        // For the clash package, the very first dialog stores key_first_start_ as false and shows
        // no checkbox; every later dialog shows it.
        if (isClashPackage(mPackageName)) {
            isClash = true;
            if (SpManager.getBoolean(context, "permission_config",
                    "key_first_start_" + mPackageName, true)) {
                SpManager.putBoolean2(context, "permission_config",
                        "key_first_start_" + mPackageName, false);
            } else {
                showCheckBox = true;
            }

        } else {
            isClash = false;
        }

        // Views are found by resource name at run time; a ResourceHelper lookup that yields 0
        // skips that view, so a layout lacking an optional view still builds.
        ViewGroup mainLayout = (ViewGroup) ResourceHelper.getLayout(context, "permission_guide_dialog");
        View dialogLayout = mainLayout.findViewById(resources.getIdentifier("ll_dialog", "id", packageName));
        int backgroundId = resources.getIdentifier("dr_border_dialog", "drawable", packageName);
        if (backgroundId != 0) {
            Versioning.setBackgroundDrawable(backgroundId, dialogLayout, resources);
        }
        int tvTitleId = ResourceHelper.getId(context, "tx_title");
        if (tvTitleId != 0) {
            TextView tvTitle = (TextView) mainLayout.findViewById(tvTitleId);
            tvTitle.setText(title);
        }

        int tvMessageId = ResourceHelper.getId(context, "tx_message");
        if (tvMessageId != 0) {
            TextView tvMessage = (TextView) mainLayout.findViewById(tvMessageId);
            tvMessage.setText(message);
        }
        int buttonAllowId = ResourceHelper.getId(context, "bt_sure");
        if (buttonAllowId != 0) {
            TextView btnSure = (TextView) mainLayout.findViewById(buttonAllowId);
            btnSure.setText(btnAllowText);
            // Dismissing before calling back means a dialog opened from the callback is not closed
            // afterwards by this handler, and the never-remind choice is already saved when the
            // callback runs.
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog3();
                    if (callBack != null) {
                        callBack.onGranted();
                    }
                }
            });
            btnSure.setText(btnAllowText);
        }

        int buttonCancelId = ResourceHelper.getId(context, "bt_cancel");
        if (buttonCancelId != 0) {
            TextView btnCancel = (TextView) mainLayout.findViewById(buttonCancelId);
            if (isClash || !hideCancelButton) {
                btnCancel.setText(btnCancelText);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog3();
                        if (callBack != null) {
                            callBack.onDenied();
                        }
                    }
                });
            } else {
                btnCancel.setVisibility(View.GONE);
            }
        }

        mainLayout.setBackgroundColor(resources.getColor(resources.getIdentifier("transparent", "color", packageName)));

        // The theme is looked up by name; a missing style gives 0, for which Dialog falls back to
        // its default dialog theme.
        int theme = context.getResources().getIdentifier("pop_custom_dialog_theme", "style", packageName);
        mDialog = new Dialog(context, theme);
        // The dialog already exists at this point because the dismiss listener below is attached
        // to it.
        int checkBoxId = ResourceHelper.getId(context, "ll_check_box_never_remind");
        if (checkBoxId != 0) {
            View checkBoxLayout = (View) mainLayout.findViewById(checkBoxId);
            if (checkBoxLayout != null) {
                if (showCheckBox) {
                    checkBoxLayout.setVisibility(View.VISIBLE);
                    int checkBoxId2 = ResourceHelper.getId(context, "check_box_never_remind");
                    if (checkBoxId2 != 0) {
                        final CheckBox checkBox = (CheckBox) mainLayout.findViewById(checkBoxId2);
                        if (checkBox != null) {
                            checkBoxLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkBox.setChecked(!checkBox.isChecked());
                                }
                            });
                            // Fires on every dismissal, including through dismissDialog3 from
                            // either button. A ticked box saves key_never_mind_ for the target,
                            // which makes showPermissionDialog skip the dialog for the clash
                            // package from then on.
                            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (checkBox.isChecked()) {
                                        SpManager.putBoolean2(context, "permission_config",
                                                "key_never_mind_" + mPackageName, true);
                                    }
                                }
                            });
                        }
                    }

                }
            }
        }
        mDialog.setContentView(mainLayout);
        // Not cancelable, so back presses and outside taps do not close it; only the visible
        // buttons end the dialog.
        mDialog.setCancelable(false);
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = window.getAttributes();
        WindowManager windowManager = (WindowManager) mainLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Width and height come from the default display, so the dialog window spans the whole
        // screen and the layout places its panel inside it.
        lp.width = windowManager.getDefaultDisplay().getWidth();
        lp.height = windowManager.getDefaultDisplay().getHeight();
        window.setAttributes(lp);
        showCurrentDialog();

    }

    /**
     * Variant without the clash checkbox that can also reveal up to three extra rows; here the
     * cancel button follows hideCancelButton alone.
     */
    public void createGuideDialogWithItems(Context context, String title, String message, int[] showItems,
                                           boolean hideCancelButton, String btnAllowText, String btnCancelText, final PermissionCallBack callBack) {
        dismissDialog3();
        final Resources resources = context.getResources();
        String packageName = context.getPackageName();

        ViewGroup mainLayout = (ViewGroup) ResourceHelper.getLayout(context, "permission_guide_dialog");

        View dialogLayout = mainLayout.findViewById(resources.getIdentifier("ll_dialog", "id", packageName));
        int backgroundId = resources.getIdentifier("dr_border_dialog", "drawable", packageName);
        if (backgroundId != 0) {
            Versioning.setBackgroundDrawable(backgroundId, dialogLayout, resources);
        }
        int tvTitleId = ResourceHelper.getId(context, "tx_title");
        if (tvTitleId != 0) {
            TextView tvTitle = (TextView) mainLayout.findViewById(tvTitleId);
            tvTitle.setText(title);
        }

        int tvMessageId = ResourceHelper.getId(context, "tx_message");
        if (tvMessageId != 0) {
            TextView tvMessage = (TextView) mainLayout.findViewById(tvMessageId);
            tvMessage.setText(message);
        }

        int llViewId = ResourceHelper.getId(context, "ll_view");
        if (llViewId != 0 && showItems != null) {
            LinearLayout llView = (LinearLayout) mainLayout.findViewById(llViewId);
            // Each showItems entry equal to 1 reveals the matching rl_item row; e.g. {1, 0, 1}
            // shows items 1 and 3, and a shorter array leaves the missing rows hidden. ll_view is
            // made visible only when at least one row is shown.
            boolean item1 = (showItems.length > 0) && (showItems[0] == 1) ? true : false;
            boolean item2 = (showItems.length > 1) && (showItems[1] == 1) ? true : false;
            boolean item3 = (showItems.length > 2) && (showItems[2] == 1) ? true : false;

            if (item1 || item2 || item3) {
                llView.setVisibility(View.VISIBLE);
                if (item1) {
                    int item1Id = ResourceHelper.getId(context, "rl_item1");
                    if (item1Id != 0) {
                        LinearLayout rl_item1 = (LinearLayout) mainLayout.findViewById(item1Id);
                        rl_item1.setVisibility(View.VISIBLE);
                    }
                }
                if (item2) {
                    int item2Id = ResourceHelper.getId(context, "rl_item2");
                    if (item2Id != 0) {
                        LinearLayout rl_item2 = (LinearLayout) mainLayout.findViewById(item2Id);
                        rl_item2.setVisibility(View.VISIBLE);
                    }
                }
                if (item3) {
                    int item3Id = ResourceHelper.getId(context, "rl_item3");
                    if (item3Id != 0) {
                        LinearLayout rl_item3 = (LinearLayout) mainLayout.findViewById(item3Id);
                        rl_item3.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        int buttonAllowId = ResourceHelper.getId(context, "bt_sure");
        if (buttonAllowId != 0) {
            TextView btnSure = (TextView) mainLayout.findViewById(buttonAllowId);
            btnSure.setText(btnAllowText);
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog3();
                    if (callBack != null) {
                        callBack.onGranted();
                    }
                }
            });
            btnSure.setText(btnAllowText);
        }

        int buttonCancelId = ResourceHelper.getId(context, "bt_cancel");
        if (buttonCancelId != 0) {
            TextView btnCancel = (TextView) mainLayout.findViewById(buttonCancelId);
            if (!hideCancelButton) {
                btnCancel.setText(btnCancelText);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog3();
                        if (callBack != null) {
                            callBack.onDenied();
                        }
                    }
                });
            } else {
                btnCancel.setVisibility(View.GONE);
            }
        }

        mainLayout.setBackgroundColor(resources.getColor(resources.getIdentifier("transparent", "color", packageName)));

        int theme = context.getResources().getIdentifier("pop_custom_dialog_theme", "style", packageName);
        mDialog = new Dialog(context, theme);
        mDialog.setContentView(mainLayout);
        mDialog.setCancelable(false);
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = window.getAttributes();
        WindowManager windowManager = (WindowManager) mainLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
        lp.width = windowManager.getDefaultDisplay().getWidth();
        lp.height = windowManager.getDefaultDisplay().getHeight();
        window.setAttributes(lp);
        showCurrentDialog();
    }

    /**
     * Drops the reference only when a showing dialog was closed, so a dialog created but never
     * shown stays in mDialog. An exception from dismiss also clears the reference.
     */
    public void dismissDialog3() {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "dismissDialog()", e);
            mDialog = null;
        }
    }

    /**
     * A failure to show, such as when the activity's window is already gone, is logged and the
     * reference dropped so that dialog is not reused.
     */
    public void showCurrentDialog() {
        try {
            if (mDialog != null && !mDialog.isShowing()) {
                mDialog.show();
            }
        } catch (Exception e) {
            Log.e(TAG, "showDialog()", e);
            mDialog = null;
        }
    }

    public void setPendingCallBack(PermissionCallBack callBack) {
        mPendingCallBack = callBack;
    }

    /**
     * Runs the pending callback's onGranted through resumeWithCallBack. mPendingCallBack is not
     * cleared, so each call runs it again.
     */
    public void executePendingCallBack(Context context) {
        if (mPendingCallBack != null) {
            resumeWithCallBack(context, mPendingCallBack);
        }
    }

    /**
     * Clears mResumeFlag before granting, so needResumeCheck returns false until the settings
     * screen is opened again.
     */
    public void resumeWithCallBack(Context context, PermissionCallBack callBack) {
        int[] arr = new int[3];
        arr[0] = 0;
        arr[1] = 0;
        arr[2] = 0;
        mResumeFlag = false;
        callBack.onGranted();
    }

    public void setResumeFlag(boolean flag) {
        mResumeFlag = flag;
    }

    /**
     * While a guide dialog is showing there is nothing to re-check; otherwise true means the
     * settings screen was opened since the last decision.
     */
    public boolean needResumeCheck() {
        if (mDialog != null && mDialog.isShowing()) {
            Log.d(TAG, "needResumeCheck: dialog is showing");
            return false;
        }
        return mResumeFlag;
    }

    /**
     * Turns permissions into a bulleted list of group names, dropping unknown permissions and
     * duplicates by resolved text. Example: RECEIVE_SMS, SEND_SMS and READ_PHONE_STATE give two
     * bullets, the messages name and the phone name, separated by a blank line. No permissions
     * give an empty string.
     */
    private String buildPermissionMessage(Context context, String... permissions) {
        String[] nameKeys = new String[permissions.length];
        for (int index = 0; index < permissions.length; index++) {
            nameKeys[index] = getPermissionNameKey(permissions[index]);
        }

        Resources res = context.getResources();
        String packageName = context.getPackageName();
        List<String> list = new ArrayList<>();
        for (int index = 0; index < nameKeys.length; index++) {
            int identifier = res.getIdentifier(nameKeys[index], "string", packageName);
            // An unknown permission yields the empty key, whose lookup gives 0, so it is skipped.
            if (identifier > 0) {
                String string = res.getString(identifier);
                if (!list.contains(string)) {
                    list.add(string);
                }

            }
        }

        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < list.size(); index++) {
            String name = list.get(index);
            if (!TextUtils.isEmpty(name)) {
                // A blank line follows each entry except the last one.
                if (index != list.size() - 1) {
                    builder.append("• ").append(name).append("\n\n");
                } else {
                    builder.append("• ").append(name);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Linear search of PERMISSION_NAME_KEYS: the first matching row wins, and unlisted permissions
     * give "".
     */
    private String getPermissionNameKey(String permission) {
        for (int index = 0; index < PERMISSION_NAME_KEYS.length; index++) {
            if (PERMISSION_NAME_KEYS[index][0].equals(permission)) {
                return PERMISSION_NAME_KEYS[index][1];
            }
        }

        return "";
    }
}
