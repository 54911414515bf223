/*
 * Backs a list of icon-and-label entries for a swipe panel and dispatches a tap on each entry. The
 * constructor picks the visible keys by mode, either the compact entries or the share entries. It
 * also fills two maps: one from each key to a string-resource name, and one from each key to a
 * numeric kind. getView builds an ItemHolder once per recycled row, draws the key's bitmap scaled
 * and with rounded corners, and stores the kind on the label view. onClick reads that kind back
 * through the holder tagged on the row and starts the matching screen, service or dialog.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.share.Platform;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.util.ReflectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwipeAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Keys of the shown entries in display order. Each key is also the resource name of its icon
     * bitmap and the lookup key for both maps.
     */
    ArrayList<String> items;
    /**
     * Chooses the entry set in the constructor: 0 shows the compact keys, 1 the share keys, and
     * any other value leaves the list empty.
     */
    public int mode = 0;
    /**===========通用==============*/
    public String[] mainKeys = new String[]{
            "ic_closefold",
            "ic_panelset",
            "ic_theme",
            "ic_advanced",
    };
    /**===========用户模式==============*/
    public String[] compactKeys = new String[]{
            "ic_closefold",
            "ic_panelset",
    };
    /**
     * Read by position in step with compactKeys, so key i of compactKeys takes entry i here as its
     * label resource name.
     */
    public String[] compactLabels = new String[]{
            "ic_closefold",
            "ic_panelset",
            "ic_theme",
            "ic_advanced",
    };
    /**===========分享模式==============*/
    public String[] shareKeys = new String[]{
            "ic_share",
            "ic_grade",
            "ic_facebook",
            "ic_feedback",
            "ic_about"
    };
    /**
     * Walked in the constructor with one shared index into shareLabels, so both arrays must keep
     * the same order.
     */
    public String[] shareSources = new String[]{
            "ic_share",
            "ic_grade",
            "ic_facebook",
            "ic_feedback",
            "ic_about"
    };
    public String[] shareLabels = new String[]{
            "ic_share",
            "ic_grade",
            "ic_facebook",
            "ic_feedback",
            "ic_about"
    };
    /**
     * Maps every key to its kind number, which must equal the kind constants below for onClick to
     * dispatch. mainKeys take 0 to 3 and shareKeys take 4 to 8, so ic_facebook maps to 6, which is
     * kindFacebook.
     */
    public Map<String, Integer> indexByKey = new HashMap<>();
    /**
     * Maps each shown key to the name of a string resource, which getView resolves at display
     * time.
     */
    public Map<String, String> labelByKey = new HashMap<>();

    /**
     * 文件夹界面，点击关闭文件夹标识
     */
    public final int kindCloseFold = 0;
    /**
     * 文件夹界面，点击侧边栏设置标识
     */
    public final int kindPanelSet = 1;
    /**
     * 文件夹界面，点击更换主题标识
     */
    public final int kindTheme  = 2;
    /**
     * 文件夹界面，点击高级设置标识
     */
    public final int kindAdvanced = 3;
    /**
     * 文件夹界面，点击分享标识
     */
    public final int kindShare = 4;
    /**
     * 文件夹界面，点击评分标识
     */
    public final int kindGrade = 5;
    /**
     * 文件夹界面，点击facebook标识
     */
    public final int kindFacebook = 6;
    /**
     * 文件夹界面，点击反馈标识
     */
    public final int kindFeedback = 7;
    /**
     * 文件夹界面，点击关于标识
     */
    public final int kindAbout = 8;
    /**
     * Used for resources, inflation and every start call; activities are started with
     * FLAG_ACTIVITY_NEW_TASK, so it need not be an Activity.
     */
    private Context context;

    public SwipeAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;

        items = new ArrayList();
        String[] names = Platform.getNames(context);
        switch (mode) {
            case 0:
                int i = 0;
                for (String key : compactKeys) {
                    items.add(key);
                    labelByKey.put(key, compactLabels[i++]);
                }
                break;
            case 1:
                int j = 0;
                for (String key : shareSources) {
                    // The share entry is dropped when Platform.getNames gives null or an empty
                    // array. j still advances below so later keys keep their matching labels; for
                    // example, ic_grade still takes shareLabels[1].
                    if ("ic_share".equals(key) && (names == null || names.length == 0)) {
                        // no share platform available: skip the share entry
                    } else {
                        items.add(key);
                        labelByKey.put(key, shareLabels[j]);
                    }
                    j++;
                }
                break;
        }

        // Numbering runs over all keys, not just the shown ones, so each key keeps the same kind
        // in both modes.
        int index = 0;
        for (String key : mainKeys) {
            indexByKey.put(key, index++);
        }
        for (String key : shareKeys) {
            indexByKey.put(key, index++);
        }
    }

    /**
     * 显示评分对话框
     */
    private void closeSwipeView() {
        // Reached only from onClick for the kindGrade entry.
        GradeDialogs.showGrade1Dialog(context, true);
    }

    public final void openFacebookPage() {
        // The page id comes from a string resource named facebookpage_id and feeds both the app
        // deep link and the web fallback URL.
        String id = ResourceHelper.getString(context, "facebookpage_id");
        String FACEBOOK_URL = "https://www.facebook.com/profile.php?id=" + id;
        String FACEBOOK_PAGE_ID = id;
        String facebookUrl;
        facebookUrl = "fb://page/" + FACEBOOK_PAGE_ID;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(facebookUrl));
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = activities.size() > 0;
        if (!isIntentSafe) {
            // no app handles the fb:// scheme, fall back to the web page
            intent.setData(Uri.parse(FACEBOOK_URL));
        }
        // Required when starting an activity from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the key string; position must lie in 0 to getCount()-1, or ArrayList.get throws.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are built once and reused: the holder rides in the row's tag, so recycled rows skip
        // inflation, and onClick reads the same tag.
        if (convertView == null) {
            ItemHolder holder = new ItemHolder(context);
            convertView = holder.container;
            convertView.setTag(holder);
        }
        ItemHolder holder = (ItemHolder) convertView.getTag();
        Bitmap bitmap = ResourceHelper.getBitmap(context, items.get(position));
        // The w_app dimension sets both the view size and the scaled bitmap size, so the icon is
        // square and fills its view.
        int icon_app_size = ResourceHelper.getDimension(context, "w_app");
        ViewGroup.LayoutParams layoutParams = holder.iconView.getLayoutParams();
        layoutParams.width = icon_app_size;
        layoutParams.height = icon_app_size;
        holder.iconView.setLayoutParams(layoutParams);
        Bitmap scaledbitmap = ResourceHelper.scaleBitmap(context, bitmap,
                icon_app_size, icon_app_size);
        int radius = ResourceHelper.getDimension(context, "round_radius");

        // Corners are rounded with the round_radius dimension, used for both the x and y radius.
        Bitmap circlebitmap = ResourceHelper.roundCorners(scaledbitmap, radius, radius);
        holder.iconView.setImageDrawable(new BitmapDrawable(context.getResources(), circlebitmap));
        // The kind stored here is the only link from a row to its action in onClick. A key missing
        // from indexByKey stores null, and clicks on that row are then ignored.
        holder.labelView.setTag(indexByKey.get(items.get(position)));
        // Looks the label up by name as a string resource. getIdentifier returns 0 when no such
        // resource exists, and then the text is left as it was.
        int i = context.getResources().getIdentifier(labelByKey.get(items.get(position)), "string", context.getPackageName());
        if (i != 0) {
            holder.labelView.setText(i);
        }
        return convertView;
    }

    /**
     * Holds the views of one row inflated from the ly_app_item layout, found by the ids bt and
     * tx_app.
     */
    public class ItemHolder {
        public ViewGroup container;
        public ImageView iconView;
        private TextView labelView;
        public Context context;

        public ItemHolder(Context context) {
            this.context = context;
            bindViews(context);
        }

        private void bindViews(Context context) {
            container = (ViewGroup) ResourceHelper.inflateLayout(context, "ly_app_item");
            // The adapter is the listener for every row, so onClick receives the container and
            // finds this holder in its tag.
            container.setOnClickListener(SwipeAdapter.this);
            iconView = (ImageView) container.findViewById(ResourceHelper.getId(context, "bt"));
            Versioning.setBackground(iconView, null);
            labelView = (TextView) container.findViewById(ResourceHelper.getId(context, "tx_app"));
            context.getAssets();
            labelView.setTypeface(ResourceHelper.getTypeface(context));
            labelView.setText(labelView.getText().toString());
        }
    }

    @Override
    public void onClick(View v) {
        // Views whose tag is not a holder are ignored, as are holders whose label carries no
        // Integer kind.
        if (!(v.getTag() instanceof ItemHolder)) {
            return;
        }
        ItemHolder holder = (ItemHolder) v.getTag();
        if (!(holder.labelView.getTag() instanceof Integer)) {
            return;
        }
        int position = (int) holder.labelView.getTag();
        // Switching on the kind fields works because they are final int fields with constant
        // initializers, which Java accepts as case labels.
        switch (position) {
            case kindPanelSet:
                // Panel settings and close-fold both start the splash service with true before
                // opening their own activity.
                SwipeView.startSplashService(context, true);
                FoldState.startFasterActivity(context);
                break;
            case kindCloseFold:
                SwipeView.startSplashService(context, true);
                FoldState.startFoldActivity(context);
                break;
            case kindTheme:
                break;
            case kindAdvanced:
                break;
            case kindShare:
                SwipeView.startSplashService(context, true);
                // The shared class loader is filled in only if still unset, and this happens
                // before the share activity starts.
                if (ReflectUtil.classLoader == null) {
                    ReflectUtil.classLoader = context.getApplicationContext().getClassLoader();
                }
                Intent intent = new Intent();
                // Targets an explicit activity class in this app's own package, named by string.
                intent.setPackage(context.getPackageName());
                intent.setClassName(context.getPackageName(), "com.galtenor.cloneapp.ShareActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case kindGrade:
                closeSwipeView();
                break;
            case kindFacebook:
                openFacebookPage();
                // Unlike the other entries, this one opens the page first and then starts the main
                // service with these three flags.
                SwipeView.startMainServiceWithOptions(context, false, false, true);
                break;
            case kindFeedback:
                SwipeView.startSplashService(context, true);
                Intent intent2 = new Intent("show_feedback");
                // Intent.setPackage exists from API level 4, hence the check; it keeps the
                // show_feedback action within this app's own activities.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
                    intent2.setPackage(context.getPackageName());
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
                break;
            case kindAbout:
                SwipeView.startSplashService(context, true);
                Intent intent1 = new Intent("show_about");
                // Same package restriction as the feedback entry, applied here to the show_about
                // action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
                    intent1.setPackage(context.getPackageName());
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
                break;
        }
    }
}
