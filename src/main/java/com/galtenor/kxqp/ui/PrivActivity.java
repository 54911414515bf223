/*
 * Screen for the private space that lists the apps from InitialData's getAppList(1) in a grid, or
 * shows an empty panel with an add button when there are too few cells. onCreate binds views by
 * resource name and posts message 1, whose handler registers the receiver, wires the back button
 * and builds the grid. Grid setup and each downloading broadcast post message 5, which enables or
 * disables the share component. onResume posts message 6 to start the remote service proxy once,
 * and it clears the style suffix that onPause restores.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.platforms.AddPrivGameActivity;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.DataChangeListener;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.ui.multiple.AppShortcutAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * 隐私空间
 */
public class PrivActivity extends Activity implements DataChangeListener, DeleteModeListener {

    /**
     * Static, and set to the newest instance in onCreate; the handler, the receiver and the click
     * listeners all read it, so a second instance replaces the first one's value.
     */
    private static Context context;// 上下文
    private ImageView backButton; // 返回按钮
    private ImageView noAppsIcon; // 空面板图标
    private Button addButton; // 添加 关联
    private View noAppsView;
    private View useAppLayout;
    private ImageView bannerView;
    /**
     * Scratch holder reused for every resource id looked up by name, not only for layout ids.
     */
    private int layoutId;
    private MainScrollView scrollView; // 主滚动页面
    private GridView gridView;// 网格控件
    /**
     * Static and shared across instances; onCreate only turns it into arg1 of the first message 1,
     * giving 0 when it is set and 1 otherwise.
     */
    public static boolean deleteUseAppAllowed;
    /**
     * Static flag kept by setDeleteMode; while it is true, the back key sends an exit-delete
     * broadcast instead of closing the screen.
     */
    public static boolean deleteMode = false; // 删除 模式
    private AppShortcutGridAdapter adapter; // 网格 适配器
    private String packageName = null;
    private View titleView; // 标题栏 view
    //设置触摸状态
    public static NoOpTouchListener state = new NoOpTouchListener();

    /**
     * Set by onResume and cleared by case 6, so at most one startup message 6 is pending at a
     * time.
     */
    private boolean loadingGames = false;

