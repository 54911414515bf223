/*
 * Handles one fired ad upload key on the handler thread. Under syncLock it resets posting or
 * failed rows and queues every row for the fun ids, then runs advLoop inline, and finally frees
 * the key in postKeyTimes and the scheduler.
 */
package com.galtenor.staticslio;

import com.galtenor.staticslio.util.NetworkHelper;

 class PostAdvKeyTask extends OperateStatisticsManager.ManagedTask {
	 final  OperateStatisticsManager manager;
	 final String funIds;
	 final String key;
	 
	 PostAdvKeyTask(OperateStatisticsManager manager,String funIds,String key
			) {
		manager.super();
		this.manager = manager;
		this.funIds = funIds;
		this.key = key;
	}

	@Override
	protected void runTask() {
		synchronized (manager.syncLock) {
		    //1. 将发送中/失败的数据恢复为普通状态
			manager.postAdvData(funIds,true);
			//2. 将数据加入上传队列
			manager.postAdvData(funIds,false);
		}
	    // If advRunning is already set, the queued beans are left for the loop that set it.
	    if (!manager.advRunning) {
			manager.advRunning = true;
			manager.advLoop();
		} 
	   
	   manager.postKeyTimes.remove(key);
	   manager.scheduler.removeAdvKey(key);
	   NetworkHelper.log("OperateStaticsMannager", "postAdvDatakey: end " + key + "\t" );
	}
	

 }
