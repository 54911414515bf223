/*
 * Shows a bubble-style popup menu next to a long-pressed list item, with five actions: add a
 * desktop shortcut, move the item, rename or re-icon it, uninstall it, and repair it. show()
 * stores the context, app entry and adapter in fields, then inflates and measures the menu. It
 * lets layoutPopup() choose the position and arrow side, shows the popup over the activity's
 * full_layout view, and tags the item views so onClick() can dispatch on them. The rename and
 * shortcut actions open full-width dialogs: one saves changes through VersionManager and reloads
 * the adapter after a short delay, the other builds a launcher shortcut. Views, drawables, strings
 * and styles are all found by resource name through getIdentifier under packageName.
 */
package com.galtenor.kxqp.ui.multiple;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.GlobalFlags;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.platforms.AppListAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.AppsflyerTracker;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.view.RelativeLayoutForDialog;
import com.galtenor.kxqp.util.Arm64UpdateHelper;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.NoticeUtil;
import com.galtenor.kxqp.util.ShortcutPermissionUtil;
import com.galtenor.kxqp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 长按列表项出现的选择菜单
 */
public class AppActionPopup extends PopupWindow implements View.OnClickListener {

    /**
     * Reassigned on every show() call; it is used for all resource lookups and dialogs, and show()
     * casts it to Activity.
     */
    private Context context;
    /**
     * The package name of the context, used as the namespace for every getIdentifier lookup.
     */
    private String packageName;

    // 弹出窗需要参照的锚点和上下文
    private View anchorView;
    /**
     * Its remainder modulo 3 picks one of three horizontal placements in layoutPopup().
     */
    private int position;//当前所处的ListView位置
    private boolean above; // true表示弹出框在anchor的上方，false表示在该anchor的下方显示
    private GaltenorAppInfo appInfo;
    /**
     * Receives the reloaded list after a save; the delayed reload sets it to null, so later saves
     * skip reloading until show() sets it again.
     */
    private AppListAdapter listener;
    /**
     * Created on the first show() and reused; it posts the delayed list reloads.
     */
    private Handler handler = null;

    private View fullLayout;
    private RelativeLayout iconItem;//桌面图标绑定
    private RelativeLayout moveItem;//游戏位置移动
    private RelativeLayout customItem;//自定义
    private RelativeLayout deleteItem;//删除app
    private RelativeLayout repairItem;//修复
    /**
     * Each dialog is rebuilt whenever it is opened, and its button handlers dismiss it and set it
     * to null.
     */
    private Dialog nameDialog;
    private Dialog iconDialog;

    /**
     * Top-left screen position for showAtLocation, filled in by layoutPopup().
     */
    private Point offset;//计算显示window的偏移位置
    /**
     * Parsed in show() before layoutPopup() reads them.
     */
    private int screenWidth, screenHeight;

