/*
 * Launches one cloned app from a home-screen shortcut, shows a launch animation while it starts,
 * and then closes itself. onCreate and onNewIntent read the target from the intent extras into
 * static fields and load its info through VersionManager, retrying as a 64-bit app when the plain
 * lookup finds nothing. Each onResume goes through a permission check to resumeGame, which checks
 * the apk path, resolves an icon and either reinstalls or starts the app. Steps after that run as
 * numbered messages on one Handler: 1 reinstall, 2 start, 3 show the launch window, 4 clear the
 * loading views, 5 finish, 6 load the platform and 7 bind the 64-bit service. onPause and onStop
 * decide whether to clear the loading views and finish after the app has come to the front.
 */
package com.galtenor.cloneapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.AppsflyerTracker;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.RippleView;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.ui.splash.SplashAdManager;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimator;
import com.galtenor.kxqp.ui.view.NoticeDialogUtil;
import com.galtenor.kxqp.util.Arm64UpdateHelper;
import com.galtenor.kxqp.util.Connect64Helper;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.kxqp.util.PermissionUtil;
import com.galtenor.kxqp.util.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ShortCutActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Static, so these launch parameters are shared by every instance and outlive it; onCreate and
	 * onNewIntent overwrite them from each new intent.
	 */
	private static String gameId;
	private static String gameLib;
	private static boolean useArm64 = false;
	private static Context appContext;
	/**
	 * True until resumeGame has run once for the current intent; once it is false, a later resume
	 * for the same gameid closes this screen instead of launching again.
	 */
	private static boolean firstLaunch = true;
	private ImageView circleImage;
	FrameLayout contentLayout;
	private RippleView rippleView;
	private String splashStyle;
	private boolean skipSplash;
	AnimationDrawable loadingAnimation;
	private static int userId;
	private GaltenorAppInfo gameInfo;
	private Connect64Helper abiHelper;
	/**
	 * Copied from useArm64 when the launch window is shown; while it is true, onStop and
	 * resumeGame wait 3000 ms before finishing, and onStop clears it after one use.
	 */
	private boolean coldStart64;
	/**
	 * Guards against queuing message 6 twice while the platform is still loading; the handler
	 * clears it after it runs.
	 */
	private boolean pltLoading = false;
	
	/**
	 * Every launch step after resumeGame runs here on the main thread; each sender first removes
	 * pending messages of the same code, so only the latest request of each kind survives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d("ShortCutActivity", "handleMessage  msg = " + msg.what);
			switch (msg.what) {
				case 6: // 加载平台
					try {
						Log.d("ShortCutActivity", "MSG_LOAD_PLT");
						// Attaches the remote service proxy to the application and runs its
						// onCreate once, then marks the platform enabled so later launches go
						// straight to launchApp.
						if (!GameUtil.isEnabled()) {
							RemoteServiceProxy remoteServiceProxy = RemoteServiceProxy.getInstance();  
							remoteServiceProxy.attachProxyContext((Application)getApplicationContext(), (Application)getApplicationContext());
							remoteServiceProxy.callOnCreate((Application)getApplicationContext());

							GameUtil.setEnabled(true);
							// A String object is the new apk path set by resumeGame when
							// cloneNeeded, so it goes to reinstall (message 1); an app-info object
							// goes to start (message 2) after 10 ms.
							if (msg.obj != null && msg.obj instanceof String) {
								handler.removeMessages(1);
								Message msg2 = handler.obtainMessage(1);
								msg2.obj = msg.obj;
								handler.sendMessage(msg2);
							} else {
								// 需要启动游戏
								handler.removeMessages(2);
								Message msg1 = handler.obtainMessage(2);
								msg1.obj = msg.obj;
								handler.sendMessageDelayed(msg1, 10);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Cleared even when loading threw or the platform was already enabled, so a
					// later resume can request it again.
					pltLoading = false;
					break;
				case 2: { // 启动应用
					Log.d("ShortCutActivity", "msg MSG_START_APP");
					// Reloads the info by gameId, userId and useArm64 rather than using gameInfo,
					// so the record written by a reinstall is picked up.
					GaltenorAppInfo appInfo = VersionManager.getInstance().loadAppInfo(gameId, userId, useArm64);
					if (appInfo != null) {
						launchApp(appInfo);
					}
					break;
				}
				case 4://重置或者隐藏
					resetLoading();
					break;

				case 3: // 显示启动窗口
					// Captures the ABI of the app being shown, so a later change to the static
					// useArm64 by a new intent does not alter the delays for this launch.
					coldStart64 = useArm64;
					int framLayoutId = getResources().getIdentifier("fram_layout", "id", getPackageName());
					contentLayout = (FrameLayout) findViewById(framLayoutId);
					GaltenorAppInfo appInfo = (GaltenorAppInfo) msg.obj;
					if (appInfo != null) {						
						// Without overlay permission, or when the splash time check allows
						// skipping, the ripple and gear are drawn inside this activity; otherwise
						// a floating launch dialog is used unless the app is locked.
						if (!LaunchWindowAnimator.getInstance().hasOverlayPermission(appContext)
								|| skipSplash) {
							//执行其他开屏
							showRippleView();
							showLoading(appInfo);
						} else {
							if (!LockAppManager.getInstance().isLocked(appContext, appInfo)) {
								LaunchWindowAnimator.getInstance().setLaunched(true)
										.setAppInfo(appInfo)
										.showAnimationDialog(appContext);
							}
						}
					}
					
					break;
				case 1: // 重新安装
					Log.d("ShortCutActivity", "msg MSG_REINSTALL_FOR_NEW");
					String path = (String) msg.obj;
					if (path != null) {
						// Runs the install on a background thread, which then sends message 2 to
						// start the app.
						reinstallApp(path);
					}
					break;

				case 5: // 关闭页面
					finish();
					break;
					
				case 7: // 初始化64位
					abiHelper.bindRemoteService();
					break;
			}
		}
	};
	
	AppShortcutGridAdapter gridAdapter ;

	private boolean pendingInstall = false;
	// 停止loading动画，释放资源
	private void resetLoading() {
		handler.removeMessages(4);
		if (LaunchWindowAnimator.getInstance().isLaunched()) {
			LaunchWindowAnimator.getInstance().setLaunched(false).reset();
		}

		if (rippleView != null) {
			rippleView.finishRipple();
		}

		if (loadingAnimation != null) {
			loadingAnimation.stop();
			loadingAnimation = null;
		}

		if (contentLayout != null) {
			contentLayout.removeAllViews();
		}
	}

	/**
	 * Stacks three centred views in contentLayout: an animated gear, the round app icon under a
	 * front frame, and a loading label.
	 */
	private void showLoading(GaltenorAppInfo appInfo) {
		String packageName = getPackageName();
		int iconSizeId = appContext.getResources().getIdentifier("main_app_icon_size", "dimen", appContext.getPackageName());
			
		// 显示齿轮
	  	ImageView gear = new ImageView(appContext);
	  	gear.setImageResource(appContext.getResources().getIdentifier("gear_round", "anim", packageName));

	  	int gearSizeId = appContext.getResources().getIdentifier("open_app_gear_size", "dimen", appContext.getPackageName());
	  	// Gear and icon use 1.5 times their dimension resources; a 40-pixel dimension gives a 60
	  	// by 60 view.
	  	FrameLayout.LayoutParams gearlp = new FrameLayout.LayoutParams((int)(appContext.getResources().getDimension(gearSizeId) * 1.5), (int)(appContext.getResources().getDimension(gearSizeId) * 1.5));
	  	gearlp.gravity = Gravity.CENTER;
	  	gear.setBackgroundColor(Color.TRANSPARENT);
		gear.setLayoutParams(gearlp);
		if (contentLayout != null) {
			contentLayout.addView(gear);
		} else {
			// With no frame layout nothing is drawn and loadingAnimation stays null, so resumeGame
			// and resetLoading will not stop an animation.
			return;
		}

	  	AnimationDrawable drawable = (AnimationDrawable) gear.getDrawable();
	  	loadingAnimation = drawable;
	  	if (loadingAnimation != null) {
			loadingAnimation.start();
	  	}

	  	// 显示icon
		ImageView borderImageView = new ImageView(appContext);
	  	BitmapDrawable mBitmapDrawable=new BitmapDrawable(appInfo.getAppIcon());
	  	// A missing app icon falls back to the host's default_icon drawable before the round icon
	  	// is made.
	  	if(appInfo.getAppIcon()==null){
			int id = appContext.getResources().getIdentifier("default_icon", "drawable", packageName);
			mBitmapDrawable = (BitmapDrawable) appContext.getResources().getDrawable(id);
	  	}

		Bitmap bitmap = GameUtil.createRoundIcon(mBitmapDrawable);
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		if (Build.VERSION.SDK_INT >= 16) {
			borderImageView.setBackground(bd);
		} else {
			borderImageView.setBackgroundDrawable(bd);
		}

		int id = appContext.getResources().getIdentifier("icon_front", "drawable", appContext.getPackageName());
		borderImageView.setImageDrawable(appContext.getResources().getDrawable(id));
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(appContext.getResources().getDimension(iconSizeId) * 1.5), (int)(appContext.getResources().getDimension(iconSizeId) * 1.5));
		fl.gravity = Gravity.CENTER;
		borderImageView.setLayoutParams(fl);
		contentLayout.addView(borderImageView);
		
		// 显示加载中(loading)
	  	TextView text = new TextView(appContext);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
	  	lp.gravity = Gravity.CENTER;
	  	lp.topMargin = borderImageView.getHeight() + 196;
		text.setLayoutParams(lp);
	  	text.setBackgroundColor(Color.TRANSPARENT);
	  	int loadingId = appContext.getResources().getIdentifier("loading2", "string", packageName);
		// The label is added only when the loading2 string resource exists.
		if (loadingId > 0) {
			text.setText(loadingId);
		    text.setTextSize(15);
		    int colorId = appContext.getResources().getIdentifier("app_text_color_white", "color", packageName);
		    text.setTextColor(appContext.getResources().getColor(colorId));
		    contentLayout.addView(text);
		}		
	}

	private void reinstallApp(final String path) {
		// pendingInstall drops a second request while an install thread runs; the thread clears it
		// before sending message 2, so the start can trigger another install if needed.
		if (!pendingInstall) {
			pendingInstall = true;
			new Thread() {
				public void run() {
					PlatSdk.getInstance().installAppDefault(appContext, path);
					pendingInstall = false;
					handler.removeMessages(2);
					handler.sendEmptyMessage(2);
				}
			}.start();
		}

	}

	/**
	 * Reuses one adapter and replaces its splash callback each time, dismissing the previous ad
	 * holder first so two splash ads are not left open; splashPostion is set to 3 before startApp.
	 */
	private void launchApp(GaltenorAppInfo appInfo ) {
		if (appContext == null) {
			Log.e("ShortCutActivity", "mContext==null");
		} else {
			if (gridAdapter == null) {
				gridAdapter = new AppShortcutGridAdapter(appContext);
			}

			gridAdapter.splashPostion = 3;			
			if (gridAdapter.splshCallback != null && gridAdapter.splshCallback.adHolder != null) {
				gridAdapter.splshCallback.adHolder.dismiss();
			}

			gridAdapter.splshCallback = gridAdapter.new SplashCallback();
			gridAdapter.startApp(appInfo,true);
		}
	}

	/**
	 * Main launch decision, run from the permission callback on every resume; it returns early for
	 * an app with a non-zero uid when the user has no membership, matching the dialog shown in
	 * onCreate.
	 */
	protected void resumeGame() {
		if (gameInfo == null) {
			VersionManager versionManager = VersionManager.getInstance();
			versionManager.setContext(appContext);
			gameInfo = versionManager.loadAppInfoDefault(gameId, useArm64);
		}
		if(gameInfo != null && gameInfo.getUid() != 0 && !MembershipManager.getInstance().isMembership(appContext)){
			return;
		}
		boolean keepAlive = false;
		if (gridAdapter != null) {
			// The adapter reports whether the loading view must stay; when it does not, and this
			// is not a 64-bit cold start, the loading views are cleared.
			keepAlive = gridAdapter.onResume();
		}
		
		if (!coldStart64) {
			if (loadingAnimation != null && !keepAlive) {
				resetLoading();
			}
		}
		
		Log.d("ShortCutActivity", "onResume 1 mGameLib = " + gameLib + " mColdStart64 = " + coldStart64);
		Intent i = getIntent();
		String gameid = i.getStringExtra("gameid");
		// A resume after the first one for the same gameid means the user came back from the
		// launched app, so the screen closes, after 3000 ms for a 64-bit cold start or at once
		// otherwise.
		if (!firstLaunch && gameid != null && gameid.equals(gameId)) {
			Log.d("ShortCutActivity", "onResume finish ");
			handler.removeMessages(5);
			handler.sendEmptyMessageDelayed(5, coldStart64 ? 3000 : 0);
		} else {
			GameUtil.getIntance().attachActivity(ShortCutActivity.this);
			VersionManager versionManager = VersionManager.getInstance();
			versionManager.setContext(appContext);
			String gamePackageName = gameId;
			String gameLibx = gameLib;
			int userIdx = userId;
			
			final GaltenorAppInfo appInfo = gameInfo;

			if (appInfo != null) {
				String path = appInfo.getPath();
				
				if (path != null) {
					String gamePath = null;
					
					// 获取可用apk路径
					// 1. 配置文件中路径是否可用
					// 2. 已安装的路径是否可用
					boolean apkOk = true; //apk有效
					
					boolean shouldClone = false;//需要安装新的apk
					
					// Picks the apk to use: if the configured path is gone, the installed path is
					// used and a clone is needed; if both exist but differ, the installed one is
					// newer, so clone and mark the apk not usable; otherwise the configured path
					// is kept.
					gamePath = GameUtil.getIntance().getInstalledApkPath(gameLibx);
					if (!new File(path).exists()) {
						shouldClone = true;
					} else {
						if (null != gamePath && new File(gamePath).exists() && !path.equals(gamePath)) {
							// 有apk更新
							shouldClone = true;
							apkOk = false;
						} else {
							gamePath = path;
						}
					}

					// Plugin info folder, with the user number added only for users above 0: user
					// 2 and lib x give .../gameplugins/2/x/PluginInfo, user 0 gives
					// .../gameplugins/x/PluginInfo.
					String appPath = appContext.getFilesDir().getParent()
							+ "/gameplugins/" + ((userIdx > 0) ? (userIdx + "/") : "")
							+ "" + gameLibx + "/PluginInfo";
					String newTag = appPath;
					// No usable apk, or a non-64-bit app without its plugin info folder, counts as
					// removed: the already_removed toast is shown if that string exists and the
					// screen closes.
					if (null == gamePath || !new File(gamePath).exists()) {
						try {
							int resId = getResources().getIdentifier("already_removed", "string", getPackageName());
							if (resId != 0) {
								Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
						}
						finish();
					} else if (!(useArm64 || new File(newTag).exists())) {
						try {
							int resId = getResources().getIdentifier("already_removed", "string", getPackageName());
							if (resId != 0) {
								Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
						}
						finish();
					} else {
						// 更新apk保存路径
						if (shouldClone) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("savepath", gamePath);
							versionManager.editAppEntryInFile("", gameLibx, map, 
									versionManager.getDefaultConfigPath());
						
							try {
								if (RemoteServiceProxy.getInstance().getPackageInfo(userIdx, gameLibx, 0) == null) {
									apkOk = false;
								}
							} catch (Exception e) {
								apkOk = false;
							}
						}
						
						// A 32-bit app that needs a new apk is reinstalled through message 1 when
						// the platform is already running; otherwise the launch continues below,
						// and the reinstall happens later through message 6.
						if (!useArm64 && (shouldClone || !apkOk) && GameUtil.isEnabled()) {
							handler.removeMessages(1);
							Message msg = handler.obtainMessage(1);
							msg.obj = gamePath;
							handler.sendMessage(msg);	
							appInfo.setPath(gamePath);
						} else {
							appInfo.setPath(gamePath);
							// Icon lookup order: a readable image file at the icon path, then the
							// path read as a drawable resource id, then the installed package's
							// own icon if it is a bitmap; an icon path equal to the host package
							// name counts as no path.
							if (appInfo.getAppIcon() == null) {
								String icoPath = appInfo.getIconPath();
								if (icoPath.equalsIgnoreCase(getPackageName())) {
									icoPath = null;
								}

								Bitmap icon = null;
								if (icoPath != null) {
									File fileIcon = new File(icoPath);
									if(fileIcon != null && fileIcon.exists()) {
										icon = BitmapFactory.decodeFile(icoPath);
									}
								}

								if (icon == null) {
									// 查询是否资源id
									int resId = -1;
									try {
										// A path that is not a number throws here and is caught,
										// leaving icon null for the package lookup.
										resId = Integer.valueOf(icoPath);
										if (resId > 0) {
											Drawable id = appContext.getResources().getDrawable(resId);
											if (id != null) {
												icon = ((BitmapDrawable)id).getBitmap();
											}
										}
									} catch (Exception e) {
										icon = null;
									}
								}

								if (icon == null) {
									// 查询应用图标
									try {
										PackageInfo packageInfo = getPackageManager().getPackageInfo(appInfo.getAppPackageName(), 0);
										if(packageInfo != null) {
											Drawable id = packageInfo.applicationInfo.loadIcon(getPackageManager());
											if (id instanceof BitmapDrawable) {
												BitmapDrawable bd = (BitmapDrawable) id;
												appInfo.setIcon(bd.getBitmap());
											}
										}
									} catch (Exception e) {
									}
								} else {
									appInfo.setIcon(icon);
								}
							}
							// A 64-bit app whose 64-bit support package is not installed stops
							// here and shows the install dialog instead.
							if (useArm64 && !Arm64UpdateHelper.isArm64Installed(appContext)) {
								Arm64UpdateHelper.getInstance().showCustomDialog(appContext);
								return;
							}
							final boolean cloneNeeded = shouldClone;
							final String newApkPath = gamePath;
							Arm64UpdateHelper.getInstance().checkNeedUpdate(appContext, useArm64, new Arm64UpdateHelper.UpdateCallback() {
								@Override
								public void onProceed() {
									// The launch window is shown only if the app is not already
									// running in its space, or the splash may be skipped; for
									// 64-bit apps, if the plugin is not in its holder. The
									// 60-second message 4 clears the animation if the app never
									// comes to the front.
									if ((!useArm64 && (!PlatSdk.getInstance().isProcessRunningInSpace(appInfo.getAppPackageName(), appInfo.getUid()) || skipSplash))
											|| (useArm64 && !Arm64UpdateHelper.checkPluginInHolder(abiHelper, appInfo.getAppPackageName(), appInfo.getUid()))) {
										handler.removeMessages(4);
										handler.sendEmptyMessageDelayed(4, 60000);

										handler.removeMessages(3);
										Message msgShowWindow = handler.obtainMessage(3);
										msgShowWindow.obj = appInfo;
										handler.sendMessageDelayed(msgShowWindow, 200);
									}

									// 判断是否加载RemoteService
									if (GameUtil.isEnabled()) {
										launchApp(appInfo);
									} else {
										if (!pltLoading) {
											pltLoading = true;
											// 重新加载
											handler.removeMessages(6);
											Message msg = handler.obtainMessage(6);
											msg.obj = cloneNeeded ? newApkPath : appInfo;
											handler.sendMessageDelayed(msg, 10);
										}
									}
								}
							});
						}
					}
				}
				} else {
					try {
					int resId = getResources().getIdentifier("already_removed", "string", getPackageName());
					if (resId != 0) {
							Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {

					}
					finish();
				}

			// Set only on this branch, so a resume that finished the screen above leaves
			// firstLaunch unchanged.
			firstLaunch = false;
			Log.d("ShortCutActivity", "onResume 2");
		}
	}

	@Override  
	public Resources getResources() { 
		// Every getIdentifier and string lookup in this class goes through the platform resources
		// returned here.
		return ResourcesProvider.getPlatformResources(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Code 1001 returns from the permission screen; result 102 makes the next onStop skip
			// closing the screen once.
			case 1001:
				int checkResult = PermissionUtil.getInstance().executeCallBack(this);
				if (checkResult == 102) {
					awaitingResult = true;
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		
		// The background service starts 500 ms after creation through an explicit component in
		// this package; a failure is only logged.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent("com.galtenor.kxqp.action.SmtServService");
					intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.cloneapp.SmtServService"));
					startService(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
		int layoutIdStart = getResources().getIdentifier("activty_start_app", "layout", getPackageName());
		if (layoutIdStart > 0) {
			setContentView(layoutIdStart);
		}
		splashStyle = InitFactory.getPref("sl",3);
		// splashStyle comes from pref sl with default 3; skipSplash decides between the
		// in-activity ripple and the floating launch window.
		skipSplash = SplashAdManager.isTimeOk(splashStyle,appContext);
		circleImage = (ImageView) findViewById(getResources().getIdentifier("circle_img", "id", getPackageName()));
		rippleView = new RippleView(ShortCutActivity.this);
		getResources().getIdentifier("fram_layout", "id",
				getPackageName());
		
		gridAdapter = new AppShortcutGridAdapter(appContext);

		GameUtil.getIntance().attachContext(ShortCutActivity.this);
		
		if (GameUtil.getIntance().getGamePid() <= 0) {
			Log.d("ShortCutActivity", "onCreate: not exists rpid");
		}

		firstLaunch = true;
		gameId = getIntent().getStringExtra("gameid");
		gameLib = getIntent().getStringExtra("gamelib");
		userId = getIntent().getIntExtra("user", 0);
		useArm64 = getIntent().getBooleanExtra("arm64", false);
		Log.d("ShortCutActivity", "onCreate: mArm64 = " + useArm64);

		GameUtil.getIntance().attachActivity(ShortCutActivity.this);
		VersionManager versionManager = VersionManager.getInstance();
		versionManager.setContext(appContext);
		// The lookup uses the intent's arm64 flag; if a 32-bit lookup finds nothing, a 64-bit
		// lookup is tried and, on success, the static flag is switched so later steps treat the
		// app as 64-bit.
		gameInfo = versionManager.loadAppInfo(gameId, userId, useArm64);
		
		// 强行加载arm游戏
		if (!useArm64 && gameInfo == null) {
			gameInfo = versionManager.loadAppInfo(gameId, userId, true);
			if (gameInfo != null) {
				useArm64 = true;
			}
		}

		if (gameInfo != null) {
			gameInfo.setArm64(useArm64);
		}
		// 上报启动
		AppsflyerTracker.trackEventWithParams(this, "launch_by_shortcut", null);
		// An app with a non-zero uid needs membership; without it a notice is shown whose
		// dismissal closes this screen, and the 64-bit service is not bound.
		if(gameInfo != null && gameInfo.getUid() != 0 && !MembershipManager.getInstance().isMembership(ShortCutActivity.this)){
			String cancel = ResourceHelper.getStringRes(appContext,"free_timeout_dialog");
			String sure = ResourceHelper.getStringRes(appContext,"share_register_but");
			Dialog dialog = NoticeDialogUtil.showNoticeDialog(appContext,cancel,true, null,sure, new NoticeDialogUtil.Callback() {
				@Override
				public void onLeftClick(Dialog dialog) {
				}

				@Override
				public void onRightClick(Dialog dialog) {
					if(dialog != null && dialog.isShowing()){
						dialog.dismiss();
					}

				}
			});
			// Any earlier showing of the same dialog is dismissed before it is shown again and the
			// dismiss listener is attached.
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			if (dialog != null) {
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						ShortCutActivity.this.finish();
					}
				});
			}

		}else{
			GameUtil.getIntance().attachContext(ShortCutActivity.this);
			// For 64-bit apps the remote service is bound through message 7, and abiHelper is set
			// before it; resumeGame's plugin check reads it later.
			GlobalFlags.launching = useArm64;
			if (useArm64) {
				abiHelper = Connect64Helper.getInstance(appContext);
				handler.sendEmptyMessage(7);
			}
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		if(gridAdapter != null) {
			// Unregisters the receiver held by the adapter when the screen is destroyed.
			unregisterReceiver(gridAdapter.receiver);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so resumeGame's gameid check reads it; firstLaunch is reset so the
		// coming resume launches instead of closing.
		setIntent(intent);
		splashStyle = InitFactory.getPref("sl",3);
		skipSplash = SplashAdManager.isTimeOk(splashStyle,appContext);
		gameId = intent.getStringExtra("gameid");
		gameLib = intent.getStringExtra("gamelib");
		userId = intent.getIntExtra("user", 0);
		useArm64 = intent.getBooleanExtra("arm64", false);
		firstLaunch = true;
		VersionManager versionManager = VersionManager.getInstance();
		versionManager.setContext(appContext);
		gameInfo = versionManager.loadAppInfo(gameId, userId, useArm64);
		
		// 强行加载arm游戏
		if (!useArm64 && gameInfo == null) {
			gameInfo = versionManager.loadAppInfo(gameId, userId, true);
			if (gameInfo != null) {
				useArm64 = true;
			}
		}
		
		if (gameInfo != null) {
			gameInfo.setArm64(useArm64);
		}
		Log.d("ShortCutActivity", "new gameLib = " + gameLib);
	}

	/**
	 * Starts true; onPause sets it to false when the adapter's onPause returns true, which makes
	 * the next onStop skip closing the screen once.
	 */
	boolean keepAlive = true;
	@Override
	protected void onPause() {
		super.onPause();
		if (gridAdapter != null) {
			keepAlive = !gridAdapter.onPause();
		}

	}
	
	private boolean awaitingResult = false;
	@Override
	protected void onResume() {
		super.onResume();
		// resumeGame runs only after the permission check succeeds; on denial a toast is shown if
		// the permission string exists and the screen closes; result 102 means another screen
		// opens and the next onStop must not close this one.
		int checkResult = PermissionUtil.getInstance().showPermissionDialog(appContext, gameLib, new PermissionUtil.PermissionCallBack() {
			@Override
			public void onGranted() {
				resumeGame();
			}

			@Override
			public void onDenied() {
				String noDrawPermission = ResourceHelper.getStringRes(appContext,"permission_string");
				if (!TextUtils.isEmpty(noDrawPermission)) {
					ToastUtil.show(appContext,noDrawPermission);
				}
				finish();
			}
		});
		if (checkResult == 102) {
			awaitingResult = true;
		}
	}

	private void showRippleView() {
		// The ripple is drawn when the splash may be skipped, the platform is not loaded, or the
		// app is not yet running; it is removed first so it is never added twice, then started
		// from the intx extra and the screen height.
		if(skipSplash || !GameUtil.isEnabled() || (gameInfo != null && !PlatSdk.getInstance().isProcessRunningInSpace(gameInfo.getAppPackageName(), gameInfo.getUid()))) {
			if (rippleView != null) {
				contentLayout.removeView(rippleView);
			}
			
			contentLayout.addView(rippleView);
			Intent i = getIntent();
			Bundle data = i.getExtras();
			int x = data.getInt("intx");
			int y = data.getInt("inty");
			
			DisplayMetrics metrics=new DisplayMetrics();
			WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wManager.getDefaultDisplay().getMetrics(metrics);
			int w = metrics.widthPixels;
			int h = metrics.heightPixels;

			rippleView.startRipple(x, h);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (gridAdapter != null) {
			gridAdapter.onStart();
		}

	}

	public void onStop() {
		Log.d("ShortCutActivity", "onStop mColdStart64 = " + coldStart64);
		if (gridAdapter != null) {
			gridAdapter.onStop();
		}

		// When the app has taken the foreground, the loading views are cleared and the screen
		// closes: at once and after 300 ms normally, both after 3000 ms for a 64-bit cold start,
		// which is then cleared.
		if (!awaitingResult) {
			if (keepAlive) {
				handler.removeMessages(4);
				handler.sendEmptyMessageDelayed(4, coldStart64 ? 3000 : 0);

				handler.removeMessages(5);
				handler.sendEmptyMessageDelayed(5, coldStart64 ? 3000 : 300);

				if (coldStart64) {
					coldStart64 = false;
				}
			} else {
				// A skipped close rearms keepAlive so the following onStop closes normally.
				keepAlive = true;
			}
		} else {
			// The stop caused by the permission screen is ignored once, and the flag is cleared
			// for the next stop.
			awaitingResult = false;
		}
		super.onStop();
	}

}
