/*
 * Vertical container showing one row per numbered app slot. Each row is a RelativeLayout holding a
 * separator line, a three-column CustomGridView, an icon and a number label. The row children and
 * the parallel gridViews list are both kept sorted by an integer tag, and that tag is the slot
 * index passed to createList to fetch the slot's apps. initViews builds rows for non-empty slots
 * and addGridView adds empty ones, while the refresh and remove methods reload rows or drop rows
 * whose grid is empty, sharing removedCount to offset indices as the list shrinks.
 */
package com.galtenor.kxqp.ui.multiple;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.cloneapp.PlatSdk;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.common.StyleUtils;
import com.galtenor.kxqp.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 动态添加或删除gridview.
 * 每个gridView的上面都放一行分隔线,一条折痕图标和行号
 * 增加gridview布局时,要按tag的顺序插进入, 删除则无所谓
 */
public class GridviewContainerLayout extends LinearLayout implements IndexCallback {
    private static final AtomicInteger nextViewId = new AtomicInteger(1);
    /**
     * Rows removed in the current pass. Callers reset it to 0 and index with i - removedCount, so
     * a loop still visits every row after earlier ones are removed.
     */
    private int removedCount;
    /**
     * Grids in ascending tag order, one per row child; must stay in step with the children of this
     * layout.
     */
    private List<CustomGridView> gridViews;
    /**
     * Bottom value above which a layout change sets needScrollToAddPosition; it stays 0 if parsing
     * fails.
     */
    private int threshold = 0;
    private SharedPreferences sharedPrefs;
    private String packageName;
    private Context context;
    private boolean needScrollToAddPosition = false;

    public GridviewContainerLayout(Context context) {
        this(context, null);
    }

    public GridviewContainerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridviewContainerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        packageName = context.getPackageName();
        sharedPrefs = context.getSharedPreferences("lyl_gridView_num",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        gridViews = new ArrayList<CustomGridView>();
        String screenSize = "";
        try {
            // Takes the second comma-separated field of the screen size string. A missing field or
            // a non-number is caught and logged, leaving threshold at 0.
            screenSize = DensityUtil.getScreenSizeString(context).split(",")[1];
            threshold = Integer.parseInt(screenSize);
        } catch (Exception e) {
            logDebug("e" + e);
        }
        // Rows are built only when the view starts visible or invisible, so a layout inflated as
        // GONE starts with no rows.
        if (getVisibility() != View.GONE) {
            initViews();
        }
    }

