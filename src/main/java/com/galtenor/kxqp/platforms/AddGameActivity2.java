/*
 * Shows a checkable list of installed apps, so the user can pick packages to add, and broadcasts
 * the picked names when the bottom confirm bar is tapped. onResume posts message 0 to uiHandler,
 * which starts a worker thread. If the cache config file exists, that thread builds cacheEntries
 * and cacheIndex and scans for newly installed apps; otherwise it tries to fill cacheMap from the
 * file. refreshAppList then rebuilds installedMap from the apps already added through
 * VersionManager and refills hotList and installedList, and message 2 attaches or refreshes the
 * adapter on the main thread. Because those lists are shared with the worker thread, the adapter
 * reports zero rows while refreshing or rebuildingList is set, and message 4 publishes partial
 * counts through listCount.
 */
package com.galtenor.kxqp.platforms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.cloneapp.AppComparator;
import com.galtenor.cloneapp.AppInfo;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PinyinHelper;
import com.galtenor.cloneapp.ResourcesProvider;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.sdk.EventReporter2;
import com.galtenor.kxqp.swipe.AddAnimView;
import com.galtenor.kxqp.swipe.CacheEntry;
import com.galtenor.kxqp.swipe.GameListManager;
import com.galtenor.kxqp.swipe.SwipeView;
import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.ui.common.ViewUtils;
import com.galtenor.kxqp.util.AppInfoUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Activity whose list rows are the hotList entries followed by the installedList entries; checking
 * a row records its package in selectedPackages.
 */
public class AddGameActivity2 extends Activity {
	/**
	 * 不在列表中显示的包
	 */
	private String[] firstPackages;

	/**
	 * Walked first by both list loaders, and matched by isGamePackage, before the general pass
	 * over all installed or cached apps.
	 */
	public static final String[] gamePackages = GameListManager.CHAT_PACKAGES;

	/**
	 * Exact package names that isExcluded drops from the general section.
	 */
	public static final String[] excludedPackages = { "com.google.android.gms",
			"com.qihoo360.mobilesafe"};
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Static, so that a second instance of this activity does not start a second scan while the
	 * scanInstalledApps thread is still running; the thread sets it on entry and clears it on
	 * exit.
	 */
	private static boolean scanningCache = false;
	
	private final static String LOG_TAG = "AddGameActivity2";
	/** 手机中已安装的可游戏程序列表 */
	private List<AppInfo> installedList = new ArrayList<AppInfo>();

	/**
	 * Maps each package already added through VersionManager to its AppInfo; this app's own
	 * package is stored with a null value so that every loader skips it. Rebuilt on every
	 * refreshAppList call.
	 */
	private Map<String, AppInfo> installedMap = new HashMap<String, AppInfo>();

	
	/** 热门应用列表 */
	private List<AppInfo> hotList = new ArrayList<AppInfo>();

	/** 列表数据适配器 */
	private GameListAdapter listAdapter = new GameListAdapter();
	
	/**
	 * Packages that resolve the SMS, wireless-settings or dial intents; isSystemHandler reads it,
	 * and together with FLAG_SYSTEM it hides those apps.
	 */
	private Map<String, Boolean> systemHandlers = new HashMap<String, Boolean>();

	/**
	 * Lets only one loadCacheData worker run at a time; the worker clears it after posting message
	 * 2.
	 */
	private boolean cacheLoading = false;
	/** 缓存文件是否存在 */
	private boolean hasCacheFile;
	
	/**
	 * Package name to CacheEntry, filled by loadCacheFile; loadInstalledApps takes labels,
	 * versions and icon files from it before asking PackageManager.
	 */
	private Map<String, CacheEntry> cacheMap = new HashMap<String, CacheEntry>();

	/**
	 * Both animations are loaded lazily by checkChangeListener the first time the bar is shown or
	 * hidden, then reused.
	 */
	private Animation showAnimation;
	private Animation hideAnimation;

	/**
	 * initReceiver acts on the init-finish broadcast only while this is true, and clears it when
	 * it does.
	 */
	private boolean receiverPending = false;
	/** 是否正在刷新程序列表 */
	private boolean refreshing = false;
	/** Set while loadInstalledApps rebuilds the shared lists. */
	private volatile boolean rebuildingList = false;

	/** 标题栏 */
	private ImageView backImage;
	private TextView backText;
	/**
	 * Text inside noAppLayout; both stay null when the layout has no add_game_no_apk_text id, so
	 * every use null-checks noAppLayout.
	 */
	private TextView noAppText;
	
	private View noAppLayout;

	/**
	 * The list bound to listAdapter; until the first load finishes it has no adapter, which is how
	 * handlers decide between setAdapter and notifyDataSetChanged.
	 */
	private ListView lv;
	/** 是否需要读取默认版本 */
	private boolean needInit = true;

	/** 加载中控件 */
	private ProgressBar loadingBar;
	/**
	 * Default version read from VersionManager once, after the first load completes in this
	 * instance.
	 */
	private int gameProcessId = -1;
	
	private Dialog dialog = null; 

	/**
	 * When positive, the adapter's getCount returns this partial count instead of the list sizes;
	 * message 4 sets it and message 2 resets it to 0.
	 */
	private int listCount = 0;
	/**
	 * Set by message 2 once a load completes. onResume clears it instead of reloading, so the
	 * first resume after a finished load skips one reload and the next resume reloads.
	 */
	public boolean finished = false;
	private LinearLayout mainLayout;
	private View listLayout;
	/**
	 * Fetched lazily by createAppInfo and getView, which both run before any other code assigns
	 * it.
	 */
	private PackageManager packageManager;
	/**
	 * Package names from the DEFAULTRECOMM extra, read only when addOtherRecomm is true; loaders
	 * leave these packages out, and isPreselected checks them when firstPackages is null.
	 */
	private ArrayList<String> recommendList;
	/**
	 * Notified through onLoadFinished when message 2 arrives, but only if it is non-null.
	 */
	private AddAnimView refreshListener;
	private Toast toast;
	private long startTime;
	/**
	 * Orders installedList at the end of loadInstalledApps and when that loader aborts; hotList
	 * keeps insertion order.
	 */
	private AppComparator appComparator;
	/**
	 * Converts app names to pinyin so that each entry gets a first-letter section key.
	 */
	private PinyinHelper pinyinHelper;

	private boolean addOtherRecommend = false;
	
	/**
	 * Checked packages only; the values are always true, and submitSelected reads just the keys.
	 */
	private Map<String, Boolean> selectedPackages = new HashMap<String, Boolean>();
	/**
	 * True when the intent carries first_pkgs; onResume and onDestroy then skip their SwipeView
	 * calls.
	 */
	private boolean fromFirstStart = false;
	//cache
	private ArrayList<CacheEntry> cacheEntries;
	/**
	 * Package name to position in cacheEntries. loadQueriedApps uses it to look up game packages,
	 * and scanInstalledApps skips packages already in it.
	 */
	private HashMap<String, Integer> cacheIndex;
	VersionManager cacheManager;
	
	/**
	 * 是否退出
	 */
	private boolean exitRequested = false;

