/*
 * Checks that SpManager stores values only in the preference files it lists. A putString2 to
 * "splash_config_new" can be read back, while a putInt2 to "not_listed" stores nothing.
 */
package com.galtenor.kxqp.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SpManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsValuesOnlyInListedFiles() {
        SpManager.putString2(context, "splash_config_new", "key", "value");
        SpManager.putInt2(context, "not_listed", "count", 5);

        assertEquals("value", SpManager.getString(context, "splash_config_new", "key", null));
        // -1 is the default, so getting it back shows that nothing was stored under "count".
        assertEquals(-1, SpManager.getInt(context, "not_listed", "count", -1));
        // Checks the raw file as well, so the result does not rest on getInt alone.
        assertEquals(0, context.getSharedPreferences("not_listed", 0).getAll().size());
    }
}
