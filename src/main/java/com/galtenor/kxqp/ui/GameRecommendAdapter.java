/*
 * Builds and holds the list of apps offered for adding, merging packages installed on the device
 * with a recommendation list stored in preferences or a default resource list, and adds a chosen
 * app on a background thread. initialize must run first: it sets the context, icon directory and
 * UiHandler, registers the receiver, then fills configMap from an XML file, fills cachedList and
 * recommPkgNames, and calls loadAll, which rebuilds installedMap and then runs scanInstalledApps.
 * scanInstalledApps walks recommPkgNames by index, turns installed packages that pass its checks
 * into new AppInfo entries, falls back to cachedList entries for packages not installed, and lets
 * selectRecomm put builtin packages first and drop deleted ones. installGame reports back through
 * UiHandler messages, whose MSG_COMPLETED case rebuilds the maps and broadcasts a refresh. Methods
 * that rebuild the lists are synchronized on the adapter because the receiver and handler call
 * them from worker threads.
 */
package com.galtenor.kxqp.ui;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.cloneapp.AppInfo;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.platforms.AddGameActivity;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.FoldState;
import com.galtenor.kxqp.swipe.GameListManager;
import com.galtenor.kxqp.util.AppInfoUtil;
import com.galtenor.kxqp.util.Arm64UpdateHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GameRecommendAdapter {
	/**
	 * One glist entry from cache_list.config: versionCode holds the parsed gver attribute, flag
	 * holds the parsed flag attribute, and iconPath holds ppath.
	 */
	class ConfigEntry
	{
		public String pkg;
		public String name;
		public int versionCode;
		public String versionName;
		public String iconPath;
		public int flag;
		
		public ConfigEntry(String pkg, String name, int ver, String vername, String path, int flag)
		{
			this.pkg = pkg;
			this.name = name;
			versionCode = ver;
			versionName = vername;
			iconPath = path;
			this.flag = flag;			
		}
	}
	
	/**
	 * Package names in the order selectRecomm last returned them, rebuilt on every call.
	 */
	private ArrayList<String> filteredPkgs;
	
	private static final String TAG = "RecommAdapter";
	private Context context;

	private Handler handler;

	private String[] defaultRecommArray;
	private int arrayResId;
	private Toast toast;
	private long lastClickTime;
	private int maxRecommCount = 5;
	/**
	 * Entries from loadRemoteList or loadDefaultRecomm; scanInstalledApps reads entry i alongside
	 * recommPkgNames entry i, so both lists are filled in the same order.
	 */
	private ArrayList<AppInfo> cachedList;
	/**
	 * Set from the arg1 of MSG_COMPLETED_ALL and reset to 0 by MSG_REFRESH.
	 */
	private int pendingCount = 0;
	/**
	 * Refreshed from FoldState at the start of each scan; selectRecomm drops every entry whose
	 * gameLib appears here.
	 */
	private String[] excludedPkgs;

	/**
	 * The init-finish action is acted on only while this is true, and acting on it clears it.
	 */
	private boolean waitingInit = false;
	private Dialog progressDialog = null;
	/**
	 * Set by MSG_COMPLETED before a rescan. A scan that starts with it false stops once it turns
	 * true; a scan that starts with it true clears it at the end. A positive MSG_COMPLETED_ALL
	 * also clears it.
	 */
	private boolean refreshCancelled = false;

	private boolean cacheLoaded = false;
	private boolean initialized = true;
	/**
	 * Package name to the AppInfo that VersionManager already lists. The app's own package maps to
	 * null, so containsKey holds for it while the value checks in scanInstalledApps fail.
	 */
	private Map<String, AppInfo> installedMap;
	private final String[] filterKeywords = GameListManager.CHAT_PACKAGES;

	/**
	 * Cached entries for recommended packages that are neither on the device nor in installedMap;
	 * they are appended after the installed ones.
	 */
	private ArrayList<AppInfo> cachedOnlyList;
	private ArrayList<String> recommPkgNames;
	/**
	 * Starts as 45 and becomes pixels in initialize, either from the main_app_icon_size dimen or
	 * by treating 45 as dp.
	 */
	private int iconSize;
	private String iconDir;
	/**
	 * Static, so one lock is shared by all instances; installGame releases any earlier lock before
	 * taking a new one.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Only the presence of a key matters to isFilteredPath.
	 */
	private Map<String, Boolean> blockedMap;
	
	/**
	 * Registered in initialize only for the init-finish action. An intent whose action extra
	 * equals deleteUseAPP (case ignored) rebuilds the maps on a worker thread, sends message 2
	 * (MSG_REFRESH) and broadcasts a refresh, whatever waitingInit is.
	 */
	private BroadcastReceiver initReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			else if ("deleteUseAPP".equalsIgnoreCase(intent.getStringExtra("action"))) {
				new Thread() {
		        	public void run() {
		            	refreshInstalledMap(context);
		            	handler.sendEmptyMessage(2);
		            	notifyRefresh();
		        	}
		        }.start();
			}
			else if (waitingInit && intent.getAction().equals("com.galtenor.kxqp.action.init.finish")) {
				waitingInit = false;
				intent.getStringExtra("pkg");
				{
					// Drops pending max-wait and display messages before queuing one display 500
					// ms later, so several finish broadcasts lead to one display.
					handler.removeMessages(UiHandler.MSG_MAX_WAIT);
					handler.removeMessages(UiHandler.MSG_DISPLAY);
					handler.sendEmptyMessageDelayed(UiHandler.MSG_DISPLAY, 500);
				}
			}
		}
	};

	private Map<String, ConfigEntry> configMap;

	private List<AppInfo> recommList;

	/**
	 * context and handler stay null until initialize runs.
	 */
	public GameRecommendAdapter() {
		recommList = new ArrayList<AppInfo>();
		installedMap = new HashMap<String, AppInfo>();
		cachedOnlyList = new ArrayList<AppInfo>();
		recommPkgNames = new ArrayList<String>();
		iconSize = 45;
		blockedMap = new HashMap<String, Boolean>();
		configMap = new HashMap<String, GameRecommendAdapter.ConfigEntry>();
	}

	/**
	 * First pass follows builtinPackages order, taking every matching list entry that is not
	 * excluded; second pass appends the rest in their existing order, skipping excluded ones. The
	 * passed list is changed by removeAll. If builtinPackages is null, the result is empty.
	 * Example: builtin [A,B], list [C,B,A], excluded [C] gives [A,B], and C is dropped in the
	 * second pass.
	 */
	private ArrayList<AppInfo> selectRecomm(List<AppInfo> list) {
		filteredPkgs = new ArrayList<String>();
		ArrayList<AppInfo> newList = new ArrayList<AppInfo>();
		if(list == null || AddGameActivity.builtinPackages == null) {
			return newList;
		}
		for (int i = 0; i < AddGameActivity.builtinPackages.length; i++) {
			for (AppInfo ai : list) {
				if (AddGameActivity.builtinPackages[i].equals(ai.gameLib)) {
				boolean excluded = false;
				if(excludedPkgs == null) {
					filteredPkgs.add(ai.gameLib);
					newList.add(ai);
					continue;
				}
				for (int j = 0; j < excludedPkgs.length; j++) {
					if (excludedPkgs[j].equals(ai.gameLib)) {					
						excluded = true;
						break;
					}
				}
				if (!excluded) {
					filteredPkgs.add(ai.gameLib);
					newList.add(ai);
					}
				}
			}
		}
		
		// Builtin packages come first, the remaining apps follow in their order
		list.removeAll(newList);
		for (int i = 0; i < list.size(); i++) {
			AppInfo as = list.get(i);
			if(excludedPkgs != null) {
			boolean excluded = false;
			for (int j = 0; j < excludedPkgs.length; j++) {
				if (excludedPkgs[j].equals(as.gameLib)) {
					excluded = true;
					break;
				}
			}
			if (!excluded) {
				filteredPkgs.add(as.gameLib);
					newList.add(as);

				}
			} else {
				filteredPkgs.add(as.gameLib);
				newList.add(as);
			}
		}

		return newList;
	}

	/**
	 * Debounced against double taps. Shows the progress dialog on the calling thread, then
	 * launches the APK on a worker thread. On success it records the app entry, adds a shortcut
	 * and, for arm64, installs plugins. It ends with a broadcast on the arm64 path and otherwise
	 * with MSG_COMPLETED after 500 ms, where arg1 is 0 on success and 1 on failure. Any exception
	 * releases the wake lock and posts a failure.
	 */
	private void installGame(final AppInfo appInfo, final Context ctx) {
		if (isDebounced()) {
			return;
		}
		final String pkg = appInfo.gameLib;
		final VersionManager vm = VersionManager.getInstance();
		vm.setContext(ctx);
		showProgressDialog(ctx);
		new Thread() {
			public void run() {
				try {
					{
						PowerManager pm = (PowerManager) ctx
								.getSystemService(Context.POWER_SERVICE);
						if (wakeLock != null) {
							wakeLock.release();
							wakeLock = null;
						}
						// A bright-screen wake lock keeps the device awake while the copy and
						// launch run.
						wakeLock = pm.newWakeLock(
								PowerManager.SCREEN_BRIGHT_WAKE_LOCK
										| PowerManager.ON_AFTER_RELEASE,
								"RecommAdapter");
						wakeLock.acquire();
					}
					GameUtil gutil = GameUtil.getIntance();
					gutil.attachContext(ctx);
					boolean arm64=false;
					boolean jarSuccess = false;
					String path = "";
					// For allowed packages the installed APK is copied first and the copy's path
					// is used; otherwise the installed APK's own path is used.
					if (vm.isPackageAllowed(ctx, pkg)) {
						GameUtil.getIntance().copyInstalledApk(pkg);
						path = vm.getJarPath(pkg);
					} else {
						path = gutil.getInstalledApkPath(pkg);
					}
					{
						// Opening the path as a zip makes a missing or unreadable APK throw into
						// the catch, which reports failure; a missing classes.dex is only logged.
						ZipFile zipFile = new ZipFile(path);
						if (zipFile.getEntry("classes.dex") == null) {
							Log.d(TAG, "no classes.dex continue apk = " + path);
						}
					}
					String apk = path;

					PlatSdk sdk = PlatSdk.getInstance();
					boolean success = sdk.launchAppDefault(ctx, apk);
					arm64 = Arm64UpdateHelper.hasArm64Apk(ctx, pkg);
					Log.d(TAG, "arm64 = " + arm64+", gameLib = "+ pkg+", platform_arm_64 = true");
					Log.d(TAG, "arm64 = " + arm64);
					if (success) {
						// An app already listed gets its entries in both config files rewritten
						// with gtype 1, cid 0 and the new save path, instead of being added again.
						boolean fakeInstalled = installedMap.containsKey(pkg);
						if (fakeInstalled) {
							Map<String, String> data = new HashMap<String, String>();
							data.put("gtype", String.valueOf(1));
							data.put("cid", String.valueOf(0));
							data.put("savepath", apk);
							vm.editAppEntryInFile(appInfo.gameId, pkg, data,
									vm.getResConfigPath(arm64));
							vm.editAppEntryInFile(appInfo.gameId, pkg,
									data, vm.getUpgradeListPath());
						} else {
							// A new app gets its icon written as a PNG to its iconPath before the
							// entry is posted.
							Bitmap iconBMP = GameUtil.drawableToBitmap(appInfo.icon);
							OutputStream out = null;
							try {
								out = new FileOutputStream(appInfo.iconPath);
								iconBMP.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.close();
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							appInfo.time = null;
							appInfo.savePath = path;
							// Any earlier list entry is removed first so postAddApp does not leave
							// the package listed twice.
							if (vm.existsInAppList(pkg, -1, 0)) {
								vm.removeAppFromList(pkg, arm64);
							}
							vm.postAddApp(appInfo, arm64);
						}
						// MODE_MULTI_PROCESS from API 11 lets other processes see the flag; the
						// package key is set true once the shortcut is added.
						SharedPreferences sp = ctx.getSharedPreferences(
								"shortcutinfo",
								Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
										: Context.MODE_MULTI_PROCESS);
						sp.getBoolean(pkg, false);
						AppInfo game = appInfo;
						gutil.addShortcut(new GaltenorAppInfo(ctx,
								game.gameLib,game.gameName,
								GameUtil.drawableToBitmap(game.icon),
								game.iconPath, game.savePath, String
										.valueOf(game.flag), String
										.valueOf(game.gameType), game.gameId,
								0L));
						sp.edit().putBoolean(pkg, true).commit();
					}		
						// Plugins are installed only when the launch succeeded and an arm64 APK
						// exists, and checkAccess runs only after that.
						if (success&&arm64) {
							{
								jarSuccess=true;
								GameUtil.getIntance().installPluginsDefault(ctx, pkg);
							}
						}
						if (jarSuccess) {
							boolean need_gift = GameUtil.getIntance()
									.checkAccess(pkg, ctx);
							if (need_gift) {
								GameUtil.getIntance().installGames(ctx);
							}
						}
					if (wakeLock != null) {
						wakeLock.release();
						wakeLock = null;
					}
					vm.notifyAppStatus(pkg, VersionManager.MODE_NONE);
					//兼容64位安装
					if (arm64) {
						// On the arm64 path completion is reported by this broadcast, carrying the
						// APK path, package and arm64 flag; nothing in this branch posts
						// MSG_COMPLETED or dismisses the progress dialog.
						Intent dintent = new Intent(ctx.getPackageName()
							+ VersionManager.actionSuffix);
							dintent.putExtra("type",
								VersionManager.STATUS_DOWNLOADING);
						dintent.putExtra("apkPath", apk);
						dintent.putExtra("pkg", pkg);
						dintent.putExtra("arm64", arm64);
						ctx.sendBroadcast(dintent);
					} else {
						handler.removeMessages(UiHandler.MSG_COMPLETED);
						Message msg = handler.obtainMessage(UiHandler.MSG_COMPLETED);
						msg.arg1 = success ? 0 : 1;
						handler.sendMessageDelayed(msg, 500);
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (wakeLock != null) {
						wakeLock.release();
						wakeLock = null;
					}
					handler.removeMessages(UiHandler.MSG_COMPLETED);
					Message msg = handler.obtainMessage(UiHandler.MSG_COMPLETED);
					msg.arg1 = 1;
					handler.sendMessageDelayed(msg, 500);
					
				}
			}
		}.start();

	}

	/**
	 * Returns the drawable of the first default entry whose third field is a substring of pkg,
	 * looking up the drawable named by the second field. For example, a third field of com.skype
	 * matches com.skype.raider. lang is fixed at 1, so only the en array is read. Returns null
	 * once defaultRecommArray is set, which loadDefaultRecomm also does.
	 */
	private Drawable loadDefaultIcon(String pkg) {
		if (pkg == null) {
			return null;
		}
		// The default list is only looked up while it has not been loaded yet
		if (defaultRecommArray != null) {
			return null;
		}

		int lang = 1;
		switch (lang) {
		case 0:
		case 3:
			arrayResId = context.getResources().getIdentifier(
					"arr_defaultrecomm_zh", "array",
					context.getPackageName());
			break;
		case 1:
			arrayResId = context.getResources().getIdentifier(
					"arr_defaultrecomm_en", "array",
					context.getPackageName());
			break;
		}
		// getIdentifier returns 0 when a name is not found; arrayResId is reused for every lookup
		// and keeps the last id.
		if (arrayResId > 0) {
			defaultRecommArray = context.getResources().getStringArray(
					arrayResId);
			if (defaultRecommArray == null) {
				return null;
			}
			for (String def : defaultRecommArray) {
				arrayResId = context.getResources().getIdentifier(def, "array",
						context.getPackageName());
				if (arrayResId > 0) {
					String[] s = context.getResources()
							.getStringArray(arrayResId);
					if (pkg.contains(s[2])) {
						Drawable drawable = null;
						arrayResId = context.getResources().getIdentifier(
								s[1], "drawable", context.getPackageName());
						if (arrayResId != 0) {
							drawable = context.getResources().getDrawable(
									arrayResId);
						}
						return drawable;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Needs initialize to have set context. Rescans, then broadcasts STATUS_DOWNLOADING with no
	 * package extra so listeners reload.
	 */
	private void notifyRefresh() {
		scanInstalledApps(context);
		Intent dintent = new Intent(context.getPackageName()
				+ VersionManager.actionSuffix);
		dintent.putExtra("type", VersionManager.STATUS_DOWNLOADING);
		context.sendBroadcast(dintent);
	}

	/**
	 * A tap within 500 ms of the last accepted tap is rejected and does not move lastClickTime.
	 * Example: taps at 1000, 1300 and 1600 ms; 1300 is rejected (300 < 500) and 1600 is accepted
	 * (600 ≥ 500).
	 */
	private boolean isDebounced() {
		long currTime = System.currentTimeMillis();
		if (currTime - lastClickTime < 500) {
			return true;
		}
		lastClickTime = currTime;
		return false;
	}

	/**
	 * True for names in blockedMap or ending in .stk, .stk1 or .stk2; null or empty names are
	 * never filtered.
	 */
	private boolean isFilteredPath(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		if (blockedMap.get(s) != null || s.endsWith(".stk") || s.endsWith(".stk1") || s.endsWith(".stk2")) {
			return true;
		}
		return false;
	}

	/**
	 * Nulls the field so the next showProgressDialog builds a fresh dialog.
	 */
	private void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * The stored remote list wins, and the default resource list is used only when the remote one
	 * yields no entries.
	 */
	private void loadRecommList(Context ctx) {
		cachedList = loadRemoteList(null);
		if (cachedList.size() == 0) {
			cachedList = loadDefaultRecomm();
		}
		handler.postDelayed(new Runnable() {
			public void run() {
			}
		}, 10000);
	}

	/**
	 * With no app_list stored, every package is allowed. Otherwise the stored text is split on
	 * semicolons and a package is allowed when it contains any part. Example: com.a;com.b allows
	 * com.b.game and rejects com.c.
	 */
	private boolean isInAllowedList(String pkg) {
		if (pkg == null || pkg.length() == 0) {
			return false;
		}
		boolean isAllowed = false;
		SharedPreferences sp = context.getSharedPreferences("appsConfig",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
						: Context.MODE_MULTI_PROCESS);
		String gids = sp.getString("app_list", null);
		sp = context.getSharedPreferences("appsConfig",
		Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS);
		sp.getInt("mode", -1);
		if (gids == null) {
			return true;
		}
		String[] ids = gids.split(";");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (pkg.contains(ids[i])) {
					return true;
				}
			}
			return isAllowed;
		}
		return isAllowed;
	}

	/**
	 * Runs only while configMap is empty and the file exists, so it loads once until release
	 * clears the map. Lines are joined without separators before XML parsing, and each glist tag
	 * becomes a ConfigEntry keyed by glib. A read failure leaves no text and returns early.
	 */
	private void loadCacheConfig() {
		VersionManager vm = VersionManager.getInstance();
		vm.setContext(context);
		String cacheConfigPath = vm.getResBaseDir()
				+ "game_res/3rd/config/cache_list.config";
		File targetFile = new File(cacheConfigPath);
		if (configMap.size() <= 0 && targetFile.exists()) {
			String result = null;
			try {
				InputStreamReader isr = new InputStreamReader(
						new FileInputStream(targetFile), "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				result = "";
				String line = null;
				while ((line = br.readLine()) != null) {
					result += line;
				}
				isr.close();
			} catch (Exception e) {
			Log.d(TAG, "e="+e);
			}
			PackageManager pm = context.getPackageManager();
			if (result == null || result.trim().equals("")) {
				return;
			}
			try {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						result.getBytes());
				XmlPullParser parser = Xml.newPullParser();
				int flag = 0;
				int cid = 0;
				parser.setInput(inputStream, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:
						if (parser.getName().equalsIgnoreCase("glist")) {
							String gver = parser.getAttributeValue(null, "gver");
							String gvname = parser.getAttributeValue(null,
									"gvname");
							String gname = parser.getAttributeValue(null,
									"gname");
							String glib = parser.getAttributeValue(null, "glib");
							String savepath = parser.getAttributeValue(null,
									"savepath");
							String ppath = parser.getAttributeValue(null,
									"ppath");
							String flagText = parser.getAttributeValue(null,
									"flag");
							try {
								// Example: gver 12 with flag x gives versionCode 12 and flag 0; a
								// gver of abc sets both to 0 whatever flag says.
								flag = Integer.parseInt(gver);
								try {
									cid = Integer.parseInt(flagText);
								} catch (Exception e) {
									cid = 0;
								}
							} catch (Exception e) {
								flag = cid = 0;
							}
							ConfigEntry entry = new ConfigEntry(glib, gname, flag,
								gvname, ppath, cid);
							// A later glist with the same glib replaces the earlier one.
							configMap.put(glib, entry);

						}
						break;
					case XmlPullParser.TEXT:
						break;
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					}
					eventType = parser.next();
				}
				inputStream.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Combines both VersionManager listings, where a later entry for the same gameLib overwrites
	 * an earlier one, and puts the own package first, then rescans against the new map.
	 */
	private synchronized void refreshInstalledMap(Context ctx) {
		installedMap.clear();
		VersionManager vm = VersionManager.getInstance();
		vm.setContext(ctx);
		List<AppInfo> inst = vm.listAllApps(false);
		List<AppInfo> inst2 = vm.listApps(false, true);
		inst.addAll(inst2);
		installedMap.put(ctx.getPackageName(), null);
		for (AppInfo ai : inst) {
			installedMap.put(ai.gameLib, ai);
		}
		scanInstalledApps(ctx);
	}

	/**
	 * Substring match against the chat package list; null never matches.
	 */
	private boolean matchesKeyword(String pkg) {
		if (pkg != null) {
			for (int i = 0; i < filterKeywords.length; i++) {
				if (pkg.contains(filterKeywords[i])) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * For each recommended package: if it is not installed, the cached entry at the same index is
	 * used, loading its icon from iconDir and adding it to cachedOnlyList unless already listed.
	 * If it is installed, it is skipped when filtered as a system app or not allowed. Otherwise it
	 * is kept when it is non-system, lives under /data/app or matches a chat keyword, and an
	 * AppInfo is built when it is unlisted or its listed entry is no longer usable.
	 */
	private synchronized void scanInstalledApps(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		excludedPkgs = FoldState.getDeletedPackages(ctx);
		// Snapshot taken at the start, so only a cancellation that arrives during this scan stops
		// it.
		boolean isInterrupted = refreshCancelled;
		try {
			int size = recommPkgNames.size();
			recommList.clear();
			cachedOnlyList.clear();
			int cachedSize = cachedList != null ? cachedList.size() : 0;
			for (int i = 0; i < size; i++) {
				// Cancellation sends MSG_COMPLETED_ALL with 0, which makes the handler empty
				// recommList, and ends the loop; the merge at the end still runs.
				if (!isInterrupted && refreshCancelled) { 
					handler.removeMessages(UiHandler.MSG_COMPLETED_ALL);
					Message msg = handler.obtainMessage(UiHandler.MSG_COMPLETED_ALL);
					msg.arg1 = 0;
					handler.sendMessage(msg);
					break;
				}
				ApplicationInfo app2;
				try {
					app2 = pm.getApplicationInfo(
							recommPkgNames.get(i), 0);
				} catch (Exception e) {
					// Not installed: fall back to the cached recommendation entry
					try {
						// cachedList can be shorter than recommPkgNames, so the index is bounded
						// before use.
						if (cachedList != null && i < cachedSize) {
							if ((cachedList.get(i)).icon == null) {
								AppInfo ai = cachedList.get(i);
								String remotePath = iconDir
										+ ai.gameLib + ".png";
								if (new File(remotePath).exists()) {
									Bitmap bm = BitmapFactory
											.decodeFile(remotePath);
									if (bm != null) {
										ai.icon = new BitmapDrawable(
												bm);
									}
									Log.d(TAG,
											"game.iconDrawable:"
													+ (ai.icon == null));
								}
							}
							if (!installedMap.containsKey(recommPkgNames
									.get(i))) {
								cachedOnlyList.add(cachedList
										.get(i));
							}

						}
					} catch (Exception e2) {
					}
					continue;
				}
				try {
						String name = null;
						String pkg = null;
						String versionName = null;
						int versionCode = 0;
						int cid = 0;
						BitmapDrawable bd = null;
						// A config entry supplies the name, package, version and icon. Its package
						// and version are kept only when it has both a name and a loadable icon;
						// otherwise the installed package's values replace them.
						if (configMap.containsKey(app2.packageName)) {
							ConfigEntry entry = configMap.get(app2.packageName);
							name = entry.name;
							pkg = entry.pkg;
							versionName = entry.versionName;
							versionCode = entry.versionCode;
							cid = entry.flag;
							String iconPath = entry.iconPath;
							if (iconPath != null && new File(iconPath).exists()) {
								Bitmap bitmap = BitmapFactory
										.decodeFile(iconPath);
								if (bitmap != null) {
									bd = new BitmapDrawable(
											ctx.getResources(), bitmap);
								}
							}
						}
						PackageInfo info = pm.getPackageInfo(
								app2.packageName, 0);
						if (info == null
								|| (isFilteredPath(app2.packageName) && (app2.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
								|| !isInAllowedList(app2.packageName)) {
							continue;
						}
						if (name == null || name.length() == 0 || bd==null) {
							pkg = info.packageName;
							versionName = info.versionName;
							versionCode = info.versionCode;
						}
						String savepath = GameUtil.getIntance()
								.getInstalledApkPath(app2.packageName);
						boolean isCustomApp = (app2.flags & ApplicationInfo.FLAG_SYSTEM) == 0 || (savepath != null && savepath.startsWith("/data/app")) || (matchesKeyword(app2.packageName));
						if (isCustomApp) {
						} else {
							continue;
						}
						if (name == null || name.length() == 0) {
							name = app2.loadLabel(pm).toString();
						}
						Drawable drawable = bd != null ? bd : info.applicationInfo
								.loadIcon(ctx.getPackageManager());
						// Not added yet, or added before in another way and no longer usable
						if (!installedMap.containsKey(pkg)
								|| (installedMap.get(pkg) != null 
										&& (installedMap
										.get(pkg).gameType == 4 
								|| (installedMap
										.get(pkg).gameType == 1
										&& (installedMap
												.get(pkg).savePath == null || (installedMap
												.get(pkg).savePath != null && !new File(
												installedMap.get(pkg).savePath).exists())))))) {
							VersionManager vm = VersionManager.getInstance();
							vm.setContext(ctx);
							// The id is the decimal hashCode of name followed by package, so the
							// same name and package always give the same id; for example, Chess
							// and com.c hash the text Chesscom.c.
							AppInfo game = new AppInfo("" + (name + pkg).hashCode(), versionName,
									"0", name, pkg, 5, 1, 0,
									1);
							game.versionCode = versionCode + "";
							game.icon = drawable;
							game.status = 1;
							game.iconPath = vm.getIconPath(game);
							game.dmd5 = "";
							game.omd5 = "";
							game.nmd5 = "";
							game.orderIndex = 0;
							game.autodl = false;
							game.forceUpdate = "0";
							game.size = 0l;
							game.savePath = "";
							game.cid = 0;
							game.sid = 0;
							game.patch = false;
							game.notifyTitle = "";
							game.extraData = "";
							game.netType = 1;
							game.level = "1";
							game.time = null;
							if (!isInterrupted && refreshCancelled) { 
								handler.removeMessages(UiHandler.MSG_COMPLETED_ALL);
								Message msg = handler.obtainMessage(UiHandler.MSG_COMPLETED_ALL);
								msg.arg1 = 0;
								handler.sendMessage(msg);
								break;
							}
							try
							{
								// Only packages with a launcher intent are added, and they take
								// the installed APK path as savePath, which getRecommList
								// requires.
								if (ctx.getPackageManager().getLaunchIntentForPackage(pkg)!=null)
								{
									game.savePath = savepath;
									recommList.add(game);

								}
							} catch (Exception e) {
							}
							// Sends a progress count when the list size plus one is a multiple of
							// ten, that is at sizes 9, 19, 29 and so on, which clears
							// refreshCancelled in the handler.
							if ((recommList.size() + 1) % 10 == 0) {
								handler.removeMessages(UiHandler.MSG_COMPLETED_ALL);
								Message msg = handler.obtainMessage(UiHandler.MSG_COMPLETED_ALL);
								msg.arg1 = recommList.size();
								handler.sendMessage(msg);
							}
						}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A scan that began cancelled clears the flag, so the next scan runs in full.
		if (isInterrupted) {
			refreshCancelled = false;
		}
		recommList.addAll(cachedOnlyList);
		recommList = selectRecomm(recommList); 
	}

	/**
	 * Each name in the top array names another array whose first three items are the display name,
	 * drawable name and package. Each kept entry is appended to recommPkgNames without clearing
	 * it. Setting defaultRecommArray makes loadDefaultIcon return null from then on.
	 */
	public ArrayList<AppInfo> loadDefaultRecomm() { 
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		int lang = 1;
		switch (lang) {
		case 0:
		case 3:
			arrayResId = context.getResources().getIdentifier(
					"arr_defaultrecomm_zh", "array",
					context.getPackageName());
			break;
		case 1:
			arrayResId = context.getResources().getIdentifier(
					"arr_defaultrecomm_en", "array",
					context.getPackageName());
			break;
		}
		if (arrayResId > 0) {
			defaultRecommArray = context.getResources().getStringArray(
					arrayResId);
			if (defaultRecommArray == null) {
				return list;
			}
			// fix skype issue
			String[] skypes = new String[2];
			try {
				boolean skypeFound = context.getPackageManager()
						.getLaunchIntentForPackage("com.skype.rover") != null;
				if (skypeFound) {
					skypes[0] = "com.skype.rover";
				}
			} catch (Exception e) {
			}
			try {
				boolean skypeFound = context.getPackageManager()
						.getLaunchIntentForPackage("com.skype.raider") != null;
				if (skypeFound) {
					skypes[1] = "com.skype.raider";
				}
			} catch (Exception e) {
			}

			for (String def : defaultRecommArray) {
				arrayResId = context.getResources().getIdentifier(def, "array",
						context.getPackageName());
				if (arrayResId > 0) {
					String[] s = context.getResources()
							.getStringArray(arrayResId);
					// com.skype.rover is skipped only when it is not launchable but
					// com.skype.raider is; raider is skipped whenever it is not launchable. With
					// neither installed rover is kept, with only raider installed raider is kept,
					// and with both installed both are kept.
					if ((s[2].equals("com.skype.rover") && skypes[0] == null && skypes[1] != null)
							|| (s[2].equals("com.skype.raider") && skypes[1] == null)) {
						continue; // skip
					}
					AppInfo da = new AppInfo("" + (s[0] + s[2]).hashCode(), null, "0", s[0],
							s[2], 5, 1, 0, 1);
					arrayResId = context.getResources().getIdentifier(s[1],
							"drawable", context.getPackageName());
					if (arrayResId != 0) {
						da.icon = context.getResources().getDrawable(
								arrayResId);
					}
					list.add(da);
					recommPkgNames.add(s[2]);
				}
			}
		}
		return list;
	}

	/**
	 * An empty list triggers a full rebuild first. The first min(size, maxRecommCount) entries are
	 * taken and those without gameLib or savePath are dropped, so with a maximum of 5, eight
	 * entries and one of the first five lacking savePath, four are returned. Null is returned when
	 * the list is still empty.
	 */
	public synchronized List<AppInfo> getRecommList(int maxRecommCount) {
		if (recommList != null && recommList.size() == 0) {
			refreshInstalledMap(context);
		}
		if (recommList != null && recommList.size() > 0) {
			List<AppInfo> list = new ArrayList<AppInfo>();
			int total = recommList.size()<= maxRecommCount ? recommList.size()
					: maxRecommCount;
			for (int i = 0; i < total; i++) {
				AppInfo ai = recommList.get(i);
				if (ai.gameLib == null
						|| ai.savePath == null
						|| ai.savePath.length() <= 0 ) {
					continue;
				}
				list.add(recommList.get(i));
			}
			return list;
		}

		return null;
	}

	/**
	 * Order matters: context must be set before any lookup, loadCacheConfig must come before
	 * loadRecommList because loadRemoteList reads configMap, and the handler must exist before
	 * loadAll because scans post messages. The handler binds to the calling thread's looper.
	 */
	public void initialize(Context ctx) {
		this.context = ctx;
		iconDir = InitialData.getAppDirPath(ctx) + "game_res/3rd/icon/";

		if (!new File(iconDir).exists()) {
			new File(iconDir).mkdirs();
		}
		int dimenId = ctx.getResources().getIdentifier("main_app_icon_size", "dimen",
				ctx.getPackageName());
		if(dimenId != 0) {
			iconSize = ctx.getResources().getDimensionPixelSize(dimenId);
		} else {
			iconSize = GameUtil.dip2px(ctx, iconSize);
		}
		handler = new UiHandler();
		initialized = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galtenor.kxqp.action.init.finish");
		try {
			ctx.registerReceiver(initReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadCacheConfig();
		loadRecommList(ctx);
		loadAll(ctx);
	}

	/**
	 * Checks whether the pid saved under currentGameProcess in gameInfo is among the running
	 * processes.
	 */
	public boolean isGameProcessRunning(String processName) {
		boolean isRunning = false;
		SharedPreferences sp = context.getSharedPreferences("gameInfo",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
						: Context.MODE_MULTI_PROCESS);
		int pid = sp.getInt("currentGameProcess", 0);
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
			if (pid == appProcess.pid) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * Parses the rminfo JSON from appsConfig and keeps entries whose pkg is builtin, in
	 * builtinPackages order, or every entry when none is builtin. Example: builtin [A,B] with
	 * stored [B,C,A] yields [A,B]; stored [C] yields [C]. recommPkgNames is cleared and refilled
	 * in the same order. Text that does not parse is logged, and the entries built so far are
	 * returned.
	 */
	ArrayList<AppInfo> loadRemoteList(String newlist) {
		String[] pkglist = AddGameActivity.builtinPackages;
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		SharedPreferences sp = context.getSharedPreferences("appsConfig",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
						: Context.MODE_MULTI_PROCESS);
		String rminfo = sp.getString("rminfo", "");
		try {
			JSONObject json = new JSONObject(rminfo);
			JSONArray jsonArray = json.optJSONArray("rminfo");
			JSONObject entry;
			JSONArray output = new JSONArray();
			for (int i = 0; i < pkglist.length; i++) {
				for (int j = 0; j < jsonArray.length(); j++) {
					entry = jsonArray.optJSONObject(j);
					String pkg = entry.optString("pkg");
					if (pkglist[i].equals(pkg)) {
						output.put(entry);
					}
				}
			}
			if (output.length() <= 0) { // no builtin package in the list, take all
				output = jsonArray;
			}
			recommPkgNames.clear();
			for (int i = 0; i < output.length(); i++) {
				entry = output.optJSONObject(i);
				String name = entry.optString("nm");
				String icon = entry.optString("ic");
				String pkg = entry.optString("pkg");
				String url = entry.optString("url");
				String md5 = entry.optString("md5");
				AppInfo game = new AppInfo("" + (name + pkg).hashCode(), null, "0", name, pkg,
						1, 1, 0, 1);
				game.url = url;
				game.iconPath = icon;
				game.dmd5 = md5;
				recommPkgNames.add(pkg);
				list.add(game);
				// Icon sources in order: the config entry's icon, a PNG in iconDir, the installed
				// app's own icon, then the default resource icon.
				String remotePath = iconDir + pkg + ".png";
					if (configMap.containsKey(pkg))
					{
						ConfigEntry ce = configMap.get(pkg);
						game.gameName = ce.name;
						String iconPath = ce.iconPath;
						if (iconPath != null && new File(iconPath).exists()) {
							Bitmap bitmap = BitmapFactory
									.decodeFile(iconPath);
							if (bitmap != null) {
								game.icon = new BitmapDrawable(
										context.getResources(), bitmap);
							}
						}
					} else if (new File(remotePath).exists()) {
						Bitmap bitmap = BitmapFactory.decodeFile(remotePath);
						if (bitmap != null) {
							game.icon = new BitmapDrawable(bitmap);
						}
					}
					if (game.icon == null && AppInfoUtil.isAppInstalled(context, pkg)) {
						final com.galtenor.kxqp.util.AppInfo info = AppInfoUtil.getAppInfo(context, pkg);
						game.gameName = info.label;
						game.icon = info.icon;
							// The installed icon is saved to iconDir on a worker thread so the
							// next load finds the PNG file.
							new Thread() {
								public void run() {
									super.run();
									GameUtil.saveBitmap(GameUtil.drawableToBitmap(info.icon), remotePath);
								}
							}.start();
							
					} else if (game.icon == null) {
						game.icon = loadDefaultIcon(pkg);
					}

			}

		} catch (JSONException e) {
			try {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : " null");
				Log.e(TAG, "rminfo:" + rminfo);
			} catch (Throwable t) {

			}
		} catch (Throwable t) {

		}
		return list;
	}

	/**
	 * Unregisters the receiver once, since the field is then null, and empties every collection;
	 * configMap being empty lets loadCacheConfig load again.
	 */
	public void release(Context ctx) {
		if (initReceiver != null && ctx != null) {
			ctx.unregisterReceiver(initReceiver);
			initReceiver = null;
		}
		if (installedMap != null) {
			installedMap.clear();
		}
		if (recommList != null) {
			recommList.clear();
		}
		if (cachedOnlyList != null) {
			cachedOnlyList.clear();
		}
		if (cachedList != null) {
			cachedList.clear();
		}
		if (recommPkgNames != null) {
			recommPkgNames.clear();
		}
		if (filteredPkgs != null) {
			filteredPkgs.clear();
		}
		if (configMap != null) {
			configMap.clear();
		}
	}

	/**
	 * Rebuilds the installed map and recommendation list; cacheLoaded is set true on the first
	 * call.
	 */
	public void loadAll(Context ctx) {
		refreshInstalledMap(ctx);
		if (!cacheLoaded) {
			cacheLoaded = true;
		}
	}
	/**
	 * Message codes for the adapter; MSG_DISPLAY and MSG_COMPLETED share the value 1, so a display
	 * message runs the MSG_COMPLETED case.
	 */
	class UiHandler extends Handler {
		static final int MSG_RELOAD = 0;
		static final int MSG_DISPLAY = 1;
		static final int MSG_COMPLETED = 1;
		static final int MSG_REFRESH = 2;
		static final int MSG_MAX_WAIT = 3;
		static final int MSG_COMPLETED_ALL = 4;
		static final int MSG_TOAST = 5;
		static final int MSG_LOADRECOMM = 6;
		static final int MSG_SHOWDIALOG = 7;
		static final int MSG_ARM64 = 8;
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RELOAD:
				loadAll(context);
				break;
			case MSG_REFRESH:
				pendingCount = 0;
				if (!refreshCancelled) {
				}
				break;
			case MSG_COMPLETED_ALL:
				// A positive count is progress and clears the cancel flag; zero means cancellation
				// and empties recommList under the adapter lock, since scans run on worker
				// threads.
				pendingCount = msg.arg1;
				if (msg.arg1>0) {
					refreshCancelled = false;
				} else {
					synchronized (GameRecommendAdapter.this) {
						recommList.clear();
					}
				}
				break;
			case MSG_TOAST:
				String txt = (String) msg.obj;
				if (txt != null) {
					Toast.makeText(context, txt, 500).show();
				}
				break;
			case MSG_COMPLETED:
				// Dismisses the dialog and sets refreshCancelled so a running scan stops, then
				// rebuilds on a worker thread and sends MSG_REFRESH. arg1 0 shows add_success and
				// also refreshes here; any other value shows add_fail. A message sent with
				// sendEmptyMessageDelayed carries arg1 0, so it counts as success.
				dismissDialog();
				refreshCancelled = true;
				new Thread() {
		        	public void run() {
		            	refreshInstalledMap(context);
		            	handler.sendEmptyMessage(2);
		        	}
		        }.start();
				
				int resId = context.getResources().getIdentifier(((Integer) msg.arg1) == 0L ? "add_success" : "add_fail", "string", context.getPackageName());
				
				String textmessage = context.getResources().getString(resId);
				
				if (toast != null) {
					toast.cancel();
				}
				Toast.makeText(context, textmessage, Toast.LENGTH_SHORT).show();
				if(msg.arg1 == 0) {
					notifyRefresh();
				}
				break;
			case MSG_MAX_WAIT:
				// Polls every 10 s while the saved game process is running, then completes 500 ms
				// after it is gone.
				if (msg.obj != null && isGameProcessRunning(
						(String) msg.obj)) {
					Message m = handler.obtainMessage(UiHandler.MSG_MAX_WAIT);
					m.obj = msg.obj;
					handler.sendMessageDelayed(m, 10000);
				} else { 
					handler.sendEmptyMessageDelayed(UiHandler.MSG_COMPLETED, 500);
				}
				break;
			case MSG_LOADRECOMM:
				loadRecommList(context);
				break;
			case MSG_SHOWDIALOG:
				try {
					// File.delete removes only a file or an empty directory, and failures are
					// ignored before the install starts.
					new File(GameUtil.getTempSyncDir(context)).delete();
				} catch(Exception e) {
				
				}
				AppInfo appInfo = (AppInfo) msg.obj;
				installGame(appInfo, context);
				break;
			case MSG_ARM64:
				dismissDialog();
				Arm64UpdateHelper h = Arm64UpdateHelper.getInstance();
				h.showCustomDialog(context);
				break;
			}
		}
	}
	
	/**
	 * Built once from resources found by name, then reused with the context it was first built
	 * with until dismissDialog clears it. Touches outside do not close it, and the key listener
	 * consumes Back, so only code can close it. It is shown only if it is not already visible.
	 */
	public void showProgressDialog(final Context context) {
		if (progressDialog == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			int layoutId = context.getResources().getIdentifier("custom_progress_dialog", "layout", context.getPackageName());
			View view = inflater.inflate(layoutId, null, false);

			int layoutRes01Id = context.getResources().getIdentifier("custom_progress_dialog_layout01", "id", context.getPackageName());
			ImageView img = (ImageView) view
					.findViewById(context.getResources().getIdentifier(
							"custom_progress_dialog_img", "id",
							context.getPackageName()));
			int drawableId = context.getResources().getIdentifier("spinner", "drawable", context.getPackageName());
			img.setImageDrawable(context.getResources().getDrawable(drawableId));
			Animation animation = AnimationUtils.loadAnimation(context, context.getResources().getIdentifier("progress_animator", "anim", context.getPackageName()));
			img.startAnimation(animation);
			TextView progressNote = (TextView) view.findViewById(
					context.getResources().getIdentifier("progress_note", "id", context.getPackageName()));
			progressNote.setText(context.getResources().getIdentifier("adding", "string", context.getPackageName()));

			int themeId = context.getResources().getIdentifier("custom_dialog_theme", "style", context.getPackageName());
			progressDialog = new Dialog(context, themeId);
			progressDialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("dialog_transparent_bg", "drawable", context.getPackageName())));
			progressDialog.setContentView(view);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						return true;
					}
					return false;
				}

			});
			LinearLayout layout_info = (LinearLayout) view.findViewById(context.getResources().getIdentifier("ll_more_info", "id", context.getPackageName()));
			ImageView iv_info = (ImageView) view.findViewById(context.getResources().getIdentifier("iv_more_info", "id", context.getPackageName()));
		}
		if (!progressDialog.isShowing())
			progressDialog.show();
	}
}
