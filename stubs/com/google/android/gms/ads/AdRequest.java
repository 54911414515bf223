/* Stand-in for Google Mobile Ads (see MobileAds): an ad request. */
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    /** Every device of this stand-in serves test ads. */
    public boolean isTestDevice(Context context) {
        // This is always true in this stub; the SDK says true only for registered test devices.
        return true;
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
