/*
 * A floating panel shows the current app's icon and name next to a cloned copy, and lets the user
 * open the original, open the clone through a loading screen, or open a folder view. setCurrentPkg
 * loads labels and icons, then looks up the clone's save path after a 100 ms debounce, and the
 * click listener and key handling act on that state. Delayed work runs through one Handler whose
 * message codes remove the window, start a deferred intent, poll the top task and do the clone
 * lookup. Most paths fork on CloneMode.homeMode, and the context, widgets and hold state are
 * static, so each new instance overwrites them.
 */
package com.galtenor.cloneapp;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.LoadActivity;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloatWindowBigView extends LinearLayout {
	/**
	 * Copied from activityLayout's layout params in the constructor, so these hold the XML values,
	 * which may be the MATCH_PARENT or WRAP_CONTENT constants rather than pixel sizes.
	 */
	public static int bigViewWidth;
	public static int bigViewHeight;
	/**
	 * Static, so each constructor call replaces it, and the handler and listener of every instance
	 * read this shared value.
	 */
	private static Context context;
	private static View rootView;
	private static ImageView settingIcon;
	private static View originAppLayout;
	private static View cloneAppLayout;
	private static ImageView originAppIcon;
	private static TextView originAppName;
	private static ImageView iconFront;
	private static ImageView cloneAppIcon;
	private static TextView cloneAppName;
	private static ImageView cloneAppLogo;
	/**
	 * Filled from the mate2 string at most once per process, because the constructor reads it only
	 * while it is null.
	 */
	private static String cloneLabel = null;
	private static Handler mainHandler = new Handler();
	/**
	 * homeHolding and homeHoldingPkg are read and written under stateLock, and only while home
	 * mode is on.
	 */
	private static boolean homeHolding = false;
	private static String homeHoldingPkg = null;
	private static final Object stateLock = new Object();
	private static FrameLayout titleLayout;
	private static LinearLayout detailsLayout;

	private String originLabel;
	/**
	 * Save path of the clone of currentPkg, filled by handler message 4; while null, tapping the
	 * clone row only closes the window.
	 */
	private String clonePkg;
	private BitmapDrawable roundIcon = null;
	private View activityLayout;
	private LinearLayout mainLayout;
	private FrameLayout settingFrame;
	private String cloneTitle;
	/**
	 * Click targets by role: index 0 is the settings frame, 1 the original-app row and 2 the clone
	 * row; index 3 is never assigned, and a slot whose resource was not found stays 0.
	 */
	private int[] buttonIds = new int[4];
	private boolean introPending = false;
	private boolean detailShown = false;
	private boolean enabled = true;
	private boolean firstLaunch = false;
	private long firstShowTime;
	KeyEvent pendingKeyEvent;
	private boolean wallpaperSet = false;
	private RelativeLayout adShowLayout;
	private RelativeLayout adShowLayout2;
	private RelativeLayout adShowUnlineLayout;
	/**
	 * Package the panel is showing; null until setCurrentPkg receives a non-empty name.
	 */
	private String currentPkg;

	/**
	 * 按钮点击监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View vObj) {
			int viewId = vObj.getId();
			// Settings frame: in home mode the original app is launched first, so the folder view
			// opens above it.
			if (viewId == buttonIds[0]) {
				if (CloneMode.homeMode) {
					// 设置
					try {
						Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(currentPkg);
						if (launchIntent != null) {
							context.startActivity(launchIntent);
						}
					} catch (Exception e) {
					}
					CloneMode.setShowingFold(true);
				}
				// The show_fold intent is limited to this app's own package and carries from=1 and
				// the current package.
				Intent intent = new Intent("show_fold");
				intent.putExtra("from", 1);
				intent.putExtra("pkg", currentPkg);
				intent.setPackage(vObj.getContext().getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (CloneMode.homeMode) {
					vObj.getContext().startActivity(intent);
				} else {
					// Outside home mode the folder intent is deferred 400 ms through message 2
					// instead of being started at once.
					Message msgShowFold = handler.obtainMessage(2);
					msgShowFold.obj = intent;
					handler.sendMessageDelayed(msgShowFold, 400);
				}
				KeyEvent keyEvent0 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				KeyEvent keyEvent1 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
				CloneMode.updateView2();
				// Calling super skips this class's dispatchKeyEvent override, so the synthetic
				// back press does not trigger its launcher start or pendingKeyEvent handling.
				FloatWindowBigView.super.dispatchKeyEvent(keyEvent0);
				FloatWindowBigView.super.dispatchKeyEvent(keyEvent1);
				if (CloneMode.homeMode) {
					// 正常模式下消除悬浮窗
					Message msg = handler.obtainMessage(0);
					handler.sendMessageDelayed(msg, 700);
				}
			} else if (viewId == buttonIds[1]) {
				// Original-app row: in home mode, launch the app and record in arg1 whether a
				// launch intent was found and started.
				if (CloneMode.homeMode) {
					boolean launched = false;
					try {
						Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(currentPkg);
						if (launchIntent != null) {
							context.startActivity(launchIntent);
							launched = true;
						}
					} catch (Exception e) {
					}
					// 正常模式下消除悬浮窗
					Message msg = handler.obtainMessage(0);
					// With arg1 = 1, message 0 waits until a home launcher is no longer the top
					// task before removing the window; with 0 it removes the window at once.
					msg.arg1 = launched ? 1 : 0;
					handler.sendMessageDelayed(msg, 500);
				}
				if (!CloneMode.homeMode) {
					CloneMode.removeBigWindow2(context);
				}
			} else if (viewId == buttonIds[2]) {
				// Clone row: outside home mode the launcher is brought to the front first.
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory("android.intent.category.HOME");
				if (!CloneMode.homeMode) {
					context.startActivity(intent);
				}
				if (clonePkg != null) {
					// 通过加载页启动克隆应用
					Intent intent2 = new Intent();
					intent2.setPackage(context.getPackageName());
					intent2.setClass(context, LoadActivity.class);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent2.putExtra("pkg", currentPkg);
					intent2.putExtra("start_time", System.currentTimeMillis());
					intent2.setPackage(vObj.getContext().getPackageName());
					context.startActivity(intent2);
					PlatSdk.getInstance().startAppAsync(context, clonePkg, currentPkg);
					if (CloneMode.homeMode) {
						// Case 0 does not read obj, and arg1 stays 0, so the window is removed 400
						// ms later without polling.
						Message msg = handler.obtainMessage(0);
						msg.obj = clonePkg;
						// 正常模式下消除悬浮窗
						handler.sendMessageDelayed(msg, 400);
					}
				} else {
					CloneMode.removeBigWindow2(context);
				}
			}
		}
	};
	/**
	 * Package names of every activity that answers the HOME intent. Filled lazily by the first
	 * message 0 or 3 and never refreshed, and left empty if the query throws.
	 */
	Map<String, Boolean> homeAppPkgs = new HashMap<String, Boolean>();
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 0 removes the window, optionally after waiting out the launcher; 1
			// removes it at once; 2 starts a deferred intent; 3 polls until currentPkg is on top
			// and then goes home; 4 looks up the clone.
			switch (msg.what) {
			case 0:
				if (homeAppPkgs.size() == 0) {
					try {
						Intent homeIntent = new Intent("android.intent.action.MAIN");
						homeIntent.addCategory("android.intent.category.HOME");
						List<ResolveInfo> homeAppList = context.getPackageManager().queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
						for (int i = 0; i < homeAppList.size(); i++) {
							ResolveInfo homeApp = homeAppList.get(i);
							homeAppPkgs.put(homeApp.activityInfo.packageName, true);
						}
					} catch (Exception ex) {
					}
				}
				// Example: after the original row is tapped, arg1 = 1. While the top task still
				// reports a launcher package, the message is reposted every 20 ms, and the first
				// check that sees another package clears the hold state and removes the window.
				int flag = msg.arg1;
				if (flag == 1) {
					GameUtil.getIntance();
					String[] taskTopInfo = GameUtil.getTopTaskInfo(context);
					// A missing top package counts as not home, so removal happens right away.
					boolean isTopHome = taskTopInfo[0] != null && homeAppPkgs.get(taskTopInfo[0]) != null;
					if (isTopHome) {
						Message msg0 = handler.obtainMessage(0);
						msg0.arg1 = flag;
						handler.sendMessageDelayed(msg0, 20);
					} else {
						setHoldState(false, null);
						CloneMode.removeBigWindow2(context);
					}
				} else {
					CloneMode.removeBigWindow2(context);
					setHomeHolding(false);
				}
				break;
			case 1:
				CloneMode.removeBigWindow2(context);
				setHomeHolding(false);
				break;
			case 2:
				Intent showFoldIntent = (Intent) msg.obj;
				if (showFoldIntent != null) {
					context.startActivity(showFoldIntent);
				}
				break;
			case 3:
				if (homeAppPkgs.size() == 0) {
					try {
						Intent homeIntent = new Intent("android.intent.action.MAIN");
						homeIntent.addCategory("android.intent.category.HOME");
						List<ResolveInfo> homeAppList = context.getPackageManager().queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
						for (int i = 0; i < homeAppList.size(); i++) {
							ResolveInfo homeApp = homeAppList.get(i);
							homeAppPkgs.put(homeApp.activityInfo.packageName, true);
						}
					} catch (Exception ex) {
					}
				}
				GameUtil.getIntance();
				String[] taskTopInfo = GameUtil.getTopTaskInfo(context);
				// Unlike case 0, this check compares the top task with currentPkg; homeAppPkgs is
				// loaded above but not consulted here.
				boolean isTopHome = taskTopInfo[0] != null && currentPkg.equals(taskTopInfo[0]);
				// Once currentPkg reaches the front, the launcher is started; until then the check
				// repeats every 20 ms with no limit on retries.
				if (isTopHome) {
					Intent mIntent = new Intent("android.intent.action.MAIN");
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mIntent.addCategory("android.intent.category.HOME");
					context.startActivity(mIntent);
				} else {
					Message msg3 = handler.obtainMessage(3);
					handler.sendMessageDelayed(msg3, 20);
				}
				break;
			case 4:
				// Runs 100 ms after the last setCurrentPkg. clonePkg is overwritten only when a
				// matching entry exists, so a miss keeps the earlier value.
				if (currentPkg != null) {
					AppInfo curApp = getAppDetail();
					if (curApp != null) {
						clonePkg = curApp.savePath;
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * currentPkg stays unset until setCurrentPkg, which then loads the icons and labels of pkg.
	 */
	public FloatWindowBigView(Context contexts, String pkg) {
		super(contexts);
		context = contexts;

		String packageName = context.getPackageName();

		// 加载布局文件
		int layoutId = context.getResources().getIdentifier("select_activity", "layout", packageName);
		// The layout and every widget below are found by resource name at runtime, and
		// getIdentifier returns 0 when a name does not exist.
		rootView = LayoutInflater.from(context).inflate(layoutId, this);

		// 初始化广告区域
		adShowLayout = (RelativeLayout) findViewById(context.getResources().getIdentifier("ad_show_rl", "id", packageName));
		adShowLayout2 = (RelativeLayout) findViewById(context.getResources().getIdentifier("ad_show_rl2", "id", packageName));
		adShowUnlineLayout = (RelativeLayout) findViewById(context.getResources().getIdentifier("ad_show_rl_unline", "id", packageName));

		titleLayout = (FrameLayout) findViewById(context.getResources().getIdentifier("select_title_layout", "id", packageName));
		int titleBg = context.getResources().getIdentifier("ads_title_bg", "drawable", packageName);
		Versioning.setBackgroundDrawable(titleBg, titleLayout, context);

		detailsLayout = (LinearLayout) findViewById(context.getResources().getIdentifier("select_detils_layout", "id", packageName));
		int layoutBg = context.getResources().getIdentifier("ads_window", "drawable", packageName);
		Versioning.setBackgroundDrawable(layoutBg, detailsLayout, context);

		activityLayout = (View) findViewById(context.getResources().getIdentifier("select_activity_layout", "id", packageName));
		// 大布局
		mainLayout = (LinearLayout) findViewById(context.getResources().getIdentifier("select_main_layout", "id", packageName));
		WindowManager window = (WindowManager) FloatWindowBigView.context.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display disPlay = window.getDefaultDisplay();
		disPlay.getMetrics(displayMetrics);
		int displayWidth = displayMetrics.widthPixels; // 屏幕宽
		int displayHeight = displayMetrics.heightPixels; // 屏幕高
		float density = displayMetrics.density;
		LinearLayout.LayoutParams layoutParams = null;
		// The height is 18.75% of the screen in integer math, but never below 120 dp. Example:
		// 1920 px at density 3 gives 360 against 360, so 120 dp is used; 2400 px at density 2.75
		// gives 450 against 330, so 450 px is used.
		if (displayHeight * 1875 / 10000 <= 120 * density) {
			layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (120 * density));
		} else {
			layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, displayHeight * 1875 / 10000);
		}
		// 30 dp horizontal margins, converted to pixels by truncation.
		layoutParams.setMargins((int) (30 * density), 0, (int) (30 * density), 0);
		mainLayout.setLayoutParams(layoutParams);
		Log.d("FloatWindowBigView", "density = " + density + ", select_mainHeight = " + displayHeight * 1875 / 10000);
		bigViewWidth = activityLayout.getLayoutParams().width;
		bigViewHeight = activityLayout.getLayoutParams().height;

		// 初始化设置按钮
		int settingId = context.getResources().getIdentifier("setting_main", "id", packageName);
		// Each optional widget block is skipped when its resource id is 0, and the matching
		// buttonIds slot then stays 0.
		if (settingId != 0) {
			settingIcon = (ImageView) findViewById(settingId);
			int iconId = context.getResources().getIdentifier("ic_set_main", "drawable", packageName);
			if (iconId != 0) {
				Drawable icon = context.getResources().getDrawable(iconId);
				settingIcon.setImageDrawable(icon);
			}
		}
		int settingFrameId = context.getResources().getIdentifier("setting_main_fl", "id", packageName);
		if (settingFrameId != 0) {
			buttonIds[0] = settingFrameId;
			settingFrame = (FrameLayout) findViewById(settingFrameId);
			Versioning.setBackgroundDrawable(context.getResources().getIdentifier("setting_fl", "drawable", packageName),
					settingFrame, context);
			settingFrame.setOnClickListener(clickListener);
		}
		int originLayoutId = context.getResources().getIdentifier("origin_app_layout", "id", packageName);
		if (originLayoutId != 0) {
			buttonIds[1] = originLayoutId;
			originAppLayout = (View) findViewById(originLayoutId);
			originAppLayout.setOnClickListener(clickListener);
			originAppIcon = (ImageView) findViewById(
					context.getResources().getIdentifier("origin_app_icon", "id", packageName));
			originAppName = (TextView) findViewById(
					context.getResources().getIdentifier("origin_app_name", "id", packageName));
			originAppName.setText(null);
		}
		int cloneLayoutId = context.getResources().getIdentifier("clone_app_layout", "id", packageName);
		if (cloneLayoutId != 0) {
			buttonIds[2] = cloneLayoutId;
			cloneAppLayout = (View) findViewById(cloneLayoutId);
			cloneAppLayout.setOnClickListener(clickListener);
			cloneAppIcon = (ImageView) findViewById(
					context.getResources().getIdentifier("clone_app_icon", "id", packageName));
			iconFront = (ImageView) findViewById(
					context.getResources().getIdentifier("icon_front", "id", packageName));
			int iconId = context.getResources().getIdentifier("icon_front", "drawable", context.getPackageName());
			if (iconId != 0) {
				Drawable icon = context.getResources().getDrawable(iconId);
				iconFront.setImageDrawable(icon);
			}
			cloneAppLogo = (ImageView) findViewById(
					context.getResources().getIdentifier("clone_app_logo", "id", packageName));
			int logoId = context.getResources().getIdentifier("clonelogo", "drawable", packageName);
			cloneAppLogo.setImageResource(logoId);
			cloneAppName = (TextView) findViewById(
					context.getResources().getIdentifier("clone_app_name", "id", packageName));
			int cloneId = FloatWindowBigView.context.getResources().getIdentifier("mate2",
					"string", packageName);
			// cloneLabel is static, so the string is read only on the first construction.
			if (cloneId != 0 && cloneLabel == null) {
				cloneLabel = FloatWindowBigView.context.getResources().getString(cloneId);
			}
			cloneAppName.setText((String) null + cloneLabel);
			cloneTitle = (String) null + cloneLabel;
		}

		IntentFilter actionFilter = new IntentFilter(FloatWindowBigView.context.getPackageName() + ":load_ad_success");
		if (CloneMode.homeMode) {
			actionFilter.addAction(packageName + ".action.load_ad_clicked");
		}
	}

	/**
	 * Fills the original and clone rows for pkg. The label comes from ApplicationInfo, the icon
	 * has its corners rounded by the round_radius dimension, and a second copy rounded with radii
	 * 30, 30 goes to the clone row.
	 */
	private void loadAppInfo(String pkg) {
		Drawable iconDrawable = null;
		PackageManager pm = context.getPackageManager();
		String label = null;
		PackageInfo packageInfo = null;
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(pkg, 0);
			label = applicationInfo.loadLabel(pm).toString();
			packageInfo.applicationInfo.loadIcon(pm);
			originLabel = label;
		} catch (Exception e) {
		}

		// 圆角图标
		try {
			packageInfo = pm.getPackageInfo(pkg, 0);
			iconDrawable = packageInfo.applicationInfo.loadIcon(pm);
			int roundRadius = ResourceHelper.getDimen(context, "round_radius");
			Bitmap roundedBitmap = ResourceHelper.getRoundedBitmap(GameUtil.drawableToBitmap(iconDrawable), roundRadius, roundRadius);
			iconDrawable = new BitmapDrawable(context.getResources(), roundedBitmap);
		} catch (Exception e) {
		}
		Bitmap bitmap = GameUtil.drawableToBitmap(iconDrawable);
		// 克隆图标
		Bitmap fromImageView = ResourceHelper.getRoundedBitmap(bitmap, 30, 30);
		roundIcon = new BitmapDrawable(context.getResources(), fromImageView);

		originAppIcon.setImageDrawable(iconDrawable);
		originAppName.setText(label);
		cloneAppIcon.setImageDrawable(roundIcon);
		iconFront = (ImageView) findViewById(context.getResources().getIdentifier("icon_front", "id", context.getPackageName()));
		int iconId = context.getResources().getIdentifier("icon_front", "drawable", context.getPackageName());
		if (iconId != 0) {
			Drawable icon = context.getResources().getDrawable(iconId);
			iconFront.setImageDrawable(icon);
		}
		int cloneId = context.getResources().getIdentifier("mate2", "string", context.getPackageName());
		// If the mate2 string is absent, the clone name is the label with no suffix.
		String cloneString = "";
		if (cloneId != 0) {
			cloneString = context.getResources().getString(cloneId);
		}
		cloneAppName.setText(label + cloneString);
		cloneTitle = label + cloneString;
	}

	private void onPkgChanged(String pkg) {
	}

	/**
	 * Returns the first entry from VersionManager.listAllApps(false) whose gameLib equals
	 * currentPkg, or null when none matches or the list is null.
	 */
	private AppInfo getAppDetail() {
		VersionManager v = VersionManager.getInstance();
		v.setContext(context);
		List<AppInfo> listApps = v.listAllApps(false);
		if (listApps != null) {
			for (AppInfo appInfo : listApps) {
				if (appInfo.gameLib.equals(currentPkg)) {
					return appInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Starts the message-3 polling loop after delayMs.
	 */
	public void scheduleHomeCheck(int delayMs) {
		Message msgCheckHome = handler.obtainMessage(3);
		handler.sendMessageDelayed(msgCheckHome, delayMs);
	}

	/**
	 * visible only updates detailShown; the two ad areas are hidden either way, and adShowLayout2
	 * is left alone.
	 */
	public void setDetailVisible(boolean visible) {
		detailShown = visible;
		adShowLayout.setVisibility(View.GONE);
		adShowUnlineLayout.setVisibility(View.GONE);
	}

	/**
	 * Writes both hold fields under stateLock. Outside home mode the call does nothing, and
	 * isHoldingHome and getHoldPkg report false and null.
	 */
	public void setHoldState(boolean show, String pkg) {
		if (CloneMode.homeMode) {
			synchronized (stateLock) {
				homeHolding = show;
				homeHoldingPkg = pkg;
			}
		}
	}

	public boolean isHoldingHome() {
		if (!CloneMode.homeMode) {
			return false;
		}
		synchronized (stateLock) {
			return homeHolding;
		}
	}

	public String getHoldPkg() {
		if (!CloneMode.homeMode) {
			return null;
		}
		synchronized (stateLock) {
			return homeHoldingPkg;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN is handled, so each back press is handled once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Outside home mode the press refreshes the view and is kept in pendingKeyEvent; in
			// home mode it starts the launcher, closes the panel and clears the hold.
			if (!CloneMode.homeMode) {
				CloneMode.updateView2();
				pendingKeyEvent = event;
			} else {
				Intent mIntent = new Intent("android.intent.action.MAIN");
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.addCategory("android.intent.category.HOME");
				context.startActivity(mIntent);
				CloneMode.removeBigWindow2(context);
				setHoldState(false, null);
			}
		}

		// Every event, back or not, still reaches the default LinearLayout handling.
		return super.dispatchKeyEvent(event);
	}

	public void setCurrentPkg(String pkg) {
		// Null or empty names are ignored, so the last shown package stays.
		if (pkg == null || pkg.length() == 0) {
			return;
		}
		detailShown = true;
		// The wallpaper is applied once per instance, and a gray background is used if it cannot
		// be read.
		if (!wallpaperSet) {
			wallpaperSet = true;
			Drawable wallpaper = null;
			try {
				WallpaperManager wpManager = WallpaperManager.getInstance(context);
				wallpaper = wpManager.getDrawable();
			} catch (Exception e) {
			}
			if (wallpaper != null) {
				Versioning.setBackground(activityLayout, wallpaper);
			} else {
				activityLayout.setBackgroundColor(Color.GRAY);
			}
		}
		SharedPreferences firstPref = context.getSharedPreferences("first", Context.MODE_PRIVATE);
		// FIRST defaults to true and is cleared with commit, which writes synchronously, so later
		// calls, even in new processes, read false.
		firstLaunch = firstPref.getBoolean("FIRST", true);
		if (firstLaunch) {
			firstShowTime = System.currentTimeMillis(); // 记录首次展示时间
			firstPref.edit().putBoolean("FIRST", false).commit();
			introPending = false;
		}
		// Icons and labels are reloaded only when the package changes.
		if (!pkg.equals(currentPkg)) {
			loadAppInfo(pkg);
		}
		currentPkg = pkg;
		// 延迟查询克隆应用信息
		handler.removeMessages(4);
		handler.sendEmptyMessageDelayed(4, 100);
		onPkgChanged(pkg);
	}

	/**
	 * Unlike setHoldState, this leaves homeHoldingPkg as it was.
	 */
	public void setHomeHolding(boolean show) {
		if (CloneMode.homeMode) {
			synchronized (stateLock) {
				homeHolding = show;
			}
		}
	}

}
