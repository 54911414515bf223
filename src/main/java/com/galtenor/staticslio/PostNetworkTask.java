/*
 * Handles expired rows found by pollDbPosts on the handler thread. It saves through postOne each
 * bean whose mNetwork is at most the current network type, then starts the post loop with fetchNew
 * true.
 */
package com.galtenor.staticslio;

import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.util.AppInfoUtil;

import java.util.LinkedList;

 class PostNetworkTask extends OperateStatisticsManager.ManagedTask {
	 final OperateStatisticsManager manager;
	 final LinkedList  beans ;
	PostNetworkTask(OperateStatisticsManager manager,LinkedList beans
			) {
		manager.super();
		this.manager = manager;
		this.beans = beans;
	}

	@Override
	public void runTask() {
		 for(Object obj:beans){
			PostBean bb = (PostBean) obj;
			if(bb.mNetwork <= AppInfoUtil.getNetworkType(manager.context)){
		     manager.postOne(bb);
			}
		}
	    manager.startLoop(true);	
	}
}
