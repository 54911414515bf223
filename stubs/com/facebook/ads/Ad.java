/* Stand-in for Facebook Audience Network (see AudienceNetworkAds): any ad. */
package com.facebook.ads;

public interface Ad {
    void destroy();
}
