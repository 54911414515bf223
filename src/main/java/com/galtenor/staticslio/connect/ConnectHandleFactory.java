/*
 * Hands out a new DefaultConnectHandle for the given context on each call.
 */
package com.galtenor.staticslio.connect;

import android.content.Context;

public class ConnectHandleFactory {
    public static BaseConnectHandle create(Context context) {
        return new DefaultConnectHandle(context);
    }
}
