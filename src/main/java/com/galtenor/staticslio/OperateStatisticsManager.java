/*
 * Coordinates statistics collection through one shared instance per process. Control rules arrive
 * from CtrlInfoTask and AdvCtrlInfoTask, replace the in-memory maps under lock, and are written to
 * the database on the handler thread. They then drive scheduleCtrlUpload and scheduleAdvUpload,
 * which group fun ids by upload cycle into scheduler tasks. When those tasks fire, rows from the
 * store or advDataDao go into the shared PostQueue. postLoop sends ordinary beans (fun id below
 * 1000) and advLoop sends ad beans (above 1000), each trying a failing bean at most three times.
 * syncLock serializes database-to-queue work across the handler thread, executor and dataExecutor.
 */
package com.galtenor.staticslio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.galtenor.staticslio.connect.BaseConnectHandle;
import com.galtenor.staticslio.connect.ConnectHandleFactory;
import com.galtenor.staticslio.advctrl.AdvCtrlInfoTask;
import com.galtenor.staticslio.advctrl.AdvUploadTask;
import com.galtenor.staticslio.advctrl.CtrlInfoTask;
import com.galtenor.staticslio.advctrl.CtrlUploadTask;
import com.galtenor.staticslio.advctrl.TaskScheduler;
import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.common.Counter;
import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.beans.CtrlBean;
import com.galtenor.staticslio.beans.MainNewsBean;
import com.galtenor.staticslio.beans.OperationPointBean;
import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.beans.StatisticBean;
import com.galtenor.staticslio.beans.StayTimeBean;
import com.galtenor.staticslio.beans.StreamBean;
import com.galtenor.staticslio.beans.StreamStayTimeBean;
import com.galtenor.staticslio.data.DataStore;
import com.galtenor.staticslio.daoimpl.AdvCtrolImpl;
import com.galtenor.staticslio.daoimpl.AdvDataImpl;
import com.galtenor.staticslio.util.AppInfoUtil;
import com.galtenor.staticslio.util.NetworkHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** 
* 操作统计控制：
* 接收到服务返回的控制数据后入库；
* 触发上传时，从库中取数据上传，上传受服务返回的控制规则约束。
 */
public class OperateStatisticsManager {
	private static final String TAG = "OperateStaticsMannager";
	private static OperateStatisticsManager instance;
	Context context;
	protected DataStore store;
	// 控制配置
	protected Map<String, CtrlBean> ctrlMap;
	/**
	 * Looked up in shouldPostImmediately by a "funId,appId" string. It starts with the built-in
	 * defaults from loadDefaultCtrl and is cleared and refilled whenever a fresh ad rule set
	 * loads.
	 */
	protected Map<String, AdvCtrlBean> advCtrlMap;
	// 内部定时器线程使用
	protected ExecutorService executor;
	// 控制配置操作锁
	protected Lock lock = new ReentrantLock();
	// 监听控制配置上次获取时间
	protected long lastCtrlGetTime = 0l;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected boolean ctrlFailed = false;
	protected boolean ctrlLoading = false;
	protected boolean isNewUser = true;
	/**
	 * Bound to statisticThread's looper, so tasks posted here run one at a time. That includes the
	 * post and ad loops those tasks start inline.
	 */
	private Handler handler;
	protected HandlerThread statisticThread;
	/** 请求队列 **/
	private PostQueue dataQueue;
	/** 上传请求线程循环状态 **/
	protected volatile boolean loopIdle = true;
	/**
	 * Shared throttle stamp for fetchDbPosts and pollDbPosts: whichever runs first holds off both
	 * for the next 10 seconds.
	 */
	protected long lastPostTime = 0l;
	/** 数据处理线程 **/
	ExecutorService dataExecutor;
	/**
	 * Monitor that keeps queue refills from the database (pushDbData, checkImmediate, pollDbPosts,
	 * PostAdvKeyTask) from overlapping runSync tasks.
	 */
	protected Object syncLock;
	/** 任务控制 **/
	protected TaskScheduler scheduler;
	protected boolean advFailed = false;
	protected boolean advLoading = false;
	protected long lastAdvTime = 0l;
	/**
	 * Set true only by PostAdvKeyTask just before it enters advLoop. advLoop clears it when the
	 * queue runs dry, a delete removes no row, a bean fails a third time, or an exception is
	 * caught.
	 */
	protected volatile boolean advRunning = false;
	AdvCtrolImpl advCtrlDao;
	private AdvDataImpl advDataDao;
	
