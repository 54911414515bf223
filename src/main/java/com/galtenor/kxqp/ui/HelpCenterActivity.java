/*
 * Shows a help list of question-and-answer rows loaded through HelpDataManager, where tapping a
 * row toggles its answer open or folded. The adapter holds the same list object the manager
 * exposes. Each item's selected flag is therefore both the stored state and what getView renders.
 * After a toggle, the tapped row is moved to where the first visible row sat, so it stays in view
 * as it grows or shrinks.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class HelpCenterActivity extends Activity {
	private ListView helpList;
	private List<HelpQuestion> helpItems;
	private HelpItemAdapter adapter;
	private ImageButton backButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getResources().getIdentifier("ly_helpcontent", "layout", getPackageName()));
		helpList = (ListView)findViewById(getResources().getIdentifier("lv_help", "id", getPackageName()));
		
		// Items are loaded before the list field is read, so the adapter receives the loaded list.
		HelpDataManager.getInstance(this).loadHelpItems(this);	
		helpItems = HelpDataManager.getInstance(this).helpItems;
		adapter = new HelpItemAdapter(this, helpItems);
		helpList.setAdapter(adapter);
		
		helpList.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HelpQuestion item = adapter.getItemAt(position);
				// Flips only the tapped item; other open rows stay open, and the redraw comes from
				// notifyDataSetChanged.
				item.setSelected(!item.isSelected());
				adapter.notifyDataSetChanged();
				View v = helpList.getChildAt(0);
				// Uses the first visible child's offset, or 0 when the list has no children. For
				// example, a first row scrolled 20 px up gives -20, and the tapped row is placed
				// at that same offset.
				int top = (v == null) ? 0 : v.getTop();
				helpList.setSelectionFromTop(position, top);
			}
		});
		
		int id = getResources().getIdentifier("ib_back", "id", getPackageName());
		// The back button is wired only when its id resolves, and its icon is replaced only when
		// the drawable resolves.
		if(id>0){
			backButton = (ImageButton)findViewById(id);
			id = getResources().getIdentifier("button_back", "drawable", getPackageName());
			if (id > 0) {
				Drawable drawable = getResources().getDrawable(id);
				backButton.setImageDrawable(drawable);
			}
			backButton.setOnClickListener
			(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}							
				}
			});			
		}
		
	}
	
	/**
	 * Turns the help list into rows, using the position as the id and caching a ViewHolder in each
	 * row's tag so views are not looked up again.
	 */
	class HelpItemAdapter extends BaseAdapter {
		private Context context;
		private List<HelpQuestion> items;

		public HelpQuestion getItemAt(int position) {
			return items.get(position);
		}
		
		public HelpItemAdapter(Context context, List<HelpQuestion> items) {
			this.context = context;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return getItemAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;			
			// A new row is inflated only when no view is recycled; a recycled row reuses the
			// holder stored in its tag.
			if (convertView == null) {
				int id = context.getResources().getIdentifier("ly_helpcontent_item", "layout",
				        context.getPackageName());
				convertView = LayoutInflater.from(context)
						.inflate(id, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}			
			HelpQuestion item = getItemAt(position);
			System.out.println(item.isSelected());
			holder.questionView.setText(item.getQuestion());
			holder.askView.setText(item.getAnswer());			
			// Selected rows show the answer and the open arrow; others hide it and show the fold
			// arrow. Both branches set every field, so a recycled row never keeps an earlier row's
			// state.
			if (item.isSelected()) {
				holder.askView.setVisibility(View.VISIBLE);
				int v = context.getResources().getIdentifier("arrow_open", "drawable", context.getPackageName());				
				// This getResources belongs to the enclosing activity, reachable because the
				// adapter is an inner class.
				Drawable drawable = getResources().getDrawable(v);
				holder.foldIcon.setImageDrawable(drawable);
			} else {
				holder.askView.setVisibility(View.GONE);
				int v = context.getResources().getIdentifier("arrow_fold", "drawable", context.getPackageName());				
                Drawable drawable = getResources().getDrawable(v);
				holder.foldIcon.setImageDrawable(drawable);
			}
			return convertView;
		}
		
		/**
		 * Holds the question, answer and arrow views, found once by resource name when the row is
		 * inflated.
		 */
		private final class ViewHolder {			
			TextView questionView;
			TextView askView;
			ImageView foldIcon;
			
			public ViewHolder(View view) {
				questionView = (TextView) view.findViewById(context.getResources()
						.getIdentifier( "tx_question", "id",
								context.getPackageName()));
				askView = (TextView) view.findViewById(context.getResources()
						.getIdentifier("tx_ask", "id",
								context.getPackageName()));
				foldIcon = (ImageView) view.findViewById(context.getResources()
						.getIdentifier("iv_fold", "id",
								context.getPackageName()));
			}

		}
	}
	
}
