package com.galtenor.kxqp.swipe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.InitialData;

/**
 * The folder settings screen (action show_fold): one switch per cloned app through
 * FolderAdapter. Turning a switch off first asks on maskView, whose buttons the adapter answers;
 * the list (lockView) is disabled meanwhile. The list is refreshed when the usage-access settings
 * that the adapter opens (request 314) return.
 */
public class FoldActivity extends Activity {
    public View maskView;
    public View lockView;
    private FolderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayout(this, "ly_fold"));
        maskView = findViewById(ResourceHelper.getViewId(this, "rl_mask"));
        ListView listView = (ListView) findViewById(ResourceHelper.getViewId(this, "lv_fold"));
        // The list is the view kept disabled while maskView asks.
        lockView = listView;
        adapter = new FolderAdapter(this, InitialData.getActivityInstance(this).getAllAppList(), this);
        listView.setAdapter(adapter);
        // The adapter takes the mask's buttons as well, since it knows which switch is being
        // turned off.
        findViewById(ResourceHelper.getViewId(this, "bt_sure")).setOnClickListener(adapter);
        findViewById(ResourceHelper.getViewId(this, "bt_cancel")).setOnClickListener(adapter);
        findViewById(ResourceHelper.getViewId(this, "ib_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; the list is redrawn however the settings screen was left.
        if (requestCode == 314) {
            adapter.notifyDataSetChanged();
        }
    }
}
