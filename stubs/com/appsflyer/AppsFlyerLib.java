// Stand-in for the AppsFlyer SDK (com.appsflyer, 4.x API), which no package registry serves.
// It sends nothing: it keeps the settings and the events it is given, in call order.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    /** One tracked event: its name and a copy of its values. */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public String devKey;
    public AppsFlyerConversionListener conversionListener;
    public boolean tracking;
    public final Map<String, Boolean> settings = Collections.synchronizedMap(new HashMap<String, Boolean>());
    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean debug) {
        settings.put("debugLog", debug);
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    /**
     * Only sets the flag; the real SDK starts reporting sessions here.
     */
    public void startTracking(Application application) {
        tracking = true;
    }

    public void enableLocationCollection(boolean enable) {
        settings.put("locationCollection", enable);
    }

    public void setCollectAndroidID(boolean collect) {
        settings.put("collectAndroidId", collect);
    }

    public void setCollectIMEI(boolean collect) {
        settings.put("collectImei", collect);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Event(eventName, eventValues == null ? null
                : new HashMap<String, Object>(eventValues)));
    }
}