    private List apps = new ArrayList();
    private Handler handler = new Handler(){

        public void handleMessage(android.os.Message msg) {

            // Message 1 runs the deferred setup, message 5 switches the share component on or off,
            // and message 6 starts the remote service proxy.
            switch(msg.what){
                case 1:
                    int msgo = msg.arg1;

                    initReceiverAndBack();
                    initGridView();
                    break;

                case 5:
                    // When arg1 is 1, ShareCenterActivity is enabled; any other value disables it.
                    // DONT_KILL_APP keeps this process alive while the component state changes.
                    PackageManager pm = context.getPackageManager();
                    int ints = msg.arg1;
                    if(ints == 1){
                        pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(),
                                "com.galtenor.kxqp.ShareCenterActivity")
                                , PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }else{
                        pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(),
                                "com.galtenor.kxqp.ShareCenterActivity")
                                , PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                    break;

                case 6:
                    try {
                        // Runs only while GameUtil reports that it is disabled. It attaches the
                        // application as both proxy contexts, calls the proxy's onCreate and then
                        // sets the flag, so later resumes skip this step; after an exception the
                        // flag stays unset and the next onResume tries again.
                        if (!GameUtil.isEnabled()) {
                            RemoteServiceProxy remoteServiceProxy = RemoteServiceProxy.getInstance();
                            remoteServiceProxy.attachProxyContext((Application) getApplicationContext(), (Application) getApplicationContext());
                            remoteServiceProxy.callOnCreate((Application) getApplicationContext());
                            GameUtil.setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared even after a failure, so that onResume can post message 6 again.
                    loadingGames = false;
                    break;
            }
        };

    };



    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context receiverContext, Intent broadcast) {
            // Only the two actions registered in initReceiverAndBack reach this method, and both
            // are prefixed with this app's package name. The addgame action is accepted but has no
            // effect.
            String action = broadcast.getAction();

            String pn = context.getPackageName();
            if (action.equals(pn + VersionManager.actionSuffix)) {
                int type = broadcast.getIntExtra("type", 0);
                // On a downloading status, the share flag is worked out again the same way
                // initGridView does it, and then the adapter is bound again and the list
                // refreshed.
                if (type == VersionManager.STATUS_DOWNLOADING) {
                    ArrayList<GaltenorAppInfo> exList=InitialData.getInstance(context).getAppList(1);

                    handler.removeMessages(5);
                    Message messages = handler.obtainMessage(5);
                    int ints = 0;

                    // The scan stops at the first match. For each uid, each resolved ACTION_SEND
                    // activity is compared against each private app's package name, and one hit
                    // sets ints to 1, which the break checks carry out of all three loops. For
                    // example, if uid 2 resolves a share activity from a package in exList, later
                    // uids are never queried. Any exception is swallowed and leaves ints at the
                    // value reached so far.
                    if(exList!=null&&exList.size()>0){
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("*/*");
                        try {
                            for(Integer uid:RemoteServiceProxy.getInstance().getUidList()){
                                List<ResolveInfo> resolveInfos=RemoteServiceProxy.getInstance().queryIntentActivities(receiverContext,uid.intValue(),intent);
                                if(resolveInfos!=null&&resolveInfos.size()>0){
                                    for(ResolveInfo resolveInfo:resolveInfos){
                                        if(resolveInfo!=null&&resolveInfo.resolvePackageName!=null){
                                            for(GaltenorAppInfo galtenorAppInfo:exList){
                                                if(galtenorAppInfo!=null&&resolveInfo.resolvePackageName.equals(galtenorAppInfo.getAppPackageName())){
                                                    ints=1;
                                                    break;
                                                };
                                            }
                                        }
                                        if(ints==1){
                                            break;
                                        }
                                    }
                                }
                                if(ints==1){
                                    break;
                                }
                            }
                        }catch (Exception e){}
                    }
                    messages.arg1 = ints;
                    // removeMessages(5) above drops any older pending toggle, so only this latest
                    // result is applied, 10 ms later on the main thread.
                    handler.sendMessageDelayed(messages, 10);

                    if (exList != null) {
                        // 设置 数据适配器
                        gridView.setAdapter(adapter);
                        // Adds the private list to the adapter again and chooses between the grid
                        // and the empty panel.
                        refreshList();

                    }

                }
            } else if (action.equals(pn + "addgame")) {
            }

        }
    };


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first because StyleConfig and all the deferred handler and receiver work read this
        // static field.
        context = this;
        StyleConfig.loadDefStyle(context);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Every view is located by name through getIdentifier, which returns 0 when the name does
        // not exist.
        layoutId = getResources().getIdentifier("ly_priv_activity", "layout", getPackageName());
        setContentView(layoutId);
        packageName = getPackageName();

        // 添加应用 标题栏
        layoutId = getResources().getIdentifier("priv_title_rela", "id", packageName);
        titleView = findViewById(layoutId);

        layoutId = getResources().getIdentifier("priv_sv_container", "id", packageName);
        scrollView = (MainScrollView) findViewById(layoutId);

        // 空面板 视图
        layoutId = getResources().getIdentifier("rl_priv_no_apps", "id", packageName);
        noAppsView = findViewById(layoutId);
        // 隐藏 空面板
        noAppsView.setVisibility(View.GONE);

        // 空面板 标题图标
        layoutId = getResources().getIdentifier("priv_iv_no_apps", "id", packageName);
        noAppsIcon = (ImageView) findViewById(layoutId);
        if (noAppsIcon != null) {
            layoutId = getResources().getIdentifier("illustration_blank", "drawable", packageName);
            noAppsIcon.setImageDrawable(getResources().getDrawable(layoutId));
        }
        // 空面板 按钮
        layoutId = getResources().getIdentifier("priv_bt_no_apps_add", "id", packageName);
        addButton = (Button) findViewById(layoutId);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddPrivGameActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // The cast holds because context was set to this activity in onCreate.
                Activity activity = (Activity) context;
                int animationInId = context.getResources().getIdentifier("zoom_in", "anim", context.getPackageName());
                int animationOutId = context.getResources().getIdentifier("zoom_out", "anim", context.getPackageName());
                // The enter animation is applied only when both zoom_in and zoom_out exist; the
                // exit animation 0 means no animation.
                if (animationInId != 0 && animationOutId != 0) {
                    activity.overridePendingTransition(animationInId, 0);
                }
            }
        });


        // 隐私空间
        layoutId = getResources().getIdentifier("priv_ly_useapp", "id", packageName);
        useAppLayout = findViewById(layoutId);

        layoutId = getResources().getIdentifier("priv_iv_grid_banner", "id", packageName);
        bannerView = (ImageView)findViewById(layoutId);
        if (bannerView != null) {
            layoutId = getResources().getIdentifier("illustration_sz", "drawable", packageName);
            Versioning.setBackgroundDrawable(layoutId, bannerView, getResources());
        }

        // The rest of the setup goes to case 1, so it runs after onCreate returns, on a later pass
        // of the main looper.
        Message message = handler.obtainMessage(1);
        message.arg1 = deleteUseAppAllowed ? 0 : 1;
        handler.sendMessageDelayed(message, 0);

    }


    /**
     * Registers the receiver for the package name plus VersionManager.actionSuffix and plus
     * "addgame", and onDestroy unregisters it. The back button is wired to finish only when both
     * its id and its view are found. onNewIntent posts message 1 again, so this method runs again
     * at that point.
     */
    private void initReceiverAndBack() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(packageName
                + VersionManager.actionSuffix);
        filter.addAction(packageName
                + "addgame");
        registerReceiver(receiver, filter);

        int backButtonId=getResources().getIdentifier("priv_iv_back", "id", packageName);
        if(backButtonId!=0){

            backButton=(ImageView)findViewById(backButtonId);

            if(backButton!=null){
                int backButtonResourceId= getResources().getIdentifier("button_back", "drawable", packageName);
                backButton.setImageDrawable(getResources().getDrawable(backButtonResourceId));
                backButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }

        }

    }

    /**
     * 初始化 实例{@link #gridView}
     */
    private void initGridView(){
        // Does nothing when the priv_gv_useapp id is missing. Otherwise it builds the private
        // adapter, posts the share flag, binds the adapter and refreshes the list.
        int gridId = getResources().getIdentifier(
                "priv_gv_useapp", "id",
                packageName);
        if (gridId > 0) {
            gridView = (GridView) findViewById(gridId);
            gridView.requestFocus();
            if (gridView != null) {
                gridView.setOnTouchListener( new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // While MainActivity.backKeyEnabled is set, a press on the grid broadcasts
                        // "dele.app.icon" and is consumed, so no grid item sees it; in every other
                        // case the event passes through.
                        boolean touchCancel = false;
                        if (MainActivity.backKeyEnabled
                                && event.getAction() == MotionEvent.ACTION_DOWN) {

                            Intent intent = new Intent("dele.app.icon");
                            context.sendBroadcast(intent);

                            touchCancel = true;
                        }
                        return touchCancel;
                    }
                });
                adapter = new AppShortcutGridAdapter(context);

                // These flags are set before any data is added to the adapter.
                adapter.isPrivate = true;

                adapter.needAddPlus = true;
                adapter.needRecomm = false;
                // 使用应用 列表
                ArrayList<GaltenorAppInfo> exList=InitialData.getInstance(context).getAppList(1);

                // A null list counts as zero apps, which skips the share scan below.
                int count = exList == null ? 0 : exList.size();

                handler.removeMessages(5);
                Message messages = handler.obtainMessage(5);
                int ints = 0;

                if(count>0){

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    try {
                        for(Integer uid:RemoteServiceProxy.getInstance().getUidList()){
                            List<ResolveInfo> resolveInfos=RemoteServiceProxy.getInstance().queryIntentActivities(context,uid.intValue(),intent);
                            if(resolveInfos!=null&&resolveInfos.size()>0){
                                for(ResolveInfo resolveInfo:resolveInfos){
                                    if(resolveInfo!=null&&resolveInfo.resolvePackageName!=null){
                                        for(GaltenorAppInfo galtenorAppInfo:exList){
                                            if(galtenorAppInfo!=null&&resolveInfo.resolvePackageName.equals(galtenorAppInfo.getAppPackageName())){
                                                ints=1;
                                                break;
                                            };
                                        }
                                    }
                                    if(ints==1){
                                        break;
                                    }
                                }
                            }
                            if(ints==1){
                                break;
                            }
                        }
                    }catch (Exception e){}
                }

                messages.arg1 = ints;
                // The value that is sent depends on count alone: 1 when the private list has any
                // entry and 0 otherwise, so case 5 enables the share component whenever private
                // apps exist.
                messages.arg1=count==0?0:1;
                handler.sendMessageDelayed(messages, 10);



                // The adapter reports changes back through onDataChanged.
                adapter.setDataChangeListener(this);

                // 设置 数据适配器
                gridView.setAdapter(adapter);

                // 界面 控件底部 分割线
                View bottomDiv=findViewById(getResources().getIdentifier("priv_useapp_bottom_divider", "id", packageName));
                // This is set from the adapter's count before any data is added, and refreshList
                // sets the divider again straight afterward.
                if(bottomDiv!=null){
                    if(adapter.getCount()>0){
                        bottomDiv.setVisibility(View.VISIBLE);
                    }else{
                        bottomDiv.setVisibility(View.GONE);
                    }
                }


                refreshList();
            }
        }
    }

    /**
     * 刷新 列表.
     */
    private void refreshList()
    {
        // Adds the current private list to the adapter, then chooses the panel from the adapter's
        // count.
        adapter.addList(InitialData.getInstance(context).getAppList(1));

        View bottomDiv=findViewById(context.getResources().getIdentifier("priv_useapp_bottom_divider", "id", packageName));
        if(bottomDiv!=null){
            if(adapter.getCount()>0){
                bottomDiv.setVisibility(View.GONE);
            }else{
                bottomDiv.setVisibility(View.GONE);
            }
        }
        // More than one cell shows the grid and puts the illustration_tab background on the title.
        // Zero or one cell shows the empty panel, gives the title the home_title_bg color and
        // leaves delete mode. For example, a count of 1 takes the empty branch.
        if (adapter.getCount()>1) {
            noAppsView.setVisibility(View.GONE);
            useAppLayout.setVisibility(View.VISIBLE);
            layoutId = getResources().getIdentifier("illustration_tab", "drawable", packageName);
            Versioning.setBackgroundDrawable(layoutId, titleView, getResources());

        } else { // 如果 没有空余 网格，则显示空白

            noAppsView.setVisibility(View.VISIBLE);

            titleView.setBackgroundColor(getResources().getColor(getResources().getIdentifier("home_title_bg","color",getPackageName())));
            useAppLayout.setVisibility(View.GONE);

            // The adapter's delete icons are cleared only when delete mode was on, but
            // setDeleteMode(false) resets the grid and the scroll view in either case.
            if (deleteMode) { // 隐藏 图标 删除图标
                adapter.setIsDelete(false);
            }
            setDeleteMode(false);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's receiver is unregistered and the adapter detached only when the grid was
        // built.
        if (gridView != null) {
            if (adapter != null) {
                unregisterReceiver(adapter.receiver);
            }
            gridView.setAdapter(null);
        }
        unregisterReceiver(receiver);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // In delete mode, back is consumed and broadcasts the package name plus ".action.dele"
        // instead of finishing the screen.
        if (KeyEvent.KEYCODE_BACK == keyCode && deleteMode) {
            sendBroadcast(new Intent(getPackageName() + ".action.dele"));
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Drops any pending setup message and posts a new one, so a new intent runs receiver
        // registration and grid setup again.
        handler.removeMessages(1);
        Message message=handler.obtainMessage(1);
        message.arg1=1;
        handler.sendMessageDelayed(message,0);


    }

    // 数据 适配器 通知 数值改变
    @Override
    public void onDataChanged() {
        // setPackage limits delivery to this app, and the action extra "deleteUseAPP" tells
        // receivers what changed.
        Intent intent = new Intent("com.galtenor.kxqp.action.init.finish");
        intent.putExtra("action", "deleteUseAPP");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void setDeleteMode(boolean delete)
    {
        // Stores the static flag, passes it to the grid only when the grid is a MyGridView, and
        // always passes it to the scroll view.
        deleteMode = delete;
        if (gridView instanceof MyGridView)
        {
            ((MyGridView) gridView).setDeleState(delete);
        }
        scrollView.setDeleState(delete);

    }
    /**
     * Holds the style suffix that was in effect before this screen resumed.
     */
    String pendingTag;

    @Override
    protected void onPause() {
        super.onPause();
        if (!TextUtils.isEmpty(pendingTag)) {
            StyleUtils.setStyleSuffix(pendingTag);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Saves the current suffix and clears it while this screen is visible; onPause puts it
        // back only when it is non-empty.
        pendingTag = StyleUtils.getStyleSuffix();
        StyleUtils.setStyleSuffix("");

        if (adapter != null) {
            // The icon animator, when there is one, is asked to schedule its dismissal both on
            // resume and on stop.
            AppShortcutAnimator animator = adapter.getIconAnimation();
            if (animator != null) {
                animator.scheduleDismiss();
            }
        }
        // loadingGames stays true until case 6 finishes, so repeated resumes do not queue a second
        // startup.
        if (!GameUtil.isEnabled() && !loadingGames) {
            loadingGames = true;
            handler.removeMessages(6);
            handler.sendEmptyMessageDelayed(6, 10);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adapter != null) {
            AppShortcutAnimator animator = adapter.getIconAnimation();
            if (animator != null) {
                animator.scheduleDismiss();
            }
        }
    }

}
