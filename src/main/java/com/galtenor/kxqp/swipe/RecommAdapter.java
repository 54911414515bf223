/*
 * Backs the grid on the right-swipe page of the home screen: it builds the list of apps to show,
 * binds each one to a tile, and on a tap adds the app through PlatSdk and VersionManager on a
 * worker thread before refreshing the page. reloadAppList and refreshAppList rebuild the list from
 * three sources that init loads. These are library details from an XML cache config,
 * recommendations from shared preferences or string-array resources, and the packages
 * VersionManager already manages. Worker threads, the broadcast receiver and the tile click
 * listeners report back through one Handler, whose message number selects each follow-up step. The
 * rebuild runs inside two synchronized methods that may be entered from the main thread or from
 * worker threads, and release must be the last call.
 */
package com.galtenor.kxqp.swipe;

import android.app.Activity;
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
import android.content.res.Resources;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.cloneapp.AppInfo;
import com.galtenor.cloneapp.GameUtil;
import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.platforms.AddGameActivity;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.util.AppInfoUtil;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**主页右滑界面的网格布局控制*/
public class RecommAdapter implements View.OnLongClickListener
{
	private int maxShown = 5;
    
    /**
     * Set once in init and used by every later call; resources are looked up by name through
     * getIdentifier, so a missing one yields id 0.
     */
    private Context context;
    /**
     * Cached from context in init; AddMoreViewHolder and bindAddMore read it.
     */
    private Resources resources;
    /**
     * Directory under the app's data dir where recommendation icons are cached as <package>.png;
     * init creates it if absent.
     */
    private String iconDir;
    private LayoutInflater inflater;
    
    /**
     * Time in milliseconds of the last accepted tap, read and updated only by isDebounced.
     */
    private long lastClickTime;
    /**
     * Created in init as a RecommHandler on the calling thread's Looper; every background step
     * posts its result here.
     */
    private Handler handler;
    /**
     * Reads appList directly on each call, so the grid shows whichever list refreshAppList last
     * assigned.
     */
    public  AppListAdapter adapter = new AppListAdapter();
    /**
     * Progress count set from message 4 (number of apps listed so far) and reset to 0 by message
     * 2.
     */
    private int pendingCount = 0;
    /**
     * When true, the next init-finish broadcast cancels pending messages 1 and 3 and schedules a
     * message 1; the receiver clears it first, so this happens once.
     */
    private boolean initWaiting = false;
    private Dialog progressDialog = null;
    /**
     * The list shown in the grid; refreshAppList replaces the reference with a freshly built list
     * instead of editing it in place.
     */
    private List<AppInfo> appList = new ArrayList<AppInfo>();
    /**
     * Raised by message 1 while a rebuild may be running; refreshAppList compares it with the
     * value it saw at the start to stop a pass early, and clears it at the end of a pass that
     * began with it set.
     */
    private boolean cancelRequested = false;
    /**
     * Set by the first reloadAll and not cleared afterwards.
     */
    private boolean loaded = false;
    private boolean enabled = true;
    /**
     * Maps each package VersionManager already manages to its AppInfo, plus this app's own package
     * mapped to null; refreshAppList uses it to leave managed packages out of the grid.
     */
    private Map<String, AppInfo> packageMap = new HashMap<String, AppInfo>();

    /**
     * Substrings that let a system app stay in the list, checked by containsExcludedKeyword.
     */
    private final String[] excludedKeywords = GameListManager.CHAT_PACKAGES;
    
    /**
     * Recommended packages that are not installed; collected during a refresh and appended after
     * the installed ones so they still appear.
     */
    private ArrayList<AppInfo> extraApps = new ArrayList<AppInfo>();
    /**
     * Recommendations from loadRmInfo or, when that yields none, from getDefaultRecommend; index i
     * must describe the same package as packageNames.get(i).
     */
    private ArrayList<AppInfo> recommendList;
    /**
     * Package names in the same order as recommendList; refreshAppList walks this list, so only
     * recommended packages can reach the grid.
     */
    private ArrayList<String> packageNames = new ArrayList<String>();
    /**
     * Edge in pixels of the add-more icon; 45 is a dp value that init converts when no
     * main_app_icon_size dimension exists.
     */
    private int iconSize = 45;
    private List<AppInfo> pendingApps = new ArrayList<AppInfo>();
    /**
     * String-array resource names read by getDefaultRecommend; each one names another array
     * holding display name, drawable name and package.
     */
    private String[] defaultApps;
    /**
     * Packages placed in the grid by the last collectRecommended call, handed to AddGameActivity
     * by the add-more tile.
     */
    private ArrayList<String> addedPackages;
    /**
     * Packages the user deleted from the page, read from FoldState at the start of each refresh;
     * null means nothing is filtered.
     */
    private String[] excludedPackages;
    /**
     * Scratch resource id shared by several methods; each use overwrites it, so it carries no
     * meaning between calls.
     */
    private int resId;
    /**
     * Only read in isHiddenPackage; a key with a non-null value marks that package as hidden.
     */
    private Map<String, Boolean> hiddenPackages = new HashMap<String, Boolean>();
    
    /**
     * Library details parsed from the cache config: libName is the map key, gameName the display
     * label, iconPath a local image file, and versionCode is 0 when the config's number did not
     * parse.
     */
    class LibEntry {
        public LibEntry(String libName, String gameName, int versionCode, String versionName, String iconPath, int flag) {
            this.libName = libName;
            this.gameName = gameName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.iconPath = iconPath;
            this.flag = flag;
        }
        public String libName;
        public String gameName;
        public int versionCode;
        public String versionName;
        public String iconPath;
        public int flag;
    }
    
    /**
     * Keyed by libName; filled once by loadCacheConfig and consulted for labels and icons before
     * the package manager is asked.
     */
    private Map<String, LibEntry> detailMap = new HashMap<String, LibEntry>();
    
