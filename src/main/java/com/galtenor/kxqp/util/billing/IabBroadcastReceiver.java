/*
 * Lets billing code react to a broadcast by giving this receiver a callback; onReceive logs the
 * intent and invokes the callback, ignoring the intent's action and extras.
 */
package com.galtenor.kxqp.util.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Forwards every received broadcast to the registered listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface Listener{
        public void onReceived();
    }
    private final Listener listener;

    public IabBroadcastReceiver(Listener listener) {
        this.listener = listener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("IabBroadcastReceiver", "onReceive: "+intent);
        // With a null listener the receiver only logs.
        if(listener!=null){
            listener.onReceived();
        }
    }
}