	/**
	 * Builds everything eagerly; loadDefaultCtrl runs before the DAOs exist, which works because
	 * it only touches advCtrlMap.
	 */
	private OperateStatisticsManager(Context ctx) {
		context = ctx;
		executor = Executors.newSingleThreadExecutor();
		executor = Executors.newSingleThreadExecutor();
		dataQueue = new PostQueue();
		store = new DataStore(context);
		prefs = context.getSharedPreferences(
				"ctrl_sp_" + context.getPackageName(), Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		scheduler = TaskScheduler.create(context);
		statisticThread = new HandlerThread("statistic-thread");
		statisticThread.start();
		handler = new Handler(statisticThread.getLooper());
		dataExecutor = Executors.newSingleThreadExecutor();
		syncLock = new Object();
		ctrlMap = new Hashtable<String, CtrlBean>();
		advCtrlMap = new Hashtable<String,AdvCtrlBean>();
		loadDefaultCtrl();
		advCtrlDao = new AdvCtrolImpl(context);
		advDataDao = new AdvDataImpl(context);
		}

	/**
	 * Double-checked lazy creation: the Context passed on the first call is kept, and later
	 * arguments are ignored once the instance exists.
	 */
	public static OperateStatisticsManager getInstance(Context ctx) {
		if (instance == null) {
			synchronized (OperateStatisticsManager.class) {
				if (instance == null) {
					instance = new OperateStatisticsManager(ctx);
				}
			}
		}
		return instance;
	}

	/** 
	* @Description:按类型load数据库中的数据
	* @param type
	* @return    
	*/
	private List<BaseBean> loadBeansByType(int type){
		// Relies on switch fall-through: type 0 enters at the first case and skips every break, so
		// it reads all five ad tables. Any other listed type reads only its own table and breaks;
		// for example, 4000 returns only MainNewsBean rows. An unlisted type returns an empty list
		// unless it equals Counter.value, which adds StatisticBean rows, as type 0 also does.
		List<BaseBean> beans = new ArrayList<BaseBean>();
		List<BaseBean> blist;
		switch (type) {
		case 0:
		case 3000:
			blist = advDataDao.findAll(new OperationPointBean());
			beans =  appendBeans(blist, beans);
			if(type != 0){
				break;
			}
		case 3001:
			blist = advDataDao.findAll(new StayTimeBean());
			beans =  appendBeans(blist, beans);
			if(type != 0){
				break;
			}
		case 4000:
			blist = advDataDao.findAll(new MainNewsBean());
			beans =  appendBeans(blist, beans);
			if(type != 0){
				break;
			}
		case 4001:
			blist = advDataDao.findAll(new StreamBean());
			beans =  appendBeans(blist, beans);
			if(type != 0){
				break;
			}
		case 4002:
			blist = advDataDao.findAll(new StreamStayTimeBean());
			beans =  appendBeans(blist, beans);
			if(type != 0){
				break;
			}
		}
		if(type == Counter.value || type == 0){
			blist = advDataDao.findAll(new StatisticBean());
			beans =  appendBeans(blist, beans);
		}
		return beans;
	}
	/**
	 * Appends into dst in place and returns it, so a null or empty src leaves dst unchanged.
	 */
	private List appendBeans(List<BaseBean> src,List<BaseBean> dst){
		if(src != null && src.size() > 0){
			dst.addAll(src);
		}
		return dst;
	}
	
	/**
	 * Last start time per upload key, used by postAdvDataKey to drop repeats. PostAdvKeyTask
	 * removes the key when its run finishes.
	 */
	Map<String, Long> postKeyTimes = new HashMap<String, Long>(5);
	/**
	 * 
	 * @param types  fun_ids
	 */
     private void postAdvDataKey(String key,String  types){
    	 long now =  System.currentTimeMillis();
		 // A key is skipped if it started less than 10 minutes (600000 ms) ago; Math.abs also
		 // treats a clock moved back by less than that as recent. Since PostAdvKeyTask removes the
		 // key when done, this mostly blocks repeats while a run is still queued or active.
		 if(postKeyTimes.containsKey(key) && Math.abs(now - postKeyTimes.get(key)) < 10 * 60 * 1000){
			NetworkHelper.log(TAG, "postAdvDatakey: uploading ,pleasing wait!!");
    		 return;
    	 }else{
    		 postKeyTimes.put(key, now);
    		 NetworkHelper.log(TAG, "postAdvDatakey: start " + key + "\t" + types );
    		 handler.post(new PostAdvKeyTask(this, types,key));
    	 }
     }
     /**
	 * 
	 * @param types  fun_ids
	 * @param isFirst    true: 将发送中/失败的数据恢复为普通状态; false: 将数据加入上传队列
	 */
	void postAdvData(String types,boolean isFirst){
		 // types is a comma list such as "3000,4001", and each part goes through Integer.parseInt,
		 // so a blank or non-numeric part throws NumberFormatException. Beans are re-read from the
		 // database on every call, so the second call in PostAdvKeyTask sees the states the first
		 // call wrote.
		 String split[] = types.split(",");
		 List<BaseBean> beans = new ArrayList<BaseBean>();
		 for (String type : split) {
			  beans.addAll(loadBeansByType(Integer.parseInt(type)));
		}
		 if(beans != null && beans.size() > 0){
			 for (BaseBean bb : beans) {
				 // First pass only moves rows in state 1 or 2 back to 0 through mergeDataToDB;
				 // other states are left as they are.
				 if(isFirst){
					if(bb.getmState() == 1 ||  bb.getmState() == 2 ){
						boolean ret = advDataDao.mergeDataToDB(bb, bb.getmState(), 0);
						NetworkHelper.log(TAG, "STATE_POSTING>>>STATE_NORMAL\t" +  bb.getmState() + "\t" + ret);
					}
				 }else{
					// Second pass sets every loaded bean to state 1 in memory and in the database
					// before queueing it, whatever state it had.
					bb.setmState(1);
					advDataDao.updataDBState(bb, 0);
					NetworkHelper.log(TAG, "postAdvData: 3");
					dataQueue.push(bb);
				 }
			 }
		 }
	 }
	/** 判断行为标记对应的字段是否有值 **/
	private boolean checkBehaveFlag(BaseBean bean, int behaveFlag) {
		// Maps a single power-of-two flag to its count column and asks checkBeanValue whether that
		// column holds a value. A flag with no case here, or combined bits such as 6, returns
		// false.
		boolean checked = false;
		switch (behaveFlag) {
		// 展示次数
		case 2:
			checked = checkBeanValue(bean, "showCnt");
			break;

		// 点击次数
		case 4:
			checked = checkBeanValue(bean, "clickCnt");
			break;

		// 请求次数
		case 8:
			checked = checkBeanValue(bean, "askCnt");
			break;

		// 请求成功次数
		case 16:
			checked = checkBeanValue(bean, "askSuccCnt");
			break;

		// 下载次数
		case 32:
			checked = checkBeanValue(bean, "downCnt");
			break;

		// 下载成功次数
		case 64:
			checked = checkBeanValue(bean, "downSuccCnt");
			break;

		// 安装次数
		case 128:
			checked = checkBeanValue(bean, "installCnt");
			break;

		// 安装成功次数
		case 256:
			checked = checkBeanValue(bean, "installSuccCnt");
			break;

		// 启动次数
		case 512:
			checked = checkBeanValue(bean, "launchCnt");
			break;

		// 卸载次数
		case 1024:
			checked = checkBeanValue(bean, "deleteCnt");
			break;

		}
		return checked;
	}

	/**
	 * 
	 * 从队列取出下一条普通功能点数据
	 * 
	 * @return
	 */
	private PostBean nextPostBean() {
		// Polls until it finds a bean with a fun id below 1000 or the queue is empty. Beans with
		// fun id 1000 or more are taken off the queue here and not put back, and the cast expects
		// low-id entries to be PostBean instances.
		do {
			PostBean bean = null;
			BaseBean lBean = dataQueue.poll();
			// stataicticbean fromid < 1000 表示这条数据属于普通功能点
			if (lBean != null && lBean.getmFunId() < 1000){
				bean = (PostBean)lBean;
			}else if(lBean == null){
				return  bean;
			}
			if (bean != null)
				return bean;
		} while (true);
	}

	/**
	 * Direct lookup in the DataStore by record id; the queue is not touched.
	 */
	public PostBean findPostBean(String id) {
		return store.findById(id);
	}

	void loadDefaultCtrl() {
		// Built-in ad control list in the form AdvCtrlInfoTask.parseCtrlInfo reads: one entry per
		// stat_id, all with the same appid, behav, valid_time and upload_cycle.
		String  str = "{\"ctrl_info\":[{\"stat_id\":\"5000\",\"appid\":\"10000\",\"behav\":\"65535\",\"valid_time\":\"1905631200\",\"upload_cycle\":\"600\"},{\"stat_id\":\"4001\",\"appid\":\"10000\",\"behav\":\"65535\",\"valid_time\":\"1905631200\",\"upload_cycle\":\"600\"},{\"stat_id\":\"3001\",\"appid\":\"10000\",\"behav\":\"65535\",\"valid_time\":\"1905631200\",\"upload_cycle\":\"600\"},{\"stat_id\":\"4002\",\"appid\":\"10000\",\"behav\":\"65535\",\"valid_time\":\"1905631200\",\"upload_cycle\":\"600\"},{\"stat_id\":\"5100\",\"appid\":\"10000\",\"behav\":\"65535\",\"valid_time\":\"1905631200\",\"upload_cycle\":\"600\"},{\"stat_id\":\"8000\",\"appid\":\"10000\",\"behav\":\"65535\",\"valid_time\":\"1905631200\",\"upload_cycle\":\"600\"},{\"stat_id\":\"7000\",\"appid\":\"10000\",\"behav\":\"65535\",\"valid_time\":\"1905631200\",\"upload_cycle\":\"600\"},{\"stat_id\":\"4000\",\"appid\":\"10000\",\"behav\":\"65535\",\"valid_time\":\"1905631200\",\"upload_cycle\":\"600\"},{\"stat_id\":\"3000\",\"appid\":\"10000\",\"behav\":\"65535\",\"valid_time\":\"1905631200\",\"upload_cycle\":\"600\"},{\"stat_id\":\"6000\",\"appid\":\"10000\",\"behav\":\"65535\",\"valid_time\":\"1905631200\",\"upload_cycle\":\"600\"}]}";
		Map<String,AdvCtrlBean> map =  AdvCtrlInfoTask.parseCtrlInfo(str);	
		// Fills advCtrlMap only while it is still empty, so the defaults never overwrite loaded
		// rules; a null parse result leaves the map empty.
		if(map != null && advCtrlMap.isEmpty()){
			advCtrlMap.putAll(map);
			NetworkHelper.log(TAG, "setDefaultCtrlMap: " + advCtrlMap);
		}
	}
	// 发送一个请求
	protected void postBean(BaseBean bean) {
		// The outcome is read from the bean's state after handle.send, so send is expected to set
		// it; a null handle leaves the state as it was.
		if (bean == null || context == null)
			return;

		BaseConnectHandle handle = ConnectHandleFactory.create(context);
		if (handle != null) {
			handle.send(bean);
		}
		if (bean.getmState() == 3) {
			NetworkHelper.log(TAG, "a request has been posted");
		} else if (bean.getmState() == 4
				&& bean.getmDataOption() != 0
				&& bean.getmReTryCount() < 3) {
			// 解码出错时，重置数据选项后重试
			Log.e(TAG, "postData: STATE_POST_ERROR_DECODE");
			// On a decode error with a non-zero data option, the bean is resent with option 0 and
			// its retry count raised. The recursive call stops there because the option is now 0,
			// unless send sets it again; a count already at 3 skips the resend.
			bean.setmDataOption(0);
			bean.setmReTryCount(bean.getmReTryCount() + 1);
			postBean(bean);
		} else {
			NetworkHelper.log(TAG, "post fundid:" + bean.getmFunId() + " failed!");
		}
	}

	// 将数据标记为旧数据
	protected void markOld(PostBean bean) {
		// Sets mIsOld in memory only; postOne then skips the bean.
		bean.mIsOld = true;
	}

	// 启动一次请求
	protected void postWithCallback(final PostBean bean, final boolean queued,
			final PostCallback todo) {
		// onStart runs on the caller's thread before queueing. The record update and onFinish run
		// later on dataExecutor through PostBeanTask.
		if (todo != null) {
			todo.onStart();
		}
		runSync(new PostBeanTask(this, bean, todo));
	}

	/**
	 * 载入广告控制信息
	 */
	protected void loadAdvCtrl(final AdvCtrlInfoTask task) {
		task.setListener(new AdvCtrlInfoTask.AdvCtrlListener() {
			@Override
			public void onBegin() {
				advLoading = true;
				
				if (AppInfoUtil
						.getNetworkType(context) != -1) {
					task.networkOk = true;
				} else {
					task.networkOk = false;
					advLoading = true;
				}
			}

			@Override
			public void onResult(Map<String, AdvCtrlBean> map,
					boolean successful) {
				if (successful) {
					lastAdvTime = java.lang.System.currentTimeMillis();
					// The ad rule table is emptied first, and the rows are written back only when
					// InsertCtrlMapTask runs on the handler thread, so until then the table holds
					// no rules.
					advCtrlDao.deleteAll();
					SharedPreferences p = context.getSharedPreferences(
							"adv_sp_" + context.getPackageName(), Context.MODE_PRIVATE);
					p.edit().putLong("ctrl_last_adv_time",lastAdvTime)
					.commit();
					// The map is cleared and refilled under lock so it can't interleave with
					// refreshAdvCtrl(false). A null or empty result leaves advCtrlMap empty and
					// writes nothing.
					lock.lock();
					try {
						if (advCtrlMap != null) {
							advCtrlMap.clear();
						}
						if (map != null && map.size() != 0) {
							advCtrlMap.putAll(map);
							saveMapAsync(map);
						}
					} finally {
						lock.unlock();
					}
					store.endUpdate();
					// 发送控制广播
					Intent intent = new Intent(
							"com.android.broadcast.controlerinfo");
					intent.putExtra("pkg_name", context.getPackageName());
					context.sendBroadcast(intent);
					advFailed = false;
					
				} else {
					// 任务处理失败
					advFailed = true;
				}
				// Upload tasks are rebuilt after both success and failure, so a failed fetch keeps
				// scheduling from whatever advCtrlMap still holds.
				scheduleAdvUpload();
				advLoading = false;
			}
		});
		scheduler.submit(task);
	}
	
	/**
	 * 载入拉取控制信息
	 */
	protected void loadCtrl(final CtrlInfoTask task) {
		task.setListener(new CtrlInfoTask.CtrlInfoListener() {
			@Override
			public void onBegin() {
				// The new-user flag is dropped once more than 32 hours (115200000 ms) have passed
				// since first_run_time. A missing preference reads as 0, so the gap is huge and
				// the flag is dropped at once.
				if (StatisticsManager.sIsNew) {
					long firstTime = prefs.getLong(
							"first_run_time", 0l);
					if (System.currentTimeMillis() - firstTime > 32 * 60 * 60
							* 1000) {
						StatisticsManager.sIsNew = false;
					}
				}
				isNewUser = StatisticsManager.sIsNew;
				ctrlLoading = true;
				if (AppInfoUtil
						.getNetworkType(context) != -1) {
					task.networkOk = true;
				} else {
					task.networkOk = false;
					// With no network the task is told so, and the load counts as failed before
					// any result arrives.
					ctrlFailed = true;
				}
			}

			@Override
			public void onResult(Map<String, CtrlBean> map,
					boolean successful) {
				if (successful) {
					lastCtrlGetTime = java.lang.System.currentTimeMillis();
					
					// beginUpdate and endUpdate bracket the store changes on success; the failure
					// branch also calls endUpdate.
					store.beginUpdate();
					prefsEditor.putLong("ctrl_last_get_time",
							lastCtrlGetTime);
					prefsEditor.commit();
					lock.lock();
					try {
						if (ctrlMap != null) {
							ctrlMap.clear();
						}
						if (map != null && map.size() != 0) {
							ctrlMap.putAll(map);
							saveMapAsync(map);
						}
					} finally {
						lock.unlock();
					}
					store.endUpdate();
					// 发送控制广播
					Intent intent = new Intent(
							"com.android.broadcast.controlerinfo");
					intent.putExtra("pkg_name", context.getPackageName());
					context.sendBroadcast(intent);
					ctrlFailed = false;
				} else {
					// 任务处理失败
					store.endUpdate();
					ctrlFailed = true;
				}
				scheduleCtrlUpload();
				ctrlLoading = false;
			}
		});
		scheduler.submit(task);
	}

	/**
	 * Runs the task on statisticThread, where ManagedTask.run first lowers the thread priority.
	 */
	public void postTask(ManagedTask task) {
		handler.post(task);
	}
	
	/**
	 * Base for work posted to the handler thread; subclasses are inner instances, hence their
	 * manager.super() calls. runSync calls runTask directly, so tasks run that way keep the
	 * dataExecutor thread's priority.
	 */
	public abstract class ManagedTask implements Runnable {
		@Override
		public void run() {
			// 优先级 11，略低于后台线程优先级 10。
			// 注意，数字越小，优先级越高。
			android.os.Process.setThreadPriority(11);
			runTask();
		}

		protected abstract void runTask();
	}

	/**
	 * Hands the wrapped runnable to the single-thread executor. After shutdown it is silently
	 * dropped, and a rejection or other error is only logged.
	 */
	protected void execute(Runnable runnable) {
		RunnableWrapper wrapper = new RunnableWrapper();
		wrapper.setRunnable(runnable);
		try {
			if (!executor.isShutdown()) {
				executor.execute(wrapper);
			}
		} catch (Exception e) {
			NetworkHelper.logException(e);
		}
	}
	/**
	 * The database write happens on the handler thread, after anything already queued there, such
	 * as a running post loop.
	 */
	protected void saveMapAsync(Map<String, ?> map) {
		handler.post(new InsertCtrlMapTask(this, map));
	}
	/**
	 * Replaces advCtrlMap with the database contents; a null query result leaves the map as it
	 * was. Only the synchronous path holds lock, while the async path runs on executor without it.
	 */
	protected void refreshAdvCtrl(boolean async) {
		Runnable task = new Runnable() {
			public void run() {
				if (advCtrlDao != null) {
					Map<String, AdvCtrlBean> map = advCtrlDao.queryDBToMap();
					if (map == null)
						return;
					if (advCtrlMap != null) {
						advCtrlMap.clear();
					}
					advCtrlMap = advCtrlDao.queryDBToMap();
				}
			}
		};
		if (async) {
			execute(task);
		}else{
			lock.lock();
			try {
				task.run();
			} finally {
				lock.unlock();
			}
		}
	}

	// 判断某个字段有值
	protected boolean checkBeanValue(BaseBean lBean, String lColumn) {
		// Scans only fields declared on the bean's own class, skipping @ID fields, for the first
		// @Column whose name equals lColumn ignoring case. It then judges the value by its string
		// form, where "null", "0" and "false" count as empty. For example, clickCnt 5 gives true
		// and clickCnt 0 gives false; a column that isn't found also gives false, and a field that
		// throws on read is logged and skipped.
		Field[] fields = lBean.getClass().getDeclaredFields();
		boolean result = false;
		boolean hitname = false;
		for (Field field : fields) {
			field.setAccessible(true);
			Column paramsColumn = field.getAnnotation(Column.class);
			ID paramsID = field.getAnnotation(ID.class);
			if (paramsColumn != null && paramsID == null) {
				try {
					String argv = String.valueOf(field.get(lBean));
					String name = paramsColumn.value();
					NetworkHelper.log(TAG, "checkBeanValue name:"+name+"   "+lColumn);
					if(lColumn!=null&&name.equalsIgnoreCase(lColumn)){
						hitname = true;
					}
					if (hitname) {
						if (argv != null && !argv.equals("null")
								&& !argv.equals("0") && !argv.equals("false")) {
							result = true;
						} else {
							result = false;
						}
						return result;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	protected boolean pushDbData(final HashSet<String> ids) {
		boolean postadded = false;
		synchronized (syncLock) {
			// First reloads rows for the fun ids this postLoop run has already sent. Only when
			// none remain does it fall back to fetchDbPosts, which returns null inside its
			// 10-second throttle.
			LinkedList<PostBean> beans = store.loadByFunIds(ids);
			if (beans.isEmpty()) {
				LinkedList<PostBean> addedBeans = fetchDbPosts();
				if (addedBeans != null)
					beans.addAll(addedBeans);
			}
			if (beans != null && !beans.isEmpty()) {
				for (PostBean bean : beans) {
					// 判断网络标识
					if (bean.mNetwork <= AppInfoUtil.getNetworkType(context)) {
						dataQueue.push(bean);
						postadded = true;
					}
				}
			}
			return postadded;
		}
	}

	// 释放数据库
	public void shutdown() {
		// Closes the store; the handler thread and executors are not touched here.
		if (store != null) {
			store.close();
		}
	}

	protected void postOne(final PostBean bean) {
		// Beans flagged old, such as those handled by PostBeanTask, are not saved again.
		if (bean.mIsOld)
			return;

		store.saveBean(bean);
	}
	/**
	 * Runs the task on the single dataExecutor thread while holding syncLock, so it can't overlap
	 * pushDbData, checkImmediate or pollDbPosts.
	 */
	public void runSync(final ManagedTask task) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized (syncLock) {
					NetworkHelper.log(TAG, "handleData");
					task.runTask();
				}
			}
		};
		dataExecutor.execute(runnable);
	}

	protected void postFromDb(String key) {
		// Called with the key of a firing control upload task. A null or empty result posts
		// nothing, so the loop is not started.
		LinkedList<PostBean> sendBeans = store.loadByKey(key);
		if (sendBeans != null && sendBeans.size() > 0) {
			handler.post(new PostQueuedTask(this, sendBeans));
		}
	}
	protected void refreshCtrl(boolean async) {
		// Replaces ctrlMap with store.loadCtrlMap(); the map is cleared even when store is null,
		// and only the synchronous path holds lock.
		Runnable task = new Runnable() {
			public void run() {
				if (ctrlMap != null) {
					ctrlMap.clear();
				}
				if (store != null)
					ctrlMap = store.loadCtrlMap();
			}
		};
		if (async) {
			execute(task);
		}else{
			lock.lock();
			try {
				task.run();
			} finally {
				lock.unlock();
			}
		}
	}
	protected boolean shouldPostImmediately(BaseBean mainBean) {
		// A StatisticBean whose id type equals 1073741824 is sent at once when its back time is
		// positive and already in the past.
		if (mainBean instanceof StatisticBean) {
			int type = NetworkHelper.getIdType(((StatisticBean) mainBean).getId());
			if (type == 1073741824) {
				long backtime = NetworkHelper.getBackTime(context);
				long now = System.currentTimeMillis();
				if (backtime > 0 && (now - backtime) > 0) {
					return true;
				}
			}
		}
		// Ad beans with a fun id strictly between 1000 and 2000 are checked against their rule,
		// looked up by a key such as "1500,10000" for fun id 1500 and app id 10000. The check
		// applies only while getValidTime is later than the current time in milliseconds.
		if(mainBean.getmFunId() > 1000 && mainBean.getmFunId() < 2000){
			if(advCtrlMap != null){
				AdvCtrlBean  ab = advCtrlMap.get(String.valueOf(mainBean.getmFunId()+","+mainBean.getAppId()));
				if(ab != null &&  ab.getValidTime() > System.currentTimeMillis()){
					int flag = ab.getBehaveFlag();
					if (flag > 0) {
						// Scans flag bits upward from 2 and checks only the lowest one set. For
						// flag 6 (binary 110), bit 2 is set, so the result depends on showCnt
						// alone; flag 1 stops at once because 2 > 1, and the method returns false.
						int behaveFlag = 2;
						do {
							if (behaveFlag > flag)
								break;
							if ((behaveFlag & flag) != 0) {
								return checkBehaveFlag(mainBean, behaveFlag);
							}
							behaveFlag = behaveFlag << 1;
						} while (behaveFlag < Integer.MAX_VALUE);
					}
				}
			}
		}
		return false;
	}
	protected void startLoop(boolean fetchNew) {
		// With network and no loop active, postLoop runs inline on the calling thread. When called
		// from PostQueuedTask or PostNetworkTask, other handler tasks wait until the loop ends.
		// Offline with fetchNew false, queued ordinary beans are saved back to the store; offline
		// with fetchNew true leaves the queue untouched.
		try {
			if (context == null)
				return;
			if (AppInfoUtil.getNetworkType(context) != -1) {
				if (loopIdle) {
					loopIdle = false;
					postLoop();
					NetworkHelper.log(TAG, "start loop task");
				} else {
					NetworkHelper.log(TAG, "task already running");
				}
			} else if (!fetchNew) {
				PostBean bean = nextPostBean();
				while (bean != null) {
					store.saveBean(bean);
					bean = nextPostBean();
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * 按上传周期安排广告数据上传任务
	 */
	protected  void scheduleAdvUpload(){
			// On the executor thread, with network and a non-empty rule map, drops the old ad
			// upload tasks and submits one AdvUploadTask per distinct upload cycle, skipping rules
			// whose cycle is 0. For example, 3000 and 4001 at cycle 600 plus 3001 at 300 give two
			// tasks, "3000,4001" and "3001". Their order and ids 0 and 1 follow HashMap iteration.
			execute(new Runnable() {
				
				@Override
				public void run() {
					if (AppInfoUtil
							.getNetworkType(context) != -1) {
						if (advCtrlMap.size() > 0) {
							scheduler.clearAdvTasks();
							Map<Long, ArrayList<String>> entryMap = new HashMap<Long, ArrayList<String>>();
							Map<String, AdvCtrlBean> copy = new HashMap<String, AdvCtrlBean>();
							// Works on a copy, so a replacement of advCtrlMap during the pass
							// doesn't change what is iterated.
							copy.putAll(advCtrlMap);
							for (String key : copy.keySet()) {
								AdvCtrlBean bean = copy.get(key);
								if (bean != null) {
									Long intervalTime = bean.getUploadCycle();
									NetworkHelper.log(TAG, "addAdvDataSchedule  intervalTime>>>" + intervalTime);
									if (intervalTime == 0) {
										continue;
									}
									if (entryMap.containsKey(intervalTime)) {
										entryMap.get(intervalTime).add(
												bean.getStatId() + "");
									} else {
										ArrayList<String> list = new ArrayList<String>();
										list.add(bean.getStatId() + "");
										entryMap.put(intervalTime, list);
									}
								}
							}
	
							if (!entryMap.isEmpty()) {
								int id = 0;
								for (Long time : entryMap.keySet()) {
									if (entryMap.get(time).size() > 0) {
										StringBuffer postBeanBuffer = new StringBuffer();
										Iterator<String> iterator = entryMap.get(time).iterator();
										while (iterator.hasNext()) {
											postBeanBuffer.append(iterator.next() + ",");
										}
										// Each group holds at least one id, so dropping the last
										// character only strips the trailing comma.
										postBeanBuffer.deleteCharAt(postBeanBuffer
												.length() - 1);
										AdvUploadTask task = new AdvUploadTask(context,
												time, postBeanBuffer.toString(),id);
										task.setListener(new AdvUploadTask.AdvUploadListener() {
											
											@Override
											public void onUpload(String key,String  types) {
												// A firing task passes through postAdvDataKey's
												// 10-minute repeat check before any data is loaded.
												postAdvDataKey(key,types);
											}
										});
										id++;
										scheduler.submit(task);
									}
								}
							}
						}
					}
				}
			});
	}
	// 广告数据请求循环
	protected void advLoop() {
		// Runs on the calling thread (the handler thread, via PostAdvKeyTask) while advRunning
		// stays true. The outer loop repeats only after an exception, which clears advRunning so
		// the next pass drains the queue and returns.
		while (true) {
			try {
				while (advRunning) {
					Thread.yield();
					BaseBean bean = null;
					do {
						// Polls until an ad bean (fun id above 1000) appears or the queue is
						// empty; entries with lower fun ids are taken off and not put back.
						BaseBean lBean = dataQueue.poll();

						// stataicticbean fromid > 1000 表示这条数据属于广告功能点
						if (lBean != null && lBean.getmFunId() > 1000) {
							bean = lBean;
						}else if(lBean ==  null){
							break ;
						}
						if (bean != null)
							break;
					} while (true);
					NetworkHelper.log(TAG, "postAdvData bean:" + bean);
					if (bean == null) {
						// An empty queue is refilled from the database by checkImmediate when any
						// row qualifies. Otherwise, clearing advRunning ends the loop at the next
						// check.
						if(checkImmediate()){
							NetworkHelper.log(TAG, "adv now push data from DB!");
							continue;
						}
						NetworkHelper.log(TAG, "adv no data quit!");
						advRunning = false;
						continue;
					}
					advDataDao.mergeDataToDB(bean, 2, 1);
					// A bean that already has three retries is not sent, so it falls into the
					// failure branch below.
					if(bean.getmReTryCount() < 3) {
						postBean(bean);
					}
					if (bean.getmState() == 3) {
						// On success the row is deleted; if no row was deleted, the loop stops
						// after this bean.
						int succ = advDataDao.deleteDataState(bean,1);
						NetworkHelper.log(TAG, "postAdvData success count:"+succ);
						if(succ == 0) {
							NetworkHelper.log(TAG, "delete data failed:"+succ);
							advRunning = false;
						}
						continue;
					} else {
						// Failure example: retry count 0 becomes 1 and the bean is requeued, and 1
						// becomes 2 and it is requeued again. When 2 becomes 3, the bean is stored
						// as state 2 and the loop returns, leaving other queued beans where they
						// are.
						bean.setmReTryCount(bean.getmReTryCount() + 1);
						if (bean.getmReTryCount() < 3) {
							dataQueue.push(bean);
							NetworkHelper.log(TAG, "postAdvData: 2");
							continue;
						}else {
							advRunning = false;
							bean.setmState(2);
							advDataDao.updataDBState(bean, 1);
							NetworkHelper.log(TAG, "adv  quit loop");
							return;
						}
						
					}
				}
				// Beans still queued when the loop ends normally, ordinary ones included, are
				// polled, logged and discarded.
				for (BaseBean bean = dataQueue.poll(); bean != null; bean = dataQueue.poll()) {
					NetworkHelper.log(TAG, "abandan data " + bean);
				}
				NetworkHelper.log(TAG, "adv quit post!");
				return;
			} catch (Exception e) {
				advRunning = false;
				NetworkHelper.logException(e);
			}
		}
	}
	protected  boolean checkImmediate(){
		boolean checked = false;
		// Rereads every ad table, moves rows in state 1 to state 2 through mergeDataToDB, and
		// queues the rows shouldPostImmediately accepts. Each accepted row is set to state 1 in
		// memory and in the database; if the update with argument 0 changes no row, it retries
		// with argument 2. Returns true if anything was queued.
		synchronized (syncLock) {
			List<BaseBean> beans = loadBeansByType(0);
			if(beans==null || beans.size() == 0)
				return false;
			for (BaseBean bean : beans) {
				if(bean.getmState()==1){
					boolean ret = advDataDao.mergeDataToDB(bean, 1, 2);
					if(ret){
						// Continues this pass with the row in its reset state.
						bean.setmState(2);
					}
				}
				boolean ischeck = shouldPostImmediately(bean);
				NetworkHelper.log(TAG, "checkImmediate:"+ischeck);
				if(ischeck){
					bean.setmState(1);
					int line = advDataDao.updataDBState(bean, 0);
					if(line == 0){
						advDataDao.updataDBState(bean, 2);
					}
					dataQueue.push(bean);
					NetworkHelper.log(TAG, "postAdvData: 1");
					checked = true;
				}
			}
		}
		return checked;
	}
	/**
	 * 按上传周期安排控制数据上传任务
	 */
	protected  void scheduleCtrlUpload(){
			// Same grouping as scheduleAdvUpload, but over ctrlMap by getIntervalTime and fun id,
			// submitting CtrlUploadTasks whose firing calls postFromDb with the task's key.
			execute(new Runnable() {
				
				@Override
				public void run() {
					if (AppInfoUtil
							.getNetworkType(context) != -1) {
						if (ctrlMap.size() > 0) {
							scheduler.clearCtrlTasks();
							Map<Long, ArrayList<String>> entryMap = new HashMap<Long, ArrayList<String>>();
							Map<String, CtrlBean> copy = new HashMap<String, CtrlBean>();
							copy.putAll(ctrlMap);
							for (String key : copy.keySet()) {
								CtrlBean bean = copy.get(key);
								if (bean != null) {
									Long intervalTime = bean.getIntervalTime();
									if (intervalTime == 0) {
										continue;
									}
									if (entryMap.containsKey(intervalTime)) {
										entryMap.get(intervalTime).add(
												bean.getFunID() + "");
									} else {
										ArrayList<String> list = new ArrayList<String>();
										list.add(bean.getFunID() + "");
										entryMap.put(intervalTime, list);
									}
								}
							}
	
							if (!entryMap.isEmpty()) {
								int id = 0;
								for (Long time : entryMap.keySet()) {
									if (entryMap.get(time).size() > 0) {
										StringBuffer postBeanBuffer = new StringBuffer();
										Iterator<String> iterator = entryMap.get(time).iterator();
										while (iterator.hasNext()) {
											postBeanBuffer.append(iterator.next() + ",");
										}
										postBeanBuffer.deleteCharAt(postBeanBuffer
												.length() - 1);
										CtrlUploadTask task = new CtrlUploadTask(context,
												time, postBeanBuffer.toString(),id);
										task.setListener(new CtrlUploadTask.CtrlUploadListener() {
											
											@Override
											public void onUpload(String key) {
												postFromDb(key);
											}
										});
										id++;
										scheduler.submit(task);
									}
								}
							}
						}
					}
				}
			});
	}
	// 主请求循环
	protected void postLoop() {
		// Fun ids sent during this run, so pushDbData can reload pending rows for the same ids
		// before falling back to the throttled fetch.
		final HashSet<String> ids = new HashSet<String>();
		while (true) {
			try {
				// Runs on the caller's thread until loopIdle is set. The outer loop repeats only
				// after an exception, which sets loopIdle so the next pass returns at once.
				while (!loopIdle) {
					Thread.yield();
					PostBean bean = nextPostBean();
					if (bean == null) {
						if(pushDbData(ids)){
							NetworkHelper.log(TAG, "now push data from DB!");
							continue;
						}
						NetworkHelper.log(TAG, "no data quit!");
						loopIdle = true;
						continue;
					}
					ids.add(String.valueOf(bean.getmFunId()));
					if(bean.getmReTryCount() <3)
						postBean(bean);
					// Success marks the row as posted in the store. A failed bean is requeued
					// until its retry count reaches 3: 0 to 1 and 1 to 2 requeue it, while 2 to 3
					// marks it old, saves it and ends the loop.
					if (bean.getmState() == 3) {
						store.markPosted(bean);
						continue;
					} else {
						bean.setmReTryCount(bean.getmReTryCount() + 1);
						if (bean.getmReTryCount() < 3) {
							dataQueue.push(bean);
							continue;
						}
						bean.mIsOld = true;
						store.saveBean(bean);
						loopIdle = true;
						NetworkHelper.log(TAG, "quit loop");
						return;
					}
				}
				NetworkHelper.log(TAG, "quit post!");
				return;
			} catch (Exception e) {
				loopIdle = true;
				NetworkHelper.logException(e);
			}
		}
	}

	protected void startFlush() {
		// FlushTask runs on the handler thread, after anything already posted there.
		handler.post(new FlushTask(this));
	}

	// 拉取操作，两次拉取间隔不少于10秒
	protected LinkedList<PostBean> fetchDbPosts() {
		// Returns null, not an empty list, when called within 10 seconds of the last fetch or
		// poll. For example, calls at t and t+5s load pending rows only on the first.
		long now = System.currentTimeMillis();
		LinkedList<PostBean> beans = null;
		if (now - lastPostTime > 10000) {
			lastPostTime = now;
			beans = store.loadPending();
		}
		return beans;
	}

	/** 检查数据 **/
	public void pollDbPosts() {
		// Shares the 10-second stamp with fetchDbPosts under syncLock. Expired rows go to
		// PostNetworkTask on the handler thread, which saves them and starts the loop.
		synchronized (syncLock) {
			long now = System.currentTimeMillis();
			if (now - lastPostTime > 10000) {
				lastPostTime = now;
				LinkedList<PostBean> beans = store.loadExpired();
				if (beans != null && !beans.isEmpty()) {
					handler.post(new PostNetworkTask(this, beans));
				}
			}
		}
	}

}
