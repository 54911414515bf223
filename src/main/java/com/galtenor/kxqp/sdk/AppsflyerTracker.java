/*
 * Sends analytics events to a static trackEvent(Context, String, Map) method on a class that is
 * loaded by name at runtime through ReflectUtil, so no compile-time reference to that class is
 * needed; trackEvent forwards with a null parameter map.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.util.ReflectUtil;

import java.util.Map;

public class AppsflyerTracker {
    /**
     * 功能描述 : Wrapper for tracking event.
     *
     * @param eventName
     */
    public static void trackEvent(Context context, String eventName) {
        trackEventWithParams(context, eventName, null);
    }

    /**
     * 功能描述 : Wrapper for tracking event.
     *
     * @param eventName
     */
    public static void trackEventWithParams(Context context, String eventName, Map<String, Object> eventValue) {
        Log.d("AppsflyerUseByReflect", "trackEvent: ");
        // The shared loader is taken from the first caller's context only while it is still unset.
        if (ReflectUtil.classLoader == null) {
            ReflectUtil.classLoader = context.getClassLoader();
        }
        try {
            Class<?> appsflyerClass = ReflectUtil.loadClass("com.galtenor.kxqp.sdk.Appsflyer");
            ReflectUtil.invokeStaticMethodWithArgs(new Class[]{
                    Context.class, String.class, Map.class}
                    , new Object[]{context, eventName, eventValue},
                    "trackEvent", appsflyerClass);
        } catch (Exception e) {
            // Exceptions from loading or invoking are printed and swallowed, so the caller sees
            // none.
            e.printStackTrace();
        }
    }
}