	/** 数据处理主线程 */
	private Handler uiHandler = new Handler() {

		// Every list and view update runs here on the main thread; worker threads only post the
		// codes 0 to 6 handled below.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				
			// Starts a load; loadCacheData itself ignores the request while another load is still
			// running.
			case 0:
				loadCacheData();
				
				break;
			// Marking refreshing first makes the adapter report zero rows while refreshAppList
			// clears and refills the lists on the new thread.
			case 1:
				refreshing = true;
				// 后台刷新列表，完成后通知主线程
				new Thread() {
					public void run() {
						refreshAppList();
						uiHandler.sendEmptyMessage(2);
					}
				}.start();
				if (noAppLayout != null) {
					noAppLayout.setVisibility(installedList.size() == 0 ? View.VISIBLE : View.GONE);
				}
				// arg1 0 selects the add_success string and any other value selects add_fail.
				int resId = getResources().getIdentifier(msg.arg1 == 0 ? "add_success" : "add_fail", "string", getPackageName());
				getResources().getString(resId);
				if (toast != null) {
					toast.cancel();
				}
				// A successful add is announced with the action <package>+actionSuffix and a type
				// of STATUS_DOWNLOADING.
				if (msg.arg1 == 0) {
					Intent intent = new Intent(getPackageName()+ VersionManager.actionSuffix);
					intent.putExtra("type", VersionManager.STATUS_DOWNLOADING);
					sendBroadcast(intent);
				}
				break;
			case 2:
				// Resetting the partial count makes getCount fall back to the full sizes of
				// hotList and installedList.
				listCount = 0;
				loadingBar.setVisibility(View.GONE);
				if (listLayout != null) {
					listLayout.setVisibility(View.VISIBLE);
				}
				
				if (noAppLayout != null) {
					noAppLayout.setVisibility(installedList.size()+hotList.size() == 0 ? View.VISIBLE:View.GONE);
				}
				// The adapter is attached or notified only after refreshing has been cleared,
				// because until then getCount would still return 0.
				if (refreshing == false) {
					if (lv.getAdapter() != null) {
						listAdapter.notifyDataSetChanged();
					} else {
						lv.setAdapter(listAdapter);
					}
				}
				if (refreshListener != null) {
					refreshListener.onLoadFinished();
				}
				finished = true;
				break;
			// Polls every 10 seconds while the recorded game process is alive; once it is gone, or
			// no package was given, a refresh is scheduled through message 1 after 500 ms.
			case 3:
				if (msg.obj != null && isGameProcessRunning((String) msg.obj)) {
					Message newMsg = uiHandler.obtainMessage(3);
					newMsg.obj = msg.obj;
					// 10秒
					uiHandler.sendMessageDelayed(newMsg, 10 * 1000);
				} else {
					uiHandler.sendEmptyMessageDelayed(1, 500);
				}
				break;
			// Progress from a loader: a positive arg1 is the number of rows to show and lets
			// getCount work again by clearing refreshing; arg1 0 comes from an aborted
			// loadInstalledApps, so both lists are emptied.
			case 4:
				listCount = msg.arg1;
				if (msg.arg1 > 0) {
					refreshing = false;
				} else {
					installedList.clear();
					hotList.clear();
				}
				if (listLayout != null) {
					listLayout.setVisibility(View.VISIBLE);
				}
				if (lv.getAdapter() != null) {
					listAdapter.notifyDataSetChanged();
				} else {
					// The spinner is hidden only when the adapter is attached for the first time.
					loadingBar.setVisibility(View.GONE);
					lv.setAdapter(listAdapter);
				}
				break;
			case 5:
				String text = (String) msg.obj;
				if (text != null) {
					Toast.makeText(AddGameActivity2.this, text, 500).show();
				}
				break;
			// Broadcasts one package in the same pkg-extra format that submitSelected uses for
			// several.
			case 6:
				String packageName = (String) msg.obj;
				Intent intent = new Intent(getPackageName()+".addapp");
				intent.putExtra("pkg", packageName);
				sendBroadcast(intent);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Every getIdentifier lookup by name in this class goes through this override, so layouts,
	 * strings and drawables resolve against the platform resources.
	 */
	@Override
	public Resources getResources() {
		return ResourcesProvider.getPlatformResources(this);
	}
	
	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the launch extras, inflates the layout by name and wires the views and the
		// receiver; the list stays hidden until the first load posts message 2 or 4.
		EventReporter2.uploadStatic(this.getApplicationContext(),  "460", "app_add_f000", "1");
		startTime = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, because the platform rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		needInit = true;
		exitRequested = false;
		// Comma-separated package names, so "a.b,c.d" gives two entries; these packages are left
		// out of both lists and count as preselected.
		String first_pkgs = getIntent().getStringExtra("first_pkgs");
		if (first_pkgs != null) {
			firstPackages = first_pkgs.split(",");
			fromFirstStart = true;
		} else {
			fromFirstStart = false;
		}

		pinyinHelper = PinyinHelper.getInstance();
		appComparator = new AppComparator();
		String packageName = this.getPackageName();
		int layout_id = getResources().getIdentifier("add_game_main", "layout", packageName);
		setContentView(layout_id);
		initViews();
		bindListeners();

		// listLayout is optional, so a null check guards it.
		if (listLayout != null) {
			listLayout.setVisibility(View.GONE);
		}
		addOtherRecommend = getIntent().getBooleanExtra("addOtherRecomm", false);
		if (addOtherRecommend) {
			recommendList = this.getIntent().getStringArrayListExtra("DEFAULTRECOMM");
		}
		
        // Registered here and unregistered in onDestroy; the broadcasts it receives can schedule a
        // list refresh.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galtenor.kxqp.action.init.finish");
        filter.addAction("com.galtenor.kxqp.action.update.cacheap");
        this.registerReceiver(initReceiver, filter);

        // The confirm bar starts hidden and checkChangeListener shows it; tapping it broadcasts
        // the selection and closes the activity.
        bottomBarAfter = this.findViewById(getResources().getIdentifier("first_start_ok_after", "id", getPackageName()));
        bottomBar = this.findViewById(getResources().getIdentifier("first_start_ok", "id", getPackageName()));
        bottomBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitSelected();
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(initReceiver);
		// Swipe mode is restored only when this screen was not opened from the first-start flow.
		if (!fromFirstStart) {
			SwipeView.setSwipeView(true);
		}
		fromFirstStart = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the flag that makes a running loadInstalledApps stop at its next check; the key
		// still goes to super, so the activity closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { // 拦截BACK键
			exitRequested = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// finished is cleared instead of reloading, which lets the resume right after a completed
		// load keep the current list.
		if (finished) {
			finished = false;
		} else {
			// Dropping any queued load message first leaves at most one message 0 pending.
			uiHandler.removeMessages(0);
			uiHandler.sendEmptyMessageDelayed(0,0);
		}
		if (!fromFirstStart) {
			SwipeView.startSplashService(this, false);
		}
	}

	/**
	 * Builds a row for one cached entry, or returns null when the package is already added and
	 * still usable, or is no longer installed. Cached label and icon are used when both exist;
	 * otherwise every field comes from PackageInfo. For example, a cached label with a missing
	 * icon file means label, version and icon are all reloaded.
	 */
	private AppInfo createAppInfo(CacheEntry item) {
		AppInfo appInfo = null;
		String path = GameUtil.getIntance().getInstalledApkPath(item.packageName);
		// Because && binds tighter than ||, this reads: not yet added, or added with a non-null
		// entry that has gameType 4 or has cid 0 and a savePath that is null or points to a
		// missing file. The own-package key maps to null, so it always fails this test.
		if (!installedMap.containsKey(item.packageName)
				|| installedMap.get(item.packageName) != null
				&& (installedMap.get(item.packageName).gameType == 4
				|| installedMap.get(item.packageName).cid == 0
				&& (installedMap.get(item.packageName).savePath == null
				|| installedMap.get(item.packageName).savePath != null
				&& !new File(installedMap.get(item.packageName).savePath).exists()))) {
			String label = item.label;
			String pkgName = item.packageName;
			String versionName = item.versionName;
			int versionCode = item.versionCode;
			Drawable icon = null;
			String iconPath = item.iconPath;
			if (iconPath != null && new File(iconPath).exists()) {
				Bitmap bm = BitmapFactory.decodeFile(iconPath);
				if (bm != null) {
					icon = new BitmapDrawable(getResources(), bm);
				}
			}
			if (packageManager == null) {
				packageManager = getPackageManager();
			}
			PackageInfo pi = null;
			try {
				pi = packageManager.getPackageInfo(item.packageName, 0);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
				return appInfo;
			}
			// With PackageInfo available, a missing icon or label replaces all the cached fields,
			// so that label, version and icon come from one source.
			if (!((icon != null && label != null) || pi == null)) {
				label = pi.applicationInfo.loadLabel(packageManager).toString();
				pkgName = pi.packageName;
				versionName = pi.versionName;
				versionCode = pi.versionCode;
				icon = pi.applicationInfo.loadIcon(packageManager);
			}
			if (cacheManager == null) {
				cacheManager = VersionManager.getInstance();
				cacheManager.setContext(this);
			}
			// The id is the decimal String.hashCode of label plus package name, so it can be
			// negative, as in "-12345".
			appInfo = new AppInfo("" + (label + pkgName).hashCode(), versionName, "0", label, pkgName, 5, 1, 0, 1);
			appInfo.versionCode = "" + versionCode;
			appInfo.icon = icon;
			appInfo.status = 1;
			appInfo.iconPath = cacheManager.getIconPath(appInfo);
			appInfo.dmd5 = "";
			appInfo.omd5 = "";
			appInfo.nmd5 = "";
			appInfo.orderIndex = 0;
			appInfo.autodl = false;
			appInfo.forceUpdate = "0";
			appInfo.size = 0;
			// Added rows remember the installed APK path that GameUtil reports for the package.
			appInfo.savePath = path;
			appInfo.cid = 0;
			appInfo.sid = 0;
			appInfo.patch = false;
			appInfo.notifyTitle = "";
			appInfo.notifyMsg = "";
			appInfo.netType = 1;
			appInfo.level = "1";
			appInfo.time = null;
			if (appInfo != null) {
				// The section letter comes from the cache entry, not from the pinyin conversion
				// that loadInstalledApps uses.
				appInfo.setSortLetters(item.getSection());
			}
		}
		return appInfo;
	}
	
