// Stand-in for the AppsFlyer SDK (com.appsflyer, 4.x API), which no package registry serves:
// the conversion-data callback interface that sdk/Appsflyer registers.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
