/*
 * Turns named call() requests into messages posted to a handler, so splash animation and toast
 * work runs on the handler's thread rather than on the thread that delivers call(). The start
 * request shows an animation dialog, and the stop request broadcasts an action built from the
 * package name. The UI event request replies at once with a result bundle and posts a toast. The
 * table operations do nothing and return null or zero.
 */
package com.galtenor.kxqp.ui.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.kxqp.ui.view.LaunchWindowAnimator;

public class UIWrapperProvider extends ContentProvider {

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the provider; messages 0, 1 and 2 carry the caller's arg string as obj, which
     * handleMessage never reads.
     */
    private android.os.Handler messageHandler= new android.os.Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    logMessage("start receive msg...");
                    LaunchWindowAnimator.getInstance().showAnimationDialog(getContext());
                    break;
                case 1:
                    // The action is the package name plus a fixed suffix, so it targets receivers
                    // registered for this app's own prefixed action.
                    Intent intent = new Intent(getContext().getPackageName() + ".action.stop.animation");
                    getContext().sendBroadcast(intent);
                    break;
                case 2:
                    try{
                        // The literal 1 is the duration argument, the value of Toast.LENGTH_LONG.
                        Toast.makeText(getContext(),"Installation NOT allowed whthin the APP, Please install it from outside of the APP!",1).show();
                    }catch (Exception ex){
                        // toast may fail; ignore
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] as) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues,
                      String s, String[] as) {
        return 0;
    }

    /**
     * Both bit tests give the same reply and post the same toast; bit 8 is tested first, so an
     * event with both bits set takes the first branch, and an event with neither bit gets an empty
     * bundle.
     */
    private Bundle handleUiEvent(String from, Bundle arg) {
        Bundle reply = new Bundle();
        long event = arg.getLong("extra.uievent.arg.event");
        if ((event & 8L) != 0) {
            reply.putInt("extra.uievent.result.code", 1);

            // Dropping any queued message 2 before posting collapses a burst of requests into one
            // toast.
            messageHandler.removeMessages(2);
            Message message = messageHandler.obtainMessage(2,from);
            messageHandler.sendMessage(message);
        } else if ((event & 0x10L) != 0) {

            arg.getString("extra.uievent.arg.1");
            arg.getInt("extra.uievent.arg.2");

            reply.putInt("extra.uievent.result.code", 1);

            messageHandler.removeMessages(2);
            Message message = messageHandler.obtainMessage(2,from);
            messageHandler.sendMessage(message);
        }
        return reply;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // method must be non-null, since equals is called on it directly.
        if (method.equals("method.splash.start")) {
            logMessage("start send msg...");
            messageHandler.sendMessage(messageHandler.obtainMessage(0, arg));
        } else if (method.equals("method.splash.stop")) {
            logMessage("stop send msg...");
            Message message = messageHandler.obtainMessage(1,arg);
            messageHandler.sendMessage(message);
        } else if (method.equals("method.uievent")) {
            logMessage("start METHOD_UIEVENT...");
            return handleUiEvent(arg, extras);
        }
        // The splash requests fall through to super.call after posting, so only the UI event
        // request returns a bundle of its own.
        return super.call(method, arg, extras);
    }

    private void logMessage(Object msg){
        Log.d("dev","MSG:" + msg.toString());
    }
}
