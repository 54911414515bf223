/*
 * Feeds a grid of cloned-app cells, each built from a GaltenorAppInfo in appList with a scaled,
 * rounded icon and a name. A tap either launches the app (through LoadActivity, and also through
 * PlatSdk when startLoadActivity returns false) or, while FoldState.broadcastEnabled is set,
 * stores the app in selectedApp and opens a confirm dialog whose delete button calls removeApp.
 * removeApp clears the app's cache entry, deletes its files, drops it from VersionManager's
 * record, removes its launcher shortcut and announces the change by broadcast. selectedApp is
 * shared by the click handlers and both dialogs, so it must be set before either dialog's delete
 * button runs.
 */
package com.galtenor.kxqp.swipe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.ShortCutActivity;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;

import java.io.File;
import java.util.ArrayList;

public class AppShortcutGridAdapter2 extends BaseAdapter implements View.OnLongClickListener {
    /**
     * Static, so it counts AppItemHolder instances across all adapters; each holder adds one and
     * prepends the new value to the layout's default name text before getView or bindView
     * overwrites the name.
     */
    static int itemCounter = 0;
    private final int appNameWidth;
    private final int appIconWidth;
    /**
     * Midpoint between name width and icon width, e.g. appNameWidth 100 and appIconWidth 60 give
     * 100 - (40 / 2) = 80.
     */
    private final int averageWidth;
    /**
     * Built once by setupDeleteDialog in the constructor; showDeleteDialog opens a separate
     * DialogHelper dialog instead.
     */
    private Dialog deleteDialog;
    /**
     * Set by a cell's click handler just before showDeleteDialog, then read by the delete buttons
     * of both dialogs.
     */
    private GaltenorAppInfo selectedApp;
    private Context context;
    private Resources resources;
    public ArrayList<GaltenorAppInfo> appList = new ArrayList<>();

    /**
     * Deletes depth first, children before the parent, because File.delete does not remove a
     * non-empty directory; the boolean results of delete are ignored.
     */
    public static void deleteDir(File dir) {
        if (dir.isFile()) {
            dir.delete();

        } else {
            File[] files = dir.listFiles();
            for (File file : files) {
                deleteDir(file);
            }
            dir.delete();
        }
    }

    /**
     * Sends the legacy launcher uninstall broadcast; the launcher looks for a shortcut whose name
     * and nested intent match, so both must equal what was used when the shortcut was created.
     */
    private void removeLauncherShortCut(String str) {
        try {
            Log.d("launch", "removeShortcut:" + str);
            Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
            intent.putExtra("android.intent.extra.shortcut.NAME", str);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent intent2 = new Intent("android.intent.action.MAIN");
            intent2.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.setClass(this.context, ShortCutActivity.class);
            intent.putExtra("android.intent.extra.shortcut.INTENT", intent2);
            // Any exception, e.g. from sendBroadcast, is swallowed so removeApp continues with its
            // remaining steps.
            this.context.sendBroadcast(intent);
        } catch (Exception e) {

        }
    }

