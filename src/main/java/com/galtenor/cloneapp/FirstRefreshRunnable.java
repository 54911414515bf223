/*
 * Shows the CloneMode big window for the package given at construction, using SmtServService's
 * shared context. When SmtServService.debugEnabled is set, it logs that package and
 * SmtServService.currPkg before and after the call.
 */
package com.galtenor.cloneapp;

import android.util.Log;

class FirstRefreshRunnable implements Runnable {
	final SmtServService.RefreshTask refreshTask;
	final String pkg;

	FirstRefreshRunnable(SmtServService.RefreshTask refreshTask, String pkg) {
		this.refreshTask = refreshTask;
		this.pkg = pkg;
	}

	@Override
	public void run() {
		if(SmtServService.debugEnabled) {
			Log.d("SmtServService", "first RefreshTask: create = "+pkg+", mCurrPkg = "+SmtServService.currPkg);
		}
		CloneMode.showBigWindow(SmtServService.appContext, pkg);
		if(SmtServService.debugEnabled) {
			Log.d("SmtServService", "first RefreshTask: after create = "+pkg+", mCurrPkg = "+SmtServService.currPkg);
		}
	}
}
