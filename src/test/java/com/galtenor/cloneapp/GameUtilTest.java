/*
 * Checks that a server setting stored in the gameCenter_setting preferences makes GameUtil's
 * attachContext install a default ProxySelector. That selector routes the code's server hosts to
 * the stored host and port, while other hosts go direct. The fields save the previous default
 * selector and clear the system property named by GameUtil.SERVER_SETTING when the test instance
 * is built. restore puts both back afterwards, so later tests see the JVM as before.
 */
package com.galtenor.cloneapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

@RunWith(AppTestRunner.class)
public class GameUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ProxySelector before = ProxySelector.getDefault();
    /**
     * clearProperty returns the old value, or null when none was set; in that case restore leaves
     * the property unset.
     */
    private final String setting = System.clearProperty(GameUtil.SERVER_SETTING);

    @After
    public void restore() {
        ProxySelector.setDefault(before);
        if (setting != null) {
            System.setProperty(GameUtil.SERVER_SETTING, setting);
        }
    }

    @Test
    public void serverSettingSendsTheCodesServerHostsToIt() throws Exception {
        context.getSharedPreferences("gameCenter_setting", Context.MODE_MULTI_PROCESS).edit()
                .putString(GameUtil.SERVER_SETTING, "127.0.0.1:8765").commit();

        GameUtil.getIntance().attachContext(context);

        assertEquals("127.0.0.1:8765", GameUtil.getServerDomain(context));
        for (String url : new String[]{"http://folder.service.example/genuser.php", "https://api.example/apliaytrial.php",
                "http://folder.127.0.0.1:8765/statistics.php"}) {
            // Each of the three URLs, whether its host is a service host or already contains the
            // setting, must resolve to a proxy at the setting's host and port.
            Proxy proxy = ProxySelector.getDefault().select(new URI(url)).get(0);
            InetSocketAddress address = (InetSocketAddress) proxy.address();
            assertEquals(url, "127.0.0.1:8765", address.getHostString() + ":" + address.getPort());
        }
        // A host outside the routed ones gets NO_PROXY, meaning a direct connection.
        assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(new URI("http://www.gstatic.com/")).get(0));
    }
}