    /**
     * Inserts the row before the first child whose tag is greater, so equal tags go after existing
     * ones. Example: children tagged 1, 3, 5 and a new tag 4 give index 2, placing the row between
     * 3 and 5. Every child must carry an integer tag; otherwise the exception is logged and the
     * row is not added.
     */
    private void insertLayout(RelativeLayout layout, LinearLayout.LayoutParams layoutParams) {
        try {
            // 按tag的数字顺序插入布局
            int index = 0;
            int viewTag = Integer.valueOf(layout.getTag().toString());
            for (int i = 0; i < getChildCount(); i++) {
                int v = Integer.valueOf(getChildAt(i).getTag().toString());
                if (v <= viewTag) {
                    index++;
                } else {
                    break;
                }
            }
            addView(layout, index, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(" initView " + " e:" + e);
        }
    }

    private void logDebug(Object msg) {
        Log.d("lyl", "GridviewContainerLayout:" + msg);
    }

    /**
     * 判断是否需要滚动到底部
     */
    private boolean isScrollNeeded(ViewGroup v, int top, int bottom, int oldBottom) {
        // Only the bottom edge is used: the result is true when the bottom moved and now lies past
        // threshold. v and top are ignored.
        return (bottom != oldBottom && bottom > threshold);
    }

    /**
     * Uses the same counting rule as insertLayout, so the order of gridViews matches the order of
     * the rows.
     */
    private void insertGridView(CustomGridView gridView) {
        try {
            // 按tag的数字顺序插入布局
            int index = 0;
            int viewTag = Integer.valueOf(gridView.getTag().toString());
            for (int i = 0; i < gridViews.size(); i++) {
                int v = Integer.valueOf(gridViews.get(i).getTag().toString());
                if (v <= viewTag) {
                    index++;
                } else {
                    break;
                }
            }
            gridViews.add(index, gridView);
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(" initView " + " e:" + e);
        }
    }

    /**
     * Lock-free increment: when compareAndSet loses a race, the loop rereads and retries. It
     * returns the value before the increment. When the next value would pass 0x00FFFFFF it wraps
     * to 1, so after 0x00FFFFFF is returned the next id is 1.
     */
    public static int nextId() {
        for (; ; ) {
            final int result = nextViewId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            /*
             * aapt-generated IDs have the high byte nonzero; clamp to the range
             * under that.
             */
            if (nextViewId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * 为每个有应用的序号创建一行GridView, 然后刷新数据并移除空的行.
     */
    private void initViews() {
        try {
            logDebug("initview....." + getMaxGridViewNum());
            for (int i = 0; i < getMaxGridViewNum(); i++) {
                //过滤掉没有用的布局
                List<GaltenorAppInfo> mList = createList(i + 1);
                if (mList != null && mList.size() > 0) {
                    addGridRow(i + 1);
                }

            }
            logDebug("initview1....." + gridViews.size());
            int size = gridViews.size();
            removedCount = 0;
            for (int i = 0; i < size; i++) {
                // removeEmptyGridView shrinks gridViews and increments removedCount, so
                // subtracting it keeps pointing at the next unvisited grid.
                CustomGridView cv = gridViews.get(i - removedCount);
                List<GaltenorAppInfo> datas = createList(Integer.parseInt(cv.getTag().toString()));
                cv.setList(datas);
                removeEmptyGridView(cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(" initView " + " e:" + e);
        }
    }

    /**
     * For indexes outside 1..getMaxGridViewNum() this returns a new empty list. In range it
     * returns whatever InitialData gives for that slot.
     */
    private List<GaltenorAppInfo> createList(int index) {
        List<GaltenorAppInfo> list = new ArrayList<GaltenorAppInfo>();
        logDebug("createList:" + index);
        if (index > 0 && index <= getMaxGridViewNum()) {
            list = InitialData.getInstance(context).getMergedAppList(-1, index);
        }

        return list;
    }

    /**
     * Builds one row with an 8 dp separator line on top, and places the grid, hat icon and label
     * below it through the line's generated id, so the id must be set before those rules are
     * added. The row and the grid both carry the slot tag.
     */
    private void addGridRow(final int tag) {
        RelativeLayout linearContentType = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 8));
        ImageView line = new ImageView(context);
        line.setBackgroundColor(StyleUtils.getColorByName(context, "priv_main_color_bg"));
        line.setLayoutParams(layoutParams);
        line.setId(newViewId());
        linearContentType.addView(line);
        RelativeLayout.LayoutParams gridViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        CustomGridView gridView = new CustomGridView(context);
        gridView.setNumColumns(3);
        // 让GridView重新获取焦点
        gridView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        int color = StyleUtils.getColorByName(context, "home_full_bg");
        gridView.setBackgroundColor(color);
        gridViewParam.addRule(RelativeLayout.BELOW, line.getId());
        gridViewParam.setMargins(0, DensityUtil.dpToPx(context, 3), 0, 0);
        gridView.setLayoutParams(gridViewParam);
        gridView.setTag(tag);
        linearContentType.addView(gridView);
        insertGridView(gridView);
        gridView.setListener(this);

        RelativeLayout.LayoutParams imagePar = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(context, 28),
                DensityUtil.dpToPx(context, 28));
        ImageView image = new ImageView(context);
        imagePar.addRule(RelativeLayout.BELOW, line.getId());
        int hatRes = context.getResources().getIdentifier("hat", "drawable", packageName);
        image.setImageDrawable(context.getResources().getDrawable(hatRes));
        image.setLayoutParams(imagePar);
        linearContentType.addView(image);

        RelativeLayout.LayoutParams textPar = new RelativeLayout.LayoutParams(-2, -2);
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(12f);
        // The label shows tag + 1, so the row with tag 1 is labelled 2.
        textView.setText("" + (tag + 1));
        textPar.addRule(RelativeLayout.BELOW, line.getId());
        textPar.setMargins(DensityUtil.dpToPx(context, 3), DensityUtil.dpToPx(context, 1), 0, 0);
        textView.setLayoutParams(textPar);
        linearContentType.addView(textView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearContentType.setTag(tag);
        linearContentType.setBackgroundDrawable(null);
        insertLayout(linearContentType, params);
    }

    /**
     * 遍历多开第2至N界面, 计算某个app被安装的实例数目
     */
    public int countAppInGrids(GaltenorAppInfo app) {
        // Counts slots, not copies: the inner loop stops at the first case-insensitive package
        // match. Example: a package present in slots 1 and 3 of 3 gives 2, even if slot 1 lists it
        // twice.
        String pkgname = app.getAppPackageName();
        int n = 0;
        for (int i = 0; i < getMaxGridViewNum(); i++) {
            List<GaltenorAppInfo> mList = createList(i + 1);
            if (mList != null && mList.size() > 0) {
                for (GaltenorAppInfo info : mList) {
                    if (pkgname.equalsIgnoreCase(info.getAppPackageName())) {
                        n++;
                        break;
                    }
                }
            }
        }
        return n;
    }

    /**
     * 刷新或删除界面
     *
     * @param isAdd true 代表重新加载数据并刷新, false 代表删除空界面
     * @return 返回删除界面的数量
     */
    public int refreshGridViews(boolean isAdd) {
        try {
            removedCount = 0;
            int size = gridViews.size();
            for (int i = 0; i < size; i++) {
                // With isAdd, refreshData reloads each row and drops it if its list is empty.
                // Without isAdd, removeGridViewAt drops rows whose grid has no items and refreshes
                // the rest. Example: if the first of three rows is removed, i = 1 then reads index
                // 0.
                if (isAdd == true) {
                    List<GaltenorAppInfo> mList = createList(Integer.parseInt(gridViews.get(i -
                            removedCount).getTag().toString()));
                    if (mList != null) {
                        refreshData(mList, i - removedCount);
                    }
                } else {
                    removeGridViewAt(i - removedCount);
                }
            }
            return removedCount;
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(" initView " + " e:" + e);
        }
        // Reached only after an exception; rows removed before it are not reported in the result.
        return 0;
    }

    @Override
    public void onIndexSelected(int index) {
        int count = getGridViewListSize();
        for (int i = 0; i < count; i++) {
            if (Integer.parseInt(gridViews.get(i).getTag().toString()) == index) {
                removeGridViewAt(i);
                break;
            }
        }
    }

    public boolean isNeedScrollToAddPosition() {
        return needScrollToAddPosition;
    }

    /**
     * 若GridView为空, 移除包含该GridView的布局, 否则刷新其适配器.
     *
     * @return 从列表中移除时返回true, 否则false.
     */
    public boolean removeEmptyGridView(CustomGridView cv) {
        if (cv == null || cv.getCount() != 0) {
            cv.refreshAdapter();
            return false;
        }
        // The grid's parent is its row layout, which is the child this container holds; removing
        // it takes the separator, icon and label along.
        View parent = (View) cv.getParent();
        if (parent == null) {
            return false;
        }
        removeView(parent);
        requestLayout();
        invalidate();
        // Returns right after remove, so the for-each does not keep iterating over the modified
        // list.
        for (GridView mGv : gridViews) {
            if (cv.equals(mGv)) {
                gridViews.remove(mGv);
                removedCount++;
                return true;
            }
        }
        return false;
    }

    /**
     * index is a position in gridViews, not a tag. A null or empty list removes the row,
     * increments removedCount and returns true. Otherwise the grid gets the new list, is
     * refreshed, and false is returned.
     */
    public boolean refreshData(List list, int index) {
        CustomGridView myGridView = gridViews.get(index);
        logDebug("refreshData  myGridView " + index + " : " + myGridView);
        if (myGridView == null) {
            return false;
        }
        if (list == null || list.size() == 0) {
            View parent = (View) myGridView.getParent();
            logDebug("refreshData  parent " + index + " : " + parent);
            if (parent == null) {
                return false;
            }
            removeView(parent);
            gridViews.remove(index);
            removedCount++;
            requestLayout();
            invalidate();
            return true;
        }
        logDebug("refreshData  list" + index + " : " + list + "    " + list.size());
        myGridView.setList(list);
        myGridView.refreshAdapter();
        return false;
    }

    /**
     * Uses View.generateViewId on API 18 and above and the local counter below that. A result of 0
     * is replaced with a value derived from Random.
     */
    public int newViewId() {
        int id = 0;
        if (Build.VERSION.SDK_INT > 17) {
            id = View.generateViewId();
        } else {
            id = this.nextId();
        }
        if (id == 0) {
            id = new Random().nextInt(1000) + 20 ^ 2;
        }

        return id;
    }

    /**
     * 在已有一格gridview上增加多格gridview.
     *
     * @param newColNum 需要增加的格子数
     */
    public void addGridView(int newColNum) {
        try {
            if (newColNum < 1) {
                newColNum = 1;
            }
            logDebug("addGridView......" + newColNum + "   max size:" + getMaxGridViewNum());
            int addNum = 0;
            // Candidate tags run from 1 to getMaxGridViewNum() + newColNum. When rows exist, a tag
            // gets a new row only if no grid has it and its slot has no apps. Example: with max 2,
            // rows 1 and 2, and newColNum 1, tag 3 is beyond max, so createList returns empty and
            // row 3 is added.
            for (int i = 0; i < getMaxGridViewNum() + newColNum; i++) {
                if(gridViews.size()!=0){
                    boolean hasGrid = false;
                    for (int j = 0; j < gridViews.size(); j++) {
                        if (Integer.parseInt(gridViews.get(j).getTag().toString()) == (i + 1)) {
                            hasGrid = true;
                            break;
                        }
                    }
                    if (!hasGrid) {
                        logDebug("addGridView3......" + gridViews.size() + "  ==  " + i);
                        List<GaltenorAppInfo> mList = createList(i + 1);
                        if ((mList == null || mList.size() == 0)) {
                            addGridRow(i + 1);
                            addNum++;
                        } else {
                            continue;
                        }
                        if(addNum==newColNum){
                            break;
                        }
                    }
                }else{
                    addGridRow(i + 1);
                    addNum++;
                    if(addNum==newColNum){
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取某个GridView对象
     */
    public CustomGridView getGridView(int index) {
        CustomGridView cv = null;
        try {
            cv = gridViews.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cv;
    }

    /**
     * 若某个gridview为空则删除其布局, 否则刷新其适配器.
     */
    public boolean removeGridViewAt(int index) {
        // Unlike getGridView, an out-of-range index throws here. Returns true only when the row
        // was removed.
        boolean noApp = false;
        CustomGridView cv = gridViews.get(index);
        if (cv != null && cv.getCount() == 0) {
            View parent = (View) cv.getParent();
            if (parent == null) {
                return noApp;
            }
            noApp = true;
            removeView(parent);
            gridViews.remove(index);
            removedCount++;
            requestLayout();
            invalidate();
        } else {
            gridViews.get(index).refreshAdapter();
        }
        return noApp;
    }


    public List<CustomGridView> getGridViewList() {
        return gridViews;
    }

    public int getGridViewListSize() {
        return gridViews.size();
    }

    public int getMaxGridViewNum() {
      // Reread on each call, so loops bounded by it follow changes made through PlatSdk.
      return PlatSdk.getCurrentIndex(context);
    }

    public int getNextUid() {
        // Returns the lowest slot in 1..max whose app list is empty, or max + 1 when every slot
        // has apps. Example: max 3 with slot 2 empty gives 2.
        int index = getMaxGridViewNum() + 1;
        for(int i = 0;i<getMaxGridViewNum();i++){
            List<GaltenorAppInfo> mList = createList(i+1);
            if (mList == null || mList.size() == 0) {
                index = i + 1;
                break;
            }
        }
        logDebug("getNextUid:"+index);
        return index;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 布局高度变化时标记需要滚动到新增位置
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isScrollNeeded((ViewGroup) v, top, bottom, oldBottom)) {
                    needScrollToAddPosition = true;
                }
            }
        });
    }

    public void setNeedScrollToAddPosition(boolean needScrollToAddPosition) {
        this.needScrollToAddPosition = needScrollToAddPosition;
    }
}
