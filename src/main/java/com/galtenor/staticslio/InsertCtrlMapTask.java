/*
 * Writes a newly loaded control map to storage on the handler thread, queued by saveMapAsync. Ad
 * rules go to advCtrlDao, ordinary rules go to the DataStore, and a control broadcast then names
 * the bean class.
 */
package com.galtenor.staticslio;

import android.content.Intent;

import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.beans.CtrlBean;

import java.util.Iterator;
import java.util.Map;

 class InsertCtrlMapTask extends OperateStatisticsManager.ManagedTask {
	 final  OperateStatisticsManager manager;
	 final Map  map;
	 InsertCtrlMapTask(OperateStatisticsManager manager, Map map
			) {
		manager.super();
		this.manager = manager;
		this.map = map;
	}

	@Override
	protected void runTask() {
		// Only the first value the iterator yields is checked, so the map is treated as holding
		// one bean class. An empty map leaves clazz null, so nothing is saved or broadcast.
		Iterator<String> iter = map.keySet().iterator(); 
		Class clazz = null;
		while(iter.hasNext()){
			String key = iter.next();
			clazz = map.get(key).getClass();
			break;
		 }
		if(clazz != null){
			if(clazz.equals(AdvCtrlBean.class)){
				manager.advCtrlDao.insertMapToDB(map);
			}else if(clazz.equals(CtrlBean.class)){
				manager.store.saveCtrlMap(map);
			}
			// 发送控制广播
			Intent intent = new Intent(
					"com.android.broadcast.controlerinfo");
			intent.putExtra("pkg_name", manager.context.getPackageName());
			intent.putExtra("classType", clazz.getSimpleName());
			manager.context.sendBroadcast(intent);
		}
		
		
	}
	

 }