	/**
	 * With check true only an exact match with a gamePackages entry counts; with check false a
	 * name that contains an entry also counts, so "x.y.z.lite" matches an entry "x.y.z".
	 */
	private boolean isGamePackage(String packageName, boolean check) {
		if (packageName != null) {
			for (int i = 0; i < gamePackages.length; i++) {
				if ((!check && packageName.contains(gamePackages[i])) || (packageName.equals(gamePackages[i]))) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 加载缓存数据
	 */
	private void loadCacheData() {
		// The flag is set before the thread starts and cleared by that thread, so calls made in
		// between do nothing.
		if (!cacheLoading) {
			if (cacheManager == null) {
				cacheManager = VersionManager.getInstance();
				cacheManager.setContext(this);
			}
			cacheLoading = true;
			new Thread() {
				public void run() {
					// The config path is always relative to VersionManager's resource base
					// directory; loadCacheFile and loadCacheIndex build the same path.
					String cachePath = cacheManager.getResBaseDir() + "game_res/3rd/config/cache_list.config";
					File file = new File(cachePath);
					hasCacheFile = file.exists();
				
					// With the file present, the index comes from it and a background scan adds
					// apps missing from it; without the file, loadCacheFile runs and
					// refreshAppList later takes the loadInstalledApps route.
					if (hasCacheFile) {
						loadCacheIndex();
						// The scan runs on its own thread, so refreshAppList below uses the index
						// as loaded now and scanned apps appear on a later load.
						if (!scanningCache) {
							scanInstalledApps();
						}
					} else {
						loadCacheFile();
					}
					//处理缓存信息
					refreshAppList();
					// Posted after refreshAppList returns, so message 2 always sees fully rebuilt
					// lists.
					uiHandler.sendEmptyMessage(2);
					cacheLoading = false;
					// needInit is reset to true in onCreate, so the default version is read once
					// for each new activity instance.
					if (needInit) {
						cacheManager = VersionManager.getInstance();
						cacheManager.setContext(AddGameActivity2.this);
						gameProcessId = cacheManager.getDefaultVersion();
						needInit = false;
					}
				}
			}.start();
		}
	}
	
	
	
	/**
	 * Background pass that lists installed apps, skips those already in cacheIndex and whitelisted
	 * system apps, and keeps only launchable ones. For each new app it saves the icon as a PNG
	 * under game_res/3rd/icon/<package>.png in the external app directory and builds a CacheEntry.
	 * Everything new is serialized as XML and appended to the cache in one call.
	 * collectResolvedPackages and release bracket the loop that uses isWhitelisted.
	 */
	private void scanInstalledApps() {
		new Thread() {
			public void run() {
				scanningCache = true;
				GameListManager.collectResolvedPackages(AddGameActivity2.this);
				PackageManager pm = getPackageManager();
				List<ApplicationInfo>appList = null;
				
				try {
					// If the query throws, appList stays null, the length below is 0 and nothing
					// new is cached.
					appList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
				} catch (Exception e) {

				}
				int length = appList != null ? appList.size() : 0;
				ArrayList<CacheEntry> list = null;
				for (int i = 0; i < length; i++) {
					// Failures are caught for each package, so one unreadable package does not end
					// the scan.
					try {
						ApplicationInfo applicationInfo = null;
						if (appList != null && appList.size() >0) {
							applicationInfo = appList.get(i);
						}
						if (cacheIndex != null && cacheIndex.containsKey(applicationInfo.packageName)) {
							continue;
						}
						// Whitelisted packages are skipped only when they are also system apps.
						if (GameListManager.isWhitelisted(applicationInfo.packageName) && (applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM) != 0) {
							continue;
						}
						// Apps with no launcher intent are never cached.
						Intent intent = pm.getLaunchIntentForPackage(applicationInfo.packageName);
						if (intent != null) {
							PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName, 0);
							String pkgName = packageInfo.packageName;
							String versionName = packageInfo.versionName;
							int versionCode = packageInfo.versionCode;
							Drawable icon = null;
							String label = applicationInfo.loadLabel(pm).toString();
							icon = packageInfo.applicationInfo.loadIcon(pm);
							String iconFile = cacheManager.getExternalAppDir() + "game_res/3rd/icon/"
									+ pkgName + ".png";
							Bitmap bitmap = GameUtil.drawableToBitmap(icon);
							GameUtil.saveBitmap(bitmap, iconFile);
							if (list == null) {
								list = new ArrayList<CacheEntry>();
							}
							CacheEntry item = new CacheEntry(pkgName, label, versionCode, versionName, iconFile, applicationInfo.flags);
							list.add(item);
						}
					} catch (Exception e) {
						
					}
				}
				// The cache is written only when at least one new launchable app was found.
				if (list != null && list.size()>0) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < list.size(); i++) {
						sb.append(CacheEntry.toXml(list.get(i)));
					}
					Log.v(LOG_TAG, sb.toString());
					// All new entries are appended in one call, each serialized by
					// CacheEntry.toXml.
					cacheManager.addCacheAppInfo(sb.toString());
				}
				GameListManager.release();
				scanningCache = false;
			}
		}.start();
	}
	/**
	 * Preselected and recommended are the same test; see isPreselected.
	 */
	private boolean isRecommended(String pkg) {
		return isPreselected(pkg);
	}
	
	/**
	 * 刷新应用列表
	 */
	private synchronized void refreshAppList() {
		// synchronized keeps the message-1 thread and the loadCacheData thread from rebuilding the
		// shared lists at the same time. The own-package key is added with a null value so every
		// loader treats it as already added.
		installedMap.clear();
		VersionManager curManager = VersionManager.getInstance();
		curManager.setContext(AddGameActivity2.this);
		List<AppInfo>list = curManager.listAllApps(false);
		installedMap.put(getPackageName(), null);
		for (AppInfo info: list) {
			installedMap.put(info.gameLib, info);
		}
		// The cache-index route needs loadCacheIndex to have filled cacheEntries and cacheIndex
		// first, which loadCacheData does when the file exists.
		if (hasCacheFile) {
			loadQueriedApps();
		} else {
			loadInstalledApps();
		}
	}
	
	/**
	 * True for packages that handle SMS, wireless settings or dialing, and for names ending in
	 * ".stk", ".stk1" or ".stk2"; null or empty names give false. Callers also require FLAG_SYSTEM
	 * before hiding an app.
	 */
	private boolean isSystemHandler(String pkgName) {
		return pkgName != null && pkgName.length() != 0
				&& (systemHandlers.get(pkgName) != null
				|| pkgName.endsWith(".stk") || pkgName.endsWith(".stk1")
				|| pkgName.endsWith(".stk2"));
	}

