/*
 * Checks that the billing helper runs one asynchronous operation at a time. After setup reports
 * response 0, a second inventory query made while the first is pending throws
 * AsyncInProgressException. Once the looper has delivered the first query's result, a new query is
 * accepted. It also checks that handleActivityResult declines a request code when no purchase flow
 * was launched.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.galtenor.kxqp.util.billing.BillingQuerier;
import com.galtenor.kxqp.util.billing.IabHelper;
import com.galtenor.kxqp.util.billing.IabResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class IabHelperTest {

    @Test
    public void oneAsyncOperationAtATimeAndForeignResultsPassThrough() throws Exception {
        final List<IabResult> results = new ArrayList<IabResult>();
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), "key");
        helper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                results.add(result);
            }
        });
        // Runs the work posted to the main looper, so the setup listener has been called before
        // results.get(0) is read.
        ShadowLooper.idleMainLooper();
        assertEquals(0, results.get(0).getResponse());

        IabHelper.OnInventoryListener listener = new IabHelper.OnInventoryListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, BillingQuerier inv) {
                results.add(result);
            }
        };
        helper.queryInventoryAsync(true, null, null, listener);
        try {
            // The first query is still pending because the looper has not been idled, so this call
            // must throw and not queue.
            helper.queryInventoryAsync(true, null, null, listener);
            fail("a second query ran while the first was in progress");
        } catch (IabHelper.AsyncInProgressException expected) {
        }
        ShadowLooper.idleMainLooper();
        // Setup plus the one accepted query; the rejected call added no result.
        assertEquals(2, results.size());
        // After the first query's callback has run, the helper accepts a new query, which gives
        // the third result.
        helper.queryInventoryAsync(true, null, null, listener);
        ShadowLooper.idleMainLooper();
        assertEquals(3, results.size());

        // No purchase flow was started, so request code 1001 must be left to the caller and false
        // returned.
        assertFalse(helper.handleActivityResult(1001, Activity.RESULT_OK, null));
    }
}
