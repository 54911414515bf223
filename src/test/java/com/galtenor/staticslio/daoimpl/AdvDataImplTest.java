/*
 * Checks AdvDataImpl against the app's content provider. A StatisticBean stored with insert reads
 * back through findAll with the same fields, and its getmData line joins them with "||".
 * mergeDataToDB folds a row in one state into the row with the same priKey1 in another state.
 * Before each test, StatisticsManager is set up, Counter.value is set and a new dao is made.
 */
package com.galtenor.staticslio.daoimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.beans.StatisticBean;
import com.galtenor.staticslio.common.Counter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class AdvDataImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AdvDataImpl dao;

    @Before
    public void setUp() {
        StatisticsManager.initBasicInfo(context.getPackageName(),
                context.getPackageName() + ".staticslioprovider", "200", 1);
        // Counter.value becomes the first field of the data line, as the check of fields[0] shows.
        Counter.value = 5100;
        dao = new AdvDataImpl(context);
    }

    /**
     * Every bean gets id 101 and priKey2 9, so rows differ only in priKey1, state, intKey0,
     * stringKey1 and time.
     */
    private static StatisticBean bean(int priKey1, int state, int shown, String pkg, long time) {
        StatisticBean bean = new StatisticBean();
        bean.setId(101);
        bean.setPriKey1(priKey1);
        bean.setPriKey2(9);
        bean.setIntKey0(shown);
        bean.setStringKey1(pkg);
        bean.setmState(state);
        bean.setLastTime(time);
        return bean;
    }

    @Test
    public void columnsRoundTripThroughTheProviderAndLeaveAsOneLine() {
        StatisticBean stored = bean(2, 0, 3, "com.a", 1234L);
        stored.setPriKey3(7);
        stored.setIntKey5(1);
        dao.insert(stored);

        List<BaseBean> rows = dao.findAll(new StatisticBean());
        assertEquals(1, rows.size());
        StatisticBean row = (StatisticBean) rows.get(0);
        assertEquals(101, row.getId());
        assertEquals(7, row.getPriKey3());
        assertEquals(3, row.getIntKey0());
        assertEquals(1, row.getIntKey5());
        assertEquals("com.a", row.getStringKey1());
        assertEquals(1234L, row.getLastTime());

        // A limit of -1 keeps trailing empty fields, so unset columns still count toward the 28.
        String[] fields = row.getmData().split("\\|\\|", -1);
        assertEquals(28, fields.length);
        // Field positions used below: 0 counter, 1 package, 5 id, 6 to 8 priKey1 to priKey3, 10
        // intKey0, 15 intKey5, 22 stringKey1.
        assertEquals("5100", fields[0]);
        assertEquals(context.getPackageName(), fields[1]);
        assertEquals("101", fields[5]);
        assertEquals("2", fields[6]);
        assertEquals("9", fields[7]);
        assertEquals("7", fields[8]);
        assertEquals("3", fields[10]);
        assertEquals("1", fields[15]);
        assertEquals("com.a", fields[22]);
    }

    @Test
    public void mergeSumsCountersAppendsStringKey1AndKeepsOtherIdentities() {
        dao.insert(bean(1, BaseBean.STATE_POSTFAILED, 2, "com.a", 100L));
        dao.insert(bean(1, BaseBean.STATE_NORMAL, 5, "com.b", 200L));
        dao.insert(bean(2, BaseBean.STATE_POSTFAILED, 4, "com.c", 300L));

        // The priKey1 1 row in POSTFAILED merges into the one in NORMAL. intKey0 becomes 2 + 5 =
        // 7, stringKey1 becomes "com.a,com.b", lastTime ends as 200, and the merged row is in
        // NORMAL.
        assertTrue(dao.mergeDataToDB(bean(1, 0, 0, null, 0), BaseBean.STATE_POSTFAILED,
                BaseBean.STATE_NORMAL));
        // With no row in the target state, the source row only changes state.
        dao.mergeDataToDB(bean(2, 0, 0, null, 0), BaseBean.STATE_POSTFAILED, BaseBean.STATE_POSTING);

        List<BaseBean> rows = dao.findAll(new StatisticBean());
        // Three rows become two: the two priKey1 1 rows merge, and the priKey1 2 row remains.
        assertEquals(2, rows.size());
        for (BaseBean b : rows) {
            StatisticBean row = (StatisticBean) b;
            if (row.getPriKey1() == 1) {
                assertEquals(BaseBean.STATE_NORMAL, row.getmState());
                assertEquals(7, row.getIntKey0());
                assertEquals("com.a,com.b", row.getStringKey1());
                assertEquals(200L, row.getLastTime());
            } else {
                // Only its state changed, from POSTFAILED to POSTING, and its count of 4 is kept.
                assertEquals(BaseBean.STATE_POSTING, row.getmState());
                assertEquals(4, row.getIntKey0());
            }
        }
    }
}