    /**
     * Chooses where the popup appears and which arrow view points at the anchor. It relies on the
     * content view already being measured, because pop_h comes from getMeasuredHeight(), and on
     * screenWidth and screenHeight already being set; show() does both first.
     */
    private void layoutPopup() {
        above = false;
        offset = new Point();
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        // pop_title_up and pop_title_down are the two arrow views, and only one of them stays
        // visible.
        int titleUpId = context.getResources().getIdentifier("pop_title_up", "id", packageName);
        ImageView upView = (ImageView) getContentView().findViewById(titleUpId);
        int titleDownId = context.getResources().getIdentifier("pop_title_down", "id", packageName);
        ImageView downView = (ImageView) getContentView().findViewById(titleDownId);

        int xx3 = context.getResources().getIdentifier("rootView", "id", packageName);
        LinearLayout rootView = (LinearLayout) getContentView().findViewById(xx3);

        // Example: position 4 gives flag 1, so the popup starts at the anchor's left edge and the
        // arrow's left margin is 168dp / 2 - 8dp = 76dp.
        int location_flag = position % 3;
        int n1 = 0;
        int n2 = 0;
        // Fixed width; it must match the 168dp width that show() measured with, or pop_h would not
        // fit this width.
        int pop_w = DensityUtil.dipToPx(context, 168);
        int pop_h = getContentView().getMeasuredHeight();
        RelativeLayout.LayoutParams pop_params = new RelativeLayout.LayoutParams(pop_w, pop_h);

        //设置气泡背景
        int window_id = context.getResources().getIdentifier("pop_window_bg", "drawable", packageName);
        Versioning.setBackground(rootView, context.getResources().getDrawable(window_id));
        pop_params.addRule(RelativeLayout.BELOW, titleDownId);
        rootView.setLayoutParams(pop_params);

        //根据锚点计算气泡偏移
        if (location_flag == 0) {
            // Flag 0 moves the popup 12dp right of the anchor with the arrow 14dp in. Flag 2
            // right-aligns the popup 12dp from the screen edge with the arrow's left edge 30dp
            // before the bubble's right end.
            n1 = location[0] + DensityUtil.dipToPx(context, 12);
            offset.x = n1;
            n2 = DensityUtil.dipToPx(context, 14);
        } else if (location_flag == 1) {
            n1 = location[0];
            offset.x = n1;
            n2 = pop_w / 2 - DensityUtil.dipToPx(context, 8);
        } else if (location_flag == 2) {
            n1 = screenWidth - DensityUtil.dipToPx(context, 12) - pop_w;
            offset.x = n1;
            n2 = pop_w - DensityUtil.dipToPx(context, 30);
        }

        // h is the space below the anchor. Example: with a 1920px screen, an anchor top of 1500px
        // and a height of 200px, h is 220px; a 300px menu then flips above the anchor, at y = 1500
        // - 300 = 1200.
        int h = screenHeight - (location[1] + anchorView.getHeight());
        if (h > pop_h) {
            // When the menu fits below, it starts 11dp above the anchor's bottom edge; 11dp is
            // also the height of the arrow view.
            offset.y = location[1] + anchorView.getHeight() - DensityUtil.dipToPx(context, 11);
            above = false;
        } else {
            offset.y = location[1] - pop_h;
            above = true;
        }

        // The arrow is 22dp by 11dp. n2 from the branch above becomes its left margin, and when
        // the popup opens above, the arrow goes beneath the bubble.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(DensityUtil.dipToPx(context, 22), DensityUtil.dipToPx(context, 11));
        if (above) {
            upView.setVisibility(View.VISIBLE);
            downView.setVisibility(View.GONE);
            p.leftMargin = n2;
            p.addRule(RelativeLayout.BELOW, xx3);
            upView.setLayoutParams(p);
        } else {
            downView.setVisibility(View.VISIBLE);
            upView.setVisibility(View.GONE);
            p.leftMargin = n2;
            downView.setLayoutParams(p);
        }

        // The window is the measured menu height plus the 11dp arrow.
        setWidth(pop_w);
        setHeight(DensityUtil.dipToPx(context, 11) + pop_h);

        int ani_id = context.getResources().getIdentifier("pop_window_animation", "style", packageName);
        setAnimationStyle(ani_id);// 设置动画
    }

