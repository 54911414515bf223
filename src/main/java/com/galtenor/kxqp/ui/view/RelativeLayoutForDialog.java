/*
 * Root layout of a dialog offering four choices (photo, edit, game, calendar), a back button and a
 * name field. Child views are looked up by name on the first dispatchDraw, and each clickable one
 * is tagged "1" to "6" so onClick can dispatch on the tag. The choices act like radio buttons:
 * selecting one hides the other check marks, and tapping the selected one clears it.
 * getSelectedTag reports the visible check mark, and the back button dismisses the Dialog passed
 * to setDialog.
 */
package com.galtenor.kxqp.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Title: RelativeLayoutForDialog
 * <p>
 * Description: 	Dialog的父布局视图
 * </p>
 */
public class RelativeLayoutForDialog extends RelativeLayout implements View.OnClickListener {
    private Context context;

    //四个点击区域
    private RelativeLayout photoLayout;
    private RelativeLayout editLayout;
    private RelativeLayout gameLayout;
    private RelativeLayout calendarLayout;
    //四个点击区域勾
    private ImageView photoCheck;
    private ImageView editCheck;
    private ImageView gameCheck;
    private ImageView calendarCheck;
    //返回按钮
    private ImageView backImage;
    //包名
    private String packageName;
    //dialog
    private Dialog dialog = null;
    //包含所有控件
    private RelativeLayout allViewLayout;
    //名称输入框
    private EditText nameEdit;
    /**
     * Makes bindViews do its lookups once, on the first draw.
     */
    private boolean viewsBound = false;

    public RelativeLayoutForDialog(Context context) {
        this(context, null);
    }

    public RelativeLayoutForDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeLayoutForDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        packageName = context.getPackageName();
    }

    /**
     * Returns null when no view with that id name exists under this layout.
     */
    private View findViewByName(String viewName) {
        int res = context.getResources().getIdentifier(viewName, "id", packageName);
        View v = this.findViewById(res);
        return v;
    }

    private View findTaggedView(String viewName, String tag) {
        View v = findViewByName(viewName);
        // The tag is the string onClick parses with Integer.valueOf, so it must be numeric.
        v.setTag(tag);
        v.setOnClickListener(this);
        return v;
    }

    //绑定关键的点击的id
    private void bindViews() {
        // Because this runs from dispatchDraw, the fields stay null until the layout has drawn
        // once. getSelectedTag and hideAllChecks throw NullPointerException if called before that.
        if (!viewsBound) {
            viewsBound = true;
            photoLayout = (RelativeLayout) findTaggedView("dialog_photo_lay", "1");
            editLayout = (RelativeLayout) findTaggedView("dialog_edit_lay", "2");
            gameLayout = (RelativeLayout) findTaggedView("dialog_game_lay", "3");
            calendarLayout = (RelativeLayout) findTaggedView("dialog_calendar_lay", "4");
            backImage = (ImageView) findTaggedView("dialog_image_back", "5");
            nameEdit = (EditText) findTaggedView("pop_name_edit", "6");// edittext point 6
            allViewLayout = (RelativeLayout) findViewByName("all_view_relative");
            photoCheck = (ImageView) findViewByName("dialog_photo_check");
            editCheck = (ImageView) findViewByName("dialog_edit_check");
            gameCheck = (ImageView) findViewByName("dialog_game_check");
            calendarCheck = (ImageView) findViewByName("dialog_calendar_check");
        }
    }


    /**
     * //得到被点击的一项
     *
     * @return
     */
    public String getSelectedTag() {
        // Checks in the fixed order photo, edit, game, calendar. Returns the key of the first
        // visible check mark, or null when none is visible.
        String result = null;
        if (photoCheck.getVisibility() == View.VISIBLE) {
            result = "custom_photo";
        } else if (editCheck.getVisibility() == View.VISIBLE) {
            result = "custom_edit";
        } else if (gameCheck.getVisibility() == View.VISIBLE) {
            result = "custom_game";
        } else if (calendarCheck.getVisibility() == View.VISIBLE) {
            result = "custom_calendar";
        }
        return result;
    }

    //隐藏所有被点击的一项
    public void hideAllChecks() {
        // Called before a new check mark is shown, so at most one is visible after a click.
        calendarCheck.setVisibility(View.GONE);
        gameCheck.setVisibility(View.GONE);
        editCheck.setVisibility(View.GONE);
        photoCheck.setVisibility(View.GONE);
    }

    //隐藏Dialog
    public void dismissDialog() {

        // Does nothing when no dialog was set or it is not showing. After dismissing, the
        // reference is dropped, so repeat calls do nothing until setDialog is called again.
        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();

            dialog = null;

        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // During inflation the constructor runs before the children are added, so the lookups wait
        // until the first draw.
        bindViews();
    }

    @Override
    public void onClick(View v) {

        // This class registers itself only on views bound by findTaggedView, whose tags are "1" to
        // "6".
        int id = Integer.valueOf(v.getTag().toString());
        switch (id) {
            case 1:// photo选项
                // Example: with the game mark shown, tapping photo hides every mark and shows
                // photo's; tapping photo again hides it, leaving nothing selected.
                if (photoCheck.getVisibility() != VISIBLE) {
                    hideAllChecks();
                    photoCheck.setVisibility(VISIBLE);
                } else {
                    photoCheck.setVisibility(GONE);
                }
                break;
            case 2:// edit选项
                if (editCheck.getVisibility() != VISIBLE) {
                    hideAllChecks();
                    editCheck.setVisibility(VISIBLE);
                } else {
                    editCheck.setVisibility(GONE);
                }
                break;
            case 3:// game选项
                if (gameCheck.getVisibility() != VISIBLE) {
                    hideAllChecks();
                    gameCheck.setVisibility(VISIBLE);
                } else {
                    gameCheck.setVisibility(GONE);
                }
                break;

            case 4:// calendar选项
                if (calendarCheck.getVisibility() != VISIBLE) {
                    hideAllChecks();
                    calendarCheck.setVisibility(VISIBLE);
                } else {
                    calendarCheck.setVisibility(GONE);
                }
                break;
            case 5:// 返回按钮，关闭dialog
                dismissDialog();
                break;
            case 6:// edittext point 6
                // Tapping the name field stops centering the whole content in the parent and
                // centers it only horizontally. Before Jelly Bean MR1, removeRule is not
                // available, so CENTER_IN_PARENT stays in place.
                LayoutParams all = (LayoutParams) allViewLayout.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    all.removeRule(RelativeLayout.CENTER_IN_PARENT);
                }
                all.addRule(RelativeLayout.CENTER_HORIZONTAL, getId());
                break;
        }

    }

    /**
     * Required for the back button: without it, dismissDialog does nothing.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }
}
