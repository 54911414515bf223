/*
 * Inflates the home page layout, found by name, using the context and resources that onAttach
 * stores; onAttach must therefore run before onCreateView.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HomePageFragment extends Fragment {
	private Context context;
	private Resources resources;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
		resources = context.getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mHomePageView = inflater.inflate(resources.getIdentifier("ly_homepage","layout", context.getPackageName()), null);
		return mHomePageView;
	}
}
