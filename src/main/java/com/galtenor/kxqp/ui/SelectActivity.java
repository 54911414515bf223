/*
 * Chooser screen for one package, named by the pkg extra. It shows that app's label and icon
 * twice, once as the original entry and once as a clone entry with a suffix, along with a settings
 * icon. initViews binds these views by resource name and posts message 0, which loads the app list
 * from VersionManager 100 ms later. Clicks are routed by matching view ids against viewIds:
 * settings starts the show_fold action, the original entry only closes the screen, and the clone
 * entry starts the matching stored app through PlatSdk and then closes.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.cloneapp.AppInfo;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.VersionManager;

import java.util.List;

public class SelectActivity extends Activity {
	
	private static String TAG = "SelectActivity";
    private static boolean launched = false;
    
	private String pkg;
	private View cloneAppLayout;
	private View originAppLayout;
	private Context context;
	
	private TextView originName;
	private ImageView originIcon;
	
	private TextView cloneName;
	private ImageView cloneIcon;
	private ImageView settingsIcon;
	
	/**
	 * Slot 0 is settings, slot 1 the original entry and slot 2 the clone entry; a slot stays 0
	 * when its view id is not found.
	 */
	private int[] viewIds = new int[3];

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Fills apps, which findSelectedApp searches; until this runs, a clone click finds no
			// app.
			case 0: {
				VersionManager manager = VersionManager.getInstance();
				manager.setContext(context);
				apps = manager.listAllApps(false);
				if(apps != null && apps.size() > 0){
					
				}
			}
				break;
			case 1: {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				initViews();
			}
				break;
			}
		};
	};
	
	private View.OnClickListener finishListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            openMainScreen();
        	SelectActivity.this.finish();
        }
    };
    
    private void initViews(){
    	// Removing the pending message first leaves only one list load queued when onNewIntent
    	// calls initViews again.
    	handler.removeMessages(0);
    	Message message = handler.obtainMessage(0);
    	handler.sendMessageDelayed(message, 100);
    	
    	String packages = context.getPackageName();
    	int settingsId = getResources().getIdentifier("setting_main", 
    			"id", packages);
    	if(settingsId != 0){
    		viewIds[0] = settingsId;
    		settingsIcon = (ImageView) findViewById(settingsId);
    		int iconId = getResources().getIdentifier("ic_set_main", 
    				"drawable", packages);
    		if(iconId != 0){
    			Drawable drawable = getResources().getDrawable(iconId);
    			settingsIcon.setImageDrawable(drawable);
    		}
    		settingsIcon.setOnClickListener(clickListener);
    	}
    	
    	final int originAppId = getResources().getIdentifier("origin_app_layout", 
    			"id", packages);
    	PackageManager pm = getPackageManager();
    	String appName = null;
    	PackageInfo packageInfo = null;
    	Drawable logoDrawable = null;
    	// appName is assigned before the icon step, so it keeps the label even if that step
    	// throws; any exception in this block leaves logoDrawable null.
    	try{
	    	 ApplicationInfo applicationInfo = pm.getApplicationInfo(pkg, 0);
	    	 appName = applicationInfo.loadLabel(pm).toString();
	    	logoDrawable = packageInfo.applicationInfo.loadIcon(pm);
    	}catch(Exception e){
    		logoDrawable = null;
    	}
    	// The icon that is displayed comes from this getPackageInfo lookup. If it fails,
    	// logoDrawable stays null and both image views are given a null drawable.
    	try{
    		packageInfo = pm.getPackageInfo(pkg, 0);
        	logoDrawable = packageInfo.applicationInfo.loadIcon(pm);
    	}catch(Exception e){
    		
    	}
    	if(originAppId != 0){
    		viewIds[1] = originAppId;
    		originAppLayout = findViewById(originAppId);
    		originAppLayout.setOnClickListener(clickListener);
    		int originIconId = getResources().getIdentifier("origin_app_icon", 
    				"id", packages);
    		originIcon = (ImageView) findViewById(originIconId);
        	originIcon.setImageDrawable(logoDrawable);
        	
        	int originNameId = getResources().getIdentifier("origin_app_name", 
        			"id", packages);
        	originName = (TextView) findViewById(originNameId);
        	originName.setText(appName);
    	}
    	
    	final int cloneAppId = getResources().getIdentifier("clone_app_layout", 
    			"id", packages);
    	if(cloneAppId != 0){
    		viewIds[2] = cloneAppId;
	    	cloneAppLayout = findViewById(cloneAppId);
	    	cloneAppLayout.setOnClickListener(clickListener);
	    	
	    	int cloneIconId = getResources().getIdentifier("clone_app_icon", 
  				 "id", packages);
	    	 cloneIcon = (ImageView) findViewById(cloneIconId);
	    	 cloneIcon.setImageDrawable(logoDrawable);
	    	 
	    	int cloneNameId = getResources().getIdentifier("clone_app_name", 
	    				 "id", packages);
	    	cloneName = (TextView) findViewById(cloneNameId);
	    	int resourceId = context.getResources().getIdentifier("mate", "string", packages);
	    	String mate = "";
	    	if(resourceId != 0){
	    		mate = context.getResources().getString(resourceId);
	    	}
	    	// The suffix is empty when the mate string is missing. If the label lookup failed,
	    	// appName is null and Java string concatenation produces the text "null" followed by
	    	// the suffix.
	    	cloneName.setText(appName + mate);
    	}
    	
    }
    
    private View.OnClickListener clickListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if(id == viewIds[0]){	
				Intent intent = new Intent("show_fold");
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            view.getContext().startActivity(intent);
			}else if(id == viewIds[1]){
				SelectActivity.this.finish();
			}else if(id == viewIds[2]){
				// Looks for the entry whose gameLib equals pkg. When the list has not loaded yet,
				// the result is null and nothing is started, but the screen still closes.
				AppInfo appInfo = findSelectedApp();
				if(appInfo != null){
					PlatSdk.getInstance().startAppAsync(context, appInfo.savePath, null);
				}
				SelectActivity.this.finish();
			}
		}
	};
    
    List<AppInfo> apps;
	private AppInfo findSelectedApp() {
		if(apps != null){
			for(AppInfo appInfo : apps){
				if (appInfo.gameLib.equals(pkg)){
					return appInfo;
				}
			}
		}
		return null;
	}
    
    private void openMainScreen() {
    	final Intent intent;
        // Reads AllorHalf, default true, from the "platform" preferences, using MODE_MULTI_PROCESS
        // on API 11 and above. When it is false, GameCenterActivity opens and receives this
        // intent's TYPE extra, or 0 if the extra is absent; otherwise MainActivity opens.
        if (!(getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getBoolean("AllorHalf", true))) {
            intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.platforms.GameCenterActivity"));
            intent.putExtra("TYPE", getIntent().getIntExtra("TYPE", 0));
        }else{
            intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.ui.MainActivity"));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	     pkg = getIntent().getStringExtra("pkg");
	     
	     String packages = context.getPackageName();
	     int rootId = getResources().getIdentifier("select_activity",
	    		 "layout", packages);
	     setContentView(rootId);
	     
	     initViews();
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the package, rebuilds the views and queues the list load again.
        pkg = intent.getStringExtra("pkg");
        initViews();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the home screen and then still passes the key to the default handling.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){ 
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
