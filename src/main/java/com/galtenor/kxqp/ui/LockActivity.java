/*
 * Lists the apps gathered for index 0 through PlatSdk.getCurrentIndex, with a lock toggle on each
 * row and locked entries moved to the top under their own header. refreshList builds the app list
 * on a worker thread. Then, on the UI thread, it reads the comma-separated locked keys from the
 * lock_app preferences again, reorders the list and copies it into apps in place. Finally it sends
 * message 0 to handler, which attaches or refreshes LockAdapter and hides the loading view.
 * Tapping a row locks or unlocks it through LockAppManager and then refreshes the list.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.Versioning;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.util.LockAppManager;

import java.util.ArrayList;
import java.util.List;

public class LockActivity extends Activity {
	private List<GaltenorAppInfo> apps;
	private List<String> lockedKeys;
	private ListView listView;
	private LockAdapter adapter;
	private Context context;
	private int resourceId;
	private LinearLayout loadingLayout;
	private boolean showLoading = true;
	private SharedPreferences prefs;
	/**
	 * True while a refresh is running. refreshList sets it, and it is cleared only when handler
	 * receives message 0.
	 */
	private boolean loading = false;
	
	/**
	 * Runs on the main thread. Message 0, sent at the end of each refresh, is the only message it
	 * handles.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				loading = false;
				// The adapter is created on the first finished refresh, so the list stays empty
				// until data arrives.
				if(adapter == null) {
					adapter = new LockAdapter();
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				loadingLayout.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};
	
	private void setupBackButton(){
		resourceId = getResources().getIdentifier("back", "id", getPackageName());
		if(resourceId > 0 ){
			ImageView backButton = (ImageView)findViewById(resourceId);
			resourceId = getResources().getIdentifier("button_back", "drawable", getPackageName());
			if(resourceId > 0){
				Drawable drawable = getResources().getDrawable(resourceId);
                backButton.setImageDrawable(drawable);						}
			
			backButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					LockActivity.this.finish();					
				}
			});
		}	
	}

	ViewHolder selectedHolder;

	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
									final int position, long id) {
				// The tapped row's holder gives direct access to its lock button, which is redrawn
				// at once, before the refresh finishes.
				selectedHolder = (ViewHolder) itemView.getTag();
				if(apps.size() > 0) {
					GaltenorAppInfo launchActivityItem = apps.get(position);
					String key = LockAppManager.getInstance().getLockKey(launchActivityItem);
					// Rows whose lock key is empty are ignored: nothing changes and no refresh
					// runs.
					if(!TextUtils.isEmpty(key)) {
						if(lockedKeys.contains(key)) {
							int drawableId = getResources().getIdentifier("lockapp_off", "drawable", getPackageName());
							selectedHolder.lockButton.setBackgroundResource(drawableId);
							LockAppManager.getInstance().unlockApp(context, launchActivityItem);
						} else {
							int drawableId = getResources().getIdentifier("lockapp_on", "drawable", getPackageName());
							selectedHolder.lockButton.setBackgroundResource(drawableId);
							LockAppManager.getInstance().lockApp(context, launchActivityItem);
						}
						refreshList();
					}
				}
			}
		});
	}
	
	private void refreshList() {
		// The loading view is shown even when a refresh is already running; that refresh will hide
		// it.
		if(showLoading) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
		// A call made while a refresh is running is dropped. onCreate followed by onResume hits
		// this when the first load has not finished.
		if(loading) {
			return;
		}
		loading = true;
		new Thread() {
			public void run() {
				int currentIndex = PlatSdk.getCurrentIndex(context);
				List<GaltenorAppInfo> appInfos = new ArrayList<>();
				ArrayList<GaltenorAppInfo> appInfoList;
				// For example, a currentIndex of 2 merges the lists for 0, 1 and 2, skipping any
				// that are empty.
				for(int i = 0; i < currentIndex + 1; i++) {
					appInfoList = InitialData.getActivityInstance(LockActivity.this).getMergedAppList(-1, i);
					if(appInfoList.size() == 0) {
						continue;
					}
					appInfos.addAll(appInfoList);
				}
				// The lists that the adapter reads are changed on the UI thread only.
				runOnUiThread(new Runnable() {
					public void run() {
						// For example, "a_0,,b_1" yields only a_0. An empty preference splits into
						// one empty string, which leaves lockedKeys empty.
						String key = prefs.getString("lock_app_package", "");
						String[] keyArray = key.split(",");
						if(keyArray != null && keyArray.length > 0) {
							lockedKeys.clear();
							// stops at the first empty entry
							for(int i = 0; i < keyArray.length && keyArray[i].length() > 0; i ++) {
								lockedKeys.add(keyArray[i]);
							}
						} else {
							lockedKeys.clear();
						}

						//排序
						for(int i = 0; i < appInfos.size(); i++) {
							GaltenorAppInfo launchActivityItem = appInfos.get(i);
							int index = launchActivityItem.getUid();
							// The key is the package name, an underscore and the uid, such as
							// com.example.app_1. Each match is moved to index 0, so locked apps
							// end up ahead of the rest.
							String key2 = launchActivityItem.getAppPackageName() + "_" + index;
							if(lockedKeys.contains(key2)) {
								appInfos.remove(launchActivityItem);
								appInfos.add(0, launchActivityItem);
							}
						}

						//复制数据
						int l1 = apps.size();
						int l2 = appInfos.size();
						int length = Math.max(l1, l2);
						for(int i = 0; i < length; i ++) {
							GaltenorAppInfo info = null;
							if(i < l2) {
								info = appInfos.get(i);
							} else {
								if(l2 < apps.size()) {
									apps.remove(l2);
									continue;
								}
							}
							if(info != null) {
								if(i < l1) {
									apps.set(i, info);
								} else {
									apps.add(info);
								}
							}
						}

						// The adapter hears about new data only through the handler, after both
						// apps and lockedKeys are updated.
						handler.sendEmptyMessage(0);
					}
				});
			}
		}.start();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		resourceId = this.getResources().getIdentifier("tools_lockapp","layout", getPackageName());;
		if(resourceId > 0) {
          setContentView(resourceId);
		}
		context = this;
		// With MODE_MULTI_PROCESS, the file is checked for changes made by other processes when
		// getSharedPreferences is called, which here happens once.
		prefs = getSharedPreferences("lock_app",
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
						Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		lockedKeys = new ArrayList<>();
		resourceId = this.getResources().getIdentifier("app_listview_app","id", getPackageName());
		listView = (ListView)this.findViewById(resourceId);
		resourceId = this.getResources().getIdentifier("ll_loading_all","id", getPackageName());
		loadingLayout = (LinearLayout)this.findViewById(resourceId);
		apps = new ArrayList<GaltenorAppInfo>();
		// The first refresh must start after listView, loadingLayout, apps and lockedKeys are set,
		// because its UI-thread half and the handler use all of them.
		refreshList();
		setupItemClick();
		setupBackButton();
    }
    
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes each time the screen returns. Right after onCreate, this call is dropped if
		// the first refresh is still running.
		refreshList();
	}

	private class LockAdapter extends BaseAdapter {
		ViewHolder viewHolder;
		View view;

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows carry their ViewHolder as a tag, so the lookups by name happen only
			// when a row is first inflated.
			if (convertView != null) {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			} else {

				resourceId = getResources().getIdentifier("listview_lockapp", "layout", getPackageName());
				if (resourceId > 0) {

					view = View.inflate(getApplicationContext(), resourceId, null);
					viewHolder = new ViewHolder();
					resourceId = getResources().getIdentifier("lock_game_item_root", "id", getPackageName());
					viewHolder.root = view.findViewById(resourceId);
					resourceId = getResources().getIdentifier("app_list_item_selector", "drawable", getPackageName());
					Versioning.setBackgroundDrawable(resourceId, viewHolder.root, LockActivity.this);
					resourceId = getResources().getIdentifier("lock_rl_list_item", "id", getPackageName());
					viewHolder.row = view.findViewById(resourceId);
					resourceId = getResources().getIdentifier("tv_app_name", "id", getPackageName());
					viewHolder.nameText = (TextView) view.findViewById(resourceId);
					resourceId = getResources().getIdentifier("iv_app_icon", "id", getPackageName());
					viewHolder.icon = (ImageView) view.findViewById(resourceId);
					resourceId = getResources().getIdentifier("but_lockapp", "id", getPackageName());
					viewHolder.lockButton= (Button) view.findViewById(resourceId);
					resourceId = getResources().getIdentifier("lock_game_item_header_layout", "id", getPackageName());
					viewHolder.header = view.findViewById(resourceId);
					resourceId = getResources().getIdentifier("lock_game_item_header", "id", getPackageName());
					viewHolder.headerText = (TextView) view.findViewById(resourceId);
				}

				view.setTag(viewHolder);
			}
			GaltenorAppInfo launchItem  = apps.get(position);
			viewHolder.icon.setImageDrawable(new BitmapDrawable(launchItem.getAppIcon()));


			int multiId = launchItem.getUid();
			// The uid is shown as a suffix one greater than itself: uid 0 adds nothing, and uid 1
			// turns "Notes" into "Notes2".
			String multiCode = multiId == 0 ? "" : (multiId + 1) + "";
			viewHolder.nameText.setText(launchItem.getAppName() + multiCode);
			String packageName = LockAppManager.getInstance().getLockKey(launchItem);
			// The headers assume locked apps fill positions 0 to lockedKeys.size() - 1. The locked
			// header sits on row 0, and the unlocked header on the first row after the locked
			// ones. Example: 2 locked apps out of 5 put "(2)" on row 0 and "(3)" on row 2.
			if(lockedKeys.size() > 0 && lockedKeys.contains(packageName)) {

				resourceId = getResources().getIdentifier("lockapp_on", "drawable", context.getPackageName());
				viewHolder.lockButton.setBackgroundResource(resourceId);
				if(position == 0) {
					viewHolder.header.setVisibility(View.VISIBLE);
					resourceId = getResources().getIdentifier("lockapp_lock", "string", context.getPackageName());
					String str = getResources().getString(resourceId);
					viewHolder.headerText.setText(str+"(" + lockedKeys.size() + ")");
				} else {
					// The header is hidden on purpose, because a recycled row may still show a
					// header from its earlier position.
					viewHolder.header.setVisibility(View.GONE);
				}
			} else {
				resourceId = getResources().getIdentifier("lockapp_off", "drawable", context.getPackageName());
				viewHolder.lockButton.setBackgroundResource(resourceId);
				if(position == lockedKeys.size()) {
					viewHolder.header.setVisibility(View.VISIBLE);
					resourceId = getResources().getIdentifier("lockapp_unlock", "string", context.getPackageName());

					String str = getResources().getString(resourceId);
					viewHolder.headerText.setText(str+ "(" + (apps.size() - lockedKeys.size()) + ")");
				} else {
					viewHolder.header.setVisibility(View.GONE);
				}
			}
			return view;
		}

	}
	
	static class ViewHolder {
        TextView nameText;
		Button lockButton;
        ImageView icon;
		View row;
		View root;
		View header;
		TextView headerText;
	}
}
