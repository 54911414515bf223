package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.permission.ResourceHelper;

/**
 * The VIP features page, shown to a user without VIP who opens a VIP feature. Extra "entrance":
 * the feature that led here (3 the app lock, 4 the private space, none another feature), whose
 * text it shows. "Get VIP" opens the purchase page.
 */
public class AdvFeaturesNavActivity extends Activity implements View.OnClickListener {
    private View getVipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayout(this, "activity_adv_features_nav"));
        // entrance defaults to 0 when absent, so the lookup reads adv_feature_0.
        String feature = ResourceHelper.getString(this, "adv_feature_" + getIntent().getIntExtra("entrance", 0));
        // An entrance with no matching string, e.g. 7, falls back to the text of adv_feature_0.
        if (feature == null) {
            feature = ResourceHelper.getString(this, "adv_feature_0");
        }
        ((TextView) findViewById(ResourceHelper.getId(this, "tv_adv_feature"))).setText(feature);
        findViewById(ResourceHelper.getId(this, "iv_back")).setOnClickListener(this);
        getVipButton = findViewById(ResourceHelper.getId(this, "bt_get_vip"));
        getVipButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other click, including the back arrow, closes the page. After "Get VIP" this page
        // stays underneath the purchase page.
        if (v == getVipButton) {
            startActivity(new Intent(this, PayNavActivity.class));
        } else {
            finish();
        }
    }
}
