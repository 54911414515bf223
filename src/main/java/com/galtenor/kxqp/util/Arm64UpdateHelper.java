/*
 * Decides whether a companion package, named as this app's package plus ".b64", is installed,
 * recent enough or still to be fetched, and shows a full-screen prompt that sends the user to an
 * app store to get it. Static checks query the package manager and read the native-library folders
 * inside APK files. A lazily created singleton tracks at most one dialog at a time in its dialog
 * field. checkNeedUpdate reads saved flags and version codes from the "pl_version_config"
 * preferences, then either calls the caller's onProceed at once or opens showDownloadDialog, which
 * builds on showNoticeDialog and openMarket. Pressing cancel on a non-forced prompt stores the
 * offered version as ignored, so later checks skip it.
 */
package com.galtenor.kxqp.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Arm64UpdateHelper {
    /**
     * Created lazily by getInstance, with no locking.
     */
    private static Arm64UpdateHelper instance;
    /**
     * Set by checkNeedUpdate from the saved compulsory flag and read by showDownloadDialog to hide
     * the cancel button and ignore proceed; a direct call to showDownloadDialog uses whatever
     * value the last check left, which is false before any check.
     */
    private static boolean forceUpdate;
    /**
     * The one dialog this helper tracks; each show method dismisses and replaces it, and it is set
     * to null on dismissal.
     */
    private Dialog dialog;

    private Arm64UpdateHelper() {
    }

    public static Arm64UpdateHelper getInstance() {
        if (instance == null) {
            instance =new Arm64UpdateHelper();
        }
        return instance;
    }

    /**
     * Returns true only when the package manager knows the app named by this app's package plus
     * ".b64"; a missing package makes getApplicationInfo throw NameNotFoundException, which is
     * caught, so the result stays false.
     */
    public static boolean isArm64Installed(Context context) {
        PackageManager packageManager;
        boolean ok = false;
        try {
            packageManager = context.getPackageManager();
            String pkgName = context.getPackageName();
            // Example: "com.a" becomes "com.a.b64", while a name already ending in ".b64" is
            // checked as it is, so it never becomes "x.b64.b64".
            if (null != pkgName && !pkgName.endsWith(".b64")) {
                pkgName += ".b64";
            }
            Log.d("Arm64Utils", "pkgName = " + pkgName);
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, 0);
            if (appInfo != null) {
                ok = true;
            }
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * Looks in the folder holding the given package's APK, as found by GameUtil, and returns true
     * as soon as any .apk file there passes isArm64Apk, so a package spread over several APK files
     * in one folder is covered. A null context, an empty name, an unknown path, a missing file or
     * an empty folder all give false.
     */
    public static boolean hasArm64Apk(Context context, String pkgName) {
        boolean ret = false;
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return ret;
        }
        String apkPath = GameUtil.getIntance().findApkPath(context, pkgName);
        if (TextUtils.isEmpty(apkPath)) {
            return ret;
        }
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            return ret;
        }
        File dir = apkFile.getParentFile();
        //遍历apk目录中所有apk文件
        File[] apks = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(".apk");
            }
        });
        // listFiles returns null when the folder cannot be read, so both null and zero files end
        // the search with false.
        if (apks == null || apks.length <= 0) {
            return ret;
        }
        for (File file : apks) {
            ret = isArm64Apk(file);
            if (ret) {
                break;
            }
        }
        return ret;
    }

    /**
     * Goes from the activity to its fragment to the fragment's Connect64Helper and returns false
     * at the first step that is null or of another type; otherwise it returns whatever isRunning
     * reports for the package and index.
     */
    public static boolean checkPluginInActivity(Context context, String pkg, int index) {
        if (context == null || !(context instanceof MainActivity)) {
            return false;
        }
        // Uses the fragment that createFragment returns; anything other than a MainFragment gives
        // false.
        Fragment fragment = ((MainActivity) context).createFragment();
        if (fragment instanceof MainFragment) {
            return checkPluginInFragment((MainFragment) fragment, pkg, index);
        }
        return false;
    }

    public static boolean checkPluginInFragment(MainFragment fragment, String pkg, int index) {
        if (fragment == null) {
            return false;
        }
        Connect64Helper shortcutManager = fragment.shortcutManager;
        return checkPluginInHolder(shortcutManager, pkg, index);
    }

    public static boolean checkPluginInHolder(Connect64Helper holder, String pkg, int index) {
        if (holder == null) {
            return false;
        }
        return holder.isRunning(pkg, index);
    }

    /**
     * Opens the file as a zip and scans the entry names that end in "so". Any entry under
     * lib/arm64-v8a marks the file 64-bit, but the first entry under lib/armeabi/ or
     * lib/armeabi-v7a/ forces false and stops the scan, so an APK carrying both 32-bit and 64-bit
     * ARM libraries counts as not 64-bit. Example: lib/arm64-v8a/a.so followed by
     * lib/armeabi-v7a/a.so gives false, and lib/x86/a.so alone gives false. An unreadable file is
     * logged and gives false.
     */
    public static boolean isArm64Apk(File file) {
        boolean is64 = false;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zip = entries.nextElement();
                String path = zip.getName();
                // The test is on the two letters "so" without a dot, so every entry name ending
                // that way is examined and all others are skipped.
                if (!path.endsWith("so")) {
                    continue;
                }
                if (path.startsWith("lib/arm64-v8a")) {
                    is64 = true;
                }
                if (path.startsWith("lib/armeabi/") || path.startsWith("lib/armeabi-v7a/")) {
                    is64 = false;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the zip on every path, including after a read failure, so the file handle is
            // released.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return is64;
    }

    /**
     * True when the ".b64" package is installed with a versionCode above 320; a missing package
     * throws, is logged and gives false. Unlike isArm64Installed, this always appends the suffix.
     */
    public static boolean hasNewerArm64Version(Context context) {
        boolean is64 = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName() + ".b64", 0);
            if (info != null && info.versionCode > 320) {
                is64 = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is64;
    }

    /**
     * Compares the version code saved in preferences with the one VersionChecker reports. Example:
     * saved 12 and current 11 returns true; saved 12 and current 12 returns false and also clears
     * the saved pl_has_new_version flag; a current value of -1 returns false and leaves the flag
     * alone.
     */
    private static boolean needsVersionUpdate(Context context) {

        boolean needsUpdate = false;
        int lastVer = SpManager.getInt(context, "pl_version_config",
                "pl_version_code", 0);
        int curVer = VersionChecker.getInstance(context).getVersionCode();
        if (curVer != -1) {
            if (lastVer == curVer) {
                SpManager.putBoolean2(context, "pl_version_config",
                        "pl_has_new_version", false);
            }
            needsUpdate = lastVer > curVer;
        }
        return needsUpdate;
    }

    /**
     * Empty defaults let callers override only the events they need: onDownload for the confirm
     * button, onProceed for the cancel button, and onCancel whenever the dialog is dismissed.
     */
    public static class UpdateCallback {
        public void onProceed() {
        }
        public void onDownload() {
        }
        public void onCancel() {
        }
    }

    /**
     * Builds a full-screen dialog from the ly_deleapp_dialog layout, with the title, message and
     * button labels given as resource ids; a value of zero or less keeps the layout's own text.
     * Every view is looked up by resource name, and a lookup that returns 0 skips that view. With
     * forceDownload set, the cancel button is hidden, so the user cannot pick proceed from the
     * dialog.
     */
    public void showNoticeDialog(final Context context, int title, int message, boolean forceDownload, int cancel, int sure, final UpdateCallback callback) {
        Log.d("Arm64Utils", "showNoticeDialog = " + dialog);
        // Only one dialog is tracked, so any earlier one is closed and dropped before the new one
        // is built.
        dismissDialog2();
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        ViewGroup dialog_view = (ViewGroup) ResourceHelper.inflateLayout(context, "ly_deleapp_dialog");

        // 设置背景图
        View dialog_layout = dialog_view.findViewById(res.getIdentifier("ll_dialog", "id", packageName));
        int bg = res.getIdentifier("dr_border_dialog", "drawable", packageName);
        if (bg != 0) {
            Versioning.setBackgroundDrawable(bg, dialog_layout, res);
        }

        int title_id = ResourceHelper.getViewId(context, "tx_title");
        if (title_id != 0) {
            TextView mTitle = (TextView) dialog_view.findViewById(title_id);
            if (title > 0) {
                mTitle.setText(title);
            }
        }

        int message_id = ResourceHelper.getViewId(context, "tx_message");
        if (message_id != 0) {
            TextView mMessage = (TextView) dialog_view.findViewById(message_id);
            if (message > 0) {
                mMessage.setText(message);
            }
        }

        int bt_sure = ResourceHelper.getViewId(context, "bt_sure");
        if (bt_sure != 0) {
            TextView button = (TextView) dialog_view.findViewById(bt_sure);
            if (sure > 0) {
                button.setText(sure);
            }
            // Closes the dialog before calling onDownload; that dismissal also reaches the dismiss
            // listener below, so onCancel is called as well.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog2();
                    if (callback != null) {
                        callback.onDownload();
                    }
                }
            });
        }

        int bt_cancel = ResourceHelper.getViewId(context, "bt_cancel");
        if (bt_cancel != 0) {
            TextView button = (TextView) dialog_view.findViewById(bt_cancel);
            if (forceDownload) {
                button.setVisibility(View.GONE);
            } else {
                if (cancel > 0) {
                    button.setText(cancel);
                }
            }
            // The cancel button maps to onProceed, not onCancel; under forceDownload it is hidden
            // but still wired.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog2();
                    if (callback != null) {
                        callback.onProceed();
                    }
                }
            });
        }

        dialog_view.setBackgroundColor(res.getColor(res.getIdentifier("transparent", "color", packageName)));
        int style = res.getIdentifier("pop_custom_dialog_theme", "style", packageName);
        dialog = new Dialog(context, style);
        dialog.setContentView(dialog_view);
        dialog.setCanceledOnTouchOutside(true);
        // onCancel runs on every dismissal, whether it comes from a button or an outside touch, so
        // callers also see it after onDownload or onProceed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                }
                // dismissDialog2 may already have cleared the field; the identity check stops the
                // dismissal of an older dialog from wiping a newer one.
                if (Arm64UpdateHelper.this.dialog == dialog) {
                    Arm64UpdateHelper.this.dialog = null;
                }
            }
        });
        final Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        WindowManager wm = (WindowManager) dialog_view.getContext().getSystemService(Context.WINDOW_SERVICE);
        // The window is sized to the full default display in pixels, so the transparent layout
        // covers the screen and the bordered ll_dialog part sits in the centre.
        int widthOfPx = wm.getDefaultDisplay().getWidth();
        int heightOfPx = wm.getDefaultDisplay().getHeight();
        int widthOfCross = widthOfPx;
        int heightOfCross = heightOfPx;
        lp.width = widthOfCross;
        lp.height = heightOfCross;
        dialogWindow.setAttributes(lp);
        showDialog2();
    }

    /**
     * Fills showNoticeDialog with fixed string resources and the current forceUpdate value, then
     * wraps the caller's callback. Cancel records the offered version as ignored and then passes
     * on onProceed; confirm opens the store page for this package plus ".b64" and then calls
     * onDownload; dismissal passes onCancel straight through.
     */
    public void showDownloadDialog(final Context context, final UpdateCallback callback) {
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        int title = res.getIdentifier("hint", "string", packageName);
        int message = res.getIdentifier("version_b64_needed", "string", packageName);
        int cancel = res.getIdentifier("usages_stats_cancel", "string", packageName);
        int sure = res.getIdentifier("b64_download", "string", packageName);
        showNoticeDialog(context, title, message, forceUpdate, cancel, sure, new UpdateCallback() {
            @Override
            public void onProceed() {
                // A forced update is never recorded as ignored, and the caller is never told to
                // proceed from here.
                if (forceUpdate) {
                    return;
                }
                int mPlCode = SpManager.getInt(context, "pl_version_config",
                        "pl_version_code", 0);
                // Example: with pl_version_code 12 this stores pl_ignore_update 12, so the next
                // non-forced checkNeedUpdate finds them equal and skips the prompt until a
                // different version code is saved.
                SpManager.putInt2(context, "pl_version_config",
                        "pl_ignore_update", mPlCode);
                if (callback != null) {
                    callback.onProceed();
                }
            }

            @Override
            public void onDownload() {
                Arm64UpdateHelper.this.openMarket(context, context.getPackageName() + ".b64");
                if (callback != null) {
                    callback.onDownload();
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    /*
     * 检查是否需要升级
     * */
    public void checkNeedUpdate(Context context, boolean accessService, UpdateCallback callback) {
        // Each path past this guard ends either in one direct onProceed call or in the download
        // prompt; a null callback stops the check and only writes a log line.
        if (callback == null){
            Log.d("Arm64Utils", "checkNeedUpdate: callBack is null");
            return;
        }
        // Without accessService, the update check is skipped entirely and the caller proceeds.
        if (!accessService) {
            callback.onProceed();
            return;
        }
        boolean arm64;
        boolean hasNewVersion = SpManager.getBoolean(context, "pl_version_config",
                "pl_has_new_version", false);
        // A prompt needs both the saved pl_has_new_version flag and a saved version code above the
        // running one; needsVersionUpdate runs only when the flag is set, and it may clear the
        // flag.
        hasNewVersion = hasNewVersion && needsVersionUpdate(context);
        if (hasNewVersion) {
            // The compulsory flag is kept in the static forceUpdate so showDownloadDialog can hide
            // cancel; it is refreshed only when a new version is pending.
            forceUpdate = SpManager.getBoolean(context, "pl_version_config",
                    "pl_compulsory_update", false);
            if (!forceUpdate) {
                int mPlCode = SpManager.getInt(context, "pl_version_config",
                        "pl_version_code", 0);
                int mIgnore = SpManager.getInt(context, "pl_version_config",
                        "pl_ignore_update", 0);
                Log.d("Arm64Utils", "versionCode=" + mPlCode + "   ignoreVersionCode= " + mIgnore);
                // A non-forced update the user already declined has pl_ignore_update equal to
                // pl_version_code, which cancels the prompt; forced updates skip this test.
                arm64 = mPlCode == mIgnore;
                hasNewVersion = !arm64;
            }
        } else {
            hasNewVersion = false;
        }
        if (hasNewVersion) {
            // Only onProceed is forwarded, so on this path the caller's onDownload and onCancel
            // are not invoked, and a user who downloads or dismisses never triggers onProceed.
            showDownloadDialog(context, new UpdateCallback() {
                @Override
                public void onProceed() {
                    callback.onProceed();
                }
            });
        } else {
            callback.onProceed();
        }
    }

    /**
     * Shows the tracked dialog if it exists and is not already showing; any exception from show is
     * logged instead of thrown.
     */
    public void showDialog2() {
        try {
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            Log.e("Arm64Utils", "showDialog()", e);
        }
    }

    /**
     * Opens the store listing for the package and returns false when no activity can handle it.
     * For sub-channel 1 or 2 the intent is limited to the com.android.vending package, first with
     * the market: link and then with the store's web address; for any other channel, any app that
     * handles market: links may open it.
     */
    public boolean openMarket(Context mContext, String packageName) {
        boolean ok = true;
        String url;
        GameUtil gameUtil = GameUtil.getIntance();
        gameUtil.attachContext(mContext);
        int channel = gameUtil.readSubChannel();
        if (channel == 1 || channel == 2) {
            url = String.format("market://details?id=%s", packageName);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets startActivity work from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = mContext.getPackageManager();
            intent.setPackage("com.android.vending");
            // Resolving first avoids the ActivityNotFoundException that startActivity throws when
            // nothing matches.
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
            if (infos != null && infos.size() > 0) {
                mContext.startActivity(intent);
            } else {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                infos = pm.queryIntentActivities(intent, 0);
                if (infos != null && infos.size() > 0) {
                    mContext.startActivity(intent);
                } else {
                    ok = false;
                }
            }
        } else {
            url = String.format("market://details?id=%s", packageName);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
            if (infos != null && infos.size() > 0) {
                mContext.startActivity(intent);
            } else {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * The field is set to null in the finally block, so it is cleared even when dismiss throws or
     * the dialog was not showing.
     */
    public void dismissDialog2() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("Arm64Utils", "dismissDialog()", e);
        } finally {
            dialog = null;
        }
    }

    /**
     * Shows a fixed prompt asking for the .b64 package. Its download button opens the store and
     * its cancel button only closes the dialog; unlike showNoticeDialog, it takes no callback and
     * sets no dismiss listener.
     */
    public void showCustomDialog(final Context context) {
        Log.d("Arm64Utils", "showCustomDialog = " + dialog);
        dismissDialog2();
        // This is always true right after dismissDialog2, so a new dialog is built on each call.
        if (dialog == null) {
            Resources res = context.getResources();
            String packageName = context.getPackageName();
            ViewGroup dialog_view = (ViewGroup) ResourceHelper.inflateLayout(context, "ly_deleapp_dialog");
            View dialog_layout = dialog_view.findViewById(res.getIdentifier("ll_dialog", "id", packageName));
            int bg = res.getIdentifier("dr_border_dialog", "drawable", packageName);
            if (bg != 0) {
                Versioning.setBackgroundDrawable(bg, dialog_layout, res);
            }

            int title_id = ResourceHelper.getViewId(context, "tx_title");
            if (title_id != 0) {
                TextView mTitle = (TextView) dialog_view.findViewById(title_id);
                mTitle.setText(res.getIdentifier("hint", "string", packageName));
            }

            int message_id = ResourceHelper.getViewId(context, "tx_message");
            if (message_id != 0) {
                TextView mMessage = (TextView) dialog_view.findViewById(message_id);
                mMessage.setText(res.getIdentifier("version_b64_needed", "string", packageName));
            }

            int bt_sure = ResourceHelper.getViewId(context, "bt_sure");
            if (bt_sure != 0) {
                TextView button = (TextView) dialog_view.findViewById(bt_sure);
                button.setText(res.getIdentifier("b64_download", "string", packageName));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog2();
                        Arm64UpdateHelper.this.openMarket(context, context.getPackageName() + ".b64");
                    }
                });
            }

            int bt_cancel = ResourceHelper.getViewId(context, "bt_cancel");
            if (bt_cancel != 0) {
                dialog_view.findViewById(bt_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog2();
                    }
                });
            }

            dialog_view.setBackgroundColor(res.getColor(res.getIdentifier("transparent", "color", packageName)));
            int style = res.getIdentifier("pay_custom_dialog_theme", "style", packageName);
            dialog = new Dialog(context, style);
            dialog.setContentView(dialog_view);
            final Window dialogWindow = dialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            WindowManager wm = (WindowManager) dialog_view.getContext().getSystemService(Context.WINDOW_SERVICE);
            int widthOfPx = wm.getDefaultDisplay().getWidth();
            int heightOfPx = wm.getDefaultDisplay().getHeight();
            int widthOfCross = widthOfPx;
            int heightOfCross = heightOfPx;
            lp.width = widthOfCross;
            lp.height = heightOfCross;
            dialogWindow.setAttributes(lp);
        }
        showDialog2();
    }

    public void checkVersion64(final Context context) {
        Log.d("Arm64Utils", "checkVersion_64");
    }
}
