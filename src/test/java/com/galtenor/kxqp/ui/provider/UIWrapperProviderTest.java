package com.galtenor.kxqp.ui.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class UIWrapperProviderTest {

    @Test
    public void anInstallInsideACloneIsRefusedThroughTheManifestAuthority() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle event = new Bundle();
        event.putLong("extra.uievent.arg.event", 8L);

        Bundle reply = app.getContentResolver().call(
                Uri.parse("content://" + app.getPackageName() + ".uiwrapperprovider"), "method.uievent", null, event);

        assertEquals(1, reply.getInt("extra.uievent.result.code"));
        ShadowLooper.idleMainLooper();
        assertEquals("Installation NOT allowed whthin the APP, Please install it from outside of the APP!",
                ShadowToast.getTextOfLatestToast());
    }
}
