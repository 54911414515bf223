/*
 * Checks how FactoryData and InitFactory read the adSwitcher preferences: the order tag gives
 * per-ad-type lists of factory numbers, and the ad tag lists configured factory classes. With no
 * config, both lists are empty and InitFactory falls back to its built-in table, where some
 * provider types give null.
 */
package com.galtenor.kxqp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtenor.kxqp.ads.admob.AdmobFactory;
import com.galtenor.kxqp.ads.facebook.FbFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(AppTestRunner.class)
public class AdOrderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The ad config as VersionManager.queryAdSwitcherConfig stores its "ad" and "order" tags. */
    @Test
    public void configuredFactoriesAndOrdersComeFromTheAdConfig() {
        // The ad entry maps con 8 to the AdmobFactory class name; order holds blcon as 9,8 and
        // slcon as 8,9, comma-separated.
        context.getSharedPreferences("adSwitcher", 0).edit()
                .putString("ad", "[{\"con\":\"8\",\"jn\":\"\",\"jf\":\"com.galtenor.kxqp.ads.admob.AdmobFactory\"}]")
                .putString("order", "{\"blcon\":\"9,8\",\"slcon\":\"8,9\"}").commit();

        // With no type, the blcon order is read, giving 9 then 8. The splash type reads slcon,
        // giving 8 then 9. The icon type has no tag here, so its list is empty.
        assertEquals(Arrays.asList(9, 8), FactoryData.getOrderAdsFactory(false, context));
        assertEquals(Arrays.asList(8, 9), FactoryData.getOrderAdsFactory(false, context, AdsFactory.ADTYPE_SPLASH));
        assertEquals(Collections.emptyList(), FactoryData.getOrderAdsFactory(false, context, AdsFactory.ADTYPE_ICON));
        // A configured entry wins over the built-in table; other types keep the table.
        assertTrue(InitFactory.getFactoryByType(context, AdsFactory.FB) instanceof AdmobFactory);
        assertTrue(InitFactory.getFactoryByType(context, AdsFactory.ADMOB) instanceof AdmobFactory);
    }

    @Test
    public void withoutAdConfigTheBuiltInTableHoldsAndAbsentProvidersGiveNull() {
        // Nothing is stored in adSwitcher in this test, so both the factory data and the order
        // come back empty.
        assertTrue(FactoryData.getFactoryData(false, context).isEmpty());
        assertTrue(FactoryData.getOrderAdsFactory(false, context).isEmpty());
        assertTrue(InitFactory.getFactoryByType(context, AdsFactory.FB) instanceof FbFactory);
        // BD and JD give null rather than a fallback factory.
        assertNull(InitFactory.getFactoryByType(context, AdsFactory.BD));
        assertNull(InitFactory.getFactoryByType(context, AdsFactory.JD));
    }
}
