/*
 * Runs on the handler thread for rows postFromDb loaded by key. It saves each one through postOne,
 * which skips old beans, then calls startLoop(false).
 */
package com.galtenor.staticslio;

import com.galtenor.staticslio.beans.PostBean;

import java.util.LinkedList;

 class PostQueuedTask extends OperateStatisticsManager.ManagedTask {
	 final OperateStatisticsManager manager;
	 final LinkedList  beans ;
	PostQueuedTask(
			OperateStatisticsManager manager,LinkedList beans) {
		manager.super();
		this.manager = manager;
		this.beans = beans;
	}

	@Override
	public void runTask() {
		for(Object obj: beans){
			PostBean bb = (PostBean) obj;
			manager.postOne(bb);
		}
		manager.startLoop(false);
	}
}