    /**
     * Starts an activity in the package named after this app's package plus ".b64", passing the
     * app's path, package and uid plus fixed type 6 and from 3 extras. Any exception from
     * startActivity, for example when that package is absent, is caught and dropped, so the caller
     * gets no signal.
     */
    private void openPermissionRequest(Context context, GaltenorAppInfo info) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName() + ".b64",
                "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
        intent.setPackage(context.getPackageName() + ".b64");
        // NEW_TASK lets the start work from any Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", 6);
        intent.putExtra("path", info.getPath());
        intent.putExtra("pkg", info.getAppPackageName());
        intent.putExtra("uid", info.getUid());
        intent.putExtra("from", 3);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Closes the keyboard attached to the view's window; returns early when the view or context is
     * null.
     */
    private void hideSoftInput(View view) {
        if (null == view || null == context) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //显示name设置dialog
    private void showNameDialog(final GaltenorAppInfo info) {
        // Builds a new dialog on every call, so text or an icon picked during an earlier opening
        // is not kept.
        nameDialog = null;

        if (nameDialog == null) {
            // The layout holds a name field, a RelativeLayoutForDialog whose selected tag names a
            // drawable, and confirm and reset buttons.
            ViewGroup dialogView = (ViewGroup) ResourceHelper.inflateLayout(context, "lyl_pop_self_icon_dialog");
            int mid_id = context.getResources().getIdentifier("dialog_main", "id", packageName);
            View mainView = dialogView.findViewById(mid_id);
            int image_id = context.getResources().getIdentifier("dialog_image_back", "id", packageName);
            ImageView imageView = (ImageView) dialogView.findViewById(image_id);
            if (imageView != null) {
            }
            final EditText nameEdit = (EditText) dialogView.findViewById(context.getResources().getIdentifier("pop_name_edit", "id", packageName));
            // The current name is only a hint, so a field the user never touched reads as empty on
            // confirm.
            nameEdit.setHint(TextUtils.isEmpty(info.getAppName()) ? "" : info.getAppName());
            nameEdit.addTextChangedListener(new NameTextWatcher(nameEdit));
            final RelativeLayoutForDialog dialogLayout = (RelativeLayoutForDialog) dialogView.findViewById(context.getResources().getIdentifier("custom_relaLayout", "id", packageName));
            int confirmButtonId = ResourceHelper.getViewId(context, "pop_sure_but");
            // Both button handlers share this map, and each one adds othername before it sends its
            // tracking event.
            final Map<String, Object> eventParams = new HashMap<>();
            eventParams.put("appname", info.getAppPackageName());
            if (confirmButtonId != 0) {
                final Button confirmButton = (Button) dialogView.findViewById(confirmButtonId);
                confirmButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog closes before any checks, so it closes even when nothing was
                        // entered.
                        hideSoftInput(confirmButton);
                        if (nameDialog != null && nameDialog.isShowing()) {
                            nameDialog.dismiss();
                            nameDialog = null;
                        }
                        String iconName = null;
                        String selectedId = dialogLayout.getSelectedTag();
                        // Nothing is saved or tracked unless an icon was picked or a name was
                        // typed; confirming an empty form only closes the dialog.
                        if (selectedId != null || !TextUtils.isEmpty(nameEdit.getText())) {
                            if (selectedId != null) {
                                // The tag is a drawable resource name. Its numeric id, turned into
                                // a decimal string, becomes the stored ppath, which reset later
                                // parses back as an integer.
                                int id = context.getResources().getIdentifier(selectedId, "drawable", packageName);
                                if (id > 0) {
                                    Drawable icon = context.getResources().getDrawable(id);
                                    if (icon != null) {
                                        // The cast requires the picked drawable to be a
                                        // BitmapDrawable.
                                        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                                        GameUtil.getIntance();
                                        LruCache bitmapCache = GameUtil.bitmapCache;
                                        if (bitmapCache != null) {
                                            // The key is the package, "_" and the uid, so clones
                                            // of the same package keep separate icons; reset
                                            // removes the same key.
                                            bitmapCache.put(info.getAppPackageName() + "_" + info.getUid(), bitmap);
                                        }
                                    }
                                    iconName = id + "";
                                }
                            }
                            // ppath is always put, and it is null when only the name changed.
                            Map<String, String> paramsMap = new HashMap<String, String>();
                            paramsMap.put("ppath", iconName);
                            if (!TextUtils.isEmpty(nameEdit.getText())) {
                                paramsMap.put("gname", nameEdit.getText().toString());
                            }
                            VersionManager.getInstance().editAppEntryOf(info.getGameId(), info.getAppPackageName(), paramsMap, info.getUid(), info.isArm64());
                            if (listener != null) {
                                // After 50ms the handler rebuilds the merged list for this uid and
                                // gives it to the adapter.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<GaltenorAppInfo> appInfos = InitialData.getInstance(context).getMergedAppList(-1, info.getUid());
                                        listener.addList(appInfos);
                                        listener = null;
                                    }
                                }, 50);
                            }
                            eventParams.put("othername", nameEdit.getText());
                            AppsflyerTracker.trackEventWithParams(context, "click_pop_confirm", eventParams);
                        }
                    }
                });
            }
            // Reset clears a custom icon and reapplies the label installed on the device, then
            // saves and reloads the same way confirm does.
            int reset_but_id = ResourceHelper.getViewId(context, "pop_reset_but");
            if (reset_but_id != 0) {
                final Button reset_but = (Button) dialogView.findViewById(reset_but_id);
                reset_but.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideSoftInput(reset_but);
                        if (nameDialog != null && nameDialog.isShowing()) {
                            nameDialog.dismiss();
                            nameDialog = null;
                        }

                        String oldName = info.getAppName();
                        String iconPath = info.getIconPath();
                        Map<String, String> updateMap = new HashMap<String, String>();

                        // iconPath counts as a custom icon only when it parses as a positive
                        // integer, as confirm stores it, and ppath "0" then clears it. A null or
                        // non-numeric path leaves index at 0, so ppath is left out.
                        Integer index = 0;
                        try {
                            index = Integer.valueOf(iconPath);
                        } catch (Exception e) {
                        }
                        if (iconPath != null && index > 0) {
                            updateMap.put("ppath", "0");
                        }

                        GameUtil.getIntance();
                        LruCache bitmapCache = GameUtil.bitmapCache;
                        if (bitmapCache != null) {
                            bitmapCache.remove(info.getAppPackageName() + "_" + info.getUid());
                        }

                        // getAppLabel returns null when the package is not found, and then gname
                        // is left out; a label that matches the current name, ignoring case, is
                        // also left out.
                        String newName = getAppLabel(info.getAppPackageName());
                        if (newName != null && newName.equalsIgnoreCase(oldName) == false) {
                            updateMap.put("gname", newName);
                        }

                        // The map may be empty when nothing differs, and it is still passed on.
                        VersionManager.getInstance().editAppEntryOf(info.getGameId(), info.getAppPackageName(), updateMap, info.getUid(), info.isArm64());
                        if (listener != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<GaltenorAppInfo> appInfos = InitialData.getInstance(context).getMergedAppList(-1, info.getUid());
                                    listener.addList(appInfos);
                                    listener = null;
                                }
                            }, 50);
                        }

                        eventParams.put("othername", info.getAppName());
                        AppsflyerTracker.trackEventWithParams(context, "click_pop_restore", eventParams);

                    }
                });
            }
            dialogView.setBackgroundColor(context.getResources().getColor(context.getResources().getIdentifier("transparent", "color", packageName)));
            int dialog_id = context.getResources().getIdentifier("pop_custom_dialog_theme", "style", context.getPackageName());
            nameDialog = new Dialog(context, dialog_id);
            dialogLayout.setDialog(nameDialog);
            nameDialog.setContentView(dialogView);

            Window dialogWindow = nameDialog.getWindow();
            // The keyboard starts hidden, and the window resizes when it opens instead of being
            // covered.
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            WindowManager wm = (WindowManager) dialogView.getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            int screenWidth = wm.getDefaultDisplay().getWidth();
            int screenHeight = wm.getDefaultDisplay().getHeight();
            // The dialog spans the full display width, and its height comes from the theme and
            // content.
            lp.width = screenWidth; // 宽度
            dialogWindow.setAttributes(lp);
        }

        if (!nameDialog.isShowing()) {
            nameDialog.show();
        }
    }

    // 去定义名称及图标
    private void applyCustomIcon(String name, Bitmap bitmap) {
        // Overwrites the name, icon and icon path on the shared app entry so that addShortcut
        // builds the shortcut from them, then puts the saved values back so the list entry is
        // unchanged. The restore comes after the try block, so it runs even when addShortcut
        // throws. rename is not restored: it ends true only when a non-empty name was given.
        String oldName = appInfo.getAppName();
        Bitmap oldBitmap = appInfo.getAppIcon();
        String oldPpath = appInfo.getIconPath();
        try {
            GameUtil.getIntance().attachContext(context);
            if (appInfo.rename) {
                appInfo.rename = false;
            }
            if (!TextUtils.isEmpty(name)) {
                appInfo.rename = true;
                appInfo.setAppName(name);
            }
            if (bitmap != null) {
                appInfo.setIconPath(packageName);
                appInfo.setIcon(bitmap);
            }
            GameUtil.getIntance().addShortcut(appInfo);
        } catch (Exception e) {
        }

        appInfo.setAppName(oldName);
        appInfo.setIcon(oldBitmap);
        appInfo.setIcon(oldBitmap);
        appInfo.setIconPath(oldPpath);
    }

    //选择菜单项点击回调函数
    @Override
    public void onClick(View v) {
        // Each item's tag is a digit string set in bindItemViews, and it must parse as an int.
        int ids = Integer.valueOf(v.getTag().toString());
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("appname", appInfo.getAppPackageName());
        switch (ids) {
            case 1://绑定桌面图标
                showIconDialog(appInfo);
                AppsflyerTracker.trackEventWithParams(context, "click_pop_desktop_icons", eventParams);
                break;
            case 2://切换位置
                // 记录要移动的图标的 uid
                GlobalFlags.phase = appInfo.getUid();
                int hint_id = context.getResources().getIdentifier("long_click_icon_hint", "string", packageName);
                ToastHelper.show(context, hint_id, 2000);
                // The broadcast is sent only while the adapter reference is still set, which a
                // delayed reload clears.
                if (listener != null) {
                    final Intent intent = new Intent(packageName + ".action.switch.button");
                    intent.putExtra("behavior", 1);
                    intent.putExtra("uid", appInfo.getUid());
                    context.sendBroadcast(intent);
                }

                //移动位置事件统计
                AppsflyerTracker.trackEventWithParams(context, "click_pop_location_editor", eventParams);
                break;
            case 3://自定义
                showNameDialog(appInfo);
                AppsflyerTracker.trackEventWithParams(context, "click_pop_edit_the_name", eventParams);
                break;
            case 4://删除软件
                if (null != appInfo) {
                    listener.uninstallApp(appInfo);
                }

                //删除应用事件统计
                AppsflyerTracker.trackEventWithParams(context, "click_pop_delete_app", eventParams);
                break;
            case 5://安装/修复
                //关闭popwindow
                dismiss();
                // This flag ends true only on the arm64 path that opened the permission activity,
                // and only then is the download status checked.
                boolean isShowDialog = false;
                //验证是否显示arm64领取弹窗
                if (appInfo.isArm64()) {
                    // If Arm64UpdateHelper reports the arm64 package as absent, its dialog is
                    // shown instead and no repair runs.
                    if (!Arm64UpdateHelper.isArm64Installed(context)) {
                        Arm64UpdateHelper.getInstance().showCustomDialog(context);
                        isShowDialog = false;
                    } else {
                        openPermissionRequest(context, appInfo);
                        isShowDialog = true;
                    }
                } else {
                    // Other apps are reinstalled into the space from the APK path that GameUtil
                    // finds for the package, and the repair_success toast follows.
                    PlatSdk.getInstance().installAppInSpace(context,
                            GameUtil.getIntance().findApkPath(context, appInfo.getAppPackageName()),
                            false,
                            appInfo.getUid());

                    int msg = context.getResources().getIdentifier("repair_success", "string", packageName);
                    ToastHelper.show(context, msg, 2000);
                    isShowDialog = false;
                }

                //如果刚刚已经点击了弹窗，则需要将状态设置为已安装
                if (isShowDialog && appInfo.getDownloadStatus() == 8) {
                    VersionManager versionManager = VersionManager.getInstance();
                    versionManager.setContext(context);
                    // If the app list now holds the package for this uid, the in-memory status is
                    // set to 1 and dstatus 1 is written to that uid's config file.
                    boolean isInstalled = versionManager.existsInAppList(appInfo.getAppPackageName(), -1, 0, appInfo.getUid());
                    if (isInstalled) {
                        appInfo.setAppStatus(1);
                        Map<String, String> paramsMap = new HashMap<>();
                        paramsMap.put("dstatus", String.valueOf(1));
                        versionManager.editAppEntryInFile("", appInfo.getAppPackageName(), paramsMap, versionManager.getConfigPath(appInfo.getUid()));
                    }
                }

                //修复应用事件统计
                AppsflyerTracker.trackEventWithParams(context, "click_pop_ one_key_repair", eventParams);
                break;
        }
        // Closes the popup after every action; in case 5 it was already dismissed earlier.
        dismiss();
    }

    /**
     * Removes every character outside ASCII letters, digits, '@', '_', '.' and the range U+4E00 to
     * U+9FA5, then trims the result. For example, "My App!" becomes "MyApp".
     */
    private static String filterName(String appName) throws PatternSyntaxException {
        // 只允许字母、数字、@、_、. 和汉字
        String regEx = "[^a-zA-Z0-9@_.\u4E00-\u9FA5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(appName);
        return m.replaceAll("").trim();
    }

    /**
     * Applies filterName to an EditText while the user types.
     */
    private class NameTextWatcher implements TextWatcher {

        private EditText editText;

        private NameTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // When filtering changes the text, it writes the result back and puts the cursor at
            // the end. setText calls onTextChanged again, and that second pass stops because the
            // text is already filtered.
            String text = editText.getText().toString();
            String filteredText = filterName(text.toString());
            if (!text.equals(filteredText)) {
                editText.setText(filteredText);
                editText.setSelection(filteredText.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * path must be a package name, as getApplicationInfo expects. The method returns the installed
     * label, or null when path is null or the lookup throws.
     */
    public String getAppLabel(String path) {
        try {
            if (path != null) {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(path, 0);
                return appInfo.loadLabel(pm).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes any earlier popup, stores the state for this item, then builds, positions and shows
     * the menu. context must be an Activity, because it is cast to find full_layout in the decor
     * view. If full_layout is missing, the popup is not shown, but the item views are still bound.
     * A null anchorView stops after the fields are set.
     */
    public void show(Context context, View anchorView, final int position, GaltenorAppInfo info, AppListAdapter list) {
        dismiss();
        this.context = context;
        packageName = context.getPackageName();
        this.appInfo = info;
        this.listener = list;
        if (handler == null) {
            handler = new Handler();
        }
        int id = context.getResources().getIdentifier("full_layout", "id", packageName);
        Activity activity = (Activity) context;
        View view = activity.getWindow().getDecorView();
        fullLayout = view.findViewById(id);

        this.anchorView = anchorView;
        if (anchorView != null) {
            this.position = position;

            //设置popwindow背景透明
            setBackgroundDrawable(new ColorDrawable(0x00000000));
            int layout_id = context.getResources().getIdentifier("lyl_pop_window", "layout", packageName);
            // 加载popupWindow的布局文件
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(layout_id, null);

            if (contentView != null) {
                setContentView(contentView);

                setOutsideTouchable(false);
                setFocusable(true);

                // Measures at exactly 168dp wide, with a very large AT_MOST height, so
                // getMeasuredHeight() gives the menu's natural height for layoutPopup().
                int pop_width = DensityUtil.dipToPx(context, 168);
                int pop_width_MatchParent = View.MeasureSpec.makeMeasureSpec(pop_width, View.MeasureSpec.EXACTLY);
                int unspec = View.MeasureSpec.makeMeasureSpec(536870911, View.MeasureSpec.AT_MOST);

                getContentView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                getContentView().measure(pop_width_MatchParent, unspec);

                // getScreenSize is split on a comma as "width,height"; for example, "1080,1920"
                // gives 1080 and 1920.
                screenWidth = Integer.parseInt(DensityUtil.getScreenSize(context).split(",")[0]);
                screenHeight = Integer.parseInt(DensityUtil.getScreenSize(context).split(",")[1]);

                // This must run after the measure and the screen-size reads above.
                layoutPopup();

                if (fullLayout != null) {
                    showAtLocation(fullLayout, Gravity.LEFT | Gravity.TOP, offset.x, offset.y);
                }

                // This needs the content view set above, and it runs after showAtLocation.
                bindItemViews();
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Tags each of the five menu rows with the digit that onClick() switches on: 1 shortcut, 2
     * move, 3 custom, 4 delete, 5 repair. Changing a tag here needs the matching case changed
     * there.
     */
    private void bindItemViews() {
        //桌面图标绑定
        int icon_id = context.getResources().getIdentifier("item_pop_icon_relative", "id", packageName);
        iconItem = (RelativeLayout) getContentView().findViewById(icon_id);
        iconItem.setTag("1");
        iconItem.setOnClickListener(this);
        //切换位置
        int move_id = context.getResources().getIdentifier("item_pop_move_relative", "id", packageName);
        moveItem = (RelativeLayout) getContentView().findViewById(move_id);
        moveItem.setTag("2");
        moveItem.setOnClickListener(this);
        //自定义
        int custom_id = context.getResources().getIdentifier("item_pop_custom_relative", "id", packageName);
        customItem = (RelativeLayout) getContentView().findViewById(custom_id);
        customItem.setTag("3");
        customItem.setOnClickListener(this);
        //删除应用
        int _delete_id = context.getResources().getIdentifier("item_pop_delete_relative", "id", packageName);
        deleteItem = (RelativeLayout) getContentView().findViewById(_delete_id);
        deleteItem.setTag("4");
        deleteItem.setOnClickListener(this);
        //修复应用
        int repair_id = context.getResources().getIdentifier("item_pop_repair_relative", "id", packageName);
        repairItem = (RelativeLayout) getContentView().findViewById(repair_id);
        repairItem.setTag("5");
        repairItem.setOnClickListener(this);
    }

    // 显示去绑定桌面图标的Dialog
    private void showIconDialog(final GaltenorAppInfo info) {
        iconDialog = null;
        // Type 1 stops here with the can_not_add_shortcut toast, and the popup is dismissed here
        // and again in onClick.
        int permissionType = ShortcutPermissionUtil.getModelPermissionType();
        //限制生成快捷方式，则提示无法生成
        if (permissionType == 1) {
            String msg = ResourceHelper.getString(context, "can_not_add_shortcut");
            ToastUtil.show(context, msg);
            dismiss();
            return;
        }
        // Setup follows showNameDialog, but this layout previews the entry's current icon and has
        // only a confirm button.
        if (iconDialog == null) {
            ViewGroup dialogView = (ViewGroup) ResourceHelper.inflateLayout(context, "lyl_pop_custom_icon_dialog");
            int mid_id = context.getResources().getIdentifier("dialog_main", "id", packageName);
            View dialogMain = dialogView.findViewById(mid_id);
            int image_id = context.getResources().getIdentifier("dialog_image_back", "id", packageName);
            ImageView dialogImage = (ImageView) dialogView.findViewById(image_id);
            int added_id = context.getResources().getIdentifier("added_icon_img", "id", packageName);
            ImageView addedImage = (ImageView) dialogView.findViewById(added_id);
            // With no icon bitmap on the entry, the default_icon drawable is previewed instead.
            Bitmap drawable = info.getAppIcon();
            if (drawable != null) {
                addedImage.setImageDrawable(new BitmapDrawable(drawable));
            } else {
                int resourceId = context.getResources().getIdentifier("default_icon", "drawable", packageName);
                Drawable dra = context.getResources().getDrawable(resourceId);
                addedImage.setImageDrawable(dra);
            }
            final EditText nameEdit = (EditText) dialogView.findViewById(context.getResources()
                    .getIdentifier("pop_name_edit", "id", packageName));
            nameEdit.setHint(TextUtils.isEmpty(info.getAppName()) ? "" : info.getAppName());
            //过滤输入名称中不允许的字符
            nameEdit.addTextChangedListener(new NameTextWatcher(nameEdit));
            final RelativeLayoutForDialog dialogLayout = (RelativeLayoutForDialog) dialogView
                    .findViewById(context.getResources().getIdentifier("custom_relaLayout", "id", packageName));

            int confirmButtonId = ResourceHelper.getViewId(context, "pop_sure_but");
            if (confirmButtonId != 0) {
                final Button confirmButton = (Button) dialogView.findViewById(confirmButtonId);
                confirmButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // bitmap stays null when no icon was picked, so applyCustomIcon keeps the
                        // current icon; an empty name likewise keeps the current name.
                        Bitmap bitmap = null;
                        hideSoftInput(confirmButton);
                        if (iconDialog != null && iconDialog.isShowing()) {
                            iconDialog.dismiss();
                            iconDialog = null;
                        }
                        String selectedId = dialogLayout.getSelectedTag();
                        if (selectedId != null) {
                            int id = context.getResources().getIdentifier(selectedId, "drawable", packageName);
                            if (id > 0) {
                                Drawable icon = context.getResources().getDrawable(id);
                                bitmap = ((BitmapDrawable) icon).getBitmap();
                            }
                        }
                        // 去定义名称及图标
                        applyCustomIcon(nameEdit.getText().toString(), bitmap);
                        // Unless not_remind is set, "from" is recorded as addIcon, and only a
                        // non-zero permission type shows the notice dialog.
                        SharedPreferences preferences = context.getSharedPreferences("permissionSp", Context.MODE_MULTI_PROCESS);
                        //未开启 不再提醒设置权限
                        if (!preferences.getBoolean("not_remind", false)) {
                            preferences.edit().putString("from", "addIcon").apply();
                            if (ShortcutPermissionUtil.getModelPermissionType() == 0) {
                                //默认允许生成快捷方式，无需弹出提示框
                                preferences.edit().putString("from", "addIcon").apply();
                            } else {
                                //否则弹出提示框
                                NoticeUtil.showNoticeDialog(context, 1);
                            }
                        }
                    }
                });
            }
            dialogView.setBackgroundColor(context.getResources().getColor(context.getResources().getIdentifier("transparent", "color", packageName)));
            int dialog_id = context.getResources().getIdentifier("pop_custom_dialog_theme", "style", context.getPackageName());
            iconDialog = new Dialog(context, dialog_id);
            dialogLayout.setDialog(iconDialog);
            iconDialog.setContentView(dialogView);

            Window dialogWindow = iconDialog.getWindow();
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            WindowManager wm = (WindowManager) dialogView.getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            int screenWidth = wm.getDefaultDisplay().getWidth();
            int screenHeight = wm.getDefaultDisplay().getHeight();
            lp.width = screenWidth; // 宽度
            dialogWindow.setAttributes(lp);
        }

        if (!iconDialog.isShowing()) {
            iconDialog.show();
        }
    }
}
