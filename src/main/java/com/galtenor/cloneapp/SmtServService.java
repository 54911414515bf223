/*
 * Runs a long-lived Android service for an app-cloning platform. onStartCommand takes commands as
 * intents and installs, launches, repairs or removes packages in the clone space through PlatSdk
 * and VersionManager, mostly on worker threads; the add paths report completion with an
 * ".action.addList.done" broadcast. A main-thread Handler, msgHandler, runs delayed work:
 * statistics uploads, binding the counter service, and a single retry of platform loading. Two
 * Timers run alongside it. RefreshTask polls the foreground app every 20 ms to show or remove the
 * CloneMode window, and UploadTask restarts SmtCntService and re-sends basic info once eight hours
 * have passed. Static fields such as currPkg, state and defBannerStyle are read and written from
 * the timer threads, the worker threads and the handler.
 */
package com.galtenor.cloneapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.galtenor.kxqp.notification.NotificationHelper;
import com.galtenor.kxqp.pay.helper.PayHelper;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.sdk.EventReporter;
import com.galtenor.kxqp.sdk.EventReporter2;
import com.galtenor.kxqp.swipe.FoldState;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.PayNavActivity;
import com.galtenor.kxqp.ui.SelectActivity;
import com.galtenor.staticslio.StatisticsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SmtServService extends Service {
	/**
	 * Set to the service itself in onCreate and null before that. It is static so that
	 * FirstRefreshRunnable, the timer tasks and the handler can all read it.
	 */
	static Context appContext = null;
	static boolean debugEnabled = false;
	/**
	 * Taken from the "stop" extra on each non-null start intent. onDestroy restarts SmtCntService
	 * only while this is false, so a requested stop does not bring the companion service back.
	 */
	private boolean stopRequested = false;
	private Timer refreshTimer = null;
	private Timer uploadTimer = null;
	private AlertDialog permDialog = null;


	/**
	 * The package that was on top when RefreshTask first ran. The floating window is held back for
	 * it until the foreground changes.
	 */
	public static String firstTopPkg = null;
	public static int stateDefault = 2;
	/**
	 * This is -1 until onCreate, 0 after it, and 1 while an addApps action is being processed. The
	 * add threads set it back to stateDefault (2) when they finish.
	 */
	public static int state = -1;
	/**
	 * The package that RefreshTask noted in home mode while the window was holding. It is promoted
	 * to currPkg once the holding branch is left.
	 */
	private static String followPkg = null;
	/**
	 * The last foreground package that polling saw. A package equal to it never reopens the window
	 * or SelectActivity.
	 */
	public static String currPkg = null;
	/**
	 * For each style field, -1 means "not loaded yet", and the value is loaded lazily from
	 * StyleConfig. A defBannerStyle other than -1 turns RefreshTask into a no-op.
	 */
	private static int defStyle = 1;
	private static int defBannerStyle = -1;
	private static int defDisplayStyle = -1;

	private IBinder servHelper = new ServiceStub();
	VersionManager appHelper = null;
	/**
	 * This is -1 until the first onStartCommand reads "use_ignored" (default 0) from the "hello"
	 * preferences.
	 */
	private int useIgnored = -1;
	/**
	 * The fallback for the per-package "folder" preference when RefreshTask decides whether to
	 * open the window for an app that has no entry of its own.
	 */
	private boolean defaultEnabled = true;
	/**
	 * Read from the "folder" preferences in onCreate. The values 0 and 2 turn defaultEnabled off;
	 * -1 lets RefreshTask load defStyle lazily.
	 */
	int defSet = -1;
	
	/**
	 * The time the window was last shown. RefreshTask does nothing for 2000 ms after it, so the
	 * window is not reopened while the switch settles.
	 */
	public static long lastSwitchTime = 0;
	/**
	 * This is true while a delayed removal check is queued, so that at most one such check is
	 * pending at a time.
	 */
	public static boolean isSwitching = false;
	/**
	 * Stays true until the foreground leaves the app that was on top at startup. This keeps the
	 * window from opening for an app that was already showing.
	 */
	public static boolean firstRun = true;
	public static boolean isEnabled = true;
	public static boolean forceCoverage = false;

	/**
	 * Guards types 1 and 4 of the plta64 action: a second request is ignored while an addApps
	 * worker is still running. The worker clears it again when it finishes.
	 */
	private boolean addingApps = false;

	/**
	 * The connection is created once and shared statically. It is cleared only by
	 * unbindCntService.
	 */
	private static ServiceConnection cntConnection = null;
	/**
	 * This is null until onServiceConnected and again after a disconnect or an unbind.
	 */
	private static CntServiceInterface cntBinder = null;

	/**
	 * A cache of launcher (CATEGORY_HOME) packages. RefreshTask fills it only while it is empty
	 * and then uses it to detect the home screen.
	 */
	Map<String, Boolean> homePkgMap = new HashMap<String, Boolean>();


	/**
	 * Installs the APK at path into the clone space for user uid on a new thread, because the
	 * install blocks. The toast is posted back through msgHandler because Toast needs a Looper
	 * thread. The install result is only logged, and the "repair_success" text is shown after the
	 * install call returns.
	 */
	private void repairApp(final Context context, final String path, final int uid) {
		new Thread() {
			@Override
			public void run() {
				final Context tcontext = context;
				boolean ret = PlatSdk.getInstance().installAppInSpace(context, path, false, uid);
				Log.d("SmtServService", "ret="+ret);
				msgHandler.post(new Runnable() {
					@Override
					public void run() {
						String res = ResourceHelper.getString(tcontext, "repair_success");
						Toast.makeText(tcontext, res, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}


	/**
	 * Reinstalls the APK and then launches the package, both on a worker thread. Afterwards it
	 * leaves the foreground state that the type-7 branch of onStartCommand entered before calling
	 * this method.
	 */
	private void reinstallAndStart(final Context context, final String pkg, final String path, final int uid) {
		Log.d("SmtServService", "reinstallAndStart pkg="+pkg+" path="+path+" uid="+uid);
		new Thread() {
			@Override
			public void run() {
				boolean res = PlatSdk.getInstance().installAppInSpace(context, path, false, uid);
				Log.d("SmtServService", "重安装result = "+res);
				boolean started = PlatSdk.getInstance().launchApp(context, path, pkg, uid);
				Log.d("SmtServService", "启动result = "+started);
				stopForeground(true);
			}
		}.start();
	}

	/**
	 * The "from" extra of the latest add or private-install request. addApps and addPriApp copy it
	 * into their done broadcasts.
	 */
	private int mFrom;
	/**
	 * Works in two phases. First, createInstalledApp runs on the calling thread for each entry of
	 * the semicolon-separated list. Then a worker thread registers each entry, optionally launches
	 * it, installs plugins, reports events and broadcasts done.
	 */
	private void addApps(final String apps, final int uid, final boolean arm64, final boolean start) {
		VersionManager vmgr = VersionManager.getInstance();
		vmgr.setContext(this);
		if(apps != null && apps.length() > 0) {
			String[] pkgs = apps.split(";");
			if(pkgs != null) {
				// Processing stops at the first empty entry. For example, "a;;b" handles only "a",
				// while "a;b;" handles both, because split drops trailing empty strings.
				for(int i = 0; (i < pkgs.length) && (pkgs[i].length() > 0); i++) {
					vmgr.createInstalledApp(pkgs[i], uid, arm64);
				}
			}
		}
		new Thread() {
			@Override
			public void run() {
				// Records whether the done broadcast already went out inside the loop, so that it
				// is not sent a second time after the loop.
				boolean sent = false;
				if(apps != null && apps.length() > 0) {
					Log.d("SmtServService", "addApps: "+apps);
					String[] pkgs = apps.split(";");
					if(pkgs != null) {
						// len counts every split entry, including any after an empty one, so a
						// one-entry check uses the whole list.
						int len = pkgs.length;
						for(int i = 0; (i < pkgs.length) && (pkgs[i].length() > 0); i++) {
							AppInfo si = vmgr.registerLocalApp(pkgs[i], uid, arm64);
							if(si != null) {
								if(start) {
									PlatSdk.getInstance().launchApp(appContext, si.savePath, pkgs[i], uid);
								}
								android.util.Log.d("SmtServService", "addApps start="+start+", arm64 = "+arm64+", mFrom = "+mFrom+"  uid:"+uid+"  len:"+len);
								// With a single-entry list on the 64-bit path, done is broadcast
								// right after registration, before plugins and events are handled.
								// The sent flag then skips the later broadcast.
								if(len == 1 && arm64) {

									addingApps = false;
									Intent intent = new Intent(getPackageName()+".action.addList.done");
									intent.putExtra("from", mFrom);

									sendBroadcast(intent);
									sent = true;
								}
								if(GameUtil.getIntance().checkAccess(pkgs[i], appContext)) {
									GameUtil.getIntance().addGames(appContext, uid);
								}
								GameUtil.getIntance().installPlugins(appContext, pkgs[i], uid, arm64);
								/**
								 * 预先启动
								 */
								if(!start) {
									if(VersionManager.isBlockedPackage(pkgs[i], appContext)) {
										PlatSdk.getInstance().startAppInSpace(appContext, si.savePath, pkgs[i], uid);
									}
								}
							} else {
								// When registration returns null, the entry is passed to
								// removeFromAppListFile2 instead of being set up.
								vmgr.removeFromAppListFile2(pkgs[i], uid, arm64);
							}
						}
					}
				}
				// Reports one event per package, using the same stop-at-first-empty rule as the
				// loops above.
				if(appContext != null && apps != null && apps.length() > 0) {
					String[] pkgs = apps.split(";");
					if(pkgs != null) {
						for(int i = 0; (i < pkgs.length) && (pkgs[i].length() > 0); i++) {
							EventReporter.getInstance().newBean().setId(1073741926).setPriKey1(1)
									.setStringKey1(pkgs[i]).upload(appContext);
						}
					}
				}
				if(debugEnabled) {
					Log.d("SmtServService", "onStartCommand ACTION_ADD_APPS");
				}
				if(!sent) {
					Intent intent = new Intent(getPackageName()+".action.addList.done");
					intent.putExtra("from", mFrom);
					Log.d("WHEG", "发送结束动画的广播站 mFrom="+mFrom);
					sendBroadcast(intent);
				}
				android.util.Log.d("SmtServService", "onStartCommand ACTION_ADD_APPS " + getPackageName() + ".action.addList.done");
				// state goes back to stateDefault, and the 64-bit path leaves the foreground
				// entered in the plta64 branch. addingApps is cleared last so that a new type 1 or
				// 4 request can start.
				state = stateDefault;
				if(arm64) {
					stopForeground(true);
				}
				addingApps = false;
			}
		}.start();
	}

	/**
	 * Installs the APK at path with installApp on a worker thread. It then broadcasts done with
	 * both mFrom and pkg and leaves the foreground state.
	 */
	private void addPriApp(final String pkg, final String path) {
		Log.d("SmtServService", "addPriApp mFrom="+mFrom+" pkg="+pkg+" path="+path);
		new Thread() {
			@Override
			public void run() {
				boolean ret = PlatSdk.getInstance().installApp(appContext, path, true);
				Log.d("SmtServService", "ret="+ret);
				Intent intent = new Intent(getPackageName()+".action.addList.done");
				intent.putExtra("from", mFrom);
				intent.putExtra("pkg", pkg);
				sendBroadcast(intent);
				stopForeground(true);
			}
		}.start();
	}


	/**
	 * Builds the dialog once and reuses permDialog. Each button clears permDialog, so the next
	 * call builds a fresh dialog with the current texts. The theme is looked up by resource name
	 * at runtime.
	 */
	private void showUsageDialog(String title, String msg, String pStr, String nStr) {
		if(permDialog == null) {
			int theme = appContext.getResources().getIdentifier("theme_dialog_no_title", "style", appContext.getPackageName());
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext, theme);
			if(title != null) {
				builder.setTitle(title);
			}
			if(msg != null) {
				builder.setMessage(msg);
			}
			if(pStr != null) {
				builder.setPositiveButton(pStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system usage-access settings page. FLAG_ACTIVITY_NEW_TASK is
						// required because a Service, not an Activity, starts it.
						Intent usageIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
						usageIntent.setComponent(new ComponentName("com.android.settings",
								"com.android.settings.Settings$UsageAccessSettingsActivity"));
						usageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appContext.startActivity(usageIntent);
						dialog.dismiss();
						permDialog = null;
					}
				});
			}
			if(nStr != null) {
				builder.setNegativeButton(nStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						permDialog = null;
					}
				});
			}
			permDialog = builder.create();
		}
		// Shows the dialog only if it is not already visible, so repeated requests do not stack
		// dialogs.
		if(!permDialog.isShowing() && appContext != null) {
			permDialog.show();
		}
	}

	/**
	 * Follows the same flow as addApps, but for user 0 only and without launching or tracking
	 * mFrom. Packages reported by isBlockedPackage are always pre-started.
	 */
	private void guideAdd(final String apps, final boolean arm64) {
		Log.d("SmtServService", "guideAdd pkgs="+apps+" arm64 ="+arm64);
		VersionManager vmgr = VersionManager.getInstance();
		vmgr.setContext(this);
		if(apps != null && apps.length() > 0) {
			String[] pkgs = apps.split(";");
			if(pkgs != null) {
				for(int i = 0; (i < pkgs.length) && (pkgs[i].length() > 0); i++) {
					vmgr.createInstalledApp(pkgs[i], 0, arm64);
				}
			}
		}
		new Thread() {
			@Override
			public void run() {
				boolean sent = false;
				if(apps != null && apps.length() > 0) {
					String[] pkgs = apps.split(";");
					if(pkgs != null) {
						for(int i = 0; (i < pkgs.length) && (pkgs[i].length() > 0); i++) {
							AppInfo si = vmgr.registerLocalApp(pkgs[i], 0, arm64);
							Log.d("SmtServService", "sg="+si);
							if(si != null) {
								// The done broadcast is sent only when the last entry registers.
								// If that entry fails, or the loop stops early at an empty entry,
								// it is sent after the loop instead.
								if(i == pkgs.length-1) {
									Log.d("SmtServService", "发送结束动画的广播");
									Intent intent = new Intent(getPackageName()+".action.addList.done");
									sendBroadcast(intent);
									sent = true;
								}
								if(GameUtil.getIntance().checkAccess(pkgs[i], appContext)) {
									GameUtil.getIntance().addGames(appContext, 0);
								}
								GameUtil.getIntance().installPlugins(appContext, pkgs[i], 0, arm64);
								/**
								 * 预先启动
								 */
								if(VersionManager.isBlockedPackage(pkgs[i], appContext)) {
									PlatSdk.getInstance().startAppInSpace(appContext, si.savePath, pkgs[i], 0);
								}
							} else {
								vmgr.removeFromAppListFile2(pkgs[i], 0, arm64);
							}
						}
					}
				}
				if(appContext != null && apps != null && apps.length() > 0) {
					String[] pkgs = apps.split(";");
					if(pkgs != null) {
						for(int i = 0; (i < pkgs.length) && (pkgs[i].length() > 0); i++) {
							EventReporter.getInstance().newBean().setId(1073741926).setPriKey1(1)
									.setStringKey1(pkgs[i]).upload(appContext);
						}
					}
				}
				if(!sent) {
					Intent intent = new Intent(getPackageName()+".action.addList.done");
					sendBroadcast(intent);
				}
				// Unlike addApps, this does not touch addingApps; it only resets state and, on the
				// 64-bit path, the foreground.
				state = stateDefault;
				if(arm64) {
					stopForeground(true);
				}
			}
		}.start();
	}

	/**
	 * The shared entry point for the addApps action and handler messages 16 and 17. It always
	 * takes the 64-bit path, so the worker also leaves the foreground.
	 */
	private void addAppsNow(final String apps) {
		guideAdd(apps, true);
	}

	/**
	 * Returns true once uploadBasicInfo has stored FIRST_SENT.
	 */
	private boolean isFirstSent(){
		SharedPreferences sp = appContext.getSharedPreferences("UPLOADTIME", MODE_PRIVATE);
		boolean isfirstSent = sp.getBoolean("FIRST_SENT", false);
		return isfirstSent;
	}
	/**
	 * Creates the connection once and binds SmtCntService with BIND_AUTO_CREATE through the
	 * application context. Message 8 runs this 3 s after onCreate. Any exception from binding is
	 * swallowed.
	 */
	private void bindCntService() {
		if(cntConnection == null) {
			cntConnection = new ServiceConnection(){
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					cntBinder = CntServiceInterface.CntHelperStub.asInterface(service);
					if(debugEnabled) {
						Log.d("SmtServService", "onServiceConnected: mIcsc = "+cntBinder);
					}
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					if(debugEnabled) {
						Log.d("SmtServService", "onServiceDisconnected: mIcsc = "+cntBinder);
					}
					cntBinder = null;
					SharedPreferences spRun = getSharedPreferences("gameCenter_setting", Context.MODE_MULTI_PROCESS);
					boolean bgRunning = spRun.getBoolean("bg_running", true);
					if(debugEnabled) {
						Log.d("SmtServService", "onServiceDisconnected: bgRunning = "+bgRunning+",mIssc = "+cntBinder);
					}
					if(bgRunning) {
						Intent intent = new Intent("com.galtenor.kxqp.action.SmtCntService");
						intent.setComponent(new ComponentName(appContext, SmtCntService.class));
						try {
							startService(intent);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
		}
		try {
			Intent intent = new Intent("com.galtenor.kxqp.action.SmtCntService");
			intent.setComponent(new ComponentName(appContext, SmtCntService.class));
			getApplicationContext().bindService(intent, cntConnection, BIND_AUTO_CREATE);
		} catch (Exception e) {}
	}

	/**
	 * Unbinds only when both the connection and the binder exist. A connection still waiting to
	 * connect is left bound and kept.
	 */
	private void unbindCntService() {
		if(cntConnection != null && cntBinder != null) {
			getApplicationContext().unbindService(cntConnection);
			cntConnection = null;
			cntBinder = null;
		}
	}

	/**
	 * Uploads basic info at most once, as recorded by FIRST_SENT. Any style still -1 is loaded
	 * first. Display styles 3 to 12 map to the letters "B" to "K" and every other value maps to
	 * "A"; for example, 5 gives "D".
	 */
	private void uploadBasicInfo(){
		SharedPreferences sp = appContext.getSharedPreferences("UPLOADTIME", MODE_PRIVATE);
		boolean isfirstSent = sp.getBoolean("FIRST_SENT", false);
		if(!isfirstSent){
			if(defStyle == -1){
				defStyle = StyleConfig.loadStyle(appContext);
			}
			if(defBannerStyle ==-1) {
				defBannerStyle= StyleConfig.getBannerStyle(appContext);
			}
			if(defDisplayStyle == -1){
				defDisplayStyle = StyleConfig.getDisplayStyle(appContext);
			}
			Log.d("SmtServService", "handleMessage: defBannerStyle = "+defBannerStyle+", defDisplayStyle = "+defDisplayStyle+", defStyle = "+defStyle);
			String type = "A";
			if(defDisplayStyle == 3){
				type = "B";
			} else if(defDisplayStyle == 4){
				type = "C";
			}else if(defDisplayStyle == 5) {
				type = "D";
			}else if(defDisplayStyle == 6){
				type = "E";
			}else if(defDisplayStyle == 7){
				type = "F";
			}else if(defDisplayStyle == 8){
				type = "G";
			}else if(defDisplayStyle == 9){
				type = "H";
			}else if(defDisplayStyle == 10){
				type = "I";
			}else if(defDisplayStyle == 11){
				type = "J";
			}else if(defDisplayStyle == 12){
				type = "K";
			}
			Log.d("SmtServService", "handleMessage: type = "+type);
			StatisticsManager manager = StatisticsManager.getInstance(appContext);
			// When no StatisticsManager is returned, nothing is marked sent, so a later call tries
			// again.
			if (manager != null) {
				manager.upLoadBasicInfoStaticData("105","200",false,type,true);
				android.util.Log.e("SmtServService","basic info upload when isNew=true");
				// Keeps any existing UPDATA_TIME and writes the current time only if none is
				// stored. UploadTask measures its eight-hour interval from this value.
				long saveTime = sp.getLong("UPDATA_TIME",System.currentTimeMillis());
				sp.edit().putLong("UPDATA_TIME",saveTime).commit();
				sp.edit().putBoolean("FIRST_SENT",true).commit();
			}
		}
	}

	/**
	 * Created with the no-argument Handler constructor while the service is being constructed, so
	 * it runs on that thread's Looper. The runnables that RefreshTask posts also run here.
	 */
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(debugEnabled) {
				Log.d("SmtServService", "handleMessage: msg = "+msg);
			}
			switch(msg.what) {
				case 1: {
					// Message 1 ends the whole process by killing its own pid.
					int pid = android.os.Process.myPid();
					android.os.Process.killProcess(pid);
				} break;
				case 2: {
					// Message 2 starts an endless thread that polls the foreground package about
					// every 20 ms. Each message 2 starts another such thread.
					GameUtil gameUtil = GameUtil.getIntance();
					gameUtil.attachContext(appContext);
					new Thread() {
						public void run() {
							while(true) {
								PackageManager packageManager = appContext.getPackageManager();
								String tActivity = GameUtil.getForegroundPackage(appContext);
								Map<String, Boolean> homePkgMap = new HashMap<String, Boolean>();
								try {
									Intent intent = new Intent(Intent.ACTION_MAIN);
									intent.addCategory(Intent.CATEGORY_HOME);
									List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
									for(int i = 0; i < resolveInfo.size(); i++) {
										ResolveInfo temp = resolveInfo.get(i);
										if(debugEnabled) {
											Log.d("SmtServService", "MSG_CHECK_ACTIVITY() CATEGORY_HOME : packageName = "+temp.activityInfo.packageName);
										}
										homePkgMap.put(temp.activityInfo.packageName, true);
									}
								} catch(Exception e){}
								if(debugEnabled) {
									Log.d("SmtServService", "MSG_CHECK_ACTIVITY: tActivity = "+tActivity+", mCurrPkg = "+currPkg);
								}
								// For a new foreground package that is not a launcher, this app or
								// currPkg, and whose "folder" preference is not false,
								// SelectActivity opens after 100 ms. For example, with currPkg Y
								// and X coming to the front, X opens once; on the next pass X
								// equals currPkg.
								SharedPreferences sp = appContext.getSharedPreferences("folder", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
								if(tActivity != null && homePkgMap.get(tActivity) == null && !tActivity.equals(appContext.getPackageName()) && !tActivity.equals(currPkg) && sp.getBoolean(tActivity, true)) {
									currPkg = tActivity;
									try {
										Thread.sleep(100);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									Intent intent = new Intent(appContext, SelectActivity.class);
									intent.putExtra("pkg", tActivity);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									appContext.startActivity(intent);
								}
								// currPkg also follows launchers. Going home and then returning to
								// the same app therefore counts as a new package and opens
								// SelectActivity again.
								if(tActivity != null && !tActivity.equals(appContext.getPackageName())) {
									currPkg = tActivity;
								}
								try {
									Thread.sleep(20);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
				} break;
				case 3: {
					// Builds the usage-access dialog from string resources looked up by name,
					// without a title.
					String pkgName = appContext.getPackageName();
					int title = appContext.getResources().getIdentifier("usage_pemission_grant", "string", pkgName);
					String strMsg = appContext.getResources().getString(title);
					int pStr = appContext.getResources().getIdentifier("grant", "string", pkgName);
					String strPositive = appContext.getResources().getString(pStr);
					int nStr = appContext.getResources().getIdentifier("exit_dialog_no", "string", pkgName);
					String strNegative = appContext.getResources().getString(nStr);
					showUsageDialog(null, strMsg, strPositive, strNegative);
				} break;
				case 4: {
					// Sends the one-time basic info first. It then uploads one event per entry of
					// the comma-separated String in msg.obj.
					uploadBasicInfo();
					android.util.Log.e("SmtServService","in_recomapp");
					String comApkNames = (String)msg.obj;
					String[] apknames  = comApkNames.split(",");
					for(int i= 0;i<apknames.length;i++) {
						EventReporter2.uploadStatic(appContext,"460",apknames[i],"recom_app_f000","1");
					}

				}break;
				case 5:{
					Log.e("SmtServService","in_add");
					EventReporter2.uploadStatic(appContext,"460","recom_app_add","1");
				}break;
				case 6: {
					String apknamesCom = (String)msg.obj;
					// The app list here is semicolon-separated, the same format as the "pkgs"
					// extra of the addApps action.
					String[] apknames = apknamesCom.split(";");
					for(int i = 0;i < apknames.length; i++) {
						EventReporter2.uploadStatic(appContext,"460",apknames[i],"recom_app_selected","1");
					}
				}break;
				case 7: {
					Date date = new Date();
					SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
					String curTime = format.format(date);
					String androidId = Settings.System.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
					String referrer = (String)msg.obj;
					// Uploads the referrer string from msg.obj under event group "483".
					EventReporter2.uploadStatic(appContext,"483",referrer,"k001","1");
				}break;
				case 8: {
					// Message 8 binds the counter service; onCreate queues it with a 3 s delay.
					bindCntService();
				} break;
				case 9: {
					// Messages 9, 10 and 11 each upload one page-view event under group "490".
					EventReporter2.uploadStatic(appContext,"490","permi_page","1");
				}break;
				case 10: {
					EventReporter2.uploadStatic(appContext,"490","choice_page","1");
				}break;
				case 11: {
					EventReporter2.uploadStatic(appContext,"490","guide_page","1");
				}break;
				case 12: {
					String facebookStaticData = (String)msg.obj;
					// Messages 12 to 15 upload attribution data that onStartCommand attached.
					// Messages 13 to 15 carry it in a data Bundle together with "agency".
					EventReporter2.uploadStatic(appContext,"483",facebookStaticData,"k001","1");
				}break;
				case 13:{
					Bundle b = msg.getData();
					String adwordsStaticData = b.getString("adwords_staticData");
					String agency = b.getString("agency");
					EventReporter2.uploadStatic(appContext,"483",adwordsStaticData,"k001","1",agency);
				}break;
				case 14: {
					Bundle b = msg.getData();
					String twitterStaticData = b.getString("twitter_staticData");
					String agency = b.getString("agency");
					EventReporter2.uploadStatic(appContext,"483",twitterStaticData,"k001","1",agency);
				}break;
				case 15: {
					Bundle b = msg.getData();
					String otherInstallStaticData = b.getString("OtherInstall_staticData");
					String agency = b.getString("agency");
					EventReporter2.uploadStatic(appContext,"483",otherInstallStaticData,"k001","1",agency);
				}break;
				case 17:
				case 16: {
					// Tries once to load the platform through RemoteServiceProxy, and on success
					// calls addAppsNow. If loading fails for message 16, a single message 17 retry
					// is queued after 500 ms. A failing 17 broadcasts done and resets state, so
					// there is exactly one retry.
					boolean needDelayMessage = false;
					try{
						Log.d("SmtServService", "MSG_LOAD_PLT GameUtil.isPtLoaded() = "+GameUtil.isEnabled());
						if(!GameUtil.isEnabled()) {
							RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
							proxy.attachProxyContext((Application) getApplicationContext(), (Application) getApplicationContext());
							proxy.callOnCreate((Application) getApplicationContext());
							GameUtil.setEnabled(true);
							Log.d("SmtServService", "MSG_LOAD_PLT after msg.obj = "+msg.obj);
						}
					} catch(Exception e){
						e.printStackTrace();
					}
					if(GameUtil.isEnabled()) {
						final String pkgs = (String)msg.obj;
						addAppsNow(pkgs);
					} else {
						if(msg.what == 16) {
							needDelayMessage = true;
						} else {
							Intent intent = new Intent(getPackageName()+".action.addList.done");
							sendBroadcast(intent);
							state = stateDefault;
						}
					}
					if(needDelayMessage) {
						// Removing any queued 17 first keeps at most one retry pending.
						msgHandler.removeMessages(17);
						Message tmsg = msgHandler.obtainMessage(17);
						tmsg.obj = msg.obj;
						tmsg.arg1 = msg.arg1;
						tmsg.arg2 = msg.arg2;
						msgHandler.sendMessageDelayed(tmsg, 500);
					}
				} break;

			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		if(debugEnabled) {
			Log.d("SmtServService", "onBind intent = "+intent+", mServSvcHelper = "+servHelper);
		}
		return servHelper;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		state = 0;
		appContext = this;
		defStyle = StyleConfig.loadStyle(appContext);
		defBannerStyle= StyleConfig.getBannerStyle(appContext);
		if(defStyle != 0 && defBannerStyle==-1){
			CloneMode.initBigWindow(appContext, appContext.getPackageName());
		}
		// Dropping any queued message 8 keeps a single bind pending.
		msgHandler.removeMessages(8);
		msgHandler.sendEmptyMessageDelayed(8, 3000);
		if(debugEnabled) {
			Log.d("SmtServService", "onCreate, timer = "+refreshTimer);
		}
		GameUtil.getIntance().attachContext(appContext);
		if(defStyle != 0 && defBannerStyle == -1 && refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.scheduleAtFixedRate(new RefreshTask(), 0, 20);
		}
		// MODE_MULTI_PROCESS, on API 11 and later, makes the preferences reread writes made by
		// other processes.
		int mode = android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
		SharedPreferences sp = getSharedPreferences("srvtime", mode);
		// The check runs before srv_time is overwritten, so it sees the previous run's value. On
		// the very first run the value is 0 and the check is skipped.
		if(!isFirstSent() && sp.getLong("srv_time", 0) != 0){
			uploadBasicInfo();
		}
		if(uploadTimer == null) {
			long time = System.currentTimeMillis();
			sp.edit().putLong("srv_time", time).commit();
			uploadTimer = new Timer();
			// The first upload tick comes after 1 s if basic info was already sent, which the call
			// above may just have done, and after 3 minutes otherwise. Ticks then repeat every 10
			// minutes.
			uploadTimer.scheduleAtFixedRate(new UploadTask(), isFirstSent() ? 1000 : 3 * 60 * 1000, 10 * 60 * 1000);
		}
		if(defStyle == -1 && defBannerStyle == -1) {
			SharedPreferences spcfg = getSharedPreferences("folder", mode);
			defSet = spcfg.getInt("defSet", -1);
			if(defSet == 0 || defSet == 2) {
				defaultEnabled = false;
			} else {
				defaultEnabled = true;
			}
		} else {
			defaultEnabled = false;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		if(refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if(uploadTimer != null) {
			uploadTimer.cancel();
			uploadTimer = null;
		}
		if(!stopRequested) {
			Intent intent = new Intent("com.galtenor.kxqp.action.SmtCntService");
			intent.setComponent(new ComponentName(appContext, SmtCntService.class));
			try {
				startService(intent);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(debugEnabled) {
			Log.d("SmtServService", "onDestroy, mServSvcHelper = "+servHelper);
		}
	}
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		int mode = android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
		SharedPreferences sp = this.getSharedPreferences("srvtime",mode);
		long alarmTime = sp.getLong("srv_time",0);
		// When srv_time lies more than 5 s in the future, the existing timers are rebuilt. For
		// example, with a stored 12:00:10 and a clock of 12:00:00, 12:00:05 < 12:00:10, so the
		// timers restart: refresh at once and upload after 3 s.
		if(System.currentTimeMillis() + 5000 < alarmTime) {
			if(defStyle != 0 && defBannerStyle == -1 && refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
				refreshTimer = new Timer();
				refreshTimer.scheduleAtFixedRate(new RefreshTask(), 0, 20);
			}
			if(uploadTimer != null) {
				uploadTimer.cancel();
				uploadTimer = null;
				uploadTimer = new Timer();
				uploadTimer.scheduleAtFixedRate(new UploadTask(), 3000, 10 * 60 * 1000);
			}
		}
		if(useIgnored == -1) {
			SharedPreferences helloSp = getSharedPreferences("hello", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			useIgnored = helloSp.getInt("use_ignored", 0);
		}
		if(appHelper == null) {
			appHelper = VersionManager.getInstance();
			appHelper.setContext(appContext);
		}
		if(debugEnabled) {
			Log.d("SmtServService", "onStartCommand action = "+action);
		}
		if(intent != null) {
			// A "stop" extra unbinds the counter service and stops this service. It returns
			// START_NOT_STICKY so that the system does not recreate the service.
			stopRequested = intent.getBooleanExtra("stop", false);
			if(stopRequested) {
				unbindCntService();
				if(debugEnabled) {
					Log.d("SmtServService", "onStartCommand stop startId = "+startId);
				}
				stopService(new Intent(this, SmtServService.class));
				return START_NOT_STICKY;
			} else if(action != null && action.equals("com.galtenor.kxqp.action.srvready")) {
				int src = intent.getIntExtra("src", 0);
				// With src 1, the service enters the foreground and then leaves it at once,
				// removing the notification again.
				if(src == 1) {
					Notification notification = NotificationHelper.buildNotification(appContext);
					if(notification != null) {
						try{
							startForeground(20732, notification);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					stopForeground(true);
				}
			} else if(action != null && action.equals("com.galtenor.kxqp.action.smtsrv")) {
				// nothing to do, the service just keeps running
			} else if(action != null && action.equals("com.galtenor.kxqp.action.addApps")) {
				// state 1 marks an add in progress. If the platform is not loaded, message 16
				// loads it first. The same list is reported as message 6 after 30 s.
				state = 1;
				String data = intent.getStringExtra("pkgs");
				int defSet = intent.getIntExtra("defSet", -1);
				if(GameUtil.isEnabled()) {
					addAppsNow(data);
				} else {
					msgHandler.removeMessages(16);
					Message msg = msgHandler.obtainMessage(16);
					msg.obj = data;
					msgHandler.sendMessage(msg);
				}


				Message msg = new Message();
				msg.what=6;
				msg.obj=data;
				msgHandler.sendMessageDelayed(msg,30 * 1000);
			} else if(action != null&&action.equals("com.galtenor.kxqp.action.upload")) {
				String comApkNames = intent.getStringExtra("comApkNames");
				Message msg =new Message();
				android.util.Log.e("SmtServService","firststart"+comApkNames);
				// This overwrites defBannerStyle with the extra, which becomes -1 when the extra
				// is missing. The basic-info upload follows 30 s later through message 4.
				defBannerStyle = intent.getIntExtra("defBannerStyle",-1);
				msg.what=4;
				msg.obj=comApkNames;
				msgHandler.sendMessageDelayed(msg,30 * 1000);
			}else if(action != null&& action.equals("com.galtenor.kxqp.action.recom_app_add")){
				// Message 5 uploads the "recom_app_add" event 3 s later.
				msgHandler.sendEmptyMessageDelayed(5,3000);
				android.util.Log.e("SmtServService","dianjijiahao ");
			}else if(action != null&&action.equals("com.galtenor.kxqp.action.referrer")){
				String referrer = intent.getStringExtra("referrer");
				Message msg = new Message();
				msg.what = 7;
				msg.obj = referrer;
				// Message 7 uploads the referrer after 30 s.
				msgHandler.sendMessageDelayed(msg,30 * 1000);
			}else if(action != null&&action.equals("com.galtenor.kxqp.action.app_select")){
				String appSelect = intent.getStringExtra("app_select");
				Log.e("SmtServService", appSelect);
				Message msg = new Message();
				msg.obj = appSelect;
				msg.what = 6;
				// Message 6 is sent with no delay, so the selected apps upload on the next handler
				// turn.
				msgHandler.sendMessageDelayed(msg, 0);
			}else if(action != null&&action.equals("com.galtenor.kxqp.action.init")){
				// A banner style is taken from the extra only when none is known yet. Once one is
				// known, the refresh timer is cancelled, and RefreshTask returns early anyway.
				if(defBannerStyle == -1) {
					defBannerStyle = intent.getIntExtra("defBannerStyle", -1);
				}
				if(defBannerStyle != -1 && refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer = null;
				}
			} else {
				// The loadAd action, and any action not matched below, goes straight to the debug
				// log and the default Service return value.
				if(action == null || !action.equals("com.galtenor.kxqp.swipe.action.loadAd")) {
					if(action != null && action.equals("com.galtenor.kxqp.action.t490")) {
						// Only the first true flag is handled and returns START_STICKY. With no
						// flag set, control falls through to the default return.
						if(intent.getBooleanExtra("guide_page", false)) {
							Message msg = new Message();
							msg.what = 11;
							msgHandler.sendMessageDelayed(msg, 30 * 1000);
							return START_STICKY;
						}
						if(intent.getBooleanExtra("PermSetting", false)) {
							Message msg = new Message();
							msg.what = 9;
							msgHandler.sendMessageDelayed(msg, 15 * 1000);
							return START_STICKY;
						}
						if(intent.getBooleanExtra("first_enable", false)) {
							Message msg = new Message();
							msg.what = 10;
							msgHandler.sendMessageDelayed(msg, 15 * 1000);
							return START_STICKY;
						}
					}else if(action != null&&action.equals("com.galtenor.kxqp.action.appsflyer")){
						// Among the attribution flags only the first true one is considered. The
						// delayed upload is queued only when its data extra is non-null; the
						// is_adwords case also needs "agency".
						if(intent.getBooleanExtra("is_fb",false)) {
							String facebookStaticData = intent.getStringExtra("Fb_staticData");
							if(facebookStaticData != null) {
								Message msg = new Message();
								msg.obj = facebookStaticData;
								msg.what = 12;
								msgHandler.sendMessageDelayed(msg,20 * 1000);
								return START_STICKY;
							}
						}else if(intent.getBooleanExtra("is_adwords",false)){
							String adwordsStaticData = intent.getStringExtra("Adwords_staticData");
							String agency = intent.getStringExtra("agency");
							Bundle adwordsData = new Bundle();
							adwordsData.putString("adwords_staticData",adwordsStaticData);
							adwordsData.putString("agency",agency);
							if(adwordsStaticData != null && agency != null){
								Message msg = new Message();
								msg.setData(adwordsData);
								msg.what = 13;
								msgHandler.sendMessageDelayed(msg,20 * 1000);
								return START_STICKY;
							}
						}else if(intent.getBooleanExtra("is_twitter",false)){
							String twitterStaticData = intent.getStringExtra("Twitter_staticData");
							String agency = intent.getStringExtra("agency");
							Bundle twitterData = new Bundle();
							twitterData.putString("twitter_staticData",twitterStaticData);
							twitterData.putString("agency",agency);
							if(twitterStaticData != null){
								Message msg = new Message();
								msg.setData(twitterData);
								msg.what = 14;
								msgHandler.sendMessageDelayed(msg,20 * 1000);
								return START_STICKY;
							}
						}else if(intent.getBooleanExtra("is_otherInstall",false)){
							String otherInstallStaticData = intent.getStringExtra("OtherInstall_staticData");
							String agency = intent.getStringExtra("agency");
							Bundle otherInstallData = new Bundle();
							otherInstallData.putString("OtherInstall_staticData",otherInstallStaticData);
							otherInstallData.putString("agency",agency);
							if(otherInstallStaticData != null){
								Message msg = new Message();
								msg.setData(otherInstallData);
								msg.what = 15;
								msgHandler.sendMessageDelayed(msg,20 * 1000);
								return START_STICKY;
							}
						}
					} else if((action != null) && (action.equals(appContext.getPackageName() + ".action.plta64"))) {
						// type selects the operation: 1 and 4 add, 5 adds for several users, 6
						// does a private install or repair, 7 reinstalls and launches, 3 removes,
						// and 2 launches or pre-starts.
						int type = intent.getIntExtra("type", -1);
						int uid = intent.getIntExtra("uid", 0);
						String path = intent.getStringExtra("path");
						Log.d("SmtServService", "onStartCommand type = "+type+", path = "+path+"  uid:"+uid+"  type:"+type);
						Log.d("WHEG", "64位收到广播 from="+intent.getIntExtra("from", 0));
						switch(type) {
							case 1:
							case 4:
							case 5:
							case 6:
							case 7:
							{
								{
									Notification notification = NotificationHelper.buildNotification(appContext);
									if(notification != null) {
										try{
											int id = 20732;
											// The foreground notification id differs on Android N
											// and later. A missing notification or a failure to
											// start the foreground does not stop the request.
											if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
												id = 268435456;
											}
											startForeground(id, notification);
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								}
								final String pkg = intent.getStringExtra("pkg");
								try{
									// Loading is tried once per request. An exception leaves
									// GameUtil disabled, which sends the request to the not-loaded
									// branch below.
									if(!GameUtil.isEnabled()) {
										RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
										proxy.attachProxyContext((Application) getApplicationContext(), (Application) getApplicationContext());
										proxy.callOnCreate((Application) getApplicationContext());
										GameUtil.setEnabled(true);
									}
								} catch(Exception e){
									e.printStackTrace();
								}
								if(GameUtil.isEnabled()) {
									switch(type) {
										case 1:
										case 4:
										{
											if(!addingApps) {
												// Type 4 launches the app after it is added, and
												// type 1 only adds it. For example, type 4 calls
												// addApps with start true.
												mFrom = intent.getIntExtra("from", 0);
												Log.d("WHEG", "mFrom="+mFrom+"   type:"+type);
												addingApps = true;
												addApps(pkg, uid, true, type == 4);
											}
										} break;
										case 5: {
											// multi_uid marks users by character position, where
											// '1' at index i means user i. For example, "101" adds
											// for users 0 and 2. These calls bypass addingApps and
											// keep the previous mFrom.
											String multiUid = intent.getStringExtra("multi_uid");
											Log.d("WHEG", "multi_uid="+multiUid);
											if(!TextUtils.isEmpty(multiUid)) {
												int length = multiUid.length();
												for(int i = 0; i < length; i++) {
													if(multiUid.charAt(i) == '1') {
														addApps(pkg, i, true, false);
													}
												}
											}
										} break;
										case 6: {
											mFrom = intent.getIntExtra("from", 0);
											// A from value of 3 reinstalls through repairApp. Any
											// other value installs through addPriApp.
											if(mFrom == 3) {
												repairApp(appContext, path, uid);
											} else {
												addPriApp(pkg, path);
											}
										} break;
										case 7: {
											reinstallAndStart(appContext, pkg, path, uid);
										} break;
									}
								} else {
									Log.d("SmtServService", "onStartCommand PLT_TYPE_INSTALL not loadeded");
									// Because the platform is not loaded, done is broadcast at
									// once with the request's "from" extra, so the waiting screen
									// does not hang.
									Intent doneIntent = new Intent(getPackageName()+".action.addList.done");
									doneIntent.putExtra("from", intent.getIntExtra("from", 0));
									sendBroadcast(doneIntent);
									stopForeground(true);
								}
							} break;
							case 3: {
								final String pkg = intent.getStringExtra("pkg");
								try{
									if(!GameUtil.isEnabled()) {
										RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
										proxy.attachProxyContext((Application) getApplicationContext(), (Application) getApplicationContext());
										proxy.callOnCreate((Application) getApplicationContext());
										GameUtil.setEnabled(true);
									}
								} catch(Exception e){
									e.printStackTrace();
								}
								if(GameUtil.isEnabled()) {
									// Type 3 passes the package to removeFromAppListFile2 and
									// cacheAppInSpace for the given user.
									VersionManager.getInstance().setContext(appContext);
									VersionManager.getInstance().removeFromAppListFile2(pkg, uid, true);
									PlatSdk.getInstance().cacheAppInSpace(appContext, pkg, 0, uid);
								} else {
									Log.d("SmtServService", "onStartCommand PLT_TYPE_REMOVE not loadeded");
								}
							} break;
							case 2: {
								boolean startOnly = intent.getBooleanExtra("pre_start", false);
								PlatSdk control = PlatSdk.getInstance();
								final String pkg = intent.getStringExtra("pkg");
								try{
									if(!GameUtil.isEnabled()) {
										RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
										proxy.attachProxyContext((Application) getApplicationContext(), (Application) getApplicationContext());
										proxy.callOnCreate((Application) getApplicationContext());
										GameUtil.setEnabled(true);
									}
								} catch(Exception e){
									e.printStackTrace();
								}
								Log.d("SmtServService", "preStart = "+startOnly);
								// Checked before launching, so it reflects whether the process was
								// already running. If it was, stop.animation is broadcast with pkg
								// and user.
								boolean finish = PlatSdk.getInstance().isProcessRunningInSpace(pkg, uid);
								boolean ret;
								if(startOnly) {
									// A pre-start request starts only packages reported by
									// isBlockedPackage; for others it returns false. Without
									// pre_start, launchApp is used.
									if(VersionManager.isBlockedPackage(pkg, appContext)) {
										ret = control.startAppInSpace(appContext, path, pkg, uid);
									} else {
										ret = false;
									}
								} else {
									ret = control.launchApp(appContext, path, pkg, uid);
								}
								Log.d("SmtServService", "ret = "+ret);
								if(finish) {
									Intent stopIntent = new Intent(appContext.getPackageName() + ".action.stop.animation");
									stopIntent.putExtra("pkg", pkg);
									stopIntent.putExtra("user", uid);
									appContext.sendBroadcast(stopIntent);
								}
							} break;
						}
					} else if((action != null) && (action.equals(appContext.getPackageName()+".action.refresh_pay"))){
						// Fetches the current price data from PayHelper and hands it to
						// PayNavActivity.
						String result = PayHelper.getVipPrice(appContext);
						Log.d("SmtServService", "refresh_pay "+result);
						PayNavActivity.selectSkuByType(result);
					} else if((action != null) && (action.equals(appContext.getPackageName()+".action.refresh_pay_new"))){
						String result = PayHelper.getVipPriceData(appContext);
						Log.d("SmtServService", "refresh_pay_new :" + result);
						PayNavActivity.parsePriceConfig(result);
					}
				}
				if(debugEnabled) {
					Log.d("SmtServService", "onStartCommand startId = "+startId
							+",intent = "+intent+", mServSvcHelper = "+servHelper);
				}
				// Non-special actions return the default Service result instead of forcing
				// START_STICKY.
				return super.onStartCommand(intent, flags, startId);
			}
		} else {
			stopRequested = false;
		}
		return START_STICKY;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		if(debugEnabled) {
			Log.d("SmtServService", "onUnbind intent = "+intent
					+", mServSvcHelper = "+servHelper);
		}
		return super.onUnbind(intent);
	}

	/**
	 * The binder handed to clients. getCount always returns 0, getMap returns null and check does
	 * nothing; the other methods query RemoteServiceProxy and PlatSdk.
	 */
	public class ServiceStub extends CntServiceInterface2.CntServiceStub {
		@Override
		public int getCount() throws RemoteException {
			return 0;
		}
		@Override
		public List queryList(int userID) throws RemoteException {
			return getAppMemoryInfos(userID);
		}
		@Override
		public boolean isPackageEnabled(final String pkg, int userID) {
			RemoteServiceProxy proxy;
			proxy = RemoteServiceProxy.getInstance();
			int count = PlatSdk.getCurrentIndex(appContext);
			Log.d("SmtServService", "stop: 1"+appContext.getPackageName());
			for(int i = 0; i <= count; i++) {
				if(userID == -1 || userID == i){
					SparseArray array = proxy.getPackageMap(i);
					for(int k = 0; k < array.size(); k++) {
						int key = array.keyAt(k);
						// Each value in the package map is cast to a HashMap with a "pkg" entry.
						HashMap<String, Object> hashMap = (HashMap<String, Object>) array.get(key);
						String temp = hashMap.get("pkg").toString();
						if(TextUtils.equals(pkg, temp)) {
							PlatSdk.getInstance().cacheApp(appContext, temp, i);
						}
					}
				}
			}
			return true;
		}
		/**
		 * Collects the package map's values for one user into a list in key order. The list holds
		 * the map objects themselves.
		 */
		public ArrayList<HashMap> getAppMemoryInfos(int userID) {
			ArrayList<HashMap> pkgList = new ArrayList<HashMap>();
			RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
			SparseArray array = proxy.getPackageMap(userID);
			Log.d("SmtServService", "getRunningAppMemoryInfos: " + array.size());
			for (int i = 0; i < array.size(); i++) {
				int key = array.keyAt(i);
				HashMap<String, Object> hashMap = (HashMap<String, Object>) array.get(key);
				pkgList.add(hashMap);
			}
			return pkgList;
		}
		@Override
		public void check() throws RemoteException {

		}

		@Override
		public Map<String, Long> getMap() throws RemoteException {
			return null;
		}

		@Override
		public boolean checkPackage(String pkg, int userID) throws RemoteException {
			// Asks PlatSdk whether the package's process is running for that user.
			return PlatSdk.getInstance().isProcessRunningInSpace(pkg, userID);
		}
	}

	/**
	 * Runs every 20 ms on the Timer's thread and does nothing once a banner style is set. Window
	 * creation and removal are posted to msgHandler so they happen on its thread.
	 */
	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			if(defBannerStyle == -1) {
				GameUtil.getIntance();
				PackageManager packageManager = appContext.getPackageManager();
				// Each call returns a {package, activity} pair. The second task is used only to
				// detect a switch coming from a RecentsActivity.
				String[] ret = GameUtil.getTopTaskInfo(appContext);
				String[] ret2 = GameUtil.getSecondTopTask(appContext);
				String tActivity = ret[0];
				String activity = ret[1];
				String secondPkg = ret2[0];
				String secondActivity = ret2[1];
				if (debugEnabled) {
					Log.d("SmtServService", "RefreshTask: tActivity = " + tActivity + ", selfTopActivity = " + activity);
				}
				if (("com.galtenor.kxqp.swipe.SwipeActivity".equals(activity)
						|| "com.galtenor.kxqp.swipe.SwipeMainActivity".equals(activity))
						&& (tActivity != null && tActivity.equals(appContext.getPackageName())) && !CloneMode.isShowing()) {
					// own swipe screen is on top
				} else if (tActivity != null && (tActivity.equals("com.google.android.play.games")
						|| tActivity.equals("com.android.vending")
						|| tActivity.equals("com.google.android.gms")) && !CloneMode.isShowing()) {
					// Google Play screens are ignored
				} else {
					String hldPkg = CloneMode.getCurrentPkg();
					boolean isHolding = CloneMode.isHolding();
					// Math.abs also keeps the 2000 ms pause when the clock moves backwards.
					if (Math.abs(System.currentTimeMillis() - lastSwitchTime) >= 2000) {
						// In home mode, while the window is holding or an app matches these
						// conditions, the task only records followPkg and returns. The holding
						// state is released once followPkg differs from currPkg. Only when neither
						// holds is followPkg promoted to currPkg and normal handling continues.
						if (CloneMode.homeMode) {
							if (isHolding
									|| ((hldPkg != null && tActivity != null)
									&& (tActivity.equals(hldPkg) || (!tActivity.equals(hldPkg)
									&& (!appContext.getPackageName().equals(tActivity)
									|| (!activity.equals("com.galtenor.kxqp.swipe.LoadActivity")
									&& !activity.startsWith("com.galtenor.kxqp.platform"))))))) {
								if (!isHolding
										&& (!appContext.getPackageName().equals(tActivity)
										|| !activity.equals("com.galtenor.kxqp.ui.SelectActivity"))) {
									if (tActivity != null && !tActivity.equals(hldPkg) && !tActivity.equals(currPkg)) {
										followPkg = tActivity;
									}
									if (debugEnabled) {
										Log.d("SmtServService", "RefreshTask: isHolding = " + isHolding + ", hldPkg = " + hldPkg + ", mFollowPkg = " + followPkg + ", mCurrPkg = " + currPkg);
									}
									if ((hldPkg != null && tActivity != null) && followPkg != null && !followPkg.equals(currPkg)) {
										CloneMode.setHoldingState(false, null);
									}
									return;
								}
								if (tActivity != null && !activity.equals("com.galtenor.kxqp.ui.SelectActivity")
										&& !tActivity.equals(hldPkg) && !tActivity.equals(currPkg)) {
									followPkg = tActivity;
								}
								return;
							}
							if (followPkg != null) {
								currPkg = followPkg;
							}
							followPkg = null;
						}
						// The launcher list is cached once. An exception leaves it empty, so the
						// query is retried on the next tick.
						if (homePkgMap.size() == 0) {
							try {
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
								for (int i = 0; i < resolveInfo.size(); i++) {
									ResolveInfo temp = resolveInfo.get(i);
									homePkgMap.put(temp.activityInfo.packageName, true);
								}
							} catch (Exception e) {
							}
						}
						boolean isHome = tActivity != null && homePkgMap.get(tActivity) != null;
						boolean self = tActivity != null && tActivity.equals(appContext.getPackageName());
						// same is true when currPkg is known and the top is either unknown or
						// equal to it.
						boolean same = (currPkg != null) && (tActivity == null || currPkg.equals(tActivity));
						// On the first tick the top package is stored. A null, launcher or self
						// top ends firstRun at once. Otherwise firstRun lasts until a different
						// package comes up, which is then handled in that same tick.
						if (firstRun) {
							if (firstTopPkg == null) {
								firstTopPkg = tActivity;
								if (tActivity == null || isHome || self) {
									firstRun = false;
								}
							} else if (firstTopPkg != null && tActivity != null && !firstTopPkg.equals(tActivity)) {
								firstRun = false;
							}
						}
						if (!firstRun) {
							int coverage = FoldState.getExtractPrefs(appContext)
									.getInt("Coverage", FoldState.launchCount);
							if (coverage != 2 && tActivity != null) {
								if (!tActivity.equals(currPkg) && !isHome && !(("com.galtenor.kxqp.swipe.SwipeActivity".equals(activity)
										|| "com.galtenor.kxqp.swipe.SwipeMainActivity".equals(activity))
										&& appContext.getPackageName().equals(tActivity))
										&& coverage == 0) {

								}
							} else if (!forceCoverage && ((coverage == 2) || (coverage != 1 && tActivity == null && currPkg == null))
									&& coverage != 2 && useIgnored != 1 && useIgnored != 2) {

							}
							if (debugEnabled) {
								Log.d("SmtServService", "RefreshTask: tActivity = " + tActivity + ", mCurrPkg = " + currPkg);
							}
							// Without defSet, defStyle is loaded lazily. Any loaded style turns
							// defaultEnabled off.
							if (defStyle == -1 && defSet == -1) {
								defStyle = StyleConfig.loadStyle(appContext);
								if (defStyle != -1) {
									defaultEnabled = false;
								}
							}
							SharedPreferences sp = appContext.getSharedPreferences("folder", android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
							// The window opens for a new non-launcher, non-self package whose
							// "folder" preference, defaulting to defaultEnabled, is not false, and
							// only after hasOpenedFlag confirms it.
							if (tActivity != null && homePkgMap.get(tActivity) == null && !tActivity.equals(appContext.getPackageName())
									&& !tActivity.equals(currPkg) && sp.getBoolean(tActivity, defaultEnabled)) {
								if (appHelper == null) {
									appHelper = VersionManager.getInstance();
									appHelper.setContext(appContext);
								}
								if (appHelper.hasOpenedFlag(tActivity)) {
									currPkg = tActivity;
									isSwitching = false;
									// If the second task is a RecentsActivity, currPkg still
									// updates but no window opens.
									boolean topApp = (secondPkg != null && secondActivity != null && secondActivity.endsWith(".RecentsActivity")) ? false : true;
									if (topApp) {
										same = true;
										// This starts the 2 s pause. Home mode also marks the
										// window as holding for this package.
										lastSwitchTime = System.currentTimeMillis();
										if (CloneMode.homeMode) {
											CloneMode.setHoldingState(true, tActivity);
										}
										msgHandler.post(new Runnable() {
											@Override
											public void run() {
												if (debugEnabled) {
													Log.d("SmtServService", "not first RefreshTask: create = " + tActivity + ", mCurrPkg = " + currPkg);
												}
												CloneMode.showBigWindow(appContext, tActivity);
												if (debugEnabled) {
													Log.d("SmtServService", "not first RefreshTask: after create = " + tActivity + ", mCurrPkg = " + currPkg);
												}
											}
										});
									}
								}
							}
							// currPkg follows every known top, launchers included, so returning to
							// an app after the home screen counts as a change.
							if (tActivity != null) {
								currPkg = tActivity;
							}
							if (!isSwitching) {
								// When home comes up while the window shows, the window is removed
								// after 500 ms, but only if CloneMode's show count has not
								// changed. For example, an oldCount of 3 that becomes 4 because
								// the window was shown again keeps it.
								if (!isSwitching && isHome && CloneMode.isShowing()) {
									isSwitching = true;
									final int oldCount = CloneMode.getShowCount();
									msgHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											isSwitching = false;
											int newCount = CloneMode.getShowCount();
											if (oldCount == newCount) {
												CloneMode.removeBigWindow2(appContext);
											}
										}
									}, 500);
								} else {
									// A different, non-launcher, non-self app on top gets the same
									// count check after 750 ms.
									if (!isSwitching && !isHome && !self
											&& !same && CloneMode.isShowing()) {
										isSwitching = true;
										final int oldCount = CloneMode.getShowCount();
										msgHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												isSwitching = false;
												int newCount = CloneMode.getShowCount();
												if (oldCount == newCount) {
													CloneMode.removeBigWindow2(appContext);
												}
											}
										}, 750);
									} else if (!isSwitching && (isHome || self) && CloneMode.isShowing()) {
										isSwitching = true;
										final int oldCount = CloneMode.getShowCount();
										msgHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												int newCount = CloneMode.getShowCount();
												if (oldCount == newCount) {
													CloneMode.removeBigWindow2(appContext);
												}
												isSwitching = false;
											}
										}, 500);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * On each tick, SmtCntService is started with the cntsrv action. Basic info is re-sent only
	 * once at least eight hours (28,800,000 ms) separate now from UPDATA_TIME. A missing
	 * UPDATA_TIME defaults to now and is not stored, so no upload happens until uploadBasicInfo
	 * writes it.
	 */
	class UploadTask extends TimerTask {
		@Override
		public void run() {
			Intent intent = new Intent("com.galtenor.kxqp.action.cntsrv");
			intent.setComponent(new ComponentName(appContext, SmtCntService.class));
			try {
				appContext.startService(intent);
			} catch(Exception e) {
				e.printStackTrace();
			}
			long now = System.currentTimeMillis();
			SharedPreferences sp = appContext.getSharedPreferences("UPLOADTIME", MODE_PRIVATE);
			long saveTime = sp.getLong("UPDATA_TIME",now);
			// Math.abs means that moving the clock back by eight hours or more also triggers an
			// upload.
			if((Math.abs(now - saveTime)) >= 1000 * 3600 * 8) {
				if(defStyle == -1){
					defStyle = StyleConfig.loadStyle(appContext);
				}
				if(defBannerStyle ==-1) {
					defBannerStyle= StyleConfig.getBannerStyle(appContext);
				}
				if(defDisplayStyle == -1){
					defDisplayStyle = StyleConfig.getDisplayStyle(appContext);
				}
				Log.d("SmtServService", "handleMessage: defBannerStyle = "+defBannerStyle+", defDisplayStyle = "+defDisplayStyle+", defStyle = "+defStyle);
				String type = "A";
				if(defDisplayStyle == 3){
					type = "B";
				} else if(defDisplayStyle == 4){
					type = "C";
				}else if(defDisplayStyle == 5) {
					type = "D";
				}else if(defDisplayStyle == 6){
					type = "E";
				}else if(defDisplayStyle == 7){
					type = "F";
				}else if(defDisplayStyle == 8){
					type = "G";
				}else if(defDisplayStyle == 9) {
					type = "H";
				}else if(defDisplayStyle == 10){
					type = "I";
				}else if(defDisplayStyle == 11){
					type = "J";
				}else if(defDisplayStyle == 12){
					type = "K";
				}
				Log.d("SmtServService", "run: type = "+type);
				StatisticsManager manager = StatisticsManager.getInstance(appContext);
				if (manager != null) {
					manager.upLoadBasicInfoStaticData("105","200",false,type,false);
					android.util.Log.e("SmtServService","basic info upload when isNew=false");
					// Stores the upload time only after a StatisticsManager was obtained, so a
					// missing manager retries on the next tick.
					appContext.getSharedPreferences("UPLOADTIME", MODE_PRIVATE).edit().putLong("UPDATA_TIME",now).commit();
				}
			}
		}
	}
}
