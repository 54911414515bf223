/*
 * Shows a list of help questions that can each be opened to show their answer, plus a back button
 * that closes the screen. onCreate finds every layout, view and drawable by name at runtime
 * through getIdentifier. It then gives the list a HelpAdapter, which copies question and answer
 * pairs from the HelpDataManager singleton. The adapter keeps fold state per position, so rows
 * rebuilt while scrolling come back open or closed as the user left them. Pressing back, or
 * touching the activity outside its views, hides the soft keyboard.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

import java.util.ArrayList;

public class HelpContentActivity extends Activity{
	private String logTag = "HelpContentActivity";
	private ListView lvListView;
	/**
	 * Holds the latest getIdentifier result. onCreate and HelpAdapter.getView both write it, so
	 * its value only counts right after each lookup.
	 */
	private int resourceId;
	private ImageButton btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// getIdentifier returns 0 when no resource has that name, so the layout is set only when
		// it exists.
		resourceId = getResources().getIdentifier("ly_helpcontent","layout", getPackageName());	
		if(resourceId > 0){
			 setContentView(resourceId);
		}
		
		resourceId = getResources().getIdentifier("lv_help","id", getPackageName());
		lvListView = (ListView)findViewById(resourceId);
		lvListView.setAdapter(new HelpAdapter(this));
		
		resourceId = getResources().getIdentifier("ib_back","id", getPackageName());
		if(resourceId>0){
			btn_back  = (ImageButton)findViewById(resourceId);
			resourceId = getResources().getIdentifier("button_back","drawable", getPackageName());
			if(resourceId > 0){				
				Drawable drawable = getResources().getDrawable(resourceId);
				btn_back.setImageDrawable(drawable);
			}
			btn_back.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
                    // The screen is closed first, and then the keyboard is hidden with the clicked
                    // view's window token. The SDK check holds on API level 3 and above.
                    finish();
                    InputMethodManager imm = (InputMethodManager)HelpContentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
  				    if(android.os.Build.VERSION.SDK_INT >= 3){
					    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  //隐藏键盘
				    }
				}
			});
		}
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index bits before the action is compared.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:{
				InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(android.os.Build.VERSION.SDK_INT >= 3){
					// Every view in the window has the same window token, so the back button's
					// token is enough to hide the keyboard.
					imm.hideSoftInputFromWindow(btn_back.getWindowToken(), 0);  //隐藏键盘
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Each row is a two-string list, with the question at index 0 and the answer at index 1. Fold
	 * state lives in expanded, keyed by row position; a position that was never stored reads as
	 * false, which means folded.
	 */
	class HelpAdapter  extends BaseAdapter{
		private final LayoutInflater mInflater; 
		private final SparseBooleanArray expanded = new SparseBooleanArray();
		private Context context;
		
		public HelpAdapter(Context context){
			this.context = context;
			mInflater= LayoutInflater.from(context);;								
			// The same question and answer pairs as the help center's.
			HelpDataManager.getInstance(context).loadHelpItems(context);
			items = new ArrayList<ArrayList<String>>();
			// Rows follow the order of helpItems, and each one is a fresh two-element list.
			for (HelpQuestion question : HelpDataManager.getInstance(context).helpItems) {
				ArrayList<String> item = new ArrayList<String>();
				item.add(question.getQuestion());
				item.add(question.getAnswer());
				items.add(item);
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View res = convertView;
			// A new row is inflated only when none is being recycled. A recycled row keeps its old
			// text and listener until they are overwritten below.
			if(convertView == null){
				int layoutId = context.getResources().getIdentifier("ly_helpcontent_item", "layout", context.getPackageName());
			    res = mInflater.inflate(layoutId,null);			    	
			}
			TextView  title = null;
			TextView  content = null;
			resourceId = context.getResources().getIdentifier("tx_question", "id", context.getPackageName());
			if (resourceId > 0) {
				title = (TextView)res.findViewById(resourceId); 
				title.setTypeface(ResourceHelper.getTypeface(context));
				title.setText(items.get(position).get(0));
			}
			resourceId = context.getResources().getIdentifier("tx_ask", "id", context.getPackageName());
			if (resourceId > 0) {
				content = (TextView)res.findViewById(resourceId);
				content.setTypeface(ResourceHelper.getTypeface(context));
				content.setText(items.get(position).get(1));				
			}
			
			// without an answer view the question view is toggled instead
			final TextView finalContent = content != null ? content : title;
			resourceId = context.getResources().getIdentifier("iv_fold", "id",context.getPackageName());
			if(resourceId > 0){				
				final ImageView ivArrow = (ImageView)res.findViewById(resourceId);
				resourceId = getResources().getIdentifier("dr_fold_arrow","drawable", context.getPackageName());
				if(resourceId != 0){
					Drawable arrowDrawable = getResources().getDrawable(resourceId);
					ivArrow.setImageDrawable(arrowDrawable);
					// Restores the stored state for this position. For example, position 3 after
					// being opened shows a selected arrow and a visible answer, even on a recycled
					// view last used by another position.
					ivArrow.setSelected(expanded.get(position));
					finalContent.setVisibility(expanded.get(position) ? View.VISIBLE : View.GONE);
					// The click target is the arrow's parent, so the whole container toggles. The
					// listener is replaced on each getView call, which ties it to this row's
					// current position and views.
					if(ivArrow.getParent() instanceof View){
						((View)ivArrow.getParent()).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(ivArrow.isSelected()){
									ivArrow.setSelected(false);
									expanded.put(position, false);
									finalContent.setVisibility(View.GONE);																	
								}else{
									ivArrow.setSelected(true);
									expanded.put(position, true);
									finalContent.setVisibility(View.VISIBLE);																	
								}
								// Setting the list's layout params again requests a new layout, so
								// the list is measured again as WRAP_CONTENT after the row changes
								// size.
								ViewGroup.LayoutParams params = lvListView.getLayoutParams();
								params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
								lvListView.setLayoutParams(params);
							}
						});
					}
				}
			}					
			return res;
		}
		
		
		
		ArrayList<ArrayList<String>>items;
		
	}
	
}
