/*
 * Shows how much memory the apps running inside each clone user take, next to system and free
 * memory, and lets the user end one of them. onCreate binds the views and has the handler bind the
 * 64-bit helper. onResume waits until GameUtil reports enabled and then calls refreshData.
 * refreshData gathers per-user package memory on a worker thread, merges duplicate package
 * entries, copies the result into appList on the UI thread and sends MSG_LOAD_DATA_FINISHED. The
 * handler then fills the three legend rows, sets or notifies the list adapter and animates the
 * progress bar one step per 10 ms. A row's button collapses that row, ends the package for its
 * user and refreshes again, with the loading flag blocking a second removal until that refresh
 * finishes.
 */
package com.galtenor.kxqp.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.common.AppIconUtils;
import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.ui.multiple.ToastHelper;
import com.galtenor.kxqp.util.Arm64UpdateHelper;
import com.galtenor.kxqp.util.Connect64Helper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TaskManagerActivity extends BaseActivity {

	/**
	 * Handler message codes; the two progress codes drive the bar animation in two phases, the
	 * my-apps phase first and then the system phase.
	 */
	private static final int MSG_UPDATE_PROGRESS_OS = 0;
	private static final int MSG_UPDATE_PROGRESS_MY = 1;
	private static final int MSG_LOAD_DATA_FINISHED = 2;
	private static final int MSG_WAIT_FOR_READY = 3;
	private static final int MSG_CHECK_64_HELPER = 4;

	private PackageManager packageManager;
	private TaskManagerProgress progressBar;
	private TaskManagerRelativeLayout osTaskLayout;
	private TaskManagerRelativeLayout myTaskLayout;
	private TaskManagerRelativeLayout lastTaskLayout;
	private ImageButton backButton;
	private RemoteServiceProxy memoryManager;
	private Connect64Helper memoryHelper;

	private ListView[] listViews = new ListView[3];
	private View[] dividerLines = new View[3];
	private DecimalFormat decimalFormat;
	/**
	 * Always uses '.' as the decimal separator whatever the device locale, which refreshData
	 * relies on when it parses getProcessMemory's output back with Float.parseFloat; "#0.##" keeps
	 * at most two decimals, e.g. 50.5 gives "50.5" and 3.0 gives "3".
	 */
	private DecimalFormat usDecimalFormat = new DecimalFormat("#0.##", new DecimalFormatSymbols(Locale.US));

	/**
	 * Shares of totalMemory on a 0 to 100 scale, set by updateViews and read by the handler's
	 * progress animation.
	 */
	private float osPercent, myPercent;
	/**
	 * In megabytes: totalMemory comes from /proc/meminfo, myMemory is the listed apps' PSS plus
	 * this process's own Dalvik private dirty memory, and osMemory is used memory minus the listed
	 * apps' PSS.
	 */
	private float totalMemory, osMemory, myMemory;
	/**
	 * This process's Dalvik private dirty memory as an already formatted megabyte string, shown in
	 * the header row and parsed back into myMemory.
	 */
	private String processMemory;
	private Context context;
	private String packageName;

	/**
	 * Rows shown after the header; refreshData replaces its contents in place on the UI thread,
	 * and onDestroy sets it to null.
	 */
	private ArrayList<RunningAppInfo> appList;
	private TaskAdapter adapter;
	ViewHolder currentHolder;
	private RelativeLayout progressLayout;
	private RelativeLayout contentLayout;
	/**
	 * Scratch value that getResourceId and the view code overwrite on each lookup.
	 */
	private int resourceId = 0;

	/**
	 * Looks a resource up by name in this app's package; Resources.getIdentifier returns 0 when no
	 * such resource exists.
	 */
	private int getResourceId(String resourceName, String resourceType) {
		resourceId = getResources().getIdentifier(resourceName, resourceType, packageName);
		return resourceId;
	}

	/**
	 * Ends the package of the row at the given appList index, for that row's own user id.
	 */
	private void killAppAt(int position) {
		String packageName = appList.get(position).getPackageName();
		int uid = appList.get(position).getUserId();
		killProcess(packageName, uid);
	}

	/**
	 * position is an appList index, not an adapter position. After the collapse ends, the package
	 * is ended and its entry dropped, and the holder is marked removed so getView inflates a fresh
	 * row instead of reusing this collapsed one; refreshData then reloads the real state.
	 */
	private void removeItem(final View view, final int position) {
		animateCollapse(view, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				killAppAt(position);
				appList.remove(position);
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.removed = true;
				refreshData();
			}
		});
	}

	/**
	 * Shrinks the view's height linearly to zero over 300 ms and hides it on the last frame; e.g.
	 * a 120 px row is 90 px at interpolated time 0.25. The measured height is read once before the
	 * animation starts, so the view must already be laid out.
	 */
	private void animateCollapse(View view, Animation.AnimationListener l) {
		final View v = view;
		final int origHeight = v.getMeasuredHeight();
		Animation animation = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = origHeight - (int) (origHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		if (l != null) {
			animation.setAnimationListener(l);
		}
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	/**
	 * Lists one header row for this app itself at position 0, followed by one row per appList
	 * entry, so adapter position p maps to appList index p - 1.
	 */
	class TaskAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if (appList != null) {
				count = appList.size();
			}
			// Extra slot for the header row, so the count is at least 1 even when appList is null
			// or empty.
			count += 1;
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row for the header, when there is no view to recycle, or when the
			// recycled row was collapsed by removeItem; in every other case the stored holder is
			// reused.
			if (convertView == null || (position == 0) || ((ViewHolder) convertView.getTag()).removed) {
				resourceId = getResourceId("task_list_item", "layout");
				convertView = LayoutInflater.from(TaskManagerActivity.this).inflate(resourceId, null);
				currentHolder = new ViewHolder();
				resourceId = convertView.getResources().getIdentifier("task_game_iv", "id", packageName);
				currentHolder.icon = (ImageView) convertView.findViewById(resourceId);
				resourceId = convertView.getResources().getIdentifier("task_game_btn", "id", packageName);
				currentHolder.button = (Button) convertView.findViewById(resourceId);
				resourceId = convertView.getResources().getIdentifier("task_game_tv", "id", packageName);
				currentHolder.nameText = (TextView) convertView.findViewById(resourceId);
				resourceId = convertView.getResources().getIdentifier("task_memory_tv", "id", packageName);
				currentHolder.memoryText = (TextView) convertView.findViewById(resourceId);
				convertView.setTag(currentHolder);
			} else {
				currentHolder = (ViewHolder) convertView.getTag();
			}

			if (position == 0) {
				currentHolder.icon.setImageDrawable(getAppIcon());
				currentHolder.nameText.setText(getAppName());
				currentHolder.memoryText.setText(processMemory + " M");
				currentHolder.button.setVisibility(View.GONE);
			} else if (position - 1 < appList.size()) {
				currentHolder.icon.setImageDrawable(appList.get(position - 1).getIcon());
				currentHolder.button.setVisibility(View.VISIBLE);
				currentHolder.memoryText.setText(decimalFormat.format(appList.get(position - 1).getMemory()) + " M");

				// A user id above 0 is shown as a name suffix one higher than the id, e.g. id 1
				// gives "Name 2"; user 0 gets no suffix.
				int e = appList.get(position - 1).getUserId();
				currentHolder.nameText
						.setText(appList.get(position - 1).getAppName() + ((e > 0) ? (" " + (e + 1)) : ""));

				final View itemView = convertView;
				// The listener captures this binding's position. loading blocks a second removal
				// until MSG_LOAD_DATA_FINISHED clears it; during that time a toast is shown, but
				// only if the loading3 string resource exists.
				currentHolder.button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							removeItem(itemView, position - 1);
						} else {
							int identifier = getResources().getIdentifier("loading3", "string", packageName);
							if (identifier > 0) {
								ToastHelper.show(context, identifier, ToastHelper.defaultDuration);
							}
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Folds entries with the same package name and user id into the first of them, summing their
	 * memory, and removes the later ones in place; e.g. (a, 0, 10), (a, 0, 5), (b, 0, 3) becomes
	 * (a, 0, 15), (b, 0, 3). An exception stops the scan, but the removals collected up to that
	 * point are still applied.
	 */
	private void mergeDuplicates(List<RunningAppInfo> processList) {
		List<RunningAppInfo> removeList = new ArrayList<RunningAppInfo>();
		RunningAppInfo targetItem = null;
		String packageNameTarget = null;
		float targetMemory;
		int u;
		try {
			for (int i = 0; i < processList.size(); i++) {
				packageNameTarget = processList.get(i).getPackageName();
				u = processList.get(i).getUserId();
				for (int j = i + 1; j < processList.size(); j++) {
					if (packageNameTarget.equals(processList.get(j).getPackageName())
							&& u == processList.get(j).getUserId()) {
						targetItem = processList.get(i);
						targetMemory = processList.get(i).getMemory();
						targetItem.setMemory(targetMemory + processList.get(j).getMemory());
						removeList.add(processList.get(j));
					}
				}
			}
		} catch (Exception e) {
		}
		processList.removeAll(removeList);
	}

	/**
	 * Reloads the list and the memory totals on a worker thread. The list is published through
	 * runOnUiThread and the totals through MSG_LOAD_DATA_FINISHED, both queued to the main thread
	 * in that order, so the handler already sees the new list when it rebuilds the views.
	 */
	private void refreshData() {
		memoryManager = RemoteServiceProxy.getInstance();
		if (appList == null) {
			appList = new ArrayList<RunningAppInfo>();
		}
		new Thread() {

			@Override
			public void run() {
				try {
					List<RunningAppInfo> tmpList = new ArrayList<RunningAppInfo>();
					long processCount = 0;
					BitmapDrawable icon;
					String label;

					RunningAppInfo info;
					HashMap<String, Object> hashMap;
					SparseArray<HashMap> runningAppMemoryInfos;
					List<RunningAppInfo> userList;
					// Highest user index in use; users 0 through this value, inclusive, are
					// scanned.
					int currentIndex = PlatSdk.getCurrentIndex(context);

					// 64位服务正在绑定时稍等
					if (!memoryHelper.isConnected()
								&& Arm64UpdateHelper.isArm64Installed(context)
								&& memoryHelper.isBindPending()) {
						// Waits only once for 100 ms; there is no loop, so the scan goes on
						// whether or not the binding has finished.
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					for (int u = 0; u <= currentIndex; u++) {
						userList = new ArrayList<RunningAppInfo>();
						runningAppMemoryInfos = memoryManager.getPackageMap(u);
						// 获取64位应用的内存信息
						memoryHelper.appendRemoteMaps(runningAppMemoryInfos, u);
						Log.d("TaskManagerActivity", "runningAppMemoryInfos2.size():"
								+ runningAppMemoryInfos.size() + ", u = " + u);
						for (int i = 0; i < runningAppMemoryInfos.size(); i++) {
							// Each SparseArray value is a map holding "pkg" and "pss" entries; a
							// null value is skipped.
							hashMap = runningAppMemoryInfos.get(runningAppMemoryInfos.keyAt(i));
							if (hashMap == null) {
								continue;
							}
							String name = hashMap.get("pkg").toString(); // 应用包名
							String pid = hashMap.get("pss").toString(); // 该应用的内存信息

							label = null;
							icon = null;
							// 查找对应的应用信息
							GaltenorAppInfo gameInfo = InitialData.getInstance(context).findAppInfo(
									-1, u, name, false);
							if (gameInfo == null) {
								gameInfo = InitialData.getInstance(context).findAppInfo(-1, u, name, true);
							}
							if (gameInfo != null) {
								label = gameInfo.getAppName();
								icon = new BitmapDrawable(context.getResources(), AppIconUtils.getAppIcon(
										gameInfo, context));
							}
							// Packages with no known app info are skipped entirely, so their
							// memory is left out of processCount and ends up in osMemory instead.
							if (icon == null || label == null) {
								continue;
							}

							// processCount keeps the raw pss sum across all users, while each row
							// stores pss / 1024; e.g. "51200" gives a row of 50.0 M.
							processCount = processCount + Long.parseLong(pid);
							info = new RunningAppInfo();
							info.setUserId(u);
							info.setIcon(icon);
							info.setPackageName(name);
							float f1 = Float.parseFloat(pid) / 1024;
							info.setMemory(f1);
							info.setAppName(label);
							userList.add(info);
						}
						/** 过滤相同的进程 */
						mergeDuplicates(userList);
						// Merging runs per user, so the same package under two users stays as two
						// rows.
						tmpList.addAll(userList);
						userList.clear();
					}

					runOnUiThread(new Runnable() {
						public void run() {
							// onDestroy drops appList; the worker's catch no longer covers this step
							if (appList == null) {
								return;
							}
							// 将tmpList覆盖到appList
							int tmpSize = tmpList.size();
							int size = appList.size();
							// E.g. with tmpSize 2 and size 4, indexes 0 and 1 are set and then the
							// last element is removed twice, leaving 2 entries; with tmpSize 3 and
							// size 1, index 0 is set and two entries are added.
							int maxSize = Math.max(tmpSize, size);
							// Updates appList in place with set, add and trailing remove so that the
							// adapter keeps the same list instance. These changes are made on the UI
							// thread, which the adapter reads on.
							for (int i = 0; i < maxSize; i++) {
								if (i < tmpSize) {
									RunningAppInfo info = tmpList.get(i);
									if (info != null) {
										if (i < size) {
											appList.set(i, info);
										} else {
											appList.add(info);
										}
									}
								} else {
									appList.remove(appList.size() - 1);
								}
							}
						}
					});

					// getTotalMemory returns kB, so dividing by 1024 gives megabytes.
					totalMemory = getTotalMemory() / 1024.0f;
					processMemory = getProcessMemory();
					// Float.parseFloat needs processMemory's '.' separator, which usDecimalFormat
					// provides.
					myMemory = (processCount / 1024.0f) + Float.parseFloat(processMemory);
					// Both values are summed in the same units before dividing, so all used memory
					// that does not belong to a listed app falls under osMemory.
					osMemory = (getUsedMemory() - processCount) / 1024.0f;

					handler.sendEmptyMessage(MSG_LOAD_DATA_FINISHED);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so every message here,
	 * including each progress tick, runs on the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Progress climbs one step per 10 ms, first through MSG_UPDATE_PROGRESS_MY until it
			// passes myPercent, then through MSG_UPDATE_PROGRESS_OS until it passes osPercent +
			// myPercent; e.g. myPercent 12.5 and osPercent 40 end the first phase at 13 and the
			// second at 53.
			int progress = progressBar.getProgress();
			switch (msg.what) {
				case MSG_UPDATE_PROGRESS_OS:
					progressBar.setProgress(++progress);
					if (progress <= osPercent + myPercent) {
						// Removing queued copies first keeps only one tick chain running even if
						// this code was sent more than once.
						handler.removeMessages(MSG_UPDATE_PROGRESS_OS);
						handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS_OS, 10);
					}
					break;
				case MSG_UPDATE_PROGRESS_MY:
					progressBar.setProgress(++progress);
					if (progress <= myPercent) {
						handler.removeMessages(MSG_UPDATE_PROGRESS_MY);
						handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS_MY, 10);
					} else {
						handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS_OS, 0);
					}
					break;
				case MSG_LOAD_DATA_FINISHED:
					handler.removeMessages(MSG_LOAD_DATA_FINISHED);
					updateViews();
					// The adapter is created on the first finished load, once appList exists;
					// later loads only notify it.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						adapter = new TaskAdapter();
						listViews[0].setAdapter(adapter);
					}
					progressLayout.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
					// Reopens the row buttons for another removal.
					loading = false;
					break;
				// Polls every 500 ms until GameUtil reports enabled, then loads once.
				case MSG_WAIT_FOR_READY:
					handler.removeMessages(MSG_WAIT_FOR_READY);
					if (GameUtil.isEnabled()) {
						refreshData();
					} else {
						handler.sendEmptyMessageDelayed(MSG_WAIT_FOR_READY, 500);
					}
					break;
				case MSG_CHECK_64_HELPER:
					memoryHelper.bindRemoteService();
					break;
			}
		}
	};

	/**
	 * True from a row-button click until the next load finishes; while it is set, further clicks
	 * only show a toast.
	 */
	private boolean loading = false;

	/**
	 * The free figure is totalMemory minus osMemory minus myMemory. Resetting the bar to 0 before
	 * sending MSG_UPDATE_PROGRESS_MY restarts the animation from the left on every load.
	 */
	protected void updateViews() {
		progressBar.setProgress(0);
		osTaskLayout.setMemoryText(decimalFormat.format(osMemory) + "");
		myTaskLayout.setMemoryText(decimalFormat.format(myMemory) + "");
		lastTaskLayout.setMemoryText(decimalFormat.format(totalMemory - osMemory - myMemory) + "");

		osPercent = osMemory / totalMemory * 100.0f;
		myPercent = myMemory / totalMemory * 100.0f;
		progressBar.setMyMemory(myPercent);
		handler.sendEmptyMessage(MSG_UPDATE_PROGRESS_MY);
	}

	/**
	 * Returns this app's own icon for the header row, or null if the lookup throws.
	 */
	public Drawable getAppIcon() {
		Drawable icon = null;
		try {
			icon = packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return icon;
	}

	/**
	 * Returns this app's own label for the header row, or null if the lookup throws.
	 */
	public String getAppName() {
		String name = null;
		try {
			name = packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Reads this process's Dalvik private dirty memory, reported in kB, and returns it in
	 * megabytes formatted with usDecimalFormat; e.g. 20480 gives "20".
	 */
	public String getProcessMemory() {
		String memory = null;
		Debug.MemoryInfo[] memInfo;

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		memInfo = activityManager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
		memory = String.valueOf(decimalFormat.format(memInfo[0].dalvikPrivateDirty / 1024.0f));
		return memory;
	}

	/**
	 * Parses the first line of /proc/meminfo, expected to be the MemTotal line, and keeps only its
	 * digits; e.g. "MemTotal: 3809012 kB" gives 3809012, in kB. Returns 0 if the file cannot be
	 * opened or read.
	 */
	public long getTotalMemory() {
		String memoryPath = "/proc/meminfo";
		long result = 0;

		try {
			FileReader meminfo = new FileReader(memoryPath);
			BufferedReader reader = new BufferedReader(meminfo, 2048);
			String memoryTotal = reader.readLine();
			int beginIndex = memoryTotal.indexOf("MemTotal:");
			result = Long.parseLong(memoryTotal.substring(beginIndex).replaceAll("\\D+", ""));
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Used memory in kB: MemTotal minus availMem, which ActivityManager reports in bytes and is
	 * divided by 1024 to match; e.g. 4000000 kB total and 2048000000 bytes available give 2000000.
	 */
	public long getUsedMemory() {
		long result = 0;
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memInfo);
		result = (long) (getTotalMemory() - memInfo.availMem / 1024.0f);
		return result;
	}

	/**
	 * Views cached on each list row; removed marks a row collapsed by removeItem so that getView
	 * never recycles it.
	 */
	class ViewHolder {
		ImageView icon;
		Button button;
		TextView nameText;
		TextView memoryText;
		boolean removed = false;
	}

	/**
	 * Resolves each view by resource name through getResourceId, then sets up the three legend
	 * rows and the back button.
	 */
	private void initViews() {
		resourceId = getResourceId("task_content_list", "id");
		listViews[0] = (ListView) findViewById(resourceId);

		resourceId = getResourceId("task_line2", "id");
		dividerLines[1] = findViewById(resourceId);
		resourceId = getResourceId("task_content_list2", "id");
		listViews[1] = (ListView) findViewById(resourceId);

		resourceId = getResourceId("task_line3", "id");
		dividerLines[2] = findViewById(resourceId);
		resourceId = getResourceId("task_content_list3", "id");
		listViews[2] = (ListView) findViewById(resourceId);

		resourceId = getResourceId("task_progressbar", "id");
		progressBar = (TaskManagerProgress) findViewById(resourceId);

		resourceId = getResourceId("os_task_layout", "id");
		osTaskLayout = (TaskManagerRelativeLayout) findViewById(resourceId);
		resourceId = getResourceId("my_task_layout", "id");
		myTaskLayout = (TaskManagerRelativeLayout) findViewById(resourceId);
		resourceId = getResourceId("last_task_layout", "id");
		lastTaskLayout = (TaskManagerRelativeLayout) findViewById(resourceId);
		resourceId = getResourceId("ib_back", "id");
		backButton = (ImageButton) findViewById(resourceId);
		resourceId = getResourceId("progerss_layout", "id");
		progressLayout = (RelativeLayout) findViewById(resourceId);
		resourceId = getResourceId("content_layout", "id");
		contentLayout = (RelativeLayout) findViewById(resourceId);

		osTaskLayout.setDrawableName("task_dot_my");
		myTaskLayout.setDrawableName("task_dot_os");
		lastTaskLayout.setDrawableName("task_dot_last");
		osTaskLayout.setNameText("task_os_memory");
		myTaskLayout.setNameText("app_name");
		lastTaskLayout.setNameText("task_last_memory");

		resourceId = getResourceId("button_back", "drawable");
		backButton.setImageDrawable(getResources().getDrawable(resourceId));
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				exitActivity();
			}
		});
	}

	/**
	 * Packages with a 64-bit APK are ended through the 64-bit helper's remote service, and nothing
	 * happens if that service is not connected; all others go through RemoteServiceProxy for user
	 * u.
	 */
	private void killProcess(String packageNameTarget, int u) {
		if (Arm64UpdateHelper.hasArm64Apk(context, packageNameTarget)) { // 64位应用通过远程服务结束
			if (memoryHelper.isConnected()) {
				try {
					memoryHelper.getRemoteService().isPackageEnabled(packageNameTarget, u);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			memoryManager.setPackageState(u, packageNameTarget);
		}
	}

	/**
	 * Finishes with no enter animation and a slide_right_out exit animation, looked up by name in
	 * this package.
	 */
	private void exitActivity() {
		finish();
		overridePendingTransition(0, getResources().getIdentifier("slide_right_out", "anim", getPackageName()));
	}

	@Override
	public void onBackPressed() {
		// exitActivity runs after the default handling so that the slide-out transition is
		// applied.
		super.onBackPressed();
		exitActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context and packageName must be set before initViews, because getResourceId and the
		// adapter look resources up in packageName. MSG_CHECK_64_HELPER hands the binding of the
		// 64-bit helper to the handler.
		super.onCreate(savedInstanceState);
		context = this;
		packageName = getPackageName();
		setContentView(StyleUtils.findView(context, "activity_task_manager"));
		decimalFormat = usDecimalFormat;

		packageManager = getPackageManager();
		initViews();
		memoryHelper = Connect64Helper.getInstance(context);
		handler.sendEmptyMessage(MSG_CHECK_64_HELPER);
	}

	@Override
	protected void onDestroy() {
		// Setting appList to null makes the UI step of a refresh that is still running return
		// early.
		super.onDestroy();
		if (appList != null) {
			appList.clear();
			appList = null;
		}
		if (adapter != null) {
			adapter = null;
		}
	}

	@Override
	protected void onResume() {
		// The progress layout is shown on every resume and hidden again when the load finishes; if
		// GameUtil is not ready yet, the first check waits 1000 ms and the handler then polls
		// every 500 ms.
		super.onResume();
		progressLayout.setVisibility(View.VISIBLE);
		if (GameUtil.isEnabled()) {
			refreshData();
		} else {
			handler.removeMessages(MSG_WAIT_FOR_READY);
			handler.sendEmptyMessageDelayed(MSG_WAIT_FOR_READY, 1000);
		}
	}
}
