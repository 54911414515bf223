/* Stand-in for Facebook Audience Network (see AudienceNetworkAds): the "AdChoices" mark of an ad. */
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

public class AdChoicesView extends TextView {
    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
        setText("AdChoices");
    }
}
