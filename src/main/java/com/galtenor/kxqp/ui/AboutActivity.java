/*
 * Shows an about screen built from layouts, drawables and strings looked up by name at run time,
 * with a version label and a short menu whose rows lead to an upgrade check or the help screen.
 * onCreate reads two style values into userMode and userState, and every adapter call uses them to
 * choose between the full and the limited key arrays. The shared resourceId field is overwritten
 * by each lookup. The upgrade check runs on a new thread and posts its result back to the main
 * thread, which then shows a toast or opens a store page.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.swipe.SwipeView;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.ui.common.ViewUtils;
import com.galtenor.kxqp.util.AppInfoUtil;
import com.galtenor.kxqp.util.ReflectUtil;
import com.galtenor.kxqp.util.VersionChecker;

public class AboutActivity extends Activity {

    private String logTag = "AboutActivity";
    private ListView listView;
    /**
     * Row keys in display order. Each key names both the string resource shown and the tag that
     * onClick matches, so index 0 must stay the upgrade entry and index 1 the help entry.
     */
    private String[] menuKeys;
    /**
     * Used instead of menuKeys in limited mode. Its only key equals menuKeys[0], so its row still
     * reaches the upgrade branch of onClick.
     */
    private String[] limitedMenuKeys;
    /**
     * Scratch slot reused by every getIdentifier lookup in this class, including inside the
     * adapter, so read it only right after the lookup that set it.
     */
    private int resourceId;
    private Context context;

    /**
     * Both stay -1 until onCreate loads them. Limited mode holds when userMode is 0 or userState
     * is anything but -1; for example, userMode 2 with userState 0 gives the one-row menu.
     */
    int userMode = -1;
    int userState = -1;

    public AboutActivity() {
        menuKeys = new String[]{"upgrade","faq"};
        limitedMenuKeys = new String[]{"upgrade"};
    }


    /**
     * Wires the back button only when the id exists and the view is in the current layout, so it
     * must run after setContentView. A click finishes the activity and hides the soft keyboard for
     * the button's window.
     */
    private void initBackButton() {
        resourceId = getResources().getIdentifier("ib_back","id",getPackageName());
        if(resourceId > 0) {
            ImageButton ibBack = (ImageButton) findViewById(resourceId);
            if(ibBack != null) {
                ViewUtils.setBgDrawable(ibBack, StyleUtils.getDrawableByName(context,"button_back"),"ib_back");
                ibBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        InputMethodManager imm = (InputMethodManager)AboutActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(Build.VERSION.SDK_INT >= 3) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                });
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // context is stored first because the adapter, the helpers and the background check all
        // read it.
        context = this;
        userMode = StyleConfig.loadStyle(context);
        userState = StyleConfig.getBannerStyle(context);
        // The class loader is filled once from the application context and kept on ReflectUtil for
        // later reflective creation.
        if(ReflectUtil.classLoader==null){
            ReflectUtil.classLoader = context.getApplicationContext().getClassLoader();
        }
        // Builds the named class reflectively with this context. A null result starts the share
        // jar copy in the background.
        Object o = ReflectUtil.newInstance2(Context.class, context, "com.galtenor.kxqp.share.exec.ShareExcute");
        if(o == null){
            InitialData.getActivityInstance(this).copyShareJarAsync();
        }
        // If this layout is absent, the content view, icon, list and back button are all skipped,
        // but the submit button and version label are still looked up below.
        View content = StyleUtils.findView(context,"lyl_about");
        if(content !=null) {
            setContentView(content);
            //更新图标
            View iv_ic = ViewUtils.findView("iv_ic",this);
            ViewUtils.setBgDrawable(iv_ic, StyleUtils.getDrawableByName(context,"full_about"),"iv_ic");
            // The list gets its adapter only when the lv_about id exists, since getIdentifier
            // returns 0 when nothing matches.
            resourceId = context.getResources().getIdentifier("lv_about","id",context.getPackageName());
            if(resourceId != 0) {
                listView = (ListView) findViewById(resourceId);
                listView.setAdapter(new MenuAdapter());
            }
            initBackButton();
        }

        // The submit button reuses the upgrade key as its tag, so a click on it takes the same
        // onClick path as the first menu row.
        View btnSubmit = ViewUtils.findView("button_feedback_submit",this);
        if(btnSubmit != null) {
            btnSubmit.setTag(menuKeys[0]);
            btnSubmit.setOnClickListener(new MenuAdapter());
        }

        // update versionName
        TextView tvVersion = (TextView) ViewUtils.findView("tv_version",this);
        // Any failure reading the package info is only logged, which leaves the label as the
        // layout set it.
        if(tvVersion != null) {
            PackageManager pm = context.getPackageManager();
            try {
                ViewUtils.setText(tvVersion,pm.getPackageInfo(context.getPackageName(), 0).versionName,"tv_version");
            } catch (Exception e) {
                Log.e(logTag, e.getMessage() + " ");
            }
        }
    }



    /**
     * Feeds the list and also acts as the click listener for each row and for the submit button.
     * Rows are told apart only by the key stored in their tag.
     */
    class MenuAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            // Returns 1 in limited mode and 2 otherwise. getView indexes the same array, so the
            // count and the keys agree.
            if(userMode == 0 || userState != -1) {
                return limitedMenuKeys.length;
            }
            return menuKeys.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            // A fresh row is inflated on every call and the recycled view is ignored.
            ViewGroup viewGroup = (ViewGroup) ResourceHelper.inflateView(context, "about_item");
            TextView textView;
            resourceId = context.getResources().getIdentifier("tx", "id", context.getPackageName());
            if(resourceId != 0) {
                textView = (TextView) viewGroup.findViewById(resourceId);
                textView.setTypeface(ResourceHelper.getTypeface(context));
                if(userMode == 0 || userState != -1) {
                    textView.setText(ResourceHelper.getString(context, limitedMenuKeys[index]));
                }else {
                    textView.setText(ResourceHelper.getString(context, menuKeys[index]));
                }
            }
            resourceId = context.getResources().getIdentifier("but","id",context.getPackageName());
            if(resourceId > 0) {
                LinearLayout but = (LinearLayout) viewGroup.findViewById(resourceId);
                // Only the first row gets an extra grey 12sp label with the installed versionName,
                // added to its but container. That row is the upgrade entry in both modes.
                if(index == 0) {
                    TextView versionText = new TextView(context);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    versionText.setLayoutParams(llp);
                    versionText.setTextColor(Color.parseColor("#838997"));
                    versionText.setTextSize(12);
                    versionText.setTypeface(ResourceHelper.getTypeface(context));
                    PackageManager pm = context.getPackageManager();
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                        if(packageInfo != null){
                            versionText.setText(packageInfo.versionName);
                        }
                    } catch (Exception e) {
                        Log.e(logTag, e.getMessage() + " ");
                    }
                    but.addView(versionText);
                }
            }

            // The tag set here is what onClick compares against menuKeys, which ties each row to
            // its action.
            if(userMode == 0 || userState != -1) {
                viewGroup.setTag(limitedMenuKeys[index]);
            }else {
                viewGroup.setTag(menuKeys[index]);
            }


            resourceId = context.getResources().getIdentifier("app_list_item_selector", "drawable", context.getPackageName());
            if (resourceId != 0) {
                Versioning.setBackgroundDrawable(resourceId, viewGroup, context.getResources());
            }
            viewGroup.setOnClickListener(this);
            return viewGroup;
        }

        @Override
        public void onClick(View v) {
            // Tags are compared with menuKeys even for limited rows. An unknown or null tag
            // matches neither branch, and the click does nothing.
            if (menuKeys[0].equals(v.getTag())) {
                checkUpgrade();
            } else if (menuKeys[1].equals(v.getTag())) {
            		Intent intent  = new Intent();
            		intent.setClass(v.getContext(), HelpCenterActivity.class);
            		intent.setPackage(v.getContext().getPackageName());
                 v.getContext().startActivity(intent);
            }
        }

    }

    /**
     * Asks the version server first: a newer version opens the store page, the newest one is
     * told in a toast, and no answer opens the store page as well.
     */
    private void checkUpgrade() {
        // Only the check itself runs on the new thread. Its result is handed to runOnUiThread
        // because the toast and startActivity run on the main thread.
        new Thread() {
            @Override
            public void run() {
                final int newer = VersionChecker.getInstance(context).checkNewVersion();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a result of exactly 0 shows the up-to-date toast. Any other value,
                        // such as 1 or -1, opens the store page.
                        if (newer == 0) {
                            Toast.makeText(context, ResourceHelper.getString(context, "upgrade_latest"), Toast.LENGTH_SHORT).show();
                        } else {
                            openStorePage();
                        }
                    }
                });
            }
        }.start();
    }

    private void openStorePage() {
        // With the store app installed, a market URI for this package opens in that app in a new
        // task. Otherwise the first entry of arr_encourageurl is opened by whatever app handles
        // ACTION_VIEW.
        if(AppInfoUtil.isAppInstalled(context, "com.android.vending")){
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.vending");
            startActivity(intent);
        }else {
            resourceId = getResources().getIdentifier("arr_encourageurl", "array", getPackageName());
            String url = getResources().getStringArray(resourceId)[0];
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls SwipeView with true once this screen is destroyed.
        SwipeView.setSwipeView(true);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not just the first start.
        SwipeView.startSplashService(this,false);
    }
}
