/*
 * Base list adapter whose add, uninstall and refresh hooks do nothing until a subclass overrides
 * them; it also holds the owning MainFragment, set through setmFragment.
 */
package com.galtenor.kxqp.platforms;

import android.widget.BaseAdapter;

import com.galtenor.kxqp.ui.MainFragment;

import java.util.List;

public abstract class AppListAdapter extends BaseAdapter{
	public MainFragment mFragment;
	
	/**
	 * 子类重写这个方法
	 * @param l  要增加的数据集合
	 */
	public void addList(List<GaltenorAppInfo> l){
		
	}
	
	/**
	 * 子类重写这个方法
	 * @param l  要卸载的应用
	 */
	public void uninstallApp(GaltenorAppInfo l){
		
	}
	
	/**
	 * 子类重写这个方法 <br/>
	 */
	public void notifyData(){
		
	}
	
	/**
	 * get DataChangeListener
	 * @return DataChangeListener
	 */
	public DataChangeListener getDataChangeListener(){
		
		// Null unless a subclass returns a listener, so callers must check before using it.
		return null;
	}
	
	public MainFragment getmFragment() {
		return mFragment;
	}

	public void setmFragment(MainFragment mFragment) {
		this.mFragment = mFragment;
	}
}
