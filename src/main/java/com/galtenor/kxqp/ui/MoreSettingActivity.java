/*
 * A settings screen with a back button and one toggle stored under the key is_on. initViews tags
 * the back button 0 and the toggle 1. onClick acts on that tag after dropping any tap that comes
 * within 300 ms of the previous one. When the toggle's state has changed by onStop, the screen
 * sends a switch broadcast and records an analytics event.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtenor.kxqp.sdk.AppsflyerTracker;
import com.galtenor.kxqp.swipe.permission.ResourceHelper;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.ui.view.MyToggleButton;

import java.util.HashMap;
import java.util.Map;

public class MoreSettingActivity extends FragmentActivity implements View.OnClickListener{
    private Context context;
    private long[] clickTimes = new long[2];//0代表上次点击时间，1代表最后一次点击时间

    private RelativeLayout privateSetting;
    private MyToggleButton toggleButton;
    private ImageView backButton;
    private int initialState;

    private int slideInAnim;
    private int slideOutAnim;

    private View findViewByName(String str) {
        return findViewById(ResourceHelper.getIdRes(context, str));
    }

    /**
     * Tags the view with its index for onClick. If the view is missing, the result is null and no
     * tag is set.
     */
    private View findTaggedViewByName(String str, int index) {
        View view = findViewById(ResourceHelper.getIdRes(context, str));
        if (view != null) {
            view.setTag(index);
        }
        return view;
    }
    
    private void setupViews() {
    }
	    
    private void initViews(View rootView) {
        context = this;
        privateSetting = (RelativeLayout) this.findViewByName("set_private");
        toggleButton = (MyToggleButton) this.findTaggedViewByName("private_toggle", 1);
        toggleButton.setOnClickListener(this);
        toggleButton.setSpKey("is_on");
        // Read once at creation, so onStop compares the current state against it.
        initialState = MembershipManager.getInstance().isToggleOn(context);
        slideInAnim = getResources().getIdentifier("slide_left_in", "anim", getPackageName());
        slideOutAnim = getResources().getIdentifier("slide_left_out", "anim", getPackageName());
        backButton = (ImageView) this.findTaggedViewByName("more_setting_iv_back", 0);
        backButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Every click moves the timestamps along, including ignored ones, so a burst of fast taps
        // stays ignored. Example: taps at 1000 and 1200 ms are 200 ms apart, so the second is
        // dropped. The very first tap is compared with 0 and always passes.
        clickTimes[0] = clickTimes[1];
        clickTimes[1] = System.currentTimeMillis();
        if (clickTimes[1] - clickTimes[0] < 300) {
            return;
        }
        // Depends on the tag set by findTaggedViewByName, whose string form is read back as 0 or
        // 1.
        switch (Integer.valueOf(view.getTag().toString()).intValue()) {
	        case 0:
	            this.finish();
	            return;
	        case 1:
	            this.toggleButton.toggle();
	            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = ResourceHelper.inflateLayout(this, "activity_more_setting");
        setContentView(rootView);
        initViews(rootView);
        setupViews();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The state is reported only if it changed and the toggle's saved state is not -1. The
        // event's is_on value is true exactly when the state at startup was 0.
        if (toggleButton != null && toggleButton.getSavedState() != -1) {
            if (initialState != MembershipManager.getInstance().isToggleOn(this)) {
                Intent intent = new Intent(context.getPackageName() + ".action.switch.button");
                intent.putExtra("behavior", 3);
                context.sendBroadcast(intent);
                Map<String, Object> map = new HashMap<>();
                map.put("is_on", initialState == 0);
        		AppsflyerTracker.trackEventWithParams(this, "set_secret_zone", map);
            }
        }
    }
}
