/*
 * Builds a themed dialog from resources looked up by name in the app's own package at run time, so
 * the style, layout, drawables and view ids must exist under those names. The Builder only records
 * values. create() inflates the layout, sets backgrounds on the optional sections, fills or hides
 * each button, puts in the message and the check box, and returns the dialog without showing it.
 */
package com.galtenor.kxqp.platforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Setters return the builder for chaining. Nothing is built until create(), and each call to
	 * create() inflates a fresh layout.
	 */
	public static class Builder {
		private String title;
		private String message;
		private String positiveText;
		private String neutralText;
		private String negativeText;
		private View contentView;
		private String checkBoxText;
		private boolean checkBoxChecked;
		private OnClickListener positiveListener;
		private OnClickListener negativeListener;
		private OnClickListener neutralListener;
		private CompoundButton.OnCheckedChangeListener checkBoxListener;
		/**
		 * Holds the check box from the most recent create() call that had check box text.
		 */
		private CheckBox checkBox;
		private Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {

			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveText, OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

		public Builder setCheckBox(String checkBoxText, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
			this.checkBoxText = checkBoxText;
			this.checkBoxChecked = checked;
			this.checkBoxListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeText, OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			String pkgName = context.getPackageName();
			// The theme is resolved by its style name; getIdentifier yields 0 when no resource has
			// that name.
			final CustomDialog dialog = new CustomDialog(context, context.getResources()
					.getIdentifier("Dialog", "style", pkgName));
			// Inflated without a parent, so the layout takes the FILL_PARENT width and
			// WRAP_CONTENT height passed to addContentView below.
			View layout = inflater.inflate(
					context.getResources().getIdentifier("dialog", "layout", pkgName), null);
			dialog.addContentView(
					layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			int dialogHeaderLay = context.getResources().getIdentifier("dialog_layout_header", "id", pkgName);
			// Section backgrounds are optional: an unknown id name resolves to 0, and the > 0 test
			// then skips that section.
			if (dialogHeaderLay > 0) {
				((LinearLayout) layout.findViewById(dialogHeaderLay))
						.setBackgroundDrawable(context.getResources()
								.getDrawable(context.getResources().getIdentifier("header", "drawable", pkgName)));
			}
			int dialogContentLay = context.getResources().getIdentifier("dialog_layout_content", "id", pkgName);
			if (dialogContentLay > 0) {
				((LinearLayout) layout.findViewById(dialogContentLay))
						.setBackgroundDrawable(context.getResources()
								.getDrawable(context.getResources().getIdentifier("center", "drawable", pkgName)));
			}
			int dialogCheckBoxLay = context.getResources().getIdentifier("check_box_layout", "id", pkgName);
			if (dialogCheckBoxLay > 0) {
				((LinearLayout) layout.findViewById(dialogCheckBoxLay))
						.setBackgroundDrawable(context.getResources()
								.getDrawable(context.getResources().getIdentifier("down_center", "drawable", pkgName)));
			}
			int dialogFooterLay = context.getResources().getIdentifier("dialog_layout_footer", "id", pkgName);
			if (dialogFooterLay > 0) {
				((LinearLayout) layout.findViewById(dialogFooterLay))
						.setBackgroundDrawable(context.getResources()
								.getDrawable(context.getResources().getIdentifier("footer", "drawable", pkgName)));
			}
			((TextView) layout.findViewById(context.getResources().getIdentifier("title", "id", pkgName))).setText(title);

			int positiveId = context.getResources().getIdentifier("positiveButton", "id", pkgName);
			// A button with null text is hidden with GONE. A button with text but no listener is
			// shown, and clicking it does nothing.
			if (positiveText != null) {
				((Button) layout.findViewById(positiveId)).setText(positiveText);
				if (positiveListener != null) {
					((Button) layout.findViewById(positiveId))
							.setOnClickListener(new View.OnClickListener() {
								// The click is passed on with the dialog and BUTTON_POSITIVE.
								// Nothing here dismisses the dialog, so the listener must do that
								// if it is needed.
								public void onClick(View v) {
									positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				layout.findViewById(positiveId).setVisibility(View.GONE);
			}

			int negativeId = context.getResources().getIdentifier(
					"negativeButton", "id", pkgName);
			if (negativeText != null) {
				((Button) layout.findViewById(negativeId)).setText(negativeText);
				if (negativeListener != null) {
					((Button) layout.findViewById(negativeId))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				layout.findViewById(negativeId)
						.setVisibility(View.GONE);
			}

			int neutralId = context.getResources().getIdentifier(
					"neutralButton", "id", pkgName);
			// Follows the same rules as the positive button, reporting BUTTON_NEUTRAL.
			if (neutralText != null) {
				((Button) layout.findViewById(neutralId)).setText(neutralText);
				if (neutralListener != null) {
					((Button) layout.findViewById(neutralId))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
								}
							});
				}
			} else {
				layout.findViewById(neutralId).setVisibility(View.GONE);
			}

			// A message takes precedence over a custom content view. The content view replaces
			// every child of the content section only when the message is null.
			if (message != null) {
				((TextView) layout.findViewById(context.getResources().getIdentifier("message", "id", pkgName)))
						.setText(message);
			} else if (contentView != null) {
				int id = context.getResources().getIdentifier("dialog_layout_content", "id", pkgName);
				((LinearLayout) layout.findViewById(id)).removeAllViews();
				((LinearLayout) layout.findViewById(id)).addView(contentView,
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			// Without check box text, the check box row keeps the visibility set in the layout.
			if (checkBoxText != null) {
				layout.findViewById(context.getResources().getIdentifier("check_box_layout", "id", pkgName))
						.setVisibility(View.VISIBLE);
				checkBox = ((CheckBox) layout.findViewById(context.getResources().getIdentifier("check_box", "id", pkgName)));
				checkBox.setButtonDrawable(context.getResources().getDrawable(
						context.getResources().getIdentifier("check_box_bg", "drawable", pkgName)));
				// The listener is attached before setChecked, so it runs for the initial state
				// whenever that call changes the box.
				if (checkBoxListener != null) {
					checkBox.setOnCheckedChangeListener(checkBoxListener);
				}
				checkBox.setChecked(checkBoxChecked);
			}
			dialog.setContentView(layout);
			// Returned unshown; the caller must call show().
			return dialog;
		}
	}
}
