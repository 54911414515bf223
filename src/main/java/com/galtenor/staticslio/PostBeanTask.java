/*
 * Queued by postWithCallback through runSync, so it runs on dataExecutor under syncLock. It flags
 * the bean old, writes it back with updateRecord, then calls onFinish if a callback was given.
 */
package com.galtenor.staticslio;

import com.galtenor.staticslio.beans.PostBean;

 class PostBeanTask extends OperateStatisticsManager.ManagedTask {
	 final   PostBean bean;
	 final PostCallback callback;
	 final OperateStatisticsManager manager ;
	PostBeanTask(OperateStatisticsManager manager,PostBean bean,PostCallback callback ) {
		manager.super();
		this.manager = manager;
		this.bean = bean;
		this.callback = callback;
	}

	@Override
	public void runTask() {
		manager.markOld(bean);
	    manager.store.updateRecord(bean);
        if(callback!=null){
        	callback.onFinish();
        }
	}
}
