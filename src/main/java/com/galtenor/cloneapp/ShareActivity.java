/*
 * In onCreate, picks a share type, ensures share text exists, and builds the matching share object
 * by reflection. onActivityResult later forwards the result to that object and closes the
 * activity. The share object fields and shareType link the two callbacks.
 */
package com.galtenor.cloneapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galtenor.kxqp.share.Platform;
import com.galtenor.kxqp.ui.TextShare;
import com.galtenor.kxqp.util.ReflectUtil;

/**
 * Transparent activity that runs a share of TextShare.textshare through a class loaded by
 * reflection, then finishes when the result returns.
 * With nothing to share it finishes at once.
 */
public class ShareActivity extends Activity {

    private Context context;
    /**
     * Kept so the facebook share constructor receives the saved state.
     */
    private Bundle savedState;
    private String shareType;
    public static final int CHANNEL_MYAPPS = 0;
    public static final int CHANNEL_GOOGLE = 1;
    public static final int CHANNEL = CHANNEL_GOOGLE;
    private Object googlePlusShare;
    private Object facebookShare;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the object for the current shareType gets the result. The google plus object
        // receives it through isFromGooglePlus(int, int, Intent), and the facebook object through
        // onActivityResult with the same arguments.
        if ("googleplus".equalsIgnoreCase(shareType)) {
            ReflectUtil.invokeMethodWithArgs(new Class[]{int.class, int.class, Intent.class}
                    , new Object[]{requestCode, resultCode, data}, "isFromGooglePlus", googlePlusShare);
        }
        if ("facebook".equalsIgnoreCase(shareType)) {
            ReflectUtil.invokeMethodWithArgs(new Class[]{int.class, int.class, Intent.class}
                    , new Object[]{requestCode, resultCode, data}, "onActivityResult", facebookShare);
        }
        // Closes the activity after the result unless it is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        context = this;
        // The shared ReflectUtil class loader is set once from the application context and reused
        // by the reflective construction below.
        if (ReflectUtil.classLoader == null) {
            ReflectUtil.classLoader = getApplicationContext().getClassLoader();
        }
        setTheme(getResources().getIdentifier("Dialog.transparent", "style",
                getPackageName()));
        // The gpath extra, when present, chooses the share type ahead of the platform list.
        shareType = getIntent().getStringExtra("gpath");
        // The app's share buttons name no type and no text: the first platform the build holds
        // shares the share title.
        String[] names = Platform.getNames(this);
        if (shareType == null && names.length > 0) {
            shareType = names[0];
        }
        // Default text is filled only when none is set, so text placed in TextShare.textshare
        // beforehand is shared instead.
        if (TextShare.textshare == null) {
            TextShare.textshare = getString(getResources().getIdentifier("ic_share", "string", getPackageName()));
        }
        oneKeyShare(shareType);
        // With no share object no result comes back to close the activity.
        if (googlePlusShare == null && facebookShare == null) {
            finish();
        }
    }

    /**
     * Matches the type case-insensitively. googleplus builds ShareGooglePlus(Activity, String),
     * and facebook builds ShareFacebook(Activity, Bundle, String). Any other type builds nothing,
     * and onCreate then finishes.
     */
    public void oneKeyShare(String type) {
        String packageName = context.getPackageName();
        String textshare = TextShare.textshare;
        if ("googleplus".equalsIgnoreCase(type)) {
            Class[] argsType = new Class[]{Activity.class, String.class};
            Object[] args = new Object[]{this, textshare};
            googlePlusShare = ReflectUtil.newInstanceWithArgs(argsType, args, "com.galtenor.kxqp.share.exec.ShareGooglePlus");
        } else if ("facebook".equalsIgnoreCase(type)) {
            Class[] argsType = new Class[]{Activity.class, Bundle.class, String.class};
            Object[] args = new Object[]{this, savedState, textshare};
            facebookShare = ReflectUtil.newInstanceWithArgs(argsType, args, "com.galtenor.kxqp.share.exec.ShareFacebook");
        }
    }

}
