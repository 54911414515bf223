/*
 * Shows the installed apps a user can add, loading them on background threads and reporting back
 * through a Handler on the UI thread. onResume posts message 0, and startLoad then runs
 * loadConfigList to fill cacheMap from an XML cache file. It next runs refreshList, which rebuilds
 * existedAppMap and calls search to fill hotApps (names matching the packages list) and allApps
 * (pinyin-sorted). Message 2 then attaches or refreshes the adapter. Tapping a row runs a worker
 * that locates or copies the app's APK, launches it through PlatSdk and records it in
 * VersionManager. It then posts messages 6 and 1, which broadcast the result and reload the list.
 * allApps, hotApps, refreshData and count are written by worker threads and read by the adapter on
 * the UI thread.
 */
package com.galtenor.kxqp.platforms;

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
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.cloneapp.AppComparator;
import com.galtenor.cloneapp.AppInfo;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PinyinHelper;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.sdk.EventReporter2;
import com.galtenor.kxqp.swipe.AddAnimView;
import com.galtenor.kxqp.swipe.CacheEntry;
import com.galtenor.kxqp.swipe.GameListManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddGameFragment extends Fragment {
	private PinyinHelper pinyinHelper;
	private TextView noAppText;
	private ListView listView;
	private View noAppLayout, listLayout;
	private ProgressBar loadingBar;
	private AddAnimView swipeHelper; 
	/**
	 * Read from the addOtherRecomm intent extra; only when true is defaultRecommPkgs loaded, and
	 * those packages are then left out of both lists.
	 */
	private boolean addOtherRecomm=false;
	private ArrayList<String> defaultRecommPkgs;
	
	
	private Toast toast;

	/**
	 * Rows after the hot section; the adapter maps row position p to allApps index p minus
	 * hotApps.size().
	 */
	private List<AppInfo> allApps = new ArrayList<AppInfo>();
	/**
	 * Cached label, version and icon path per package name, filled from the cache file; it is read
	 * only while empty, so it is loaded once per fragment instance.
	 */
	private Map<String, CacheEntry> cacheMap = new HashMap<String, CacheEntry>();
 	/**
 	 * Top "hot" section; it is filled only by the first loop in search, in the order of the
 	 * packages array, and is never sorted.
 	 */
 	private List<AppInfo> hotApps = new ArrayList<AppInfo>();
	private Context context;
	private View rootView;
	private AppListAdapter adapter = new AppListAdapter();
	/**
	 * Packages already added, keyed by package name; the host package is stored with a null value
	 * so search always skips it.
	 */
	private Map<String, AppInfo> existedAppMap = new HashMap<String, AppInfo>();
	/**
	 * Packages that answer SMS, wireless-settings or dial intents; isBlocked uses it, and search
	 * drops such packages only when they are also system apps.
	 */
	private Map<String, Boolean> noLaunchAppMap = new HashMap<String, Boolean>();
	private boolean isLoading = false;
	/**
	 * Static, so one wake lock is shared by all instances; any previous lock is released before a
	 * new one is acquired.
	 */
	private static PowerManager.WakeLock wl = null;
	/**
	 * While true the adapter reports zero rows. A search that started with it false treats it
	 * turning true as a request to abort.
	 */
	private boolean refreshData = false;
	private boolean firstRefresh = true;
	/**
	 * Default version read from VersionManager after the first completed load of this fragment
	 * instance.
	 */
	private int currDv = -1;
	private Dialog mDialog = null;
	private String[] firstPkgs;
	/**
	 * When above zero, the adapter shows this many rows instead of the list sizes. Message 4 sets
	 * it from arg1, message 2 resets it to 0, and the scroll listener reacts only while it is
	 * above zero.
	 */
	private int count = 0;
	/**
	 * Substrings that mark a package as hot; search also walks this array first so matching apps
	 * are collected before the full installed-app scan.
	 */
	public static final String[] packages  = GameListManager.CHAT_PACKAGES;
	private boolean stopLoad = false;
	public boolean listLoaded = false;
	/**
	 * Exact package names that are never offered.
	 */
	public static final String [] filterPackages=new String [] {
		"com.google.android.gms"
	};
	private long preClickTime;
	
	private AppComparator mComparator;
	/**
	 * Matches by substring, not equality: a package whose name contains any entry counts as hot.
	 * Null is never hot.
	 */
	private boolean isGameApp(String app) {
		boolean flag = false;
		if (app != null) {
			for (int i=0;i<packages.length;i++) {
				if (app.contains(packages[i])) {
					flag = true;
					break;
				}
			}
		}

		return flag;
	}

	/**
	 * isLoading allows only one load thread at a time. It is set here on the UI thread and cleared
	 * on the worker only after message 2 has been queued.
	 */
	private void startLoad() {
		if (!isLoading) {
			VersionManager vm = VersionManager.getInstance();
			vm.setContext(context);
			isLoading = true;
			// A list already shown is blanked while the search refills its lists, as message 1 does.
			if (listView.getAdapter() != null) {
				refreshData = true;
				adapter.notifyDataSetChanged();
			}

			// The worker loads the cache before refreshList, because search reads cacheMap for
			// labels and icons.
			new Thread() {

				@Override
				public void run() {
                    loadConfigList();
                    refreshList();
                    uiHandler.sendEmptyMessage(2);
					isLoading = false;
					//          如果是首次加载数据，需队版本号进行加载
					if (firstRefresh) {
						VersionManager vm = VersionManager.getInstance();
						vm.setContext(context);
						currDv = vm.getDefaultVersion();
                        firstRefresh = false;
					}
				}
			}.start();
		}
	}

	/**
	 * True for packages in noLaunchAppMap or names ending in .stk, .stk1 or .stk2; null or empty
	 * names are never blocked.
	 */
	private boolean isBlocked(String pkg) {
		boolean blocked = false;
		if (pkg == null || pkg.length() == 0) {
			return blocked;
		}

		if (noLaunchAppMap.get(pkg) != null || 
		    pkg.endsWith(".stk") || 
		    pkg.endsWith(".stk1") || 
		    pkg.endsWith(".stk2")) {
			blocked = true;
		}
		return blocked;
	}

	// 收集可添加的已安装应用，热门应用放入hotApps，其余放入allApps
	private void search() {
			PackageManager pm = context.getPackageManager();
			// Snapshot of refreshData. A search that began with it true runs to the end and clears
			// it. One that began with it false aborts as soon as another path sets it, sorting
			// allApps and posting message 4 with arg1 0.
			boolean refresh = refreshData;

			List<ApplicationInfo> alist = null;

			try {
				// GET_UNINSTALLED_PACKAGES also returns apps removed with their data kept. If the
				// query throws, alist stays null and the second loop walks the packages array
				// instead.
				alist = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (Exception e) {
			}
			try {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				List<ResolveInfo> rlist = pm.queryIntentActivities(intent, 0);
				Intent intent2 = new Intent(Intent.ACTION_VIEW);
				intent2.setType("vnd.android-dir/mms-sms");
				
				// This replaces the ACTION_SENDTO result; the SENDTO query is repeated only when
				// no activity handles the mms-sms VIEW intent.
				rlist = pm.queryIntentActivities(intent2, 0);
				if (rlist == null || rlist.size() == 0) {
					rlist = pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO), 0);				
				}
				for (int i=0;i<rlist.size();i++) {
					ResolveInfo rinfo = rlist.get(i);

					noLaunchAppMap.put(rinfo.activityInfo.packageName, true);
				}
				// Handlers of the wireless-settings screen are marked the same way as messaging
				// apps.
				rlist = pm.queryIntentActivities(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
				for (int i=0;i<rlist.size();i++) {
					ResolveInfo rinfo = rlist.get(i);

					noLaunchAppMap.put(rinfo.activityInfo.packageName, true);
				}

				// Dialer apps are marked as well; if any query throws, the marks gathered so far
				// are kept and search continues.
				rlist = pm.queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0);
				for (int i=0;i<rlist.size();i++) {
					ResolveInfo rinfo = rlist.get(i);

					noLaunchAppMap.put(rinfo.activityInfo.packageName, true);
				}

			} catch (Exception e) {

			}
			try {
				// Both lists are rebuilt from empty on every search; the adapter hides them
				// meanwhile only when refreshData is true.
				allApps.clear();
				hotApps.clear();
				VersionManager va = VersionManager.getInstance();
				va.setContext(context);
				boolean recommended  = false;
				// Bound of the second loop: the size of alist when the query succeeded, otherwise
				// packages.length so the fallback can index the packages array.
				int length = packages.length;
                if (alist != null && alist.size()>0) {
                	length = alist.size();
                }
				// Package names added by the first loop, so the second loop does not list them
				// twice.
				Map<String, String> slist = new HashMap<String, String>();
				for (int i=0;i<packages.length;i++) {
					if (stopLoad == true) {
						break;
					}
					//加载中途要求刷新，结束本次加载
					if (!refresh && refreshData) {
						Collections.sort(allApps, mComparator);
						uiHandler.removeMessages(4);
						Message msg1 = uiHandler.obtainMessage(4);
						msg1.arg1 = 0;
						uiHandler.sendMessage(msg1);
						break ;
					}
					if (isAppIn(packages[i])) {
						if (!slist.containsKey(packages[i])) {
							// Unlike the second loop, this loop skips an already-added package
							// outright, whatever its saved path or type.
							if (!existedAppMap.containsKey(packages[i])) {
								String label="";
								String pkgName=null;
								String versionName = null;
								int versionCode = 0;
								Drawable icon = null;
								try {
									if (cacheMap.containsKey(packages[i])) {
										CacheEntry ce = cacheMap.get(packages[i]);
										label = ce.label;
										pkgName = ce.packageName;
										versionName = ce.versionName;
										versionCode = ce.versionCode;
										// The cached icon is used only if its file still exists;
										// otherwise icon stays null and the PackageManager values
										// below are used.
										if (ce.iconPath != null && new File(ce.iconPath).exists()) {
											Bitmap bitmap =BitmapFactory.decodeFile(ce.iconPath);
											icon = new BitmapDrawable(getResources(), bitmap);
										}
									}
									// Throws when the package is not installed; the catch below
									// then skips that entry.
									PackageInfo pi = pm.getPackageInfo(packages[i], 0);
									// label starts as an empty string, so this fallback runs when
									// the cache gave no usable icon or set a null label.
									if (icon == null || label == null) {
										if (pi != null) {
											label= pi.applicationInfo.loadLabel(pm).toString();
											pkgName = pi.packageName;
											versionName = pi.versionName;
											versionCode = pi.versionCode;

											icon = pi.applicationInfo.loadIcon(pm);

										}
										if (icon == null || label == null) {
											continue;
										}
									}

									AppInfo erInfo;
									// gameId is the decimal hash of label followed by package
									// name. For example, label "A" and package "b" hash "Ab" to
									// 65*31+98 = 2113; the value can be negative.
									erInfo = new AppInfo("" + (label + pkgName).hashCode(),
											versionName, "0", label, pkgName, 5, 1, 0, 1);
									erInfo.versionCode = ""+versionCode;
									erInfo.icon = icon;
									erInfo.status = 1;
									erInfo.iconPath = va.getIconPath(erInfo);
								
									//缺几个默认数值
									erInfo.dmd5 = "";
									erInfo.omd5 = "";
									erInfo.nmd5 = "";
									erInfo.orderIndex = 0;
									erInfo.autodl = false;
									erInfo.forceUpdate = "0";
									erInfo.size = 0;
									// Here savePath points at the installed APK, while the second
									// loop stores an empty string.
									erInfo.savePath = GameUtil.getIntance().getInstalledApkPath(pkgName);							
									erInfo.cid = 0;
									erInfo.position = 0;
									erInfo.patch = false;
									erInfo.notifyTitle = "";
									erInfo.notifyMsg = "";
									erInfo.netType = 1;
									erInfo.level = "1";
									erInfo.time=null;
									slist.put(pkgName, pkgName);
									
									recommended = false;	
									// Packages passed as default recommendations are left out of
									// both lists.
									if (defaultRecommPkgs!=null) {
										for (String recommPkg:defaultRecommPkgs) {				
											if (erInfo.gameLib.equals(recommPkg)) {
												recommended = true;
	 
												break;
											}
										}
									}
								
									if (!recommended) {
										// The sort letter is the upper-cased first pinyin
										// character; anything outside A–Z becomes "#". If
										// getPinyin returned an empty string, substring would
										// throw and the catch would skip the app.
										String c = pinyinHelper.getPinyin(erInfo.gameName).substring(0, 1).toUpperCase();
										if ((c).matches("[A-Z]")) {
											erInfo.setSortLetters(c.toUpperCase());
										} else {
											erInfo.setSortLetters("#");
										}

										boolean isFirst = false;
										// firstPkgs comes from the first_pkgs extra. Listed
										// packages are kept out of both sections, though they
										// still go into slist.
										if (firstPkgs != null) {
											for (String firstPkg:firstPkgs) {
												if (erInfo.gameLib.equals(firstPkg)) {
													isFirst = true;
												}
											}
										}
										if (!isFirst) {
											if (isGameApp(erInfo.gameLib)) {
												hotApps.add(erInfo);
											} else {
												allApps.add(erInfo);
											}
										}
									}
								} catch (Exception e) {

								}

							}
						}

					}
				}
				// Second pass over every installed app, or over the packages array when the
				// installed-app query failed; apps from this pass go only into allApps.
				for (int index1=0;index1<length;index1++) {
					if (stopLoad == true) {
						break;
					}
					//加载中途要求刷新，结束本次加载
					if (!refresh && refreshData) {
						Collections.sort(allApps, mComparator);
						uiHandler.removeMessages(4);
						Message msg1 = uiHandler.obtainMessage(4);
						msg1.arg1 = 0;
						uiHandler.sendMessage(msg1);
						break;
					}
					try {
						String label=null;
						String pkgName=null;
						String versionName = null;
						int versionCode = 0, flag = 0;
						Drawable icon = null;
						ApplicationInfo ai = null;
						if (alist != null && alist.size()>0) {
		                	ai=alist.get(index1);
		                } else {
        					try {
        						ai = pm.getApplicationInfo(packages[index1], 0);
        					} catch (Exception e) {
        						continue;
        					}
						}
						//去掉推荐的游戏不用重复推荐
						if (defaultRecommPkgs!=null) {
							recommended = false;
							for (String recommPkg:defaultRecommPkgs) {				
								if (ai.packageName.equals(recommPkg)) {
									recommended = true;
 
									break;
								}
							}
							if (recommended) {
								continue;
							}
						}
						if (cacheMap.containsKey(ai.packageName)) {
							CacheEntry ce = cacheMap.get(ai.packageName);
							label = ce.label;
							pkgName = ce.packageName;
							versionName = ce.versionName;
							versionCode = ce.versionCode;
							flag = ce.flag;
							if (ce.iconPath != null && new File(ce.iconPath).exists()) {
								Bitmap bitmap =BitmapFactory.decodeFile(ce.iconPath);
								icon = new BitmapDrawable(getResources(), bitmap);
							}
						}

						// A package that vanished since the query makes getPackageInfo throw,
						// which the per-item catch turns into a skip.
						PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);

						if (pi == null) {
							continue;
						} else {
							// Messaging, dialer, settings and .stk-named packages are dropped only
							// if they are system apps; user-installed ones with those roles stay.
							if (isBlocked(ai.packageName) && (ai.flags&ApplicationInfo.FLAG_SYSTEM)!=0){
							continue;
							}
							
							// isAppIn applies the optional allow-list; isFilterPackages drops the
							// exact names in filterPackages.
							if (!isAppIn(ai.packageName)) {
								continue;
							}
							if (isFilterPackages(ai.packageName)) {
								continue;
							}
							// Identity comes from PackageInfo whenever the cache is missing a
							// label or icon. A cached label is kept even when only the icon was
							// missing.
							if (label == null || label.length() == 0 || icon == null) {
								pkgName = pi.packageName;
								versionName = pi.versionName;
								versionCode = pi.versionCode;
							}
							

							if ((ai.flags&ApplicationInfo.FLAG_SYSTEM)!=0) {
								String apkPath = GameUtil.getIntance().getInstalledApkPath(ai.packageName);
								//不在/data/app目录下的系统应用 过滤
								boolean isVersionDir = true;
								if(apkPath==null||!apkPath.startsWith("/data/app")) {
									isVersionDir = false;
								}
								// A system app outside /data/app still stays when its name matches
								// the hot list.
								if (!isVersionDir && !isGameApp(ai.packageName)) {
									continue;
								}
							}							
							if (slist.containsKey(pkgName)) {
								continue;
							}	

							//已添加且安装包仍存在的应用不再列出
							if (existedAppMap.containsKey(pkgName)) {
								// The host package is stored with a null value and is always
								// skipped. Entries of gameType 4 are offered again. Other entries
								// are skipped when their cid is non-zero or their saved APK file
								// still exists.
								if (existedAppMap.get(pkgName) == null) continue;
								if (!(existedAppMap.get(pkgName).gameType == 4)) {
									if (existedAppMap.get(pkgName).cid != 0) {
										continue;
									} else {
										if (existedAppMap.get(pkgName).savePath != null) {
											if (new File(existedAppMap.get(pkgName).savePath).exists()) {
												continue;
											}
										}
									}
								}
							}
							
							if (label == null || label.length() == 0) {
								label = ai.loadLabel(pm).toString();
							}
						  
							if (icon == null) {
								icon = pi.applicationInfo.loadIcon(context.getPackageManager());
							}

							AppInfo erInfo;
							String uid = "" + (label + pkgName).hashCode();
							erInfo = new AppInfo(uid,
									versionName, "0", label, pkgName, 5, 1, 0, 1);
							erInfo.versionCode = versionCode+"";
							erInfo.icon = icon;
							erInfo.status = 1;
							erInfo.iconPath = va.getIconPath(erInfo);
						
							//缺几个默认数值
							erInfo.dmd5 = "";
							erInfo.omd5 = "";
							erInfo.nmd5 = "";
							erInfo.orderIndex = 0;
							erInfo.autodl = false;
							erInfo.forceUpdate = "0";
							erInfo.size = 0;
							erInfo.savePath = "";
							erInfo.cid = 0;
							erInfo.position = 0;
							erInfo.patch = false;
							erInfo.notifyTitle = "";
							erInfo.notifyMsg = "";
							erInfo.netType = 1;
							erInfo.level = "1";
							erInfo.time=null;
	
							// The stop and abort checks repeat here so a long scan reacts between
							// expensive steps, not only at the top of the loop.
							if (stopLoad == true) {
								break;
							}
							//加载中途要求刷新，结束本次加载
							if (!refresh && refreshData) {
								uiHandler.removeMessages(4);
								Collections.sort(allApps, mComparator);
								Message msg1 = uiHandler.obtainMessage(4);
								msg1.arg1 = 0;
								uiHandler.sendMessage(msg1);
								break ;
							}
							String c = pinyinHelper.getPinyin(erInfo.gameName).substring(0, 1).toUpperCase();
							if ((c).matches("[A-Z]")) {
								erInfo.setSortLetters(c.toUpperCase());
							} else {
								erInfo.setSortLetters("#");
							}

						
							// Only apps with a launcher intent enter allApps. If the fragment is
							// detached, getActivity() is null and the resulting exception skips
							// the item.
							if (getActivity().getApplication().getPackageManager().getLaunchIntentForPackage(pkgName) != null) {								
								boolean isFirst = false;							
								if (firstPkgs != null) {
									for (String firstPkg:firstPkgs) {
										if (erInfo.gameLib.equals(firstPkg)) {
											isFirst = true;
										}
									}
								}
								if (!isFirst) {
									allApps.add(erInfo);
								}
							}
						} 
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clears the flag set by startLoad or message 1, so the adapter reports rows again
			// when message 2 arrives.
			if (refresh) {
				refreshData = false;
			}
			stopLoad = false;
			// Only allApps is sorted, with AppComparator; hotApps keeps the order of the packages
			// array.
			Collections.sort(allApps, mComparator);

		}
	
	/**
	 * Reads a semicolon-separated allow-list from the appsConfig preferences. With no saved list
	 * every app passes. Otherwise a name passes if it contains any non-empty entry; for example
	 * "com.a;com.b" admits "com.a.x". MODE_MULTI_PROCESS from API 11 re-reads values written by
	 * other processes.
	 */
	private boolean isAppIn(String app) {
		boolean flag = false;
		if (app == null || app.length() == 0) {
			return flag;
		}
		SharedPreferences sp = context.getSharedPreferences("appsConfig", (android.os.Build.VERSION.SDK_INT<11)?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS);
		String appList = sp.getString("app_list", null);
		if (appList == null) {
			return true;
		}
		String [] apps = appList.split(";");
		if (apps != null) {
			flag = false;
			for (int i=0;i<apps.length;i++) {
				if (apps[i].length()>0 && app.contains(apps[i])) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}
	
	/**
	 * Null counts as filtered so it is excluded; otherwise only exact matches are filtered.
	 */
	private boolean isFilterPackages(String pkg ) {
		boolean flag = false;
		if (pkg == null) {
			return true;
		}
		
		for (int i=0;i<filterPackages.length;i++) {
			if (pkg.equals(filterPackages[i])) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	
	/**
	 * A click counts only if 500 ms have passed since the last accepted click; rejected clicks do
	 * not move the timestamp. Taps at 0, 300 and 600 ms: the first and third pass, the second is
	 * dropped.
	 */
	private boolean isFastClick(){
		long currentTime = System.currentTimeMillis();
		if (currentTime - preClickTime < 500){
			return true;
		}else{
			preClickTime = currentTime;
		}
		return false;
	}
	
	/**
	 * initReceiver acts only while this is true and clears it when it reacts.
	 */
	private boolean initing = false;
	/**
	 * Row views looked up once per inflated row and reused through the row's tag.
	 */
	class ViewHolder {
		View headerLayout;
		View header2Layout;
		TextView headerText;
		TextView header2Text;
		View itemLayout;
		ImageView iconView;
		TextView nameText;
		View addButton;
		View dividerView;
	}
	
	/**
	 * Message codes: 0 starts a load, 1 reloads after an add attempt, 2 shows a finished load, 3
	 * polls a running game process, 4 shows a partial or aborted result, 5 shows a toast, 6
	 * broadcasts an added package.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startLoad();
				break;
			case 1:
				{
					// Hides the rows, then reloads on a new thread. This path skips loadConfigList
					// and the isLoading guard; refreshList is synchronized, so it waits for any
					// load already running.
					refreshData = true;
					adapter.notifyDataSetChanged();
					new Thread() {
						public void run() {
							refreshList();
							uiHandler.sendEmptyMessage(2);
						};
					}.start();

				}

				// Evaluated while the reload thread is still refilling the lists, so it reflects
				// whatever allApps holds at this moment.
				if (noAppLayout != null) {
					noAppLayout.setVisibility((allApps.size()==0)?View.VISIBLE:View.GONE);
				}
				// arg1 0 means the add succeeded and any other value means it failed; the text is
				// looked up by resource name.
				int id = msg.arg1 == 0 ? context.getResources().getIdentifier("add_success", "string", context.getPackageName()) :
											context.getResources().getIdentifier("add_fail", "string", context.getPackageName());
				String string = context.getResources().getString(id);
				
				if (toast != null) {
					toast.cancel();
				}
				if (msg.arg1 == 0) {
					// Only on success, a broadcast with action host package plus
					// VersionManager.actionSuffix carries type STATUS_DOWNLOADING.
					Intent broadcast = new Intent(context.getPackageName()+VersionManager.actionSuffix);
					broadcast.putExtra("type", VersionManager.STATUS_DOWNLOADING);
					context.sendBroadcast(broadcast);
				}
				break;
			case 2:
				{
					// Resetting count makes the adapter use the full list sizes again.
					count = 0;
					loadingBar.setVisibility(View.GONE);
					if (listLayout != null) {
						listLayout.setVisibility(View.VISIBLE);
					}
					if (noAppLayout != null) {
						noAppLayout.setVisibility((allApps.size()==0)?View.VISIBLE:View.GONE);
					}

					// If another refresh began meanwhile, the adapter is left as is, so rows stay
					// hidden until that refresh ends. The adapter is attached on the first
					// completed load.
					if (!refreshData) {								
						if (listView.getAdapter() != null) {									
							adapter.notifyDataSetChanged();
						} else {								
							listView.setAdapter(adapter);
						}
					}
					if (swipeHelper!=null) {
						
						swipeHelper.onLoadFinished();
					}
					listLoaded = true;
					break;
				}
			case 3:
				// While the pid saved in gameInfo is still running, the check repeats every 10
				// seconds; once it is gone, a reload follows after 500 ms.
				if (msg.obj != null && isGameProcessRunning((String) msg.obj)) {
					Message msg1 = uiHandler.obtainMessage(3);
					msg1.obj = msg.obj;
					uiHandler.sendMessageDelayed(msg1, 10000);
				} else {
					uiHandler.sendEmptyMessageDelayed(1, 500);
				}
				break;
			case 4:
				{
					// arg1 above zero shows that many rows and lifts the refresh hiding. arg1 0,
					// which is what an aborted search sends, empties both lists before redrawing.
					count = msg.arg1;
					if (msg.arg1 > 0) {
						refreshData = false;
					} else {
						allApps.clear();
						hotApps.clear();
					}
					if (listLayout != null) {
						listLayout.setVisibility(View.VISIBLE);
					}
					if (listView.getAdapter() != null) {									
						adapter.notifyDataSetChanged();
					} else {
						loadingBar.setVisibility(View.GONE);
						listView.setAdapter(adapter);
					}
					
				}
				break;
			case 5:
				String content = (String) msg.obj;
				if (content != null) {
					Toast.makeText(context, content, 500).show();
				}
				break;
			case 6:
				String pkg = (String) msg.obj;
				// Action is the host package name plus "addgame", with the package in the pkg
				// extra.
				Intent intent = new Intent(context.getPackageName() + "addgame");
				intent.putExtra("pkg", pkg);
				context.sendBroadcast(intent);
				break;
			default:
				break;
			}
			
		};
	};
	/**
	 * Every view and resource is found by name through getIdentifier. The no-app views are bound
	 * only when their text id exists, and listLayout only when its id exists.
	 */
	private void initViews() {
		int id = 0;
		String pkg = context.getPackageName();
		id = getResources().getIdentifier("add_game_no_apk_text", "id", pkg);
		if (id != 0) {
			noAppText = (TextView) rootView.findViewById(id);
			id = getResources().getIdentifier("no_installed_app", "string", pkg);
			noAppText.setText(id);
			id = getResources().getIdentifier("add_game_no_apk_layout", "id", pkg);
			noAppLayout = rootView.findViewById(id);
		}
		
		id = getResources().getIdentifier("add_game_loading_progressBar", "id", pkg);
		loadingBar = (ProgressBar) rootView.findViewById(id);
		int sg_progressbar_style = getResources().getIdentifier("sg_progressbar_style", "drawable", pkg);
		loadingBar.setIndeterminateDrawable(getResources().getDrawable(sg_progressbar_style));
		int spid = getResources().getIdentifier("add_game_lv", "id", pkg);
		listView = (ListView) rootView.findViewById(spid);
		
		spid = getResources().getIdentifier("lv_spilt", "drawable", pkg);

		
		spid = getResources().getIdentifier("add_game_list_layout", "id", pkg);
		if (spid != 0) {
			listLayout = rootView.findViewById(spid);
		}
	}
	
	private void setupScrollListener(){
	
		// When scrolling stops at the last row while count is above zero, a "loading" toast is
		// shown; the two fields remember where it was last shown.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int listviewlastposition = 0;
			int listviewlasttop = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && // 1.滚动已停止
				    view.getLastVisiblePosition() == view.getCount() - 1 &&     // 2.listview滑动到最后
				    count > 0) { // 3.listview有数据
					View last_child = view.getChildAt(view.getChildCount() - 1);
					int location[] = new int[2];
					last_child.getLocationOnScreen(location);
					int top = location[1];

					// 没到最后一个item，listview的top坐标不同
					if (view.getLastVisiblePosition() != listviewlastposition && 
					    listviewlasttop != top) {
						Resources res = view.getContext().getResources();
						int id = res.getIdentifier("loading", "string", 
						                           view.getContext().getPackageName());
						String toastMsg = res.getString(id);
						Toast.makeText(view.getContext(), toastMsg, 500).show();

						listviewlastposition = view.getLastVisiblePosition();
						listviewlasttop = top;
						
						return;
					}
				}
				listviewlastposition= 0;
				listviewlasttop = 0;
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	// 读取缓存的应用信息（名称、版本、图标路径）
	private void loadConfigList() {
		// The cache file lives under the resource base directory; it is parsed only when cacheMap
		// is still empty.
		VersionManager vm = VersionManager.getInstance();
		vm.setContext(context);
		PackageManager pm = context.getPackageManager();
		String configListPath = vm.getResBaseDir() + "game_res/3rd/config/cache_list.config";
		File configListFile = new File(configListPath);
		if (cacheMap.size() <= 0 && configListFile.exists()) {
			String content = "";
			InputStreamReader isr = null;
			try {
				isr = new InputStreamReader(new FileInputStream(configListFile), "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String line = null;
				// Lines are joined without separators, which keeps attribute values intact as long
				// as no value spans lines.
				while ( (line = reader.readLine()) != null ) {
					content += line;
				}
				isr.close();
			} catch (Exception e) {
				Log.d("AddGameFragment", "e="+e);
			}
			if (content != null) {
				InputStream stream = null;
				try {
					// A blank file returns without parsing, leaving cacheMap empty, so the next
					// load tries again.
					if (content.trim().equals("")) {
						return;
					}
					stream = new ByteArrayInputStream(content.getBytes());
				} catch (Exception e) {
					Log.d("AddGameFragment", "parseAppDetails e"+e);
					e.printStackTrace();
					return;
				}
				XmlPullParser parser = Xml.newPullParser();
				try {
					parser.setInput(stream, "UTF-8");
					int eventType = parser.getEventType();
					while ( eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							String name = parser.getName();
							// Each glist start tag becomes one cache entry keyed by its glib
							// attribute. Other tags are ignored.
							if (name.equalsIgnoreCase("glist")) { 
								String gver = parser.getAttributeValue(null,"gver" );
								String gvname  = parser.getAttributeValue(null, "gvname");
								String gname = parser.getAttributeValue(null, "gname");
								String pkg = parser.getAttributeValue(null, "glib");
								String savepath = parser.getAttributeValue(null, "savepath");
								String iconPath = parser.getAttributeValue(null, "ppath");
								String flag = parser.getAttributeValue(null, "flag");
								int cid = 0;
								int flagInt = 0;
								try {
									// gver and flag default to 0. flag is parsed only after gver
									// parses, so a bad gver also leaves flag at 0.
									cid = Integer.parseInt(gver);
									try {
										flagInt = Integer.parseInt(flag);
									} catch (Exception e) {
										
									}
								} catch (Exception e) {
								}
								
								CacheEntry ce = new CacheEntry(pkg, gname, cid, gvname, iconPath, flagInt);
								// A repeated glib overwrites the earlier entry; a missing glib is
								// stored under a null key.
								cacheMap.put(pkg, ce);
							}
							break;
						case XmlPullParser.END_TAG:
							break;
						default:
							break;
						}
						eventType = parser.next();
					}
					stream.close();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
	 
				}
			
			}
		}
	}
	
	/**
	 * True only when a running process has the pid stored as currentGameProcess in the gameInfo
	 * preferences, which are read across processes from API 11.
	 */
	public boolean isGameProcessRunning(String pkg) {
		boolean  isRunning = false;
		SharedPreferences gameSp = context.getSharedPreferences("gameInfo", (android.os.Build.VERSION.SDK_INT<11)?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS);
		int currentGameProcess = gameSp.getInt("currentGameProcess", 0);
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List apps = am.getRunningAppProcesses();
		for (Object object:apps) {
			ActivityManager.RunningAppProcessInfo appProcess = (ActivityManager.RunningAppProcessInfo) object;
			if (currentGameProcess == appProcess.pid) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	} 
	
	/**
	 * Hot rows come first, then allApps. The section methods work on allApps indices, and getView
	 * uses them to place letter headers and dividers.
	 */
	private class AppListAdapter extends BaseAdapter implements SectionIndexer {

		@Override
		public int getCount() {
			if (refreshData) {
				return 0;
			}
			// For example, with count 20 the list shows 20 rows even if the two lists hold more.
			return ( (count>0) ? count : (allApps.size() + hotApps.size()));
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getPositionForSection(int section) {
			// Returns the first allApps index whose sort letter's code equals section, or -1. For
			// example, section 66 ('B') finds the first app filed under B.
			for (int i = 0; i < getCount(); i++) {
				//检索组名相同的第一个项目所在的位置.
				//这样 点击组的时候可以把第一个项目顶到最上层
				if (allApps.get(i).getSortLetters().toUpperCase().charAt(0) == section) {
					return  i;
				}
			}
			return -1;				
		}

		@Override
		public int getSectionForPosition(int position) {
			// Section is the character code of the sort letter, so 'A' gives 65; positions past
			// allApps give -1.
			return  (position < allApps.size()) ?
					allApps.get(position).getSortLetters().charAt(0) : -1;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			String packageName = context.getPackageName();
			// A new row gets its views, default icon and add-button drawable once. A recycled row
			// reuses the holder stored in its tag.
			if (convertView == null) {
				int id = context.getResources().getIdentifier("add_game_list_item", "layout", packageName);
				convertView = LayoutInflater.from(context).inflate(id, null);
				holder = new ViewHolder();
				int subId = convertView.getResources().getIdentifier("game_item_header_layout", "id", packageName);
				holder.headerLayout = convertView.findViewById(subId);
				subId = convertView.getResources().getIdentifier("game_item_header", "id", packageName);
				holder.headerText = (TextView) convertView.findViewById(subId);
				subId = convertView.getResources().getIdentifier("game_item_ll", "id", packageName);
				holder.itemLayout = convertView.findViewById(subId);
				subId = convertView.getResources().getIdentifier("game_item_header2_layout", "id", packageName);
				holder.header2Layout = convertView.findViewById(subId);
				subId = convertView.getResources().getIdentifier("game_item_header2", "id", packageName);
				holder.header2Text = (TextView) convertView.findViewById(subId);
				int iconId = convertView.getResources().getIdentifier("add_game_iv", "id", packageName);
				holder.iconView = (ImageView) convertView.findViewById(iconId);
				
				int defaultIconId = context.getResources().getIdentifier("default_icon", "drawable", packageName);
				holder.iconView.setImageDrawable(context.getResources().getDrawable(defaultIconId));
				
				iconId = convertView.getResources().getIdentifier("add_game_tv", "id", packageName);
				holder.nameText = (TextView) convertView.findViewById(iconId);
				iconId = convertView.getResources().getIdentifier("add_game_btn", "id", packageName);
				holder.addButton = convertView.findViewById(iconId);
				// setBackground exists only from API 16; older releases use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16) {
					holder.addButton.setBackground(null);
				} else {
					holder.addButton.setBackgroundDrawable(null);
				}
				int addBtn = convertView.getResources().getIdentifier("button_add", "drawable", packageName);
				if (holder.addButton instanceof ImageButton) {
					Versioning.setBackgroundDrawable(addBtn, holder.addButton, convertView.getContext());
				} else if (holder.addButton instanceof Button) {
					((Button) holder.addButton).setCompoundDrawablesWithIntrinsicBounds(null, convertView.getResources().getDrawable(addBtn), null, null);
				}
				
				iconId = convertView.getResources().getIdentifier("list_divider", "id", packageName);
				holder.dividerView = convertView.findViewById(iconId);
				
				convertView.setTag(holder);
				int id1 = getResources().getIdentifier("dr_add_bg", "drawable", context.getPackageName());
				if (id1 != 0) {
					Versioning.setBackgroundDrawable(id1, holder.itemLayout, getResources());
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int subId = 0;
			int offset = 0;
			// Only the first hot row shows the hot title with the hot count. A divider separates
			// hot rows except after the last one.
			if (position < hotApps.size()) {
				AppInfo ai = hotApps.get(position);
				if (position == 0) {
					holder.headerLayout.setVisibility(View.GONE);
					holder.header2Layout.setVisibility(View.VISIBLE);
					subId = getResources().getIdentifier("hot_app", "string", packageName);
					String hotApp = getResources().getString(subId);
					holder.header2Text.setText(hotApp + "(" + hotApps.size() + ")");
				} else {
					holder.header2Layout.setVisibility(View.GONE);
					holder.headerLayout.setVisibility(View.GONE);
				}
				if (position < hotApps.size() - 1) {
					holder.dividerView.setVisibility(View.VISIBLE);
				} else {
					holder.dividerView.setVisibility(View.GONE);
				}
				holder.iconView.setImageDrawable(hotApps.get(position).icon);
				holder.nameText.setText(hotApps.get(position).gameName);
				
			} else {
				offset = position - hotApps.size();
				AppInfo ai = allApps.get(offset);
				int sectionForPosition = getSectionForPosition(offset);
				int sectionForNextPosition = getSectionForPosition(offset + 1);
				// The first app of each letter group shows the letter header. The very first app
				// also shows the section title, all_app when there is no hot section and other_app
				// otherwise.
				if (offset == getPositionForSection(sectionForPosition)) {
					if (offset == 0) {
						holder.headerLayout.setVisibility(View.VISIBLE);;
						holder.header2Layout.setVisibility(View.VISIBLE);
						holder.headerText.setText(ai.getSortLetters().substring(0, 1));
						if(hotApps.size() == 0) {
						    subId = getResources().getIdentifier("all_app", "string", packageName);
						    String allApp = getResources().getString(subId);
						    holder.header2Text.setText(allApp + "(" + allApps.size() + ")");
						} else {
						    subId = getResources().getIdentifier("other_app", "string", packageName);
						    String allApp = getResources().getString(subId);
						    holder.header2Text.setText(allApp + "(" + allApps.size() + ")");
						}
						
					} else {
						holder.headerLayout.setVisibility(View.VISIBLE);
						holder.header2Layout.setVisibility(View.GONE);
						holder.headerText.setText(ai.getSortLetters().substring(0, 1));
					} 
				} else {
					holder.headerLayout.setVisibility(View.GONE);
					holder.header2Layout.setVisibility(View.GONE);
				}
				// The divider is hidden at the end of a letter group or the list. With letters A,
				// A, B: index 0 shows it, index 1 hides it because B starts at 2, index 2 hides it
				// because no next section exists.
				if (sectionForNextPosition < 0 || getPositionForSection(sectionForNextPosition) == (offset + 1)) {
					holder.dividerView.setVisibility(View.GONE);
				} else {
					holder.dividerView.setVisibility(View.VISIBLE);
				}
				holder.iconView.setImageDrawable(allApps.get(offset).icon);
				holder.nameText.setText(allApps.get(offset).gameName);
				int id = convertView.getResources().getIdentifier("add_game_btn_layout", "id", packageName);
			}

			// The whole row takes the tap instead of the add button.
			holder.addButton.setClickable(false);

			holder.itemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isFastClick()){
						return ;
					}
		 
					// The app is looked up again from the current lists at click time, using the
					// row position captured when the row was bound.
					final AppInfo info = (position<hotApps.size())? hotApps.get(position) : allApps.get(position-hotApps.size());
					final String pkg = info.gameLib;
					final VersionManager va = VersionManager.getInstance();
					EventReporter2.uploadStatic(context, "460", pkg,"add_page_add", "1");
					va.setContext(context);
					if (swipeHelper == null) {
						swipeHelper = new AddAnimView();
					}
					swipeHelper.show(context, pkg);

					new Thread(){
						public void run() {
							try {
								boolean isInstall = false;

								PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
								if (wl != null) {
									wl.release();
									wl = null;
								}

								// A screen-bright wake lock is held while the APK is copied and
								// launched. It is released after launching, or in the catch if
								// anything throws.
								wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |PowerManager.ON_AFTER_RELEASE,"AddGameFragment");
								wl.acquire();

								String apkPath = null;
								// For packages VersionManager allows, the installed APK is copied
								// and its jar path used; otherwise the installed APK path is used
								// in place.
								if (va.isPackageAllowed(context, pkg)) {
									GameUtil.getIntance().copyInstalledApk(pkg);
									apkPath = va.getJarPath(pkg);
								} else {
									apkPath = GameUtil.getIntance().getInstalledApkPath(pkg);
								}
								ZipFile zf;
								String classesDex = "classes.dex";
								// Opening the APK as a zip throws for a missing or unreadable
								// file, which ends in the failure message. A missing classes.dex
								// is only logged.
								zf = new ZipFile(apkPath);
								ZipEntry dex = zf.getEntry(classesDex);
								if(dex == null){
									Log.d("AddGameFragment", "no classes.dex "+"continue apk = "+apkPath);
								}
								// Launch success counts as an add. A known package gets gtype 5,
								// cid 0 and the new savepath written to both config files. A new
								// one has its icon saved and, after any stale entry is removed, is
								// added.
								if (PlatSdk.getInstance().launchAppDefault(context,apkPath)) {
									isInstall = true;
									if (existedAppMap.containsKey(pkg)) {
										Map<String, String> con = new HashMap<String, String>();

										con.put("gtype", String.valueOf(5));
										con.put("cid", String.valueOf(0));
										con.put("savepath", apkPath);

										va.editAppEntryInFile(info.gameId, pkg, con, va.getDefaultConfigPath());
										va.editAppEntryInFile(info.gameId, pkg, con, va.getUpgradeListPath());
									} else {
										GameUtil.saveBitmap(GameUtil.drawableToBitmap(info.icon), info.iconPath);
										info.time=null;
										info.savePath = apkPath;
										if (va.existsInAppList(pkg, -1, 0)){
											va.removeAppFromFile(pkg);
										}
										va.addApp(info);
									}
								}
								if (wl != null) {
									wl.release();
									wl = null;
								}
								
								va.notifyAppStatus(pkg, VersionManager.MODE_NONE);
								if (isInstall && pkg.equals("com.tencent.mm")) {
								}
								// removeMessages keeps a single pending message 6 and a single
								// pending message 1; the reload waits 500 ms and carries 0 for
								// success or 1 for failure.
								uiHandler.removeMessages(6);
								Message msg = uiHandler.obtainMessage(6);
								msg.obj = pkg;
								uiHandler.sendMessage(msg);
								uiHandler.removeMessages(1);
								Message msg1 = uiHandler.obtainMessage(1);
								msg1.arg1 = isInstall ? 0 : 1;
								uiHandler.sendMessageDelayed(msg1, 500);
								// After a successful add of this one hard-coded package,
								// connectivity-change intents are registered for it through
								// RemoteServiceProxy.
								if (isInstall && pkg.equals("com.tencent.mm")) {
									ArrayList<String> filterList = new ArrayList<String>();
									Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
									filterList.add("com.tencent.mm");
									RemoteServiceProxy.getInstance().addIntentFilter(i, filterList);
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (wl != null) {
									wl.release();
									wl = null;
								}
								// Any exception is reported as a failed add through the same
								// delayed reload.
								uiHandler.removeMessages(1);
								Message msg1 = uiHandler.obtainMessage(1);
								msg1.arg1 = 1;
								uiHandler.sendMessageDelayed(msg1, 500);
							}
						};
					}.start();

				}
			});
			return convertView;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		firstRefresh = true;
		stopLoad = false;
		// A comma-separated list: "a,b" excludes packages a and b from both sections.
		String pkgs  = getActivity().getIntent().getStringExtra("first_pkgs");
		if (pkgs != null) {
			firstPkgs = pkgs.split(",");
		}
		pinyinHelper = PinyinHelper.getInstance();
		mComparator = new AppComparator();
		String pkg = getActivity().getPackageName();
		if (listLayout != null) {
			listLayout.setVisibility(View.GONE);
		}
		addOtherRecomm=getActivity().getIntent().getBooleanExtra("addOtherRecomm",false);
		if (addOtherRecomm) {
			defaultRecommPkgs=getActivity().getIntent().getStringArrayListExtra("DEFAULTRECOMM");
		}
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.galtenor.kxqp.action.init.finish");
		// Registered with the activity context here and unregistered in onDestroy, so the two
		// calls stay paired per instance.
		context.registerReceiver(initReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Layout resolved by name, like all other resources here.
		int layoutId = getResources().getIdentifier("add_game_new", "layout", context.getPackageName());
		rootView = inflater.inflate(layoutId, null);
		initViews();
		setupScrollListener();
		return rootView;
	}
	
	// 重新读取已添加的应用，再搜索可添加的应用
	private synchronized void refreshList() {
		// Rebuilt from VersionManager's saved apps before each search. The method is synchronized
		// so the load thread and the message-1 thread do not rebuild the shared maps and lists at
		// the same time.
		existedAppMap.clear();
		VersionManager vm = VersionManager.getInstance();
		vm.setContext(context);
		List<AppInfo> list = vm.listAllApps(false);
		// The host package maps to null so search never lists it.
		existedAppMap.put(context.getPackageName(), null);
		for (AppInfo info : list) {
			existedAppMap.put(info.gameLib, info);
		}
		search();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(initReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The first resume after a completed load only clears the flag; every other resume
		// schedules a fresh load through message 0.
		if (listLoaded) {
			listLoaded = false;
		} else {
			uiHandler.removeMessages(0);
			uiHandler.sendEmptyMessageDelayed(0, 0);
		}
	}
	
	private BroadcastReceiver initReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			// When the init-finish action arrives while initing is true, pending polls and reloads
			// are dropped and one reload is scheduled after 500 ms.
			if (initing && intent.getAction().equals("com.galtenor.kxqp.action.init.finish")) {
				initing = false;
				String pkg = intent.getStringExtra("pkg");
				uiHandler.removeMessages(3);
				uiHandler.removeMessages(1);
				uiHandler.sendEmptyMessageDelayed(1, 500);
			} 
		}
	};
}
