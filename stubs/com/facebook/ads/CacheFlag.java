/* Stand-in for Facebook Audience Network (see AudienceNetworkAds): what a load caches. */
package com.facebook.ads;

public enum CacheFlag {
    IMAGE
}