	/**
	 * Route used without a cache index. The first pass adds installed packages from gamePackages,
	 * the second walks every installed app, and the map has keeps a package from being added twice
	 * across the passes. The run stops early on a back press or when a newer refresh starts.
	 */
	private void loadInstalledApps() {
		PackageManager pm = getPackageManager();
		// Snapshot of refreshing at entry: if refreshing becomes true later while it was false
		// here, a newer refresh has started, so this run sorts, posts message 4 with arg1 0 and
		// stops.
		boolean curRefreshing = refreshing;
		List<ApplicationInfo> appList = null;
		try {
			appList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (Exception e2) {

		}
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			List<ResolveInfo>infoList = pm.queryIntentActivities(intent , 0);
			
			// SMS viewers are queried first; if none resolve, the SENDTO handlers take their
			// place.
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			infoList = pm.queryIntentActivities(smsIntent , 0);
			if (infoList == null || infoList.size() == 0) {
				smsIntent = new Intent(Intent.ACTION_SENDTO);
				infoList = pm.queryIntentActivities(smsIntent , 0);
			}
			for (int i = 0; i < infoList.size(); i++) {
				ResolveInfo info = infoList.get(i);
				systemHandlers.put(info.activityInfo.packageName, true);
			}
			
			Intent wifiIntent = new Intent("android.settings.WIRELESS_SETTINGS");
			infoList = pm.queryIntentActivities(wifiIntent , 0);
			for (int i = 0; i < infoList.size(); i++) {
				ResolveInfo info = infoList.get(i);
				systemHandlers.put(info.activityInfo.packageName, true);
			}
			
			Intent phoneIntent  = new Intent(Intent.ACTION_DIAL);
			infoList = pm.queryIntentActivities(phoneIntent , 0);
			for (int i = 0; i < infoList.size(); i++) {
				ResolveInfo info = infoList.get(i);
				systemHandlers.put(info.activityInfo.packageName, true);
			}
		} catch (Exception e) {

		}
		try {
			// While this is set, getCount returns 0, so the list never reads the lists while they
			// are being cleared and refilled.
			rebuildingList = true;
			installedList.clear();
			hotList.clear();
			VersionManager m = VersionManager.getInstance();
			m.setContext(this);
			// Without the installed-apps list, the second pass falls back to walking gamePackages
			// and looks each one up through getApplicationInfo.
			int length = appList != null && appList.size() >0 ? appList.size() : gamePackages.length;
			HashMap<String,String> has = new HashMap<String,String>();
			for (int i = 0; i < gamePackages.length; i++) {
				if (exitRequested) {
					break;
				}
				if (!curRefreshing && refreshing) {
					Collections.sort(installedList, appComparator);
					uiHandler.removeMessages(4);
					Message msg = uiHandler.obtainMessage(4);
					msg.arg1 = 0;
					uiHandler.sendMessage(msg);
					break;
				}
				// Packages filtered out by the appsConfig whitelist, or already seen in this pass,
				// or already added, are skipped before any lookup.
				if (!isAllowedByConfig(gamePackages[i])) {
					continue;
				}
				if (has.containsKey(gamePackages[i])) {
					continue;
				}
				if(installedMap.containsKey(gamePackages[i])) {
					continue;
				}
				String label = null;
				String pkgName = null;
				String versionName = null;
				int versionCode = 0;
				Drawable icon = null;
				try {
					if (cacheMap.containsKey(gamePackages[i])) {
						CacheEntry item = cacheMap.get(gamePackages[i]);
						label = item.label;
						pkgName = item.packageName;
						versionName = item.versionName;
						versionCode = item.versionCode;
						String iconPath = item.iconPath;
						if (iconPath != null && new File(iconPath).exists()) {
							Bitmap bm = BitmapFactory.decodeFile(iconPath);
							if (bm != null) {
								icon = new BitmapDrawable(getResources(), bm);
							}
						}
					}
					// Throws NameNotFoundException for packages that are not installed; the catch
					// below skips them, so this pass lists only installed game packages.
					PackageInfo pi = pm.getPackageInfo(gamePackages[i], 0);
					if (icon == null || label == null) {
						if (pi != null) {
							label = pi.applicationInfo.loadLabel(pm).toString();
							pkgName = pi.packageName;
							versionName = pi.versionName;
							versionCode = pi.versionCode;
							if (hasCacheFile) {
								icon = pi.applicationInfo.loadIcon(pm);
							}
						}
						// With a cache file present, a package whose icon cannot be loaded is left
						// out.
						if (icon == null && hasCacheFile) {
							continue;
						}
						if (label == null) {
							continue;
						}
					}
					AppInfo appInfo = new AppInfo("" + (label + pkgName).hashCode(), versionName, "0", label, pkgName, 5, 1, 0, 1);
					appInfo.versionCode = "" + versionCode;
					appInfo.icon = icon;
					appInfo.status = 1;
					appInfo.iconPath = m.getIconPath(appInfo);
					appInfo.dmd5 = "";
					appInfo.omd5 = "";
					appInfo.nmd5 = "";
					appInfo.orderIndex = 0;
					appInfo.autodl = false;
					appInfo.forceUpdate = "0";
					appInfo.size = 0;
					appInfo.savePath = GameUtil.getIntance().getInstalledApkPath(pkgName);
					appInfo.cid = 0;
					appInfo.sid = 0;
					appInfo.patch = false;
					appInfo.notifyTitle = "";
					appInfo.notifyMsg = "";
					appInfo.netType = 1;
					appInfo.level = "1";
					appInfo.time = null;
					// Recorded before the recommendation check, so a recommended package is also
					// kept out of the second pass.
					has.put(pkgName, pkgName);
						
					boolean found = false;
					// Packages from the recommendation extra are kept out of this list.
					if (recommendList != null) {
						for (String pkg: recommendList) {
							if (appInfo.gameLib.equals(pkg)) {
								found = true;
								break;
							}
						}
					}
					if (found) {
						continue;
					}
					//pinyin
					String py = pinyinHelper.toPinyin(appInfo.gameName);
					// Only the first pinyin letter is kept, upper-cased: a name whose pinyin
					// starts with "z" gets "Z", and one that starts with a digit gets "#".
					py = py.substring(0, 1).toUpperCase();
					if (py.matches("[A-Z]")) {
						appInfo.setSortLetters(py.toUpperCase());
					} else {
						appInfo.setSortLetters("#");
					}
					boolean exists = false;
					// Packages passed in first_pkgs never get a row.
					if (firstPackages != null) {
						for (String pkg:firstPackages) {
							if (appInfo.gameLib.equals(pkg)) {
								exists = true;
							}
						}
					}
					if (!exists) {
						if (isRecommended(appInfo.gameLib)) {
							hotList.add(appInfo);
						} else {
							installedList.add(appInfo);
						}
					}
				} catch (Exception e) {
					
				}
			}
			// Second pass over every installed app, or over gamePackages when the installed list
			// is unavailable.
			for (int i = 0; i < length; i++) {
				if (exitRequested) {
					break;
				}
				if (!curRefreshing && refreshing) {
					Collections.sort(installedList, appComparator);
					uiHandler.removeMessages(4);
					Message msg = uiHandler.obtainMessage(4);
					msg.arg1 = 0;
					uiHandler.sendMessage(msg);
					break;
				}
				Drawable icon = null;
				String label = null;
				String pkgName = null;
				String versionName = null;
				int versionCode = 0;
				ApplicationInfo applicationInfo = null;
				try {
					if (appList != null && appList.size() > 0) {
						applicationInfo = appList.get(i);
					} else {
						applicationInfo = pm.getApplicationInfo(gamePackages[i], 0);
					}
					boolean found = false;
					if (recommendList != null) {
						for (String pkg: recommendList) {
							if (applicationInfo.packageName.equals(pkg)) {
								found = true;
								break;
							}
						}
					}
					if (found) {
						continue;
					}

					// Cached label, version and icon are preferred; PackageInfo fills what the
					// cache lacks.
					if (cacheMap.containsKey(applicationInfo.packageName)) {
						CacheEntry item = cacheMap.get(applicationInfo.packageName);
						label = item.label;
						pkgName = item.packageName;
						versionName = item.versionName;
						versionCode = item.versionCode;
						String iconPath = item.iconPath;
						if (iconPath != null && new File(iconPath).exists()) {
							Bitmap bm = BitmapFactory.decodeFile(iconPath);
							if (bm != null) {
								icon = new BitmapDrawable(getResources(), bm);
							}
						}
					}
					PackageInfo pi = pm.getPackageInfo(applicationInfo.packageName, 0);
					if (pi == null) {
						continue;
					}
					// System apps that handle SMS, settings or dialing, apps the config does not
					// allow, and excluded names are all dropped.
					if (isSystemHandler(applicationInfo.packageName) && (applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM) != 0) {
						continue;
					}
					if (!isAllowedByConfig(applicationInfo.packageName)) {
						continue;
					}
					if (isExcluded(applicationInfo.packageName)) {
						continue;
					}
					// Unless the cache supplied both a non-empty label and an icon, package name
					// and version come from PackageInfo; with no cache entry pkgName would
					// otherwise stay null.
					if (!((label != null && label.length() != 0) && icon != null)) {
						pkgName = pi.packageName;
						versionName=pi.versionName;
						versionCode=pi.versionCode;
					}
					GameUtil.getIntance().getInstalledApkPath(applicationInfo.packageName);
					if (has.containsKey(pkgName)) {
						continue;
					}
					// 已添加且安装包仍存在的应用不再显示
					if (installedMap.containsKey(pkgName)) {
						// The own package (null value) is always skipped. Entries with gameType 4
						// stay listed; other entries are skipped when cid is non-zero or their
						// saved APK file still exists.
						if (installedMap.get(pkgName) == null) {
							continue;
						}
						if (installedMap.get(pkgName).gameType != 4) {
							if (installedMap.get(pkgName).cid != 0) {
								continue;
							}
							if (installedMap.get(pkgName).savePath != null) {
								if (installedMap.get(pkgName).savePath == null) {
									continue;
								}
								if (new File(installedMap.get(pkgName).savePath).exists()) {
									continue;
								}
							}
						}
					}
					if (label == null || label.length() == 0) {
						label = applicationInfo.loadLabel(pm).toString();
					}
					// Without a cache file the icon stays null here, and getView loads it when the
					// row is first shown.
					if (icon == null && hasCacheFile) {
						icon = pi.applicationInfo.loadIcon(getPackageManager());
					}
					AppInfo appInfo = new AppInfo("" + (label + pkgName).hashCode(), versionName, "0", label, pkgName, 5, 1, 0, 1);
					appInfo.versionCode = "" + versionCode;
					appInfo.icon = icon;
					appInfo.status = 1;
					appInfo.iconPath = m.getIconPath(appInfo);
					appInfo.dmd5 = "";
					appInfo.omd5 = "";
					appInfo.nmd5 = "";
					appInfo.orderIndex = 0;
					appInfo.autodl = false;
					appInfo.forceUpdate = "0";
					appInfo.size = 0;
					appInfo.savePath = "";
					appInfo.cid = 0;
					appInfo.sid = 0;
					appInfo.patch = false;
					appInfo.notifyTitle = "";
					appInfo.notifyMsg = "";
					appInfo.netType = 1;
					appInfo.level = "1";
					appInfo.time = null;
					// Checked again after the per-package lookups, so a back press or a new
					// refresh stops the loop before another row is added.
					if (exitRequested) {
						break;
					}
					if (!curRefreshing && refreshing) {
						uiHandler.removeMessages(4);
						Collections.sort(installedList, appComparator);
						Message msg = uiHandler.obtainMessage(4);
						msg.arg1 = 0;
						uiHandler.sendMessage(msg);
						break;
					}
					//pinyin
					String py = pinyinHelper.toPinyin(appInfo.gameName);
					py = py.substring(0, 1).toUpperCase();
					if (py.matches("[A-Z]")) {
						appInfo.setSortLetters(py.toUpperCase());
					} else {
						appInfo.setSortLetters("#");
					}
					// Apps without a launcher intent get no row.
					if (getApplication().getPackageManager().getLaunchIntentForPackage(pkgName) == null) {
						continue;
					}
						
					boolean exists = false;
					if (firstPackages != null) {
						for (String pkg:firstPackages) {
							if (appInfo.gameLib.equals(pkg)) {
								exists = true;
							}
						}
					}
					if (!exists) {
						installedList.add(appInfo);
					}
				} catch (Exception ex) {

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// refreshing is cleared only if it was already set when this run began, which is the
		// message-1 path.
		if (curRefreshing) {
			refreshing = false;
		}
		// Reset so that the next load does not stop at once.
		exitRequested = false;
		// Sorted once at the end; hotList keeps the order in which its entries were found.
		Collections.sort(installedList, appComparator);
		rebuildingList = false;
	}

	/**
	 * A null package counts as excluded.
	 */
	private boolean isExcluded(String pkg) {
		if (pkg == null) {
			return true;
		}
		for (int i = 0; i < excludedPackages.length; i++) {
			if (pkg.equals(excludedPackages[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据缓存列表加载可用程序
	 */
	private void loadQueriedApps()  {
		// Cache-index route: fills hotList from gamePackages and installedList from cacheEntries
		// through createAppInfo. Every tenth row posts message 4, so the list can show partial
		// results while loading goes on.
		PackageManager pm = getPackageManager();

		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			List<ResolveInfo>infoList = pm.queryIntentActivities(intent , 0);
			
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			infoList = pm.queryIntentActivities(smsIntent , 0);
			if (infoList == null || infoList.size() == 0) {
				smsIntent = new Intent(Intent.ACTION_SENDTO);
				infoList = pm.queryIntentActivities(smsIntent , 0);
			}
			for (int i = 0; i < infoList.size(); i++) {
				ResolveInfo info = infoList.get(i);
				systemHandlers.put(info.activityInfo.packageName, true);
			}
			
			Intent wifiIntent = new Intent("android.settings.WIRELESS_SETTINGS");
			infoList = pm.queryIntentActivities(wifiIntent , 0);
			for (int i = 0; i < infoList.size(); i++) {
				ResolveInfo info = infoList.get(i);
				systemHandlers.put(info.activityInfo.packageName, true);
			}
			
			Intent phoneIntent  = new Intent(Intent.ACTION_DIAL);
			infoList = pm.queryIntentActivities(phoneIntent , 0);
			for (int i = 0; i < infoList.size(); i++) {
				ResolveInfo info = infoList.get(i);
				systemHandlers.put(info.activityInfo.packageName, true);
			}
		} catch (Exception e) {

		}
		try {
			// While set, getCount returns 0; a message 4 with a positive count clears it on the
			// main thread, and the end of this method clears it as well.
			refreshing = true;
			installedList.clear();
			hotList.clear();
			VersionManager m = VersionManager.getInstance();
			m.setContext(this);
			for (int i = 0; i < gamePackages.length; i++) {
				if (!isAllowedByConfig(gamePackages[i])) {
					continue;
				}
				if(installedMap.containsKey(gamePackages[i])) {
					continue;
				} else {
					if (isPreselected(gamePackages[i])) {
						continue;
					}
					AppInfo appInfo = null;
					try {
						// Game packages missing from the cache index are skipped, because appInfo
						// stays null.
						if (cacheIndex.containsKey(gamePackages[i])) {
							Integer index = cacheIndex.get(gamePackages[i]);
							appInfo = createAppInfo(cacheEntries.get(index));
						}
						
						// Only entries that pass isRecommended get into hotList; all others go on
						// to the next package.
						if (appInfo != null && isRecommended(appInfo.gameLib)) {
							hotList.add(appInfo);
						} else {
							continue;
						}
						int length = hotList.size();
						// A progress message goes out when the size plus one is a multiple of 10,
						// as at 9, 19 or 29 rows; 9 rows give arg1 9.
						if ((length + 1) % 10 == 0) {
							uiHandler.removeMessages(4);
							Message msg = uiHandler.obtainMessage(4);
							msg.arg1 = hotList.size();
							uiHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, String.valueOf(e.getLocalizedMessage()));
					}

				}
			}
			
			// If the cache list is empty, gamePackages.length is used as the loop bound instead.
			int length = cacheEntries != null && cacheEntries.size() >0 ? cacheEntries.size() : gamePackages.length;
			for (int i = 0; i < length; i++) {
				AppInfo appInfo = null;
				CacheEntry item = cacheEntries.get(i);
				if (!isExcluded(item.packageName)) {
					if (isAllowedByConfig(item.packageName)) {
						if (installedMap.containsKey(item.packageName)) {
							continue;
						}
						// Exact game packages were handled by the first pass, so they are skipped
						// here.
						if (isGamePackage(item.packageName, true)) {
							continue;
						}
						if (isSystemHandler(item.packageName) && (item.flag&ApplicationInfo.FLAG_SYSTEM) != 0) {
							continue;
						}
						if (isPreselected(item.packageName)) {
							continue;
						}
						appInfo = createAppInfo(item);
					} else {
						continue;
					}
				} else {
					continue;
				}
				if (appInfo != null) {
					installedList.add(appInfo);
					// Same progress rule as the first pass, applied to the combined count of both
					// lists.
					if ((installedList.size() + hotList.size() + 1) % 10 == 0) {
						uiHandler.removeMessages(4);
						Message msg = uiHandler.obtainMessage(4);
						msg.arg1 = installedList.size() + hotList.size();
						uiHandler.sendMessage(msg);
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, String.valueOf(e.getLocalizedMessage()));
		}
		
			// Always cleared on exit, so the message 2 that follows can attach or refresh the
			// adapter.
			if (refreshing) {
				refreshing = false;
			}
			exitRequested = false;
		}
	
	//检测配置
	private boolean isAllowedByConfig(String item) {
		// Null or empty names are never allowed. Without an app_list preference every package is
		// allowed; otherwise the value is split on ";" and a package is allowed if it contains any
		// non-empty part. For example, "com.a;com.b" allows "com.a.x" but not "org.c", and an
		// empty value allows nothing.
		if (item == null || item.length() == 0) {
			return false;
		}
		// On API 11 and later, MODE_MULTI_PROCESS rereads preferences that other processes may
		// have written.
		SharedPreferences sp = getSharedPreferences(
				"appsConfig", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE 
						: Context.MODE_MULTI_PROCESS );
		String stringList = sp.getString("app_list", null);
		if (stringList == null) {
			return true;
		} 
		String[] list = stringList.split(";");
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].length() > 0) {
					if (item.contains(list[i])) {
						return true;
					}
				}
			}
		}
		//没找到配置项
		return false;
	}
	/** 本地游戏中心广播接收器 */
	private BroadcastReceiver initReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with no action are ignored.
			if (intent == null || intent.getAction() == null) {
				return;
			}
			if (receiverPending && intent.getAction().equals("com.galtenor.kxqp.action.init.finish")) {
				receiverPending = false;
				intent.getStringExtra("pkg");
				// Drops any pending process poll or refresh, then schedules a single refresh after
				// 500 ms.
				uiHandler.removeMessages(3);
				uiHandler.removeMessages(1);
				uiHandler.sendEmptyMessageDelayed(1, 500);
			} else if (intent.getAction().equals("com.galtenor.kxqp.action.update.cacheap")) {
			}
		}
	};
	
	/**
	 * Views and resources are found by name. iv_back, the no-app text and the list layout are
	 * optional and are used only when their id resolves to a non-zero value; without iv_back, the
	 * back arrow is drawn inside backText.
	 */
	private void initViews() {
		String packageName = this.getPackageName();
		backText = (TextView) findViewById(getResources().getIdentifier("add_game_tv_back", "id", packageName));
		int titleColor = StyleUtils.getColorByName(this, "add_title_bg");
		View backLayout = ViewUtils.findView("add_game_layout_back", this);
		ViewUtils.setBgColor(backLayout, titleColor, "");
		mainLayout = (LinearLayout) findViewById(getResources().getIdentifier("add_main_layout", "id", packageName));
		int bgId = getResources().getIdentifier("primary_fg_color", "color", packageName);
		mainLayout.setBackgroundColor(getResources().getColor(bgId));
		
		int iv_back = getResources().getIdentifier("iv_back", "id", packageName);
		Drawable backDraw;
		// getIdentifier returns 0 for a missing name, which is what decides the layout variant
		// here.
		if (iv_back != 0) {
			backImage = (ImageView)findViewById(iv_back);
			int backResId = getResources().getIdentifier("button_back", "drawable", packageName);
			backDraw = getResources().getDrawable(backResId);
			backImage.setImageDrawable(backDraw);
		} else {
			int backResId = getResources().getIdentifier("icon_bar_back", "drawable", packageName);
			backDraw = getResources().getDrawable(backResId);
			backText.setCompoundDrawablesWithIntrinsicBounds(backDraw, null, null, null);
		}
		int no_installed_app = getResources().getIdentifier("add_game_no_apk_text", "id", packageName);
		if (no_installed_app != 0) {
			noAppText = (TextView)findViewById(no_installed_app);
			int noAppResId =  getResources().getIdentifier("no_installed_app", "string", packageName);		
			noAppText.setText(noAppResId);
			noAppLayout = findViewById(getResources().getIdentifier("add_game_no_apk_layout", "id", packageName));		
		}		
		loadingBar = (ProgressBar) findViewById(getResources().getIdentifier("add_game_loading_progressBar", "id", packageName));
		int progressDrawable = getResources().getIdentifier("sg_progressbar_style", "drawable", packageName);
		loadingBar.setIndeterminateDrawable(getResources().getDrawable(progressDrawable));
		lv = (ListView) findViewById(getResources().getIdentifier("add_game_lv", "id", packageName));
		getResources().getIdentifier("lv_spilt", "drawable", packageName);
		int listLayoutId = getResources().getIdentifier("add_game_list_layout", "id", packageName);
		if (listLayoutId != 0) {
			listLayout = findViewById(listLayoutId);
		}
	}

	private void bindListeners() {
		if (backImage != null) {
			backImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Setting the flag before finish lets a running loadInstalledApps stop at its
					// next check.
					exitRequested = true;
					finish();
				}
			});
		} else {
			backText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					exitRequested = true;
					finish();
				}
			});
		}
		// While only a partial list is shown (listCount above 0), stopping the scroll at the last
		// row shows a loading toast. lastPosition and lastChildY keep that toast from repeating at
		// the same bottom position, and any other idle stop resets them.
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastPosition = 0;
			private int lastChildY = 0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					{
						if(view.getLastVisiblePosition() == view.getCount()-1)
							{
								if (listCount > 0) {
									View lastChildView = view.getChildAt(view.getChildCount() - 1);
									int[] xy = new int[2];
									lastChildView.getLocationOnScreen(xy);
									//list滑到最底部的坐标应该是固定值，因此即时改了列表布局也应该成立。
									int y = xy[1];
									// The toast shows only when both the last visible position and
									// the last child's screen Y differ from the previous toast.
									if (view.getLastVisiblePosition() != lastPosition
											&& lastChildY != y) {
										String textString = view.getContext().getResources().getString(
												view.getContext().getResources().getIdentifier("loading", "string", view.getContext().getPackageName()));
										Toast.makeText(view.getContext(), textString, 500).show();
										lastPosition = view.getLastVisiblePosition();
										lastChildY = y;
										return;
									}
								} 
							}
					}
				lastPosition = 0;
				lastChildY = 0;
					
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * Fills cacheMap from the cache config XML; it returns at once if cacheMap is already filled.
	 * Lines are joined with no separator, and each glist tag becomes a CacheEntry keyed by its
	 * glib attribute, with gver as version code, gvname as version name, gname as label, ppath as
	 * icon path and flag as flags.
	 */
	private void loadCacheFile() {
		VersionManager curManager = VersionManager.getInstance();
		curManager.setContext(AddGameActivity2.this);
		String cachePath = curManager.getResBaseDir() + "game_res/3rd/config/cache_list.config";
		File file = new File(cachePath);
		if (cacheMap.size() > 0) {
			return;
		}
		if (file.exists()) {
			InputStreamReader reader = null;
			String temp = "";
			try {
				reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				BufferedReader br = new BufferedReader(reader);

				String line;                        
				while ((line = br.readLine()) != null) {
					temp += line;
				}
				reader.close();
			} catch (Exception e) {

				Log.d(LOG_TAG, "e=" + e);
			}
			getPackageManager();
			if (temp != null) {
				ByteArrayInputStream xml = null;
				try {
					// An empty or whitespace-only file leaves cacheMap empty.
					if (temp.trim().equals("")) {

						return;
					} else {
						xml = new ByteArrayInputStream(temp.getBytes());
					}
				} catch (Exception e) {
					Log.d(LOG_TAG, "parseAppDetails e" + e);
					e.printStackTrace();
					return;
				}

				XmlPullParser parser = Xml.newPullParser();
				try {
					parser.setInput(xml, "UTF-8");
					for (int next = parser.getEventType(); next != XmlPullParser.END_DOCUMENT; next = parser
							.next()) {
						switch (next) {
						case XmlPullParser.START_TAG:
							if (parser.getName().equalsIgnoreCase("glist")) {

								String value = parser.getAttributeValue(null, "gver");  
								String szName = parser.getAttributeValue(null, "gvname");
								String szCpcName = parser.getAttributeValue(null, "gname");
								String szCpcPkgName = parser.getAttributeValue(null,"glib");
								parser.getAttributeValue(null, "savepath");
								String szCpcData = parser.getAttributeValue(null, "ppath");
								String flag = parser.getAttributeValue(null, "flag");
								
								int verCode;
								int flagCode;
								// An unparsable gver sets both numbers to 0; an unparsable flag
								// alone sets only the flag to 0.
								try {
									verCode= Integer.parseInt(value);
									try {
										flagCode= Integer.parseInt(flag);
									} catch (Exception e) {
										flagCode = 0;
									}
								} catch (Exception e) {
									verCode = 0;
									flagCode = 0;
								}
								
								CacheEntry item1 = new CacheEntry(szCpcPkgName,szCpcName,verCode,szName,szCpcData, flagCode);
								// A package listed twice keeps the entry parsed last.
								cacheMap.put(szCpcPkgName, item1);
							}
							break;
						}  
					}
					xml.close();
				} catch (XmlPullParserException e) {              
					e.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Parses the cache list, moves chat apps to the front, and indexes each package by position,
	 * so entries [p, q] give {p=0, q=1}. For a duplicate package the later index wins.
	 */
	private void loadCacheIndex() {
		VersionManager curManager = VersionManager.getInstance();
		curManager.setContext(AddGameActivity2.this);
		cacheEntries = GameListManager.parseGameList(this, curManager.getResBaseDir() + "game_res/3rd/config/cache_list.config");
		cacheEntries = GameListManager.moveChatAppsFirst(this, cacheEntries);
		cacheIndex = new HashMap<String, Integer>();
		for (int i = 0; i < cacheEntries.size(); i++) {
			cacheIndex.put(cacheEntries.get(i).packageName, i);
		}
	}

	/**
	 * 广播已勾选且已安装的包名
	 */
	private void submitSelected() {
		// Only checked packages that are still installed are joined with ":", so two give "a:b";
		// nothing is broadcast when none remain.
		StringBuffer packages = null;
		for (Map.Entry<String, Boolean> entry : selectedPackages.entrySet()) {
			String pkgName = entry.getKey();
			if (!AppInfoUtil.isAppInstalled(this, pkgName)) {
				continue;
			}
			if (packages == null) {
				packages = new StringBuffer(pkgName);
			} else {
				packages.append(":").append(pkgName);
			}
		}
		if (packages != null && packages.length() > 0) {
			Intent intent = new Intent(getPackageName()+".addapp");
			intent.putExtra("pkg", packages.toString());
			sendBroadcast(intent);
		}
	}

	/**
	 * 列表数据适配器
	 */
	private class GameListAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * Rows are hotList entries followed by installedList entries; with listCount 0, 2 hot and
		 * 30 installed apps, this returns 32.
		 */
		public int getCount() {
			if (refreshing || rebuildingList) {
				return 0;
			}
			return listCount > 0 ? listCount : installedList.size() + hotList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Section values are character codes; returns the first installedList index whose
		 * upper-cased sort letter equals the section, or -1 if none does.
		 */
		@Override
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); i++) {
				String l = installedList.get(i).getSortLetters();
				char firstChar = l.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			if (position < installedList.size()) {
				char firstChar = installedList.get(position).getSortLetters().charAt(0);
				return firstChar;
			} else {
				return -1;
			}
		}

		@Override
		public Object[] getSections() {
			// No section array is supplied; sections are only used through the two lookups above.
			return null;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final String packageName = AddGameActivity2.this.getPackageName();
			if(packageManager == null)
			{
				packageManager = getPackageManager();
			}
			ViewHolder holder;
			// Each new row view is inflated once and its child views are kept in a ViewHolder tag
			// for reuse.
			if (convertView == null) {
				int layoutItemId = getResources()
						.getIdentifier("add_game_list_item2", "layout", packageName);
				convertView = LayoutInflater.from(AddGameActivity2.this).inflate(layoutItemId, null);
				holder = new ViewHolder();
				int headerLayout = convertView.getResources().getIdentifier("game_item_header_layout", "id", packageName);
				holder.headerLayout = convertView.findViewById(headerLayout);
				holder.headerText = (TextView)convertView.findViewById(convertView.getResources().getIdentifier("game_item_header", "id", packageName));
				int layoutId = convertView.getResources().getIdentifier("game_item_ll", "id", packageName);
				holder.itemLayout = convertView.findViewById(layoutId);
				int header2Layout = convertView.getResources().getIdentifier("game_item_header2_layout", "id", packageName);
				holder.header2Layout = convertView.findViewById(header2Layout);
				holder.header2Text = (TextView)convertView.findViewById(convertView.getResources().getIdentifier("game_item_header2", "id", packageName));
				int ivId = convertView.getResources().getIdentifier("add_game_iv", "id", packageName);
				holder.iconView =(ImageView) convertView.findViewById(ivId);
				int icon_default = getResources().getIdentifier("default_icon", "drawable", packageName);
				holder.iconView.setImageDrawable(getResources().getDrawable(icon_default));
				int tvId = convertView.getResources().getIdentifier("add_game_tv", "id", packageName);
				holder.nameText = (TextView)convertView.findViewById(tvId);
				
				int btnId = convertView.getResources().getIdentifier("add_game_btn", "id", packageName);
				holder.checkBox = (CheckBox)convertView.findViewById(btnId);
				// setBackground exists only from API 16, so older versions use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16) {
					holder.checkBox.setBackground(null);
					} else {
						holder.checkBox.setBackgroundDrawable(null);
					}
					int btnDrawableId = convertView.getResources().getIdentifier("checkbox_add", "drawable", packageName);
					holder.checkBox.setButtonDrawable(btnDrawableId);
					
					int dividerId = convertView.getResources().getIdentifier("list_divider", "id", packageName);
					holder.divider = convertView.findViewById(dividerId);
					
					convertView.setTag(holder);
				int layoutItemDrawable = getResources().getIdentifier("dr_add_bg", "drawable",  getPackageName());
				if (layoutItemDrawable != 0) {
					Versioning.setBackgroundDrawable(layoutItemDrawable, holder.itemLayout, getResources());				
				}

			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Hot rows come first; only row 0 shows the hot header, with a count such as "(3)".
			if (position < hotList.size() ) {
				AppInfo appInfo = hotList.get(position);
				if (position == 0) {
					holder.headerLayout.setVisibility(View.GONE);
					holder.header2Layout.setVisibility(View.VISIBLE);
					int hot_app = getResources().getIdentifier("hot_app", "string", packageName);
					String hot_app_string = getResources().getString(hot_app);
					holder.header2Text.setText(hot_app_string + "(" + hotList.size() + ")");
				} else {
					holder.header2Layout.setVisibility(View.GONE);
					holder.headerLayout.setVisibility(View.GONE);
				}
				// Dividers appear between hot rows and are hidden after the last one.
				if (position < hotList.size() - 1) {
					holder.divider.setVisibility(View.VISIBLE);
				} else {
					holder.divider.setVisibility(View.GONE);
				}
				
				// A missing icon is loaded from PackageManager once and then stored on the AppInfo
				// for later binds.
				if (hotList.get(position).icon == null) {
					try {
						PackageInfo pi = packageManager.getPackageInfo(hotList.get(position).gameLib, 0);
						if (pi != null) {
							hotList.get(position).icon = pi.applicationInfo.loadIcon(packageManager);
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				holder.iconView.setImageDrawable(hotList.get(position).icon);
				holder.nameText.setText(hotList.get(position).gameName);
				holder.checkBox.setTag(hotList.get(position).gameLib);
				holder.checkBox.setChecked(selectedPackages.containsKey(hotList.get(position).gameLib));
			} else {
				// Index into installedList: with 3 hot rows, position 5 maps to index 2.
				int transposedPos = position - hotList.size();
				holder.checkBox.setTag(installedList.get(transposedPos).gameLib);
				holder.checkBox.setChecked(selectedPackages.containsKey(installedList.get(transposedPos).gameLib));
				AppInfo appInfo = installedList.get(transposedPos);
				int letter = getSectionForPosition(transposedPos);
				int nextLetter = getSectionForPosition(transposedPos + 1);
				// The first row of each letter group shows the letter header; index 0 also shows
				// the section title, "all_app" when there are no hot rows and "other_app"
				// otherwise, with the installedList count.
				boolean isSeperate = (transposedPos == getPositionForSection(letter));
				if (isSeperate) {
					if (transposedPos == 0) {
						holder.headerLayout.setVisibility(View.VISIBLE);
						holder.header2Layout.setVisibility(View.VISIBLE);
						holder.headerText.setText(appInfo.getSortLetters().substring(0, 1));
						if (hotList.size() == 0) {
							int all_app = getResources().getIdentifier("all_app", "string", packageName);		
							String all_app_string = getResources().getString(all_app);
							holder.header2Text.setText(all_app_string + "(" + installedList.size() + ")");
						} else {
							int all_app = getResources().getIdentifier("other_app", "string", packageName);		
							String all_app_string = getResources().getString(all_app);
							holder.header2Text.setText(all_app_string + "(" + installedList.size() + ")");						
						}
					} else {
						holder.headerLayout.setVisibility(View.VISIBLE);
						holder.header2Layout.setVisibility(View.GONE);
						holder.headerText.setText(appInfo.getSortLetters().substring(0, 1));
					}
				} else {
					holder.headerLayout.setVisibility(View.GONE);
					holder.header2Layout.setVisibility(View.GONE);
				}
				// The divider shows only when the next row is in the same letter group; on the
				// last row nextLetter is -1, so it is hidden.
				if (nextLetter >= 0 && getPositionForSection(nextLetter) != transposedPos + 1) {
					holder.divider.setVisibility(View.VISIBLE);
				} else {
					holder.divider.setVisibility(View.GONE);
				}
				
				if (installedList.get(transposedPos).icon == null) {
					try {
						PackageInfo pi = packageManager.getPackageInfo(installedList.get(transposedPos).gameLib, 0);
						if (pi != null) {
							installedList.get(transposedPos).icon = pi.applicationInfo.loadIcon(packageManager);
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				holder.iconView.setImageDrawable(installedList.get(transposedPos).icon);
				holder.nameText.setText(installedList.get(transposedPos).gameName);
				convertView.getResources().getIdentifier("add_game_btn_layout", "id", packageName);
			}
			// The checkbox itself does not take taps; a tap on the row toggles it, and that fires
			// checkChangeListener.
			holder.checkBox.setClickable(false);
			Log.v(LOG_TAG, (String)holder.checkBox.getTag());
			// One shared listener serves every row; it reads the package from the checkbox tag set
			// above.
			holder.checkBox.setOnCheckedChangeListener(checkChangeListener);
			final ViewHolder holderRef = holder;
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					EventReporter2.uploadStatic(getApplicationContext(), "460", (String)holderRef.checkBox.getTag(), "app_add_f000", "1");	
					holderRef.checkBox.setChecked(!holderRef.checkBox.isChecked());
				}
			});
			return convertView;
		}
		
	}
	
	/**
	 * Records the checked state only for installed packages. The first selection slides the
	 * confirm bar in and shows bottomBarAfter when that animation ends; removing the last
	 * selection hides bottomBarAfter at once and hides the bar when its animation ends.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		String pkg;
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			pkg = (String) buttonView.getTag();
			if (AppInfoUtil.isAppInstalled(buttonView.getContext(), pkg)) {
				if (isChecked) {
					selectedPackages.put(pkg, true);
				} else {
					selectedPackages.remove(pkg);
				}
				// The visibility checks keep the animation from running again on each further
				// check or uncheck.
				if (selectedPackages.size() > 0 && bottomBar.getVisibility() != View.VISIBLE) {
					bottomBar.setVisibility(View.VISIBLE);
					if (showAnimation == null) {
						int anima = getResources().getIdentifier("bottom_ok_in", "anim", getPackageName());		
						showAnimation = AnimationUtils.loadAnimation(bottomBar.getContext(), anima);
						showAnimation.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								bottomBarAfter.setVisibility(View.VISIBLE);
								}
						});
					}
					bottomBar.startAnimation(showAnimation);
				} else if(selectedPackages.size() < 1 && bottomBar.getVisibility() == View.VISIBLE) {
					if (hideAnimation == null) {
						int anima = getResources().getIdentifier("bottom_ok_out", "anim", getPackageName());		
						hideAnimation = AnimationUtils.loadAnimation(bottomBar.getContext(), anima);
						hideAnimation.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
									bottomBarAfter.setVisibility(View.GONE);
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								bottomBar.setVisibility(View.GONE);
							}
						});
					}
					bottomBar.startAnimation(hideAnimation);
				}
			}
		}
	};
	private View bottomBar;
	private View bottomBarAfter;
	
	/**
	 * firstPackages takes priority; recommendList is checked only when firstPackages is null.
	 */
	boolean isPreselected(String pn) {
		if (firstPackages != null) {
			for (String packageName : firstPackages) {
				if (pn.equals(packageName)) {
					return true;
				}
			}
		} else if (recommendList != null) {
			for (String item : recommendList) {
				if (pn.equals(item)) {
					return true;
				}
			}
		}
		return false;
	}
	/** 检查记录的游戏进程是否仍在运行 */
	public boolean isGameProcessRunning(String pkg) {
		// Reads the pid stored under currentGameProcess (default 0) and reports whether any
		// running process has that pid.
		SharedPreferences gameSharedPref = getSharedPreferences("gameInfo", android.os.Build.VERSION.SDK_INT < 11 ? 
				Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		int processId = gameSharedPref.getInt("currentGameProcess", 0);
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();  
		boolean found = false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (processId == appProcess.pid) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Child views of one list row, found once at inflation and reused whenever that row view is
	 * rebound.
	 */
	class ViewHolder {
		ImageView iconView;
		TextView nameText;
		CheckBox checkBox;
		View headerLayout;
		View header2Layout;
		TextView headerText;

		View itemLayout;
		View divider;

		TextView header2Text;
	}
}