    /**
     * Registered in init for the init-finish and load_ad_success actions and unregistered in
     * release.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
    	
		@Override
		public void onReceive(final Context context, Intent intent) {
			if(intent == null || intent.getAction() == null) return;
			
			/**通知主页删除游戏*/
			if ("deleteUseAPP".equalsIgnoreCase(intent.getStringExtra("action"))) {
				// A deletion is recognised by the action extra, not by the intent action; the
				// rebuild reads the package manager and files, so it runs on a new thread instead
				// of in the receiver callback.
				Thread appDeleteThread = new Thread()
				{
					@Override
					public void run()
					{
						/**刷新右滑界面数据*/
						reloadAppList(context);
						// Sent once the reload is done, so the progress count is reset only after
						// the new map and list exist.
						handler.sendEmptyMessage(2);
						// Runs a second refreshAppList on this worker thread, then sends the
						// package-specific status broadcast.
						sendRefreshBroadcast();
					}
					
				};
				
				appDeleteThread.start();
			}
			else {
				// Only honoured while initWaiting is set; the flag is cleared first so a repeated
				// broadcast is ignored.
				if (initWaiting && intent.getAction().equals("com.galtenor.kxqp.action.init.finish")) {
					initWaiting = false;
					intent.getStringExtra("pkg");
					
					// Drops a pending running-game poll (3) and any queued result (1), then posts
					// one message 1 with arg1 0, which reports success and refreshes after 500 ms.
					handler.removeMessages(3);
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 500);
				}
				// Every intent that is not a deletion ends in message 7, a synchronous refresh on
				// the handler thread followed by the status broadcast.
				handler.sendEmptyMessage(7);
			}
		}
		
	};

    /**
     * Runs on the Looper of the thread that called init; msg.what picks the step: 0 full reload, 1
     * finish an add, 2 reset progress, 3 poll a running game, 4 progress count, 5 show text, 6
     * reload recommendations, 7 refresh and broadcast.
     */
    class RecommHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    reloadAll(context);
                    break;
                }
                case 1: {
                    // The add flow ends here: the dialog goes away, and cancelRequested asks any
                    // rebuild already running to stop so the fresh one started below wins.
                    dismissProgress();
                    cancelRequested = true;
                    // The rebuild runs off the handler thread; message 2 follows when it
                    // completes.
                    Thread removeAppThread = new Thread()
					{
						@Override
						public void run()
						{
							reloadAppList(context);
		                    handler.sendEmptyMessage(2);
						}
						
					};
					
					removeAppThread.start();
                    // arg1 is 0 for success and 1 for failure, as set by addGame; the matching
                    // string resource is looked up by name.
                    int id = context.getResources().getIdentifier(msg.arg1 == 0 ? "add_success" : "add_fail", "string",
                            context.getPackageName());
                    String info = context.getResources().getString(id);
                    com.galtenor.kxqp.ui.multiple.ToastHelper.show(context, info, 1500);
                    
                    // Only a successful add triggers the further synchronous refresh and status
                    // broadcast.
                    if (msg.arg1 == 0) {
						sendRefreshBroadcast();
					}
                    break;
                }
                case 2: {
                    pendingCount = 0;
                    if (!cancelRequested) {
                    }
                    break;
                }
                case 3: {
                    // msg.obj is a package name; while the stored game process is still alive the
                    // same check is re-posted every 10 seconds, and once it is gone message 1
                    // follows after 500 ms with arg1 0.
                    if (msg.obj != null && isGameRunning((String) msg.obj)) {
                        Message msgNew = handler.obtainMessage(3);
                        msgNew.obj = msg.obj;
                        handler.sendMessageDelayed(msgNew, 10000);
                    } else {
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                    break;
                }
                case 4: {
                    // arg1 is the number of apps listed so far; 0 is sent when a rebuild stops
                    // early, and it empties the shown list.
                    pendingCount = msg.arg1;
                    if (msg.arg1 > 0) {
                        cancelRequested = false;
                    } else {
                        appList.clear();
                    }
                    break;
                }
                case 5: {
                    // msg.obj must be a String; a null one shows nothing.
                    String info = (String) msg.obj;
                    if (info != null) {
                        com.galtenor.kxqp.ui.multiple.ToastHelper.show(context, info, 1500);
                    }
                    break;
                }
                case 6: {
                	// Reloads recommendList and packageNames only; the grid changes on the next
                	// refresh.
                	loadRecommendations(context);
                	break;
                }
                case 7: {
                	sendRefreshBroadcast();
                }
                default:
                    break;
            }
        }
    }
    
	@Override
	/**长按删除右滑界面的软件*/
	public boolean onLongClick(View v)
	{
		// Only item roots arrive here as ViewGroups; the holder must already be bound, because the
		// AppInfo is read from deleteView's tag, which bindAppItem or updateItem sets.
		if (v instanceof ViewGroup) {
			//主要用于加载appInfo,然后获取是不是系统软件
			ViewHolder holder = (ViewHolder)v.getTag();
			boolean isSystem = ((AppInfo)holder.deleteView.getTag()).isAd();
			
			if (!isSystem) {
			}
			
			// The broadcast is sent for every item, whatever isAd() returned.
			Intent deleIntent = new Intent(FoldState.stateDele);
			v.getContext().sendBroadcast(deleIntent);
		}
		
		// Returning true consumes the long press, so the item's click listener does not also fire.
		return true;
	}
	
    /**
     * Inflates one app tile and forces its icon view to the w_app dimension square; every tile
     * registers the outer adapter as its long-click listener.
     */
    public class ViewHolder extends ItemHolder.IconHolder {
        public TextView titleView;
        public ImageView deleteView;
        public ViewGroup itemView;

        public ViewHolder() {
            itemView = (ViewGroup) ResourceHelper.getLayout(context, "ly_app_item");
            icon = (ImageView) itemView.findViewById(ResourceHelper.getViewId(context, "bt"));
            int iconSize = ResourceHelper.getDimen(context, "w_app");
            ViewGroup.LayoutParams lp = icon.getLayoutParams();
            lp.width = iconSize;
            lp.height = iconSize;
            icon.setLayoutParams(lp);
            titleView = (TextView) itemView.findViewById(ResourceHelper.getViewId(context, "tx_app"));
            titleView.setTypeface(ResourceHelper.getTypeface(context));
            deleteView = (ImageView) itemView.findViewById(ResourceHelper.getViewId(context, "iv_appdel"));
            int id = context.getResources().getIdentifier("ic_dele", "drawable", context.getPackageName());
            if (id != 0) {
                deleteView.setImageDrawable(context.getResources().getDrawable(id));
            }
            itemView.setOnLongClickListener(RecommAdapter.this);
        }
    }

    /**
     * Builds the add-more tile; when the ly_addmore layout is missing, container and addLabel stay
     * null.
     */
    public class AddMoreViewHolder {
        public ViewGroup container;
        public TextView addLabel;

        public AddMoreViewHolder() {
            int id = resources.getIdentifier("ly_addmore", "layout", context.getPackageName());
            if (id > 0) {
                container = (ViewGroup) inflater.inflate(id, null);
                id = resources.getIdentifier("bt_addmore", "id", context.getPackageName());
                addLabel = (TextView) container.findViewById(id);
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens AddGameActivity restricted to this app's package and passes the
                        // packages that the last collectRecommended put on the page, together with
                        // the addOtherRecomm flag.
                        Intent gotoAddGameIntent = new Intent(context, AddGameActivity.class);
                        gotoAddGameIntent.putStringArrayListExtra("DEFAULTRECOMM", addedPackages);
                        gotoAddGameIntent.putExtra("addOtherRecomm", true);
                        gotoAddGameIntent.setPackage(context.getPackageName());
                        context.startActivity(gotoAddGameIntent);
                        // The zoom transition is applied only when the context is an Activity and
                        // both animation resources exist.
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            int zoom_in = resources.getIdentifier("zoom_in", "anim", context.getPackageName());
                            int zoom_out = resources.getIdentifier("zoom_out", "anim", context.getPackageName());
                            if (zoom_in != 0 && zoom_out != 0) {
                                activity.overridePendingTransition(zoom_in, zoom_out);
                            }
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Serves appList to the grid; positions map one to one onto appList, and item ids are the
     * positions.
     */
    class AppListAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions inside appList are app tiles (type 0); any later position would be the
            // add-more tile (type 1).
            return position < appList.size() ? 0 : 1;
        }

        /**
         * Fills an app tile from appList at position and sets its click behaviour; updateItem
         * repeats the same steps for views already on screen.
         */
        private void bindAppItem(final int position, ViewHolder holder) {
            if (holder.titleView != null) {
                final AppInfo app = appList.get(position);
                // Entries whose isAd() is true get no title here.
                if (!app.isAd()) {
                    holder.titleView.setText(app.gameName);
                }
                Drawable drawable = null;
                // A missing icon falls back to the default_icon drawable; if that resource is
                // absent too, drawable stays null.
                if (app.icon == null) {
                    resId = context.getResources().getIdentifier("default_icon", "drawable", context.getPackageName());

                    if (resId > 0) {
                        drawable = (context.getResources().getDrawable(resId));
                    }
                } else {
                    drawable = app.icon;
                }

                if (holder.icon != null) {
                    // The drawable is redrawn as a bitmap, scaled to the w_app square and given
                    // round_radius corners; if rounding returns null, the unrounded drawable is
                    // kept.
                    Bitmap defaultBitmap = GameUtil.drawableToBitmap(drawable);
                    int iconSize = ResourceHelper.getDimen(context, "w_app");
                    Bitmap scaledBitmap = ResourceHelper.scaleBitmap(context, defaultBitmap, iconSize, iconSize);
                    int radius = ResourceHelper.getDimen(context, "round_radius");
                    Bitmap roundedBitmap = ResourceHelper.roundCorners(scaledBitmap, radius, radius);
                    if (roundedBitmap != null) {
                        drawable = new BitmapDrawable(context.getResources(), roundedBitmap);
                    }

                    holder.icon.setImageDrawable(drawable);
                }

                // The tag carries the AppInfo that onLongClick reads.
                holder.deleteView.setTag(app);
                // Outside delete mode the delete badge is hidden.
                if (!FoldState.broadcastEnabled) {
                	holder.deleteView.setVisibility(View.GONE);
				}

                // In delete mode a tap deletes the entry. Otherwise an installed non-isAd() app is
                // added, an uninstalled one shows the uninstall text, and an isAd() entry
                // collapses the swipe view.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	if (FoldState.broadcastEnabled) {
                    		// Recording the package makes the next refresh read it back through
                    		// FoldState.getDeletedPackages and leave it out.
                    		FoldState.appendDeletedPackage(app.gameLib, context);
                    		//Swipe界面刷新
                    		sendRefreshBroadcast();
						}else if (!app.isAd()) {
							// refreshAppList keeps uninstalled recommendations in the list, so
							// this check is what stops a tap on them from starting an add.
							if(AppInfoUtil.isAppInstalled(context, app.gameLib)) {
		                        addGame(app, context);
		                    } else {
		                        int id = context.getResources().getIdentifier("uninstall", "string",
		                                context.getPackageName());
		                        if (id > 0) {
		                            String info = context.getResources().getString(id);
		                            com.galtenor.kxqp.ui.multiple.ToastHelper.show(context, info, 1500);
		                        }
		                    }
						}else {
							SwipeView.setSwipeView(false);
						}
                    }
                });
            }
        }

        /**
         * Sets the add-more icon, bounded to an iconSize square, above the label; nothing happens
         * when the tile has no container.
         */
        private void bindAddMore(AddMoreViewHolder holder) {
            if (holder.container != null) {
                int id = resources.getIdentifier("dr_addmore", "drawable", context.getPackageName());
                Drawable drawable = resources.getDrawable(id);
                drawable.setBounds(0, 0, iconSize, iconSize);
                holder.addLabel.setCompoundDrawables(null, drawable, null, null);
                id = resources.getIdentifier("addmore", "string", context.getPackageName());
                holder.addLabel.setText(id);
            }
        }

        /**按位置刷新已有的条目视图，包括名称、图标和点击事件*/
        public void updateItem(View view, int position) {
            // Needs a view whose tag is a ViewHolder, and does nothing when position is past the
            // end of appList.
            if (view != null && position < getCount()) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Drawable drawable = null;
                if (holder.titleView != null) {
                    final AppInfo app = appList.get(position);
                    if (!app.isAd()) {
                        holder.titleView.setText(app.gameName);
                    }
                    if (app.icon == null) {
                        resId = context.getResources().getIdentifier("default_icon", "drawable", context.getPackageName());
                        if (resId > 0) {
                            drawable = context.getResources().getDrawable(resId);
                        }
                    } else {
                        drawable = app.icon;
                    }

                    if (holder.icon != null) {
                        Bitmap defaultBitmap = GameUtil.drawableToBitmap(drawable);
                        int iconSize = ResourceHelper.getDimen(context, "w_app");
                        Bitmap scaledBitmap = ResourceHelper.scaleBitmap(context, defaultBitmap, iconSize, iconSize);
                        int radius = ResourceHelper.getDimen(context, "round_radius");
                        Bitmap roundedBitmap = ResourceHelper.roundCorners(scaledBitmap, radius, radius);
                        if (roundedBitmap != null) {
                            drawable = new BitmapDrawable(context.getResources(), roundedBitmap);
                        }

                        holder.icon.setImageDrawable(drawable);
                    }

                    holder.deleteView.setTag(app);
                    if (!FoldState.broadcastEnabled) {
                        holder.deleteView.setVisibility(View.GONE);
                    }

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As in bindAppItem, delete mode records the package as deleted and refreshes.
                            if (FoldState.broadcastEnabled) {
                                FoldState.appendDeletedPackage(app.gameLib, context);
                                sendRefreshBroadcast();
                            } else if (!app.isAd()) {
                                if (AppInfoUtil.isAppInstalled(context, app.gameLib)) {
                                    addGame(app, context);
                                } else {
                                    int id = context.getResources().getIdentifier("uninstall", "string",
                                            context.getPackageName());
                                    if (id > 0) {
                                        String info = context.getResources().getString(id);
                                        com.galtenor.kxqp.ui.multiple.ToastHelper.show(context, info, 1500);
                                    }
                                }
                            } else if (app.isAd()) {
                                SwipeView.setSwipeView(false);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh view gets the holder type of its position; below, a recycled view whose tag
            // is the other holder type is replaced instead of rebound.
            if (convertView == null) {
                switch (getItemViewType(position)) {
                    case 0: {
                        ViewHolder holder = new ViewHolder();
                        convertView = holder.itemView;
                        convertView.setTag(holder);
                        break;
                    }
                    case 1: {
                        AddMoreViewHolder holder = new AddMoreViewHolder();
                        convertView = holder.container;
                        convertView.setTag(holder);
                        break;
                    }
                }
            }
            switch (getItemViewType(position)) {
                case 0: {
                    if (!(convertView.getTag() instanceof ViewHolder)) {
                        ViewHolder holder = new ViewHolder();
                        convertView = holder.itemView;
                        convertView.setTag(holder);
                    }
                    bindAppItem(position, (ViewHolder) convertView.getTag());
                    break;
                }
                case 1: {
                    if (!(convertView.getTag() instanceof AddMoreViewHolder)) {
                        AddMoreViewHolder holder = new AddMoreViewHolder();
                        convertView = holder.container;
                        convertView.setTag(holder);
                    }
                    bindAddMore((AddMoreViewHolder) convertView.getTag());
                    break;
                }
            }
            return convertView;
        }

    }
    
    /**
     * Orders the candidates: first the apps matching AddGameActivity.builtinPackages in that
     * array's order, then the rest in their existing order, each time leaving out
     * excludedPackages. It also rebuilds addedPackages and removes the builtin matches from the
     * argument. Example: builtin [B, A] with apps [A, C, B] and nothing excluded gives [B, A, C];
     * with C excluded it gives [B, A].
     */
    private ArrayList<AppInfo> collectRecommended(List<AppInfo> apps) {
		// Reset first, so a null input or a null builtin array leaves it empty.
		addedPackages = new ArrayList<String>();
		ArrayList<AppInfo> real = new ArrayList<AppInfo>();
		
		if(apps == null || AddGameActivity.builtinPackages == null)
		{
			return real;
		}
		for(int i = 0; i < AddGameActivity.builtinPackages.length; i++)
		{
			for(AppInfo app : apps)
			{
				if (AddGameActivity.builtinPackages[i].equals(app.gameLib))
				{
					// A null deletion list accepts every match.
					if (excludedPackages == null) {
						addedPackages.add(app.gameLib);
						real.add(app);
						continue;
					}
					boolean found = false;
					for (int j = 0; j < excludedPackages.length; j++) {
						if(excludedPackages[j].equals(app.gameLib)) {
							found = true;
							break;
						}
					}
					if(!found) {
						addedPackages.add(app.gameLib);
						real.add(app);
					}
				}
			}
		}

		// Excluded builtin matches stay in apps and are dropped again by the same check in the
		// loop below.
		apps.removeAll(real);
		for (int i = 0; i < apps.size(); i++)
        {
			AppInfo game = apps.get(i);
			if (excludedPackages != null) {
				boolean found = false;
				for (int j = 0; j < excludedPackages.length; j++) {
					if(excludedPackages[j].equals(game.gameLib)) {
						found = true;
						break;
					}
				}
				if(!found) {
					addedPackages.add(game.gameLib);
					real.add(game);
				}
			} else {
				addedPackages.add(game.gameLib);
				real.add(game);
			}
        }

		return real;
    }
    
    /**
     * Static, so one wake lock is shared by every instance; each add releases any lock still held
     * before taking its own.
     */
    private static PowerManager.WakeLock wakeLock = null;
    
    /**
     * Adds one app on a worker thread while a progress dialog shows and the screen is kept on,
     * then posts message 1 after 500 ms with arg1 0 on success or 1 on any failure; taps within
     * 500 ms of the last accepted one are ignored.
     */
    private void addGame(final AppInfo appInfo, final Context context) {
    	if (isDebounced()) {
            return;
        }
    	final String pkgName = appInfo.gameLib;
		final VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        showProgressDialog(context);
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "RecommAdapter2");
                    wakeLock.acquire();
                    String srcPath;
					// Allowed packages are prepared and loaded from VersionManager's jar path;
					// others use the installed APK path from GameUtil.
					if (vm.isPackageAllowed(context, pkgName)) {
                        GameUtil.getIntance().preparePackage(pkgName);
                        srcPath = vm.getJarPath(pkgName);
                    } else {
                        srcPath = GameUtil.getIntance().getApkPath(pkgName);
                    }

                    // The archive is opened to look for classes.dex; a missing entry is only
                    // logged and the launch still goes ahead.
                    ZipFile zf = new ZipFile(srcPath);
                    ZipEntry zipEntry = zf.getEntry("classes.dex");
                    if (zipEntry == null) {
                        Log.d("RecommAdapter2", "no classes.dex continue apk = " + srcPath);
                    }
                    // Everything below depends on the launch result ret.
                    boolean ret = PlatSdk.getInstance().launchAppDefault(context, srcPath);
                    if (ret) {
                        // For a package VersionManager already manages, only its entry is edited,
                        // in both the default config and the upgrade list. A new one gets its icon
                        // written to iconPath and is added, after any stale entry for the package
                        // is removed.
                        if (packageMap.containsKey(pkgName)) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("gtype", String.valueOf(1));
                            map.put("cid", String.valueOf(0));
                            map.put("savepath", srcPath);
                            vm.editAppEntryInFile(appInfo.gameId, pkgName, map, vm.getDefaultConfigPath());
                            vm.editAppEntryInFile(appInfo.gameId, pkgName, map, vm.getUpgradeListPath());
                        } else {
                            Bitmap iconBitmap = GameUtil.drawableToBitmap(appInfo.icon);
                            try {
                                // Failures while writing the icon are printed and do not stop the
                                // add.
                                OutputStream os = new FileOutputStream(appInfo.iconPath);
                                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                os.close();
                            } catch (FileNotFoundException e1) {
                                e1.printStackTrace();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                            appInfo.time = null;
                            appInfo.savePath = srcPath;
                            if (vm.existsInAppList(pkgName, -1, 0)) {
                                vm.removeAppFromFile(pkgName);
                            }
                            vm.addApp(appInfo);
                        }
                        // defSet is read only for the log line below.
                        SharedPreferences sp = context.getSharedPreferences("folder", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        int defSet = sp.getInt("defSet", -1);
                        Log.d("RecommAdapter2", "addApp ret = " + ret + ", defSet = " + defSet);
                        if (ret) {
                            // A shortcut is created on every successful add, and then the
                            // shortcutinfo flag for the package is set to true.
                            SharedPreferences sp2 = context.getSharedPreferences("shortcutinfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                            boolean added = sp2.getBoolean(pkgName, false);

                            GameUtil gu = GameUtil.getIntance();
                            gu.attachContext(context);
                            AppInfo game = appInfo;
                           Log.d("RecommAdapter2", "addShortCut game = " + String.valueOf(game));

                            gu.addShortcut(new GaltenorAppInfo(context, game.gameLib, game.gameName, GameUtil.drawableToBitmap(game.icon), game.iconPath, game.savePath, String.valueOf(game.flag), String.valueOf(game.gameType), game.gameId, 0L));
                            sp2.edit().putBoolean(pkgName, true).commit();
                        }
                    }
                    if (ret) {
                        // Plugins are installed after a successful launch; games are installed
                        // only when checkAccess allows it for the package.
                        GameUtil.getIntance().installPluginsDefault(context, pkgName);
                        if (GameUtil.getIntance().checkAccess(pkgName, context)) {
                            GameUtil.getIntance().installGames(context);
                        }
                    }
                    // The lock is released before the result is posted, so the screen is not held
                    // while the handler finishes.
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    // Resets the app's status in VersionManager to MODE_NONE.
                    vm.notifyAppStatus(pkgName, VersionManager.MODE_NONE);
                    // Removing a queued message 1 first keeps only the latest result.
                    handler.removeMessages(1);
                    Message msg = handler.obtainMessage(1);
                    msg.arg1 = ret ? 0 : 1;
                    handler.sendMessageDelayed(msg, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    handler.removeMessages(1);
                    Message msg = handler.obtainMessage(1);
                    msg.arg1 = 1;
                    handler.sendMessageDelayed(msg, 500);
                }
            }
        };
        t.start();
    }
    
    /**
     * Rebuilds appList on the caller's thread, then sends the package-specific action with type
     * STATUS_DOWNLOADING to its receivers.
     */
    private void sendRefreshBroadcast()
    {
		refreshAppList(context);
		
		Intent msgIntent = new Intent(context.getPackageName() + VersionManager.actionSuffix);
		msgIntent.putExtra("type", VersionManager.STATUS_DOWNLOADING);
		context.sendBroadcast(msgIntent);
    }
    
    /**
     * Cancels and forgets the dialog, so the next showProgressDialog builds a new one.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Prefers the stored recommendation JSON and falls back to the resource list when it yields
     * nothing; each of these calls also rewrites packageNames to match.
     */
    private void loadRecommendations(final Context context) {
    	recommendList = loadRmInfo(null);
        if (recommendList.size() == 0) {
            recommendList = getDefaultRecommend();
        }
        Runnable runnable = new Runnable() {
       
         @Override
         public void run() { 
         }
        };
        int delay = 10000;// 10秒钟
        
        handler.postDelayed(runnable , delay);
    }
    
    /**
     * Builds the fallback recommendations from string-array resources and rewrites packageNames to
     * match; returns an empty list when the outer array resource is missing.
     */
    public ArrayList<AppInfo> getDefaultRecommend()
	{
		ArrayList<AppInfo> defRecomm = new ArrayList<AppInfo>();
		// With the selector fixed at 1, the English array name arr_defaultrecomm_en is looked up.
		switch (1)
		{
			case 0:
			case 3:
			{
				resId = context.getResources().getIdentifier("arr_defaultrecomm_zh", "array", context.getPackageName());
			}
			break;

			case 1 :
			{
				resId = context.getResources().getIdentifier("arr_defaultrecomm_en", "array", context.getPackageName());
			}
			break;
		}
		
		if (resId > 0)
		{
			defaultApps = context.getResources().getStringArray(resId);
			if (defaultApps != null)
			{
				packageNames.clear();
				// Slot 0 is set when the first hard-coded package has a launch intent, slot 1 when
				// the second does.
				String[] excludePkgs = new String[2];
                try {
                    if (context.getPackageManager().getLaunchIntentForPackage("com.skype.rover") != null) {
                        excludePkgs[0] = "com.skype.rover";
                    }
                } catch (Exception e) {
                }
                try {
                    if (context.getPackageManager().getLaunchIntentForPackage("com.skype.raider") != null) {
                        excludePkgs[1] = "com.skype.raider";
                    }
                } catch (Exception e) {
                }
				// Each entry names an inner array whose item 0 is the display name, item 1 a
				// drawable name and item 2 the package.
				for (String arrId : defaultApps)
				{
					resId = context.getResources().getIdentifier(arrId, "array", context.getPackageName());
					if (resId > 0)
					{
						String[] games = context.getResources().getStringArray(resId);
                        // The first hard-coded package is skipped only when it is not launchable
                        // and the second is; the second is skipped whenever it is not launchable.
                        // Example: only the second installed shows the second alone; neither
                        // installed shows the first alone; both installed shows both.
                        if (games[2].equals("com.skype.rover") && excludePkgs[0] == null && excludePkgs[1] != null) {
                            continue;
                        }
                        else if (games[2].equals("com.skype.raider") && excludePkgs[1] == null) {
                            continue;
                        }
                        // The id is the decimal string of the hash of name plus package, so it may
                        // be negative.
                        AppInfo info = new AppInfo(String.valueOf((games[0] + games[2]).hashCode()), null, "0", games[0], games[2], 1, 1, 0, 1);
						resId = context.getResources().getIdentifier(games[1], "drawable", context.getPackageName());
	                    info.icon = context.getResources().getDrawable(resId);
	                    defRecomm.add(info);
	                    // Appended in the same order as defRecomm, which keeps the two lists
	                    // aligned.
	                    packageNames.add(games[2]);
					}
				}
			}
		}
		
		return defRecomm;
	}
    
    /**
     * Must run on a thread with a Looper, since it creates the Handler, and before any other
     * method. The handler exists before the receiver that posts to it, the cache config is read
     * before loadRmInfo looks into detailMap, and recommendations load before reloadAll walks
     * packageNames.
     */
    public void init(Context ctx) {
        context = ctx;
        iconDir = InitialData.getAppDirPath(context) + "game_res/3rd/icon/";
        File iconFolder = new File(iconDir);
        if (!iconFolder.exists()) {
            iconFolder.mkdirs();
        }
        // A main_app_icon_size dimension wins; otherwise the 45 default is converted with
        // GameUtil.dip2px.
        int id = context.getResources().getIdentifier("main_app_icon_size", "dimen", context.getPackageName());
        if (id != 0) {
            iconSize = context.getResources().getDimensionPixelSize(id);
        } else {
            iconSize = GameUtil.dip2px(context, iconSize);
        }
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        handler = new RecommHandler();
        enabled = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galtenor.kxqp.action.init.finish");
		filter.addAction(context.getPackageName()+":load_ad_success");
		context.registerReceiver(receiver, filter);
        loadCacheConfig();
        loadRecommendations(context);
        reloadAll(context);
    }
    
    /**
     * Compares the process id stored under currentGameProcess in the gameInfo preferences with the
     * ids of the running processes.
     */
    public boolean isGameRunning(String pkg) {
        SharedPreferences preferences = context.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        int theGameProcessId = preferences.getInt("currentGameProcess", 0);
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (theGameProcessId == appProcess.pid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds recommendations from the rminfo JSON in the appsConfig preferences. Entries whose pkg
     * is in builtinPackages are kept in that array's order; if none match, every entry is used. A
     * missing or malformed string is logged and gives an empty list with packageNames untouched,
     * and any other failure returns what was built so far.
     */
    ArrayList<AppInfo> loadRmInfo(String str) {
			String[] apps = AddGameActivity.builtinPackages;
		
    	ArrayList<AppInfo> rmInfo = new ArrayList<AppInfo>();
        SharedPreferences preferences = context.getSharedPreferences("appsConfig", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String rmInfoJSONStr = preferences.getString("rminfo", "");
        try {
            JSONObject rmInfo2 = new JSONObject(rmInfoJSONStr);
            JSONArray rminfo = rmInfo2.optJSONArray("rminfo");
            JSONArray ja = new JSONArray();
        	
        	for(int j = 0; j < apps.length;j++)
        	{
        		// A JSON entry whose package matches several builtin slots is added once per
        		// match.
        		for(int i = 0; i < rminfo.length(); i++)
            	{
            		JSONObject game = rminfo.optJSONObject(i);
            		String pkgName = game.optString("pkg");
            		if(!apps[j].equals(pkgName)) continue;
            		ja.put(game);
            	}
        	}
        	if(ja.length() <= 0)
        	{
        		ja = rminfo;
        	}
        	// Cleared only after the JSON parsed, then refilled in step with rmInfo.
        	packageNames.clear();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.optJSONObject(i);
                String appName = jo.optString("nm");
                String iconpath = jo.optString("ic");
                String pkgName = jo.optString("pkg");
                String url = jo.optString("url");
                String md5 = jo.optString("md5");
                // The id is the hash of name plus package, built the same way as in
                // getDefaultRecommend.
                AppInfo app = new AppInfo(String.valueOf((appName + pkgName).hashCode()), null, "0", appName, pkgName, 1, 1, 0, 1);
                app.url = url;
                app.iconPath = iconpath;
                app.dmd5 = md5;
                packageNames.add(pkgName);
                rmInfo.add(app);

                final String myPackageName = pkgName;
                final String iconPath = iconDir + myPackageName + ".png";
                // Icon sources in priority order: the cache config entry, which also replaces the
                // name, then a PNG saved earlier in iconDir, then the installed app's own label
                // and icon.
                if (detailMap.containsKey(pkgName)) {
                    LibEntry entry = detailMap.get(pkgName);
                    app.gameName = entry.gameName;
                    if (entry.iconPath != null && new File(entry.iconPath).exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(entry.iconPath);
                        app.icon = new BitmapDrawable(context.getResources(), bitmap);
                    }
                } else if (new File(iconPath).exists()) {//加载原有的图标
                    Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
                    app.icon = new BitmapDrawable(bitmap);
                } else if (AppInfoUtil.isAppInstalled(context, pkgName)) {
                    final com.galtenor.kxqp.util.AppInfo info = AppInfoUtil.getAppInfo(context, pkgName);
                    app.gameName = info.label;
                    app.icon = info.icon;

                    // Saves the installed app's icon to iconDir on a separate thread, so later
                    // loads take the PNG branch above.
                    Thread saveThread = new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            Bitmap temp = GameUtil.drawableToBitmap(info.icon);
                            GameUtil.saveBitmap(temp, iconPath);
                        }
                    };
                    saveThread.start();
                }
            }
        } catch (JSONException e) {
            try {
                Log.e("RecommAdapter2", e.getMessage() != null ? e.getMessage() : " null");
                Log.e("RecommAdapter2", "rminfo:" + rmInfoJSONStr);
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
        }
        return rmInfo;
    }

    /**
     * Unregisters the receiver with the given context and drops the shared lists and maps; later
     * calls that read them would meet nulls, so nothing else should be called afterwards.
     */
    public void release(Context ctx) {
        if (receiver != null && ctx != null) {
            ctx.unregisterReceiver(receiver);
            receiver = null;
        }
        if(packageMap != null) {
            packageMap.clear();
            packageMap = null;
        }
        if (appList != null) {
            appList.clear();
            appList = null;
        }
        if (extraApps != null) {
            extraApps.clear();
            extraApps = null;
        }
        if (recommendList != null) {
            recommendList.clear();
            recommendList = null;
        }
        if (packageNames != null) {
            packageNames.clear();
            packageNames = null;
        }
        if (addedPackages != null) {
            addedPackages.clear();
            addedPackages = null;
        }
        if (detailMap != null) {
            detailMap.clear();
            detailMap = null;
        }
    }

    /**
     * Reloads the managed-package map and the list, then marks the adapter loaded.
     */
    public void reloadAll(Context ctx) {
        reloadAppList(ctx);
        if (!loaded) {
            loaded = true;
        }
    }
    
    /**500毫秒内的重复点击视为无效*/
    private boolean isDebounced() {
        boolean result;
        // Example: an accepted tap at 1000 ms stores 1000; a tap at 1300 comes 300 ms later and is
        // rejected without moving the mark; one at 1600 comes 600 ms later and is accepted.
        long nowTime = System.currentTimeMillis();
        if (nowTime - lastClickTime < 500) {
            result = true;
        } else {
            lastClickTime = nowTime;
            result = false;
        }
        return result;
    }
    
    /**
     * Builds the dialog once and reuses it until dismissProgress forgets it; it cannot be closed
     * by touching outside or by the back key, and its window uses the system-alert type.
     */
    @SuppressWarnings("deprecation")
    public void showProgressDialog(Context context) {
        if (progressDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            int id = context.getResources().getIdentifier("custom_progress_dialog", "layout",
                    context.getPackageName());
            View layoutView = inflater.inflate(id, null, false);
            id = context.getResources().getIdentifier("custom_progress_dialog_layout01", "id",
                    context.getPackageName());
            ImageView imageView = (ImageView)layoutView.findViewById(context.getResources().getIdentifier("custom_progress_dialog_img", "id", context.getPackageName()));
			int drawable_id = context.getResources().getIdentifier("spinner", "drawable", context.getPackageName());
			imageView.setImageDrawable(context.getResources().getDrawable(drawable_id));
			  
			imageView.startAnimation(AnimationUtils.loadAnimation( context, context.getResources().getIdentifier("progress_animator", "anim", context.getPackageName())));
			TextView txt = (TextView) layoutView.findViewById(context.getResources().getIdentifier("progress_note", "id", context.getPackageName()));
			txt.setText(context.getResources().getIdentifier("adding", "string", context.getPackageName()));
			
            id = context.getResources().getIdentifier("custom_dialog_theme", "style", context.getPackageName());
            progressDialog = new Dialog(context, id);
            id = context.getResources().getIdentifier("dialog_transparent_bg", "drawable", context.getPackageName());
            progressDialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(id));
            progressDialog.setContentView(layoutView);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean consume;
					switch (keyCode) {
					// Back is consumed so the dialog stays up while an add runs; other keys pass
					// through.
					case KeyEvent.KEYCODE_BACK: {
						consume = true;
						break;
					}
					default:
						consume = false;
						break;
					}

					return consume;
				}
			});
            progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			LinearLayout ll_more_info = (LinearLayout)layoutView.findViewById(context.getResources().getIdentifier("ll_more_info", "id", context.getPackageName()));
			ImageView iv_more_info = (ImageView)layoutView.findViewById(context.getResources().getIdentifier("iv_more_info", "id", context.getPackageName()));

        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

	/**
	 * Returns true when appsConfig has no app_list; otherwise true only when the package contains
	 * one of the ;-separated entries as a substring. Example: list com.a;org.b allows com.a.game
	 * but not com.c; an empty list string yields one empty entry, which every package contains.
	 */
	private boolean isAllowedPackage(String pkg) {
		if (pkg == null || pkg.length() == 0) {
            return false;
        }
		SharedPreferences preferences = context.getSharedPreferences("appsConfig", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		String list = preferences.getString("app_list", null);
		preferences = context.getSharedPreferences("appsConfig", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		int mode = preferences.getInt("mode", -1);
		if (list == null) {
			return true;
		}
		String[] apps = list.split(";");
		if (apps != null) {
			for (int i = 0; i < apps.length; i++) {
				if (pkg.contains(apps[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Hidden means listed in hiddenPackages with a non-null value, or ending in .stk, .stk1 or
	 * .stk2; null and empty names are not hidden.
	 */
	private boolean isHiddenPackage(String pkg) {
		if (pkg == null || pkg.length() == 0) {
            return false;
        }
		return (hiddenPackages.get(pkg) != null || pkg.endsWith(".stk") || pkg.endsWith(".stk1") || pkg.endsWith(".stk2"));
	}
	
	/**
	 * True when the package contains any CHAT_PACKAGES entry as a substring; a null name never
	 * matches.
	 */
	private boolean containsExcludedKeyword(String packageName) {
        if (packageName != null) {
            for (int i = 0; i < excludedKeywords.length; i++) {
                if (packageName.contains(excludedKeywords[i])) {
                    return true;
                }
            }
        }
        return false;
    }
	
	/**
	 * Rebuilds packageMap from every app VersionManager lists, then refreshes; it is synchronized
	 * with refreshAppList, so a worker-thread reload and a main-thread refresh do not interleave
	 * on one instance.
	 */
	private synchronized void reloadAppList(Context context) {
        packageMap.clear();
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        List<AppInfo> config = vm.listAllApps(false);
        // This app's own package is mapped to null, which makes refreshAppList always leave it
        // out.
        packageMap.put(context.getPackageName(), null);
        for (AppInfo app : config) {
            packageMap.put(app.gameLib, app);
        }
        refreshAppList(context);
    }
	
	/**
	 * Walks packageNames, so only recommended packages are considered. Installed ones that pass
	 * the filters become fresh AppInfo entries, uninstalled ones are taken from recommendList, and
	 * collectRecommended reorders the result, installed first, into appList.
	 */
	private synchronized void refreshAppList(Context context) {
		excludedPackages = FoldState.getDeletedPackages(context);
        PackageManager packageManager = context.getPackageManager();
        // Snapshot used to notice a cancel raised by message 1 while this pass runs.
        boolean lastCancelValue = cancelRequested;
        // The pass fills its own list; appList, which the adapter reads, is replaced at the end.
        List<AppInfo> list = new ArrayList<AppInfo>();
        try {
			int total = packageNames.size();
        	extraApps.clear();
            for (int i = 0; i < total; i++) {
            	ApplicationInfo cfgApp = null;
                // A cancel that arrives mid-pass stops the loop and sends message 4 with arg1 0,
                // which empties the shown list.
                if (!lastCancelValue && cancelRequested) {
                    handler.removeMessages(4);
                    Message msg = handler.obtainMessage(4);
                    msg.arg1 = 0;
                    handler.sendMessage(msg);
                    break;
                }
                /**如果不在已有的游戏库里，则仍然显示，但是不能运行*/
                try {
					// Throws for packages that are not installed, which sends them to the catch
					// branch.
					cfgApp = packageManager.getApplicationInfo(packageNames.get(i), 0);
				} catch (Exception e) {
					try {
						// Relies on recommendList having the same order as packageNames; an index
						// or null failure here is swallowed and the package is skipped.
						if(recommendList.get(i).icon == null) {
							AppInfo needLoadIcon = recommendList.get(i);
							String iconPath = iconDir + needLoadIcon.gameLib + ".png";
							if(new File(iconPath).exists()) {
								//加载原有的图标
								Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
								if(bitmap != null)
								{
									needLoadIcon.icon = new BitmapDrawable(bitmap);
								}
								Log.d("RecommAdapter2", "game.iconDrawable:"+(needLoadIcon.icon == null));
							}
						}
						// Kept for display even though it cannot be launched; the tap handler
						// shows the uninstall text for it.
						extraApps.add(recommendList.get(i));
					} catch (Exception e2) {
					}
					continue;
				}
                try {
                    String label = null;
                    String packageName = null;
                    String versionName = null;
                    int versionCode = 0;
                    int flag = 0;
                    BitmapDrawable icon = null;
                    // Cache config values come first; package manager values replace the package
                    // name and versions below when the label is empty or no icon file was found.
                    if (detailMap.containsKey(cfgApp.packageName)) {
                        LibEntry entry = detailMap.get(cfgApp.packageName);
                        label = entry.gameName;
                        packageName = entry.libName;
                        versionName = entry.versionName;
                        versionCode = entry.versionCode;
                        flag = entry.flag;
                        if (entry.iconPath != null && new File(entry.iconPath).exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(entry.iconPath);
                            icon = new BitmapDrawable(context.getResources(), bitmap);
                        }
                    }
                    PackageInfo packageInfo = packageManager.getPackageInfo(cfgApp.packageName, 0);
                    
                    // A hidden package is still accepted when it is not a system app; every
                    // candidate must also pass isAllowedPackage.
                    boolean isValidPackage = packageInfo != null
                            && (!isHiddenPackage(cfgApp.packageName) || (cfgApp.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
							&& isAllowedPackage(cfgApp.packageName);
                    if (isValidPackage) {
                        if (label == null || label.length() == 0 || icon == null) {
                            packageName = packageInfo.packageName;
                            versionName = packageInfo.versionName;
                            versionCode = packageInfo.versionCode;
                        }
                        
                        // The APK path from GameUtil feeds the system-app test below.
                        String path = GameUtil.getIntance().getApkPath(cfgApp.packageName);
                        
                        // A system app is kept only when its APK lies under /data/app or its name
                        // contains a CHAT_PACKAGES keyword; the && binds first, so either test on
                        // its own keeps it.
                        if ((cfgApp.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !(path != null && path.startsWith("/data/app") || containsExcludedKeyword(cfgApp.packageName))) {
                            continue;
                        }

                        if (label == null || label.length() == 0) {
                            label = cfgApp.loadLabel(packageManager).toString();
                        }
                        
                        // The cache icon wins; otherwise the installed app's own icon is loaded.
                        Drawable drawable = icon == null ? packageInfo.applicationInfo.loadIcon(context
                                .getPackageManager()) : icon;
                        AppInfo info = null;
                        // escapeMap leaves out packages VersionManager already manages, and this
                        // app itself. A managed package comes back only when its gameType is 4, or
                        // when gameType is 1 and savePath is null or names a missing file.
                        // Example: gameType 1 with a deleted save file is listed again; gameType 2
                        // is not.
                        boolean escapeMap = packageMap.containsKey(packageName) && (packageMap.get(packageName) == null || packageMap.get(packageName) != null && packageMap.get(packageName).gameType != 4 && !(packageMap.get(packageName).gameType == 1 && (packageMap.get(packageName).savePath == null || packageMap.get(packageName).savePath != null && !new File(packageMap.get(packageName).savePath).exists())));
                	     if (!escapeMap){
                            VersionManager vm = VersionManager.getInstance();
                            vm.setContext(context);
                            // Apart from name, version, icon and the icon path VersionManager
                            // derives, the entry is filled with empty or default values.
                            info = new AppInfo(String.valueOf((label + packageName).hashCode()), versionName,
                                    "0", label,
                                    packageName, 5, 1, 0, 1);
                            info.versionCode = String.valueOf(versionCode);
                            info.icon = drawable;
                            info.status = 1;
                            info.iconPath = vm.getIconPath(info);
                            info.dmd5 = "";
                            info.omd5 = "";
                            info.nmd5 = "";
                            info.orderIndex = 0;
                            info.hidden = false;
                            info.forceUpdate = "0";
                            info.size = 0L;
                            info.savePath = "";
                            info.cid = 0;
                            info.sid = 0;
                            info.patch = false;
                            info.notifyTitle = "";
                            info.notifyMsg = "";
                            info.netType = 1;
                            info.level = "1";
                            info.time = null;
                            
                            if (!lastCancelValue && cancelRequested) {
                                handler.removeMessages(4);
                                Message msg = handler.obtainMessage(4);
                                msg.arg1 = 0;
                                handler.sendMessage(msg);
                                break;
                            }
							try {
								// Only packages with a launch intent are listed; a failed lookup
								// drops the package.
								if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
									list.add(info);
								}
							} catch (Exception e) {
							}
                            // Progress is posted when list.size() + 1 is a multiple of 10, that is
                            // at sizes 9, 19, 29 and so on; the check runs after every candidate,
                            // so the same size may be posted more than once.
                            if ((list.size() + 1) % 10 == 0) {
                                handler.removeMessages(4);
                                Message msg = handler.obtainMessage(4);
                                msg.arg1 = list.size();
                                handler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A pass that began with cancel set clears it, so the next pass runs in full.
        if (lastCancelValue) {
        	this.cancelRequested = false;
        }
        // Uninstalled recommendations follow the installed ones before reordering.
        list.addAll(extraApps);
        // The new list is assigned in one step, and the adapter sees it on its next read.
        appList = collectRecommended(list);
    }
	
	/**
	 * Parses cache_list.config under VersionManager's resource dir into detailMap; it runs only
	 * while the map is empty and the file exists, so later calls keep the first result.
	 */
	private void loadCacheConfig() {
		VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        String filePath = vm.getResBaseDir() + "game_res/3rd/config/cache_list.config";
        File config = new File(filePath);
        if (detailMap.size() > 0 || !config.exists()) return;
        String content = "";
        try {
            InputStreamReader reader = new InputStreamReader(new FileInputStream(config), "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line = "";
            // Lines are joined with no separator before parsing; a read failure is logged and
            // whatever was read is still parsed.
            while ((line = bufferedReader.readLine()) != null) {
                content += line;
            }
            reader.close();
        } catch (Exception e) {
            Log.d("RecommAdapter2", "e=" + e);
        }
        PackageManager pm = context.getPackageManager();
        if (content != null) {
            ByteArrayInputStream stream;
            try {
	            // Blank content leaves detailMap empty.
	            if(content.trim().equals("")) return;
            	
                stream = new ByteArrayInputStream(content.getBytes());
            } catch (Exception e) {
                Log.d("RecommAdapter2", "parseAppDetails e" + e);
                e.printStackTrace();
                return;
            }
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(stream, "UTF-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT: {
                            break;
                        }
                        case XmlPullParser.START_TAG: {
                            // Each glist tag, matched case-insensitively, becomes one LibEntry:
                            // gname supplies the display name, gvname the version name, glib the
                            // key and ppath the icon file.
                            if (parser.getName().equalsIgnoreCase("glist")) {
                                String appVer = parser.getAttributeValue(null, "gver");
                                String appName = parser.getAttributeValue(null, "gvname");
                                String packageName = parser.getAttributeValue(null, "gname");
                                String libName = parser.getAttributeValue(null, "glib");
                                String savePath = parser.getAttributeValue(null, "savepath");
                                String iconPath = parser.getAttributeValue(null, "ppath");
                                String flagStr = parser.getAttributeValue(null, "flag");
                                int appVerNum;
                                int flag;
                                // If gver does not parse, both numbers fall back to 0; if only
                                // flag fails, just flag becomes 0. Example: gver 12 with flag x
                                // gives 12 and 0; an empty gver with flag 3 gives 0 and 0.
                                try {
                                    appVerNum = Integer.parseInt(appVer);
                                    try {
                                        flag = Integer.parseInt(flagStr);
                                    } catch (Exception e) {
                                        flag = 0;
                                    }
                                } catch (Exception e) {
                                    appVerNum = 0;
                                    flag = 0;
                                }
                                LibEntry entry = new LibEntry(libName, packageName, appVerNum, appName, iconPath, flag);
                                // A repeated glib replaces the earlier entry.
                                detailMap.put(libName, entry);
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            break;
                        }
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
