/*
 * Deletes a cloned app. showDeleteDialog builds a confirmation dialog from resources looked up by
 * name. Its confirm button records the package in "deleRomm", evicts the cached icon, reports the
 * event and calls uninstallApp. uninstallApp takes one of two paths. For 64-bit entries it removes
 * the list entry and passes the rest of the work to an activity in the ".b64" companion package.
 * Otherwise it clears files, list entries, shortcuts, shortcut priority and play-time records in
 * this process. The singleton's fields come from init, which must run first because context is
 * dereferenced without a check. Each path ends with refreshAfterUninstall, which notifies the
 * adapter, its listener and the plugins.
 */
package com.galtenor.kxqp.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.ShortCutActivity;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.platforms.AppListAdapter;
import com.galtenor.kxqp.platforms.DataChangeListener;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.EventReporter2;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.cloneapp.VersionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UninstallManager {
    /**
     * Created lazily without synchronization, so it is meant to be reached from one thread.
     */
    static UninstallManager sInstance;

    /**
     * Replaced on every init call; used for resources, preferences, broadcasts and starting
     * activities.
     */
    private Context context;
    private AppListAdapter appDataProvider;
    /**
     * Stored by reference, so removeFromList edits the caller's own list in place.
     */
    private List<GaltenorAppInfo> installedApps;
    /**
     * Set only by the four-argument init. The other overloads leave whatever an earlier call
     * stored.
     */
    private List<GaltenorAppInfo> pendingApps;
    private String packageName;
    /**
     * Non-null from the time the dialog is built until it is dismissed. Each dismiss path sets it
     * back to null so the next showDeleteDialog builds a fresh dialog for the new app.
     */
    private Dialog confirmDialog;

    public static UninstallManager getInstance() {
        if (sInstance == null) {
            sInstance = new UninstallManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        init(context, null);
    }

    public void init(Context context, AppListAdapter appDataProvider){
        init(context, appDataProvider, null);
    }

    public void init(Context context, AppListAdapter appDataProvider, List<? extends GaltenorAppInfo> installedApps) {
        this.context = context;
        this.appDataProvider = appDataProvider;
        this.installedApps = (List<GaltenorAppInfo>) installedApps;
        this.packageName = context.getPackageName();
    }

    public void init(Context context, AppListAdapter appDataProvider, List<? extends GaltenorAppInfo> installedApps, List<? extends GaltenorAppInfo> pendingApps){
        this.context = context;
        this.appDataProvider = appDataProvider;
        this.installedApps = (List<GaltenorAppInfo>) installedApps;
        this.pendingApps = (List<GaltenorAppInfo>) pendingApps;
        this.packageName = context.getPackageName();
    }

    public void showDeleteDialog(final GaltenorAppInfo info) {
        // The listeners below capture info. While an earlier dialog still exists, a call for
        // another app reuses that dialog, and it keeps acting on the app it was built for.
        if (confirmDialog == null) {
            final SharedPreferences prefs = context.getSharedPreferences("deleRomm", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS | 0x4));
            ViewGroup mGroup = (ViewGroup) ResourceHelper.inflateLayout(context, "ly_deleapp_dialog");
            View ll = mGroup.findViewById(context.getResources().getIdentifier("ll_dialog", "id", context.getPackageName()));
            int backgroundId = context.getResources().getIdentifier("dr_border_dialog", "drawable", context.getPackageName());
            // getIdentifier returns 0 when no resource has that name, so the default background is
            // kept.
            if (backgroundId != 0) {
                Versioning.setBackgroundDrawable(backgroundId, ll, context.getResources());
            }

            // The message names the app only for entries whose adt is "0" while pendingApps is
            // set; otherwise the layout's own text stays.
            if (pendingApps != null && info != null && info.getAdt() != null && info.getAdt().equals("0")) {
                int id = ResourceHelper.getViewId(context, "tx_message");
                if (id != 0) {
                    TextView messageTv = (TextView) mGroup.findViewById(id);
                    int idMessage = context.getResources().getIdentifier("are_you_sure_del_app", "string", context.getPackageName());
                    if (idMessage != 0) {
                        messageTv.setText(context.getResources().getString(idMessage, info.getAppName()));
                    }
                }
            }

            int sureId = ResourceHelper.getViewId(context, "bt_sure");
            if (sureId != 0) {
                mGroup.findViewById(sureId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds a colon-separated list of deleted packages. For example, a stored
                        // "a.b" plus the package "c.d" is saved as "a.b:c.d".
                        String delepak = prefs.getString("delepak", "") == "" ? "" : prefs.getString("delepak", "") + ":";

                        prefs.edit().putString(
                                "delepak",
                                delepak + info.getAppPackageName())
                                .commit();

                        GameUtil.getIntance();
                        if (GameUtil.bitmapCache != null) {
                            // Cache keys combine package and uid, for example "com.x_1" for uid 1.
                            GameUtil.bitmapCache.remove(info.getAppPackageName() + "_" + info.getUid());
                        }
                        // The dialog is dismissed before the slow uninstall work starts. Setting
                        // the field to null lets the next request rebuild the dialog.
                        if (confirmDialog != null && confirmDialog.isShowing()) {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                        }

                        EventReporter2.uploadStatic(context, "460", info.getAppPackageName(), "app_press_del_confirm", "1", "1", "1", null);

                        uninstallApp(info);
                        // Removes only the first pending entry whose package matches, without
                        // comparing uid.
                        if (pendingApps != null && info != null && info.getAdt() != null && info.getAdt().equals("0")) {
                            Iterator<? extends GaltenorAppInfo> iterator = pendingApps.iterator();
                            while (iterator.hasNext()) {
                                GaltenorAppInfo appInfo = iterator.next();
                                if (info.getAppPackageName().equals(appInfo.getAppPackageName())) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                    }
                });
            }

            int cancelId = ResourceHelper.getViewId(context, "bt_cancel");
            if (cancelId != 0) {
                mGroup.findViewById(cancelId).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (confirmDialog != null && confirmDialog.isShowing()) {
                            // The event carries "2" in the slot where the confirm button sends
                            // "1", which keeps cancels apart from confirmations.
                            EventReporter2.uploadStatic(context, "460", info.getAppPackageName(), "app_press_del_confirm", "1", "1", "2", null);

                            confirmDialog.dismiss();
                            confirmDialog = null;
                        }
                    }
                });
            }
            mGroup.setBackgroundColor(context.getResources().getColor(context.getResources().getIdentifier("transparent", "color", context.getPackageName())));
            int theme = context.getResources().getIdentifier("pay_custom_dialog_theme", "style", context.getPackageName());

            confirmDialog = new Dialog(context, theme);
            confirmDialog.setContentView(mGroup);
            confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // Back dismisses the dialog and returns true to consume the key; every other
                    // key returns false.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (confirmDialog != null && confirmDialog.isShowing()) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                            }
                            return true;
                    }
                    return false;
                }
            });
            Window window1 = confirmDialog.getWindow();
            window1.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params1 = window1.getAttributes();
            WindowManager manager1 = (WindowManager) mGroup.getContext().getSystemService(Context.WINDOW_SERVICE);
            // Stretches the window to the full display size, so the transparent root view covers
            // the whole screen.
            int width1 = manager1.getDefaultDisplay().getWidth();
            int height1 = manager1.getDefaultDisplay().getHeight();
            params1.width = width1;
            params1.height = height1;
            window1.setAttributes(params1);
        }
        // The dialog is shown only when the context is an Activity that is not finishing. With an
        // application context it is built but never shown.
        if (!confirmDialog.isShowing() && context != null && context instanceof Activity && !((Activity) context).isFinishing())
            confirmDialog.show();
    }

    private void uninstallApp(final GaltenorAppInfo appInfo) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the numeric game id. A game id that is not numeric makes parseInt
        // throw before any removal happens.
        mNotificationManager.cancel(Integer.parseInt(appInfo.getGameId()));
        LockAppManager.getInstance().unlockApp(context, appInfo);
        if (appInfo.isArm64()) {//此处进行64位游戏的卸载处理
            VersionManager.getInstance().removeFromAppListFile2(
                    appInfo.getAppPackageName(), appInfo.getUid(), true);

            // The list is refreshed before the companion activity starts, so the entry disappears
            // here even if the later steps fail.
            refreshAfterUninstall();
            
            Intent intent = new Intent();
            final ComponentName cn = new ComponentName(context.getPackageName() + ".b64", "com.galtenor.kxqp.sdk.PermissionRequestActivity");
            intent.setComponent(cn);
            intent.setPackage(context.getPackageName() + ".b64");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", 3);//3表示进行卸载处理
            intent.putExtra("path", appInfo.getPath());
            intent.putExtra("pkg", appInfo.getAppPackageName());
            intent.putExtra("uid", appInfo.getUid());

            // Any failure to start the companion activity is swallowed, and the list removal above
            // is kept.
            try {
                context.startActivity(intent);
            } catch (Exception e) {

            }

            // This check uses the bare app name, while addShortcut repeats its own check using the
            // composed shortcut name.
            if (GameUtil.isShortcutAdded(context, appInfo.getAppName())) {
                addShortcut(appInfo);
            }

            // Announces the change by broadcasting on the host package name plus the
            // VersionManager action suffix.
            Intent bIntent = new Intent(context.getPackageName() + VersionManager.actionSuffix);
            bIntent.putExtra("type", VersionManager.STATUS_DOWNLOADING);
            context.sendBroadcast(bIntent);
        } else {
            VersionManager versionMgr = VersionManager.getInstance();
            // The non-64-bit path runs the whole removal in this process.
            PlatSdk.getInstance().cacheAppInSpace(context, appInfo.getAppPackageName(), 0, appInfo.getUid());
            final ArrayList<GaltenorAppInfo> appList = InitialData.getInstance(context).getMergedAppList(-1, appInfo.getUid());
            // The uid's process is stopped only when the merged list comes back empty; a null list
            // leaves it running.
            if (appList != null && appList.size() == 0) {
                RemoteServiceProxy.getInstance().stopProcess(appInfo.getUid());
            }
            // Apps stored under the package directory name go through removeGameFiles (cfg, apk,
            // .dload and dex). Other apps lose only their dex folder.
            if (appInfo.getPath().contains(VersionManager.getInstance().getPackageDirName())) {
                removeGameFiles(appInfo);
            } else {
                removeGameFolder(appInfo);
            }

            removeFromList(appInfo.getAppPackageName(), appInfo.getUid());
            // Despite its name, addShortcut also sends an uninstall-shortcut broadcast, with a
            // launch intent that carries extras. removeShortcut sends one with a plain intent, so
            // both kinds of shortcut are targeted.
            addShortcut(appInfo);
            removeShortcut(appInfo);
            // opType 2 drops this game from the stored shortcut priority list and renumbers the
            // rest.
            updateShortcutPriority(appInfo.getGameId(), 2);


            int tmpGameId = Integer.parseInt(appInfo.getGameId());
            if ((tmpGameId <= 100000 && tmpGameId >= 0) && (appInfo.getPath() == null
                    || appInfo.getPath().contains(VersionManager.getInstance().getPackageDirName()))) {
                versionMgr.removeAppEntry(appInfo.getGameId(), appInfo.getAppPackageName(), appInfo.getUid());
            } else {
                versionMgr.removeAppEntry(appInfo.getGameId(),
                        appInfo.getAppPackageName(), appInfo.getUid());
            }

            /**
             * 清除游玩时间记录
             */
            if ("0".equals(appInfo.getAdt())) {
                SharedPreferences timeSp = context.getSharedPreferences("playTime", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS | 0x4));
                timeSp.edit().remove(appInfo.getAppPackageName()).commit();
            }
            refreshAfterUninstall();
            Log.d("GaltenorUtil", "showUninstallDialog, appInfo.getFlag()=" + appInfo.getFlag());
            // When the uninstall was started from a shortcut activity, that activity is closed.
            if (context instanceof ShortCutActivity) {
                ((ShortCutActivity) context).finish();
            }
            refreshAfterUninstall();
        }
    }

    private void refreshAfterUninstall() {
        // With no adapter, only the plugin refresh runs.
        if (appDataProvider != null) {
            appDataProvider.notifyData();
            DataChangeListener listener = appDataProvider.getDataChangeListener();
            Log.v("GaltenorUtil", "uninstallApp :" + (listener != null));
            if (listener != null) {
                listener.onDataChanged();
            }
        }
        GameUtil.refreshPlugins(context);
    }

    private void removeShortcut(GaltenorAppInfo appInfo) {
        String shortCutName = "";
        // Name rule: uid 0 gives the app name plus the "mate" string resource. Any other uid gives
        // the name, a space and uid+1, so uid 1 gives "Game 2".
        if (appInfo.getUid() == 0) {
            String useName = ResourceHelper.getString(context, "mate");
            shortCutName = appInfo.getAppName() + useName;
        } else {
            shortCutName = appInfo.getAppName() + " " + (appInfo.getUid() + 1);
        }
        // The presence check uses the bare app name, not shortCutName.
        boolean addShortCut = GameUtil.isShortcutAdded(context, appInfo.getAppName());
        Log.d("GaltenorUtil", "addShortCut = " + addShortCut);
        if (addShortCut) {
            try {
                Log.d("launch", "removeShortcut:" + shortCutName);
                // Asks the launcher to remove the shortcut with this name and launch intent; any
                // exception is ignored.
                Intent uninstallShortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
                uninstallShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutName);
                uninstallShortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Intent intentA = new Intent(Intent.ACTION_MAIN);
                intentA.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intentA.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                intentA.setClass(context, ShortCutActivity.class);
                uninstallShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentA);
                context.sendBroadcast(uninstallShortcutIntent);

            } catch (Exception e) {

            }
        }
    }
    /**
     * 从列表中删除
     *
     * @param pkgName 应用包名
     */
    public void removeFromList(String pkgName, int uid) {
        // Does nothing for a null package or a null or empty list.
        if (pkgName == null || installedApps == null || installedApps.isEmpty()) {
            return;
        }
        GaltenorAppInfo appNeedToDel = null;
        boolean found = false;
        for (Iterator<GaltenorAppInfo> iterator = installedApps.iterator(); iterator.hasNext(); ) {
            GaltenorAppInfo appInfo = iterator.next();
            // A match needs both package and uid, and only the first match is removed.
            if (pkgName.equals(appInfo.getAppPackageName()) && uid == appInfo.getUid()) {
                found = true;
                appNeedToDel = appInfo;
                break;
            }
        }

        if (found) {
            installedApps.remove(appNeedToDel);
            // A match calls notifyData without a null check, so any caller that passes an app list
            // must also pass an adapter.
            appDataProvider.notifyData();
        }
        return;
    }

    //删除游戏dex
    public void removeGameFolder(GaltenorAppInfo del) {
        // Example paths: uid 0 gives /data/data/<host>/gameplugins/<pkg>, and uid 2 gives
        // /data/data/<host>/gameplugins/2/<pkg>.
        String dexPath = "/data/data/" + context.getPackageName() + "/gameplugins/";
        dexPath += (del.getUid() > 0) ? del.getUid() + "/" : "";
        dexPath += del.getAppPackageName();
        File dexF = new File(dexPath);
        if (dexF.exists()) {
            Log.d("GaltenorUtil", "removeGameRes dex exists");
            deleteRecursively(dexF);
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because a directory must be empty
     * to be deleted. When listFiles returns null, only the root delete is attempted. Delete
     * results are ignored.
     */
    public static void deleteRecursively(File root) {
        if (root.isFile()) {
            root.delete();
        } else {
            File[] childFiles = root.listFiles();
            if (childFiles != null) {
                for (File file : childFiles) {
                    deleteRecursively(file);
                }
            }
            root.delete();
        }
    }

    /**
     * 维护快捷方式游戏列表的顺序；每项格式为 gameId:priority:isAdded，
     * 以";"分隔保存在 shortcutinfo 偏好文件中
     *
     * @param gameId
     * @param opType 1 add shortcut
     *               2 remove shortcut
     *               3 reset added flag
     */
    public void updateShortcutPriority(String gameId, int opType) {
        // A null or empty gameId is a no-op. This preference file is opened in private mode only,
        // unlike the other files here.
        if (gameId == null || gameId.length() == 0) return;
        boolean update = false;
        SharedPreferences shortcutPref = context.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor shortcutPrefEditor = shortcutPref.edit();
        switch (opType) {
            case 1:
                //insert to shortcut game list
                String shortcutList = shortcutPref.getString("pref_key_shortcut_game_list_priority", null);
                String[] shortcutApps = new String[1];
                String[] shortcutApps2 = null;
                if (shortcutList != null && shortcutList.length() > 0) {
                    shortcutApps2 = shortcutList.split(";");
                    if (shortcutApps2 != null) {
                        shortcutApps = new String[shortcutApps2.length + 1];
                        //re-order
                        int index = 1;
                        // Each pass picks the lowest-priority remaining entry and renumbers it
                        // from 1 upward. Example: "7:0:1;9:1:0" with gameId 5 becomes
                        // "5:0:1;7:1:1;9:2:0".
                        for (int i = 1; i < shortcutApps2.length + 1; i++) {
                            //search app with largest priority and not the current gameId
                            int priority = 999;
                            int maxIdx = -1;
                            String maxShortcutInfo = null;
                            for (int j = 0; j < shortcutApps2.length; j++) {
                                if (shortcutApps2[j] == null || shortcutApps2[j].length() == 0) continue;
                                String[] shortcutInfo = shortcutApps2[j].split(":");
                                if (shortcutInfo != null && shortcutInfo.length == 3) {
                                    // An existing entry for this gameId is blanked so the game
                                    // appears only once, at the front. Because of the break, later
                                    // entries in that scan wait for the next pass; every pass
                                    // still removes at least one entry, so length passes are
                                    // enough.
                                    if (shortcutInfo[0].equals(gameId)) {
                                        shortcutApps2[j] = "";//remove
                                        break;
                                    } else if (Integer.parseInt(shortcutInfo[1]) < priority) {
                                        priority = Integer.parseInt(shortcutInfo[1]);
                                        maxIdx = j;
                                        maxShortcutInfo = shortcutInfo[0] + ":" + index + ":" + shortcutInfo[2];
                                    }
                                }
                            }
                            if (maxShortcutInfo != null && maxShortcutInfo.length() > 0) {
                                shortcutApps[index] = maxShortcutInfo;
                                index++;
                                if (maxIdx >= 0) shortcutApps2[maxIdx] = "";
                            }
                        }
                    }
                }
                //insert new item
                shortcutApps[0] = gameId + ":" + 0 + ":" + 1;
                //convert to string
                String updateApps = "";
                for (int i = 0; i < shortcutApps.length; i++) {
                    if (shortcutApps[i] == null || shortcutApps[i].length() == 0) continue;
                    if (updateApps.length() > 0) updateApps += ";";
                    updateApps += shortcutApps[i];
                }
                shortcutPrefEditor.putString("pref_key_shortcut_game_list_priority", updateApps);
                Log.d("GaltenorUtil", "opcode=" + opType + ", updateApps = " + updateApps);
                update = true;
                break;
            case 2:
                //remove from shortcut game list
                String shortcutList2 = shortcutPref.getString("pref_key_shortcut_game_list_priority", null);
                String[] shortcutApps3 = new String[1];
                String[] shortcutApps4 = null;
                if (shortcutList2 != null && shortcutList2.length() > 0) {
                    shortcutApps4 = shortcutList2.split(";");
                    if (shortcutApps4 != null) {
                        shortcutApps3 = new String[shortcutApps4.length + 1];
                        //re-order
                        int index = 0;
                        // Same selection as the add case, but numbering starts at 0 and nothing is
                        // inserted. Example: "5:0:1;7:1:1;9:2:0" with gameId 7 becomes
                        // "5:0:1;9:1:0".
                        for (int i = 0; i < shortcutApps4.length; i++) {
                            //search app with largest priority and not the current gameId
                            int priority = 999;
                            int maxIdx = -1;
                            String maxShortcutInfo = null;
                            for (int j = 0; j < shortcutApps4.length; j++) {
                                if (shortcutApps4[j] == null || shortcutApps4[j].length() == 0) continue;
                                String[] shortcutInfo = shortcutApps4[j].split(":");
                                if (shortcutInfo != null && shortcutInfo.length == 3) {
                                    if (shortcutInfo[0].equals(gameId)) {
                                        shortcutApps4[j] = "";//remove
                                        break;
                                    } else if (Integer.parseInt(shortcutInfo[1]) < priority) {
                                        priority = Integer.parseInt(shortcutInfo[1]);
                                        maxIdx = j;
                                        maxShortcutInfo = shortcutInfo[0] + ":" + index + ":" + shortcutInfo[2];
                                    }
                                }
                            }
                            if (maxShortcutInfo != null && maxShortcutInfo.length() > 0) {
                                shortcutApps3[index] = maxShortcutInfo;
                                index++;
                                if (maxIdx >= 0) shortcutApps4[maxIdx] = "";
                            }
                        }
                    }
                }
                //convert to string
                String removeApps = "";
                for (int i = 0; i < shortcutApps3.length; i++) {
                    if (shortcutApps3[i] == null || shortcutApps3[i].length() == 0) continue;
                    if (removeApps.length() > 0) removeApps += ";";
                    removeApps += shortcutApps3[i];
                }
                // A missing or empty list is still written back, as an empty string.
                shortcutPrefEditor.putString("pref_key_shortcut_game_list_priority", removeApps);
                update = true;
                Log.d("GaltenorUtil", "opcode=" + opType + ", updateApps = " + removeApps);
                break;
            case 3:
                //reset added flag in shortcut game list.
                String shortcutList3 = shortcutPref.getString("pref_key_shortcut_game_list_priority", null);
                String[] shortcutApps5 = null;
                String[] shortcutApps6 = null;
                boolean removeOnes = false;
                if (shortcutList3 != null && shortcutList3.length() > 0) {
                    shortcutApps5 = shortcutList3.split(";");
                    if (shortcutApps5 != null) {
                        shortcutApps6 = new String[shortcutApps5.length];
                        for (int i = 0; i < shortcutApps5.length; i++) {
                            if (shortcutApps5[i].length() == 0) continue;
                            String[] shortcutInfo = shortcutApps5[i].split(":");
                            if (shortcutInfo != null && shortcutInfo.length == 3) {
                                // Only the matching entry's third field becomes 0. Example:
                                // "5:0:1;9:1:0" with gameId 5 becomes "5:0:0;9:1:0".
                                if (shortcutInfo[0].equals(gameId)) {
                                    //remove is needed
                                    if (shortcutInfo[2].equals("1")) removeOnes = true;
                                    //update
                                    shortcutApps5[i] = shortcutInfo[0] + ":" + shortcutInfo[1] + ":" + 0;
                                }
                                //build string add add to array
                                shortcutApps6[i] = shortcutApps5[i];
                            }
                        }
                    }
                }

                //convert to list(remove is needed)
                if (removeOnes) {
                    String removeApps2 = "";
                    for (int i = 0; shortcutApps6 != null && i < shortcutApps6.length; i++) {
                        if (shortcutApps6[i] == null || shortcutApps6[i].length() == 0) continue;
                        if (removeApps2.length() > 0) removeApps2 += ";";
                        removeApps2 += shortcutApps6[i];
                    }
                    shortcutPrefEditor.putString("pref_key_shortcut_game_list_priority", removeApps2);
                    update = true;
                }
                break;
        }
        // An opType outside 1 to 3 leaves update false, so nothing is written.
        if (update) {
            shortcutPrefEditor.commit();
        }
        return;
    }

    //删除游戏外层文件
    public void removeGameFiles(GaltenorAppInfo del) {
        String gameResPath = Environment.getExternalStorageDirectory().toString() + "/."
                + VersionManager.getInstance().getPackageDirName();
        String backupResPath = "/data/data/" + VersionManager.getInstance().getPackageDirName();
        // The base folder depends on the apk location. An apk under "/data/" uses
        // /data/data/<package dir name>; anything else uses a hidden folder with that name on
        // external storage. Both then add "/game_res/3rd/".
        if (del.getPath().startsWith("/data/")) {
            gameResPath = backupResPath + "/game_res/3rd/";
        } else {
            gameResPath += "/game_res/3rd/";
        }

        //删除cfg
        File cfgF = new File(gameResPath + "config/" + del.getAppPackageName() + ".cfg");
        Log.d("GaltenorUtil", "removeGameRes cfg path:" + cfgF);
        if (cfgF.exists()) {
            Log.d("GaltenorUtil", "removeGameRes cfg exists");
            cfgF.delete();
        }

        //删除apk
        File apkF = new File(del.getPath());
        Log.d("GaltenorUtil", "removeGameRes apk path:" + apkF);
        if (apkF.exists()) {
            Log.d("GaltenorUtil", "removeGameRes apk exists");
            apkF.delete();
        }

        //删除dload
        File dloadF = new File(del.getPath() + ".dload");
        if (dloadF.exists()) {
            Log.d("GaltenorUtil", "removeGameRes apk dload exists");
            dloadF.delete();
        }

        //删除dex
        String dexPath = "/data/data/" + context.getPackageName() + "/gameplugins/";
        dexPath += (del.getUid() > 0) ? del.getUid() + "/" : "";
        dexPath += del.getAppPackageName();
        File dexF = new File(dexPath);
        Log.d("GaltenorUtil", "removeGameRes dex path:" + dexF);
        if (dexF.exists()) {
            Log.d("GaltenorUtil", "removeGameRes dex exists");
            deleteRecursively(dexF);
        }
    }

    /**
     * 移除带启动参数的快捷方式
     */
    public void addShortcut(GaltenorAppInfo appIntent) {
        String shortCutName = "";
        if (appIntent.getUid() == 0) {
            String useName = ResourceHelper.getString(context, "mate");
            shortCutName = appIntent.getAppName() + useName;
        } else {
            shortCutName = appIntent.getAppName() + " " + (appIntent.getUid() + 1);
        }
        // Unlike removeShortcut, this checks the composed name, and the embedded intent carries
        // the gameid, savePath, gamelib and flag extras.
        boolean addShortCut = GameUtil.isShortcutAdded(context, shortCutName);
        Log.d("GaltenorUtil", "addShortCut = " + addShortCut);
        if (addShortCut) {
            try {
                Intent shortcutintent = new Intent(
                        "com.android.launcher.action.UNINSTALL_SHORTCUT");
                shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutName);
                shortcutintent
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Intent intentA = new Intent(Intent.ACTION_MAIN);
                intentA.putExtra("gameid", appIntent.getGameId());
                intentA.putExtra("savePath",appIntent.getPath());
                intentA.putExtra("gamelib",appIntent.getAppPackageName());
                intentA.putExtra("flag", appIntent.getFlag());
                intentA.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intentA.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                intentA.setClass(context, ShortCutActivity.class);
                shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentA);
                context.sendBroadcast(shortcutintent);

            } catch (Exception e) {

            }
        }
    }

}