    // Returns true when another package is on top and the path was passed to LoadActivity
    private boolean startLoadActivity(Context context, String str, String str2) {
        // Stays false when context is null, in which case nothing is started and the caller falls
        // back to PlatSdk.startAppNew.
        boolean z = false;
        if (context != null) {
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setClass(context, LoadActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The first element is compared with this app's own package name below to decide
            // whether to pass the path.
            String[] taskInfo = GameUtil.getIntance().getTopTaskInfo(context);
            intent.putExtra("pkg", str2);
            // Launch time is stamped at the moment the intent is built, before startActivity.
            intent.putExtra("start_time", System.currentTimeMillis());
            // Only when another package is on top does LoadActivity get the path; otherwise it is
            // still started but without one, and the caller launches the app itself.
            if (taskInfo[0] != null && !taskInfo[0].equals(context.getPackageName())) {
                z = true;
                intent.putExtra("path", str);
            }

            context.startActivity(intent);
        }
        return z;
    }

    private void showDeleteDialog() {
        String title = ResourceHelper.getString(this.context, "folder_dialog_title");
        String message = ResourceHelper.getString(this.context, "deleteapp_prompt");
        String deleteText = ResourceHelper.getString(this.context, "dele");
        String cancelText = ResourceHelper.getString(this.context, "folder_dialog_cancel");
        // The delete button removes selectedApp, then records under its package name whether it
        // should be kept, per the rule below.
        DialogHelper.showConfirmDialog(this.context, title, message, new DialogButton(deleteText) {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                AppShortcutGridAdapter2.this.removeApp(view.getContext(), AppShortcutGridAdapter2.this.selectedApp);
                // MODE_MULTI_PROCESS exists only from API 11, so older versions fall back to
                // MODE_PRIVATE; the same choice appears in setupDeleteDialog and removeApp.
                SharedPreferences regInfo = AppShortcutGridAdapter2.this.context.getSharedPreferences("folder", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                int defSet = regInfo.getInt("defSet", -1);
                // True only when loadStyle returns -1 and defSet is neither 0 nor 2, e.g. style -1
                // with defSet unset (-1) gives true, while defSet 2 gives false.
                boolean keep = StyleConfig.loadStyle(AppShortcutGridAdapter2.this.context) == -1 && defSet != 0 && defSet != 2;
                // commit writes synchronously, so the flag is on disk before the handler returns.
                regInfo.edit().putBoolean(AppShortcutGridAdapter2.this.selectedApp.getAppPackageName(), keep).commit();
            }
        }, new DialogButton(cancelText) {
            @Override
            public void onClick(View view) {
                super.onClick(view);
            }
        });
    }

    /**
     * Builds a full-screen translucent dialog from resources looked up by name; each id is checked
     * against 0 so a missing resource is skipped rather than applied.
     */
    public void setupDeleteDialog() {
        ViewGroup viewGroup = (ViewGroup) ResourceHelper.inflateLayout(this.context, "ly_deleapp_dialog");
        View findViewById = viewGroup.findViewById(this.context.getResources().getIdentifier("ll_dialog", "id", this.context.getPackageName()));
        int identifier = this.context.getResources().getIdentifier("dr_border_dialog", "drawable", this.context.getPackageName());
        if (identifier != 0) {
            Versioning.setBackgroundDrawable(identifier, findViewById, this.context.getResources());
        }
        int resId = ResourceHelper.getViewId(this.context, "bt_sure");
        if (resId != 0) {
            viewGroup.findViewById(resId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissed first so the dialog closes even if removeApp takes time.
                    if (deleteDialog != null && deleteDialog.isShowing()) {
                        deleteDialog.dismiss();
                    }
                    removeApp(view.getContext(), selectedApp);
                    // Unlike the DialogHelper path, this button always stores true for the removed
                    // package.
                    context.getSharedPreferences("folder", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean(selectedApp.getAppPackageName(), true).commit();
                }
            });
        }
        resId = ResourceHelper.getViewId(this.context, "bt_cancel");
        if (resId != 0) {
            viewGroup.findViewById(resId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deleteDialog != null && deleteDialog.isShowing()) {
                        deleteDialog.dismiss();
                    }
                }
            });
        }
        resId = this.context.getResources().getIdentifier("dr_fold_dialog_bg", "drawable", this.context.getPackageName());
        if (resId != 0) {
            Versioning.setBackgroundDrawable(resId, viewGroup, this.context);
        }
        // If custom_dialog_theme is absent the id is 0, and a Dialog built with theme 0 uses the
        // context's default dialog theme.
        resId = this.context.getResources().getIdentifier("custom_dialog_theme", "style", this.context.getPackageName());
        this.deleteDialog = new Dialog(this.context, resId);
        this.deleteDialog.setContentView(viewGroup);
        Window window = this.deleteDialog.getWindow();
        // A system alert window can be shown without an activity's window token, which requires
        // the SYSTEM_ALERT_WINDOW permission.
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams attributes = window.getAttributes();
        WindowManager windowManager = (WindowManager) viewGroup.getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        // Sized to the whole display and drawn at 90% opacity so the screen behind stays faintly
        // visible.
        attributes.width = width;
        attributes.height = height;
        attributes.alpha = 0.9f;
        window.setAttributes(attributes);
    }

    /**
     * Order matters: the cache entry is cleared first, then files, then VersionManager's record,
     * and the shortcut before the final broadcast. The file branch depends on the path: one
     * containing the package dir name is a game whose files, config and plugin folder are removed;
     * any other path removes only the plugin folder.
     */
    public void removeApp(Context context, GaltenorAppInfo galtenorAppInfo) {
        PlatSdk.getInstance().cacheApp(context, galtenorAppInfo.getAppPackageName(), 0);
        if (galtenorAppInfo.getPath().contains(VersionManager.getInstance().getPackageDirName())) {
            removeGameFiles(galtenorAppInfo);
        } else {
            removePluginFiles(galtenorAppInfo);
        }
        VersionManager instance = VersionManager.getInstance();
        // removeAppFromFile works through the singleton, so its context is refreshed to the
        // caller's before use.
        instance.setContext(context);
        instance.removeAppFromFile(galtenorAppInfo.getAppPackageName());
        // The launcher shortcut name is the app name plus the "mate" string; without that resource
        // the shortcut and its shortcutinfo entry are left in place.
        int identifier = context.getResources().getIdentifier("mate", "string", context.getPackageName());
        if (identifier != 0) {
            String string = context.getResources().getString(identifier);
            removeLauncherShortCut(galtenorAppInfo.getAppName() + string);
            SharedPreferences sharedPreferences = context.getSharedPreferences("shortcutinfo", Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
            sharedPreferences.edit().remove(galtenorAppInfo.getAppPackageName()).commit();
            Log.e("UseAppAdapter", galtenorAppInfo.getAppName() + string);
        }
        // Action is this package name plus actionSuffix, with type STATUS_DOWNLOADING, for
        // receivers registered on that action.
        Intent intent = new Intent(context.getPackageName() + VersionManager.actionSuffix);
        intent.putExtra("type", VersionManager.STATUS_DOWNLOADING);
        context.sendBroadcast(intent);
    }

    /**
     * context must be assigned before setupDeleteDialog, which reads it for every resource lookup.
     */
    public AppShortcutGridAdapter2(Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.appNameWidth = ResourceHelper.getDimension(context, "appName_w");
        this.appIconWidth = ResourceHelper.getDimension(context, "w_app");
        this.averageWidth = this.appNameWidth - ((this.appNameWidth - this.appIconWidth) / 2);
        setupDeleteDialog();
    }

    /**
     * Rebinds a cell made by getView to the item at index; does nothing for a null view or an
     * index at or past getCount. The view's tag must be an AppItemHolder.
     */
    public void bindView(View view, int index) {
        if (view != null && index < getCount()) {
            AppItemHolder holder = (AppItemHolder) view.getTag();
            String packageName = holder.packageName;
            GaltenorAppInfo galtenorAppInfo = this.appList.get(index);
            holder.nameText.setText(galtenorAppInfo.getAppName());
            holder.launchPath = GameUtil.getIntance().getInstalledApkPath(galtenorAppInfo.getAppPackageName());
            holder.packageName = galtenorAppInfo.getAppPackageName();
            holder.appInfo = galtenorAppInfo;
            BitmapDrawable bitmapDrawable = null;
            int resId;
            // Apps without an icon fall back to the default_icon drawable, cast to BitmapDrawable.
            if (galtenorAppInfo.getAppIcon() == null) {
                resId = this.context.getResources().getIdentifier("default_icon", "drawable", this.context.getPackageName());
                bitmapDrawable = (BitmapDrawable) this.context.getResources().getDrawable(resId);
            } else {
                bitmapDrawable = new BitmapDrawable(galtenorAppInfo.getAppIcon());
            }
            Bitmap drawableToBitmap = GameUtil.drawableToBitmap(bitmapDrawable);
            Bitmap createBitmap = ResourceHelper.scaleBitmap(this.context, drawableToBitmap, holder.iconSize, holder.iconSize);
            // resId is reused here to hold the corner radius in pixels, applied to both axes.
            resId = ResourceHelper.getDimension(this.context, "round_radius");
            bitmapDrawable = new BitmapDrawable(this.context.getResources(), ResourceHelper.toRoundBitmap(createBitmap, resId, resId));
            holder.icon.setImageDrawable(bitmapDrawable);
            holder.deleteIcon.setTag(holder);
            // The delete badge is hidden while broadcastEnabled is off.
            if (!FoldState.broadcastEnabled) {
                holder.deleteIcon.setVisibility(View.GONE);
            }
            // The handler reads the holder back from the clicked view's tag, so the tag set in
            // getView must stay an AppItemHolder.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() instanceof AppItemHolder) {
                        if (!FoldState.broadcastEnabled) {
                            if (!startLoadActivity(view.getContext(), ((AppItemHolder) view.getTag()).launchPath, ((AppItemHolder) view.getTag()).packageName)) {
                                PlatSdk.getInstance().startAppNew(view.getContext(), ((AppItemHolder) view.getTag()).launchPath, ((AppItemHolder) view.getTag()).packageName);
                            }
                            // Called after either launch path, whether or not LoadActivity took
                            // over.
                            SwipeView.setSwipeView(false);
                        } else {
                            selectedApp = ((AppItemHolder) view.getTag()).appInfo;
                            showDeleteDialog();
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes only the per-package folder under gameplugins in this app's data directory, the same
     * step that ends removeGameFiles.
     */
    public void removePluginFiles(GaltenorAppInfo galtenorAppInfo) {
        File file = new File("/data/data/" + this.context.getPackageName() + "/gameplugins/" + galtenorAppInfo.getAppPackageName());
        Log.d("AppShortcutGridAdapter", "removeGameRes dex apkpath:" + file);
        if (file.exists()) {
            Log.d("AppShortcutGridAdapter", "removeGameRes dex exists");
            deleteDir(file);
        }
    }

    /**
     * Refills the existing list in place when it exists, so holders of the list reference see the
     * new items. No notifyDataSetChanged here, so the grid refreshes only when the caller triggers
     * it.
     */
    public void setApps(ArrayList<GaltenorAppInfo> arrayList) {
        if (this.appList == null) {
            this.appList = arrayList;
        } else {
            this.appList.clear();
            this.appList.addAll(arrayList);
        }
    }

    /**
     * The base folder follows where the apk lives: a path starting with "/data/" uses
     * /data/data/<dir>/game_res/3rd/, any other uses the hidden "." folder on external storage.
     * E.g. "/data/app/x.apk" for package p gives /data/data/<dir>/game_res/3rd/config/p.cfg. Then
     * the apk, its partial ".dload" file and the plugin folder are deleted.
     */
    public void removeGameFiles(GaltenorAppInfo galtenorAppInfo) {
        File file;
        String str;
        String str2 = Environment.getExternalStorageDirectory().toString() + "/." + VersionManager.getInstance().getPackageDirName();
        String str3 = "/data/data/" + VersionManager.getInstance().getPackageDirName();
        if (galtenorAppInfo.getPath().startsWith("/data/")) {
            str = str3 + "/game_res/3rd/";
        } else {
            str = str2 + "/game_res/3rd/";
        }
        file = new File(str + "config/" + galtenorAppInfo.getAppPackageName() + ".cfg");
        Log.d("AppShortcutGridAdapter", "removeGameRes cfg apkpath:" + file);
        if (file.exists()) {
            Log.d("AppShortcutGridAdapter", "removeGameRes cfg exists");
            file.delete();
        }
        file = new File(galtenorAppInfo.getPath());
        Log.d("AppShortcutGridAdapter", "removeGameRes apk apkpath:" + file);
        if (file.exists()) {
            Log.d("AppShortcutGridAdapter", "removeGameRes apk exists");
            file.delete();
        }
        File file2 = new File(galtenorAppInfo.getPath() + ".dload");
        if (file2.exists()) {
            Log.d("AppShortcutGridAdapter", "removeGameRes apk dload exists");
            file2.delete();
        }
        file = new File("/data/data/" + this.context.getPackageName() + "/gameplugins/" + galtenorAppInfo.getAppPackageName());
        Log.d("AppShortcutGridAdapter", "removeGameRes dex apkpath:" + file);
        if (file.exists()) {
            Log.d("AppShortcutGridAdapter", "removeGameRes dex exists");
            deleteDir(file);
        }
    }

    @Override
    public int getCount() {
        return this.appList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.appList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id refers to a different app after setApps reorders the list.
        return (long) position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh holder is built on every call and view is not reused, so each call also
        // increments itemCounter.
        final AppItemHolder holder = new AppItemHolder(this.context);
        View container = holder.container;
        GaltenorAppInfo galtenorAppInfo = this.appList.get(position);
        holder.nameText.setText(galtenorAppInfo.getAppName());
        holder.launchPath = GameUtil.getIntance().getInstalledApkPath(galtenorAppInfo.getAppPackageName());
        holder.packageName = galtenorAppInfo.getAppPackageName();
        holder.appInfo = galtenorAppInfo;
        // Built before the null check; replaced by default_icon when the app has no icon.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(galtenorAppInfo.getAppIcon());
        if (galtenorAppInfo.getAppIcon() == null) {
            int identifier = this.context.getResources().getIdentifier("default_icon", "drawable", this.context.getPackageName());
            bitmapDrawable = (BitmapDrawable) this.context.getResources().getDrawable(identifier);
        }
        Bitmap drawableToBitmap = GameUtil.drawableToBitmap(bitmapDrawable);
        Bitmap createBitmap = ResourceHelper.scaleBitmap(this.context, drawableToBitmap, holder.iconSize, holder.iconSize);
        int round_radius = ResourceHelper.getDimension(this.context, "round_radius");
        bitmapDrawable = new BitmapDrawable(this.context.getResources(), ResourceHelper.toRoundBitmap(createBitmap, round_radius, round_radius));
        holder.icon.setImageDrawable(bitmapDrawable);
        holder.deleteIcon.setTag(holder);
        if (!FoldState.broadcastEnabled) {
            holder.deleteIcon.setVisibility(View.GONE);
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof AppItemHolder) {
                    if (!FoldState.broadcastEnabled) {
                        if (!startLoadActivity(view.getContext(), ((AppItemHolder) view.getTag()).launchPath, ((AppItemHolder) view.getTag()).packageName)) {
                            PlatSdk.getInstance().startAppNew(view.getContext(), ((AppItemHolder) view.getTag()).launchPath, ((AppItemHolder) view.getTag()).packageName);
                        }
                        SwipeView.setSwipeView(false);
                    } else {
                        selectedApp = ((AppItemHolder) view.getTag()).appInfo;
                        showDeleteDialog();
                    }
                }
            }
        });
        // The tag is what the click handler reads back to find this holder.
        container.setTag(holder);
        return container;
    }

    /**
     * Registered on every item container by bindItemViews; broadcasts FoldState.stateDele and
     * returns true so the long press is consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v instanceof ViewGroup) {
            Intent intent = new Intent(FoldState.stateDele);
            ((ViewGroup) v).getContext().sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Inner class so bindItemViews can register the enclosing adapter as the long-click listener.
     */
    public class AppItemHolder extends ItemHolder.IconHolder {
        public ViewGroup container;
        private int iconSize;
        public TextView nameText;
        public String packageName;
        public String launchPath;
        private ImageView deleteIcon;
        public ImageView frontIcon;
        public Context context;
        public GaltenorAppInfo appInfo;

        public AppItemHolder(Context context) {
            this.context = context;
            bindItemViews(context);
        }

        /**
         * Inflates ly_app_item and forces the icon view to a square of the w_app dimension, the
         * same size used when the icon bitmap is scaled.
         */
        private void bindItemViews(Context context) {
            this.container = (ViewGroup) ResourceHelper.inflateLayout(context, "ly_app_item");
            this.icon = (ImageView) this.container.findViewById(ResourceHelper.getViewId(context, "bt"));
            this.iconSize = ResourceHelper.getDimension(context, "w_app");
            ViewGroup.LayoutParams layoutParams = this.icon.getLayoutParams();
            layoutParams.width = this.iconSize;
            layoutParams.height = this.iconSize;
            this.icon.setLayoutParams(layoutParams);
            this.nameText = (TextView) this.container.findViewById(ResourceHelper.getViewId(context, "tx_app"));
            this.nameText.setTypeface(ResourceHelper.getTypeface(context));
            StringBuilder stringBuilder = new StringBuilder();
            // Incremented before use, so the first holder ever built shows 1.
            int i = itemCounter + 1;
            itemCounter = i;
            this.nameText.setText(stringBuilder.append(i).append(this.nameText.getText().toString()).toString());
            this.deleteIcon = (ImageView) this.container.findViewById(ResourceHelper.getViewId(context, "iv_appdel"));
            int identifier = context.getResources().getIdentifier("ic_dele", "drawable", context.getPackageName());
            if (identifier != 0) {
                this.deleteIcon.setImageDrawable(context.getResources().getDrawable(identifier));
            }
            this.frontIcon = (ImageView) this.container.findViewById(ResourceHelper.getViewId(context, "icon_front"));
            // frontIcon is optional in the layout; when present with an icon_front drawable it is
            // drawn at icon size and made visible.
            if (this.frontIcon != null) {
                identifier = context.getResources().getIdentifier("icon_front", "drawable", context.getPackageName());
                if (identifier != 0) {
                    Drawable drawable = context.getResources().getDrawable(identifier);
                    this.frontIcon.setImageBitmap(ResourceHelper.drawableToBitmap(context, drawable, this.iconSize, this.iconSize));
                    this.frontIcon.setVisibility(View.VISIBLE);
                }
            }
            this.container.setOnLongClickListener(AppShortcutGridAdapter2.this);
        }

        /**
         * Replaces the container and icon made in the constructor with an "add" cell; its click
         * starts the add-game flow, then sends the state broadcast.
         */
        public View bindAddItem() {
            this.container = (ViewGroup) ResourceHelper.inflateLayout(this.context, "ly_add_item");
            this.icon = (ImageView) this.container.findViewById(ResourceHelper.getViewId(this.context, "bt"));
            // The icon view takes w_app while the add bitmap takes the size_add dimension, so the
            // bitmap sits inside the bordered square.
            int iconWidth = ResourceHelper.getDimension(this.context, "w_app");
            ViewGroup.LayoutParams layoutParams = this.icon.getLayoutParams();
            layoutParams.width = iconWidth;
            layoutParams.height = iconWidth;
            this.icon.setLayoutParams(layoutParams);
            int addSize = ResourceHelper.getDimension(this.context, "size_add");
            Bitmap addIcon = ResourceHelper.getBitmap(this.context, "ic_add");
            addIcon = ResourceHelper.scaleBitmap(this.context, addIcon, addSize, addSize);
            this.icon.setImageDrawable(new BitmapDrawable(this.context.getResources(), addIcon));
            int identifier = this.context.getResources().getIdentifier("dr_border_add", "drawable", this.context.getPackageName());
            if (identifier != 0) {
                Versioning.setBackgroundDrawable(identifier, this.icon, this.context);
            }
            this.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FoldState.startAddGame(view.getContext());
                    FoldState.sendStateBroadcast(view.getContext());
                }
            });
            return this.container;
        }
    }
}
