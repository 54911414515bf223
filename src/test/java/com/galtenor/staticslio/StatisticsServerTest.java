/*
 * Robolectric tests of the statistics upload path. StaticSdk starts the managers, which fetch
 * control rules from a local AppServer, store them, and post event lines to endpoints such as
 * multiaddata.php, functiondata.php, newuser.php and userdata.php. Each test clears the managers'
 * static singletons by reflection and starts a fresh server. The jobs run off the test thread, so
 * checks wait with await, which polls on real time. The last test uses its own HttpServer to see
 * how post states follow the answer codes.
 */
package com.galtenor.staticslio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.kxqp.sdk.EventReporter;
import com.galtenor.kxqp.sdk.EventReporter2;
import com.galtenor.kxqp.sdk.StaticSdk;
import com.galtenor.server.AppServer;
import com.galtenor.staticslio.advctrl.AdvCtrlInfoTask;
import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.beans.StatisticBean;
import com.galtenor.staticslio.daoimpl.AdvCtrolImpl;
import com.galtenor.staticslio.daoimpl.AdvDataImpl;
import com.galtenor.staticslio.data.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import com.galtenor.cloneapp.Clones;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The statistics jobs against the server stand-in, reached through the server setting. */
@RunWith(AppTestRunner.class)
public class StatisticsServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private AppServer server;

    /**
     * Clearing both static instance fields and StaticSdk.instance makes the next getInstance build
     * new objects. The first test also uses this to act like an app restart.
     */
    private static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{StatisticsManager.class, OperateStatisticsManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        StaticSdk.instance = null;
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        server = Clones.startServer();
        // The tests look for this id in the control request, in field 25 of a multiaddata line and
        // in the newuser line.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @After
    public void tearDown() {
        Clones.stopServer(server);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms on the wall clock and fails with the given name if the condition is
        // still false after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The app's start-up call, then both control requests answered. */
    private OperateStatisticsManager start() throws Exception {
        StaticSdk.getInstance(app).initBasicInfo(pkg, pkg + ".staticslioprovider", "200", 1);
        // Start-up counts as done once both preference files hold a nonzero last fetch time, one
        // for the control rules and one for the ad rules.
        await("control rules", () -> app.getSharedPreferences("ctrl_sp_" + pkg, 0)
                .getLong("ctrl_last_get_time", 0) > 0
                && app.getSharedPreferences("adv_sp_" + pkg, 0).getLong("ctrl_last_adv_time", 0) > 0);
        return OperateStatisticsManager.getInstance(app);
    }

    private List<BaseBean> eventRows() {
        List<BaseBean> rows = new AdvDataImpl(app).findAll(new StatisticBean());
        // A null from findAll becomes an empty list, so the waits can call isEmpty and size
        // directly.
        return rows == null ? Collections.<BaseBean>emptyList() : rows;
    }

    @Test
    public void startUpStoresTheControlRulesThatComeBack() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        server.putRule(460, 0, 0, now + 3600, 10);
        // This rule's fourth value lies a minute before now, unlike the first rule's hour ahead,
        // and the checks below expect no row keyed 1500,7.
        server.putRule(1500, 7, 6, now - 60, 600);

        start();

        assertTrue(server.ctrlRequests.get(0).contains("\"android_id\":\"a1b2c3\""));
        assertTrue(server.ctrlRequests.get(0).contains("\"isnew\":1"));
        await("rule rows", () -> {
            Map<String, AdvCtrlBean> rows = new AdvCtrolImpl(app).queryDBToMap();
            return rows != null && rows.size() == 11;
        });
        Map<String, AdvCtrlBean> rules = new AdvCtrolImpl(app).queryDBToMap();
        assertEquals(600000L, rules.get("5100,0").getUploadCycle());
        assertEquals(65535, rules.get("5100,0").getBehaveFlag());
        assertFalse(rules.containsKey("1500,7"));
        await("function rules", () -> new DataStore(app).loadCtrlMap().containsKey("460"));
        assertEquals(30000L, new DataStore(app).loadCtrlMap().get("460").getIntervalTime());
        boolean told = false;
        // Every broadcast the app sent is scanned for the controlerinfo action, which must be
        // among them.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            told |= "com.android.broadcast.controlerinfo".equals(intent.getAction());
        }
        assertTrue(told);

        // A restart within the fetch period asks nothing and uses the stored rules.
        resetSingletons();
        OperateStatisticsManager manager = start();
        // The count stays at the two requests the first start made, so the restart sent no new
        // control request, yet the rules still load from storage.
        assertEquals(2, server.ctrlRequests.size());
        assertEquals(30000L, manager.ctrlMap.get("460").getIntervalTime());
        assertTrue(manager.advCtrlMap.containsKey("5100,0"));
    }

    @Test
    public void aControlRuleWithoutAStatIdIsSkippedAndTheRestAreRead() {
        // The first rule has an empty stat_id and is dropped. The second yields the key 460,0 from
        // its stat_id and appid.
        Map<String, AdvCtrlBean> rules = AdvCtrlInfoTask.parseCtrlInfo("{\"\":["
                + "{\"stat_id\":\"\",\"appid\":\"0\",\"behav\":\"1\",\"valid_time\":\"0\",\"upload_cycle\":\"60\"},"
                + "{\"stat_id\":\"460\",\"appid\":\"0\",\"behav\":\"1\",\"valid_time\":\"0\",\"upload_cycle\":\"60\"}]}");
        assertEquals(Collections.singleton("460,0"), rules.keySet());
    }

    @Test
    public void realTimeEventFromAScreenCallReachesTheCollector() throws Exception {
        start();

        // PlatSdk's call when a clone is started.
        EventReporter.getInstance().newBean().setId(1073741926).setPriKey1(2)
                .setStringKey1("com.whatsapp").upload(app);

        await("multiaddata line", () -> !server.received("multiaddata.php").isEmpty());
        // The limit -1 keeps trailing empty fields, so the line must split into exactly 28 fields
        // even when the last ones are blank.
        String[] fields = server.received("multiaddata.php").get(0).split("\\|\\|", -1);
        assertEquals(28, fields.length);
        assertEquals("5100", fields[0]);
        assertEquals(pkg, fields[1]);
        assertEquals("102", fields[5]);
        // priKey1 lands in field 6, stringKey1 in field 22 and the android id in field 25.
        assertEquals("2", fields[6]);
        assertEquals("com.whatsapp", fields[22]);
        assertEquals("a1b2c3", fields[25]);
        await("row gone", () -> eventRows().isEmpty());
    }

    @Test
    public void encodedEventReachesFunctionData() throws Exception {
        start();

        EventReporter2.uploadStatic(app, "460", "main_ent", "1");

        await("functiondata line", () -> !server.received("functiondata.php").isEmpty());
        String line = server.received("functiondata.php").get(0);
        // The line must begin with the function id 460 and the package, and end with 460, the
        // event name and its value, followed by five null fields.
        assertTrue(line, line.startsWith("460||" + pkg + "||1||1||"));
        assertTrue(line, line.endsWith("||101||460||null||main_ent||1||null||null||null||null||null"));
    }

    @Test
    public void basicInfoGoesToNewUserOnFirstSendAndToUserDataLater() throws Exception {
        start();

        // SmtServService's first send, then its eight-hourly one.
        StatisticsManager.getInstance(app).upLoadBasicInfoStaticData("105", "200", false, "A", true);
        await("newuser line", () -> !server.received("newuser.php").isEmpty());
        StatisticsManager.getInstance(app).upLoadBasicInfoStaticData("105", "200", false, "A", false);
        await("userdata line", () -> !server.received("userdata.php").isEmpty());

        String line = server.received("newuser.php").get(0);
        assertTrue(line, line.startsWith("18||" + pkg + "||1||1||"));
        // The middle of the newuser line carries the call's arguments in order, with false written
        // as 0, followed by the android id.
        assertTrue(line, line.contains("||105||200||0||A||null||a1b2c3||null||"));
        assertTrue(server.received("userdata.php").get(0).startsWith("19||"));
    }

    @Test
    public void adEventsMergeAndStayFailedWhileTheServerIsDown() throws Exception {
        OperateStatisticsManager manager = start();
        int port = server.port();
        for (int i = 0; i < 2; i++) {
            EventReporter.getInstance().newBean().setId(101).setPriKey1(2).setPriKey2(9)
                    .enableIntKey0().upload(app);
        }
        // Two identical events with intKey0 enabled merge into one row whose intKey0 is 2, which
        // is later sent in field 10.
        await("merged row", () -> eventRows().size() == 1
                && ((StatisticBean) eventRows().get(0)).getIntKey0() == 2);
        server.stop();

        // What the 5100 upload cycle runs.
        manager.postTask(new PostAdvKeyTask(manager, "5100", "adv_upload_0"));
        // With the server down, the row stays stored and marked STATE_POSTFAILED instead of being
        // deleted.
        await("failed row", () -> eventRows().size() == 1
                && eventRows().get(0).getmState() == BaseBean.STATE_POSTFAILED);

        server = AppServer.start(port);
        manager.postTask(new PostAdvKeyTask(manager, "5100", "adv_upload_0"));
        await("posted", () -> !server.received("multiaddata.php").isEmpty());
        String[] fields = server.received("multiaddata.php").get(0).split("\\|\\|", -1);
        assertEquals("101", fields[5]);
        assertEquals("2", fields[10]);
        await("row gone", () -> eventRows().isEmpty());
    }

    @Test
    public void functionDataGivenUpWhileDownIsSentByTheNextCheck() throws Exception {
        OperateStatisticsManager manager = start();
        int port = server.port();
        server.stop();

        EventReporter2.uploadStatic(app, "490", "guide_page", "1");

        DataStore store = new DataStore(app);
        // With no server, the function record ends up among the expired records and none stays
        // pending.
        await("given up", () -> store.loadExpired().size() == 1);
        assertTrue(store.loadPending().isEmpty());

        server = AppServer.start(port);
        // lastPostTime is set to 0 before pollDbPosts. That call must then send the expired record
        // and leave both lists empty.
        manager.lastPostTime = 0;
        manager.pollDbPosts();
        await("sent", () -> !server.received("functiondata.php").isEmpty());
        assertTrue(server.received("functiondata.php").get(0).endsWith("||101||490||null||guide_page||1||null||null||null||null||null"));
        await("store empty", () -> store.loadExpired().isEmpty() && store.loadPending().isEmpty());
    }

    @Test
    public void postStatesFollowTheCollectorsAnswer() throws Exception {
        // A collector that cannot decode zipped or encoded bodies and whose user-data endpoint fails.
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        HttpServer collector = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        collector.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
            bodies.add(body);
            // userdata.php always gets 500. Other paths get 200 only when the body holds a literal
            // "||", so a zipped or encoded body gets 400.
            int code = exchange.getRequestURI().getPath().endsWith("userdata.php") ? 500
                    : body.contains("||") ? 200 : 400;
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        collector.start();
        // The property is set before the managers are created below, on a port the system chose
        // when binding to port 0.
        System.setProperty(GameUtil.SERVER_SETTING, "127.0.0.1:" + collector.getAddress().getPort());
        try {
            StatisticsManager.getInstance(app);
            OperateStatisticsManager manager = OperateStatisticsManager.getInstance(app);
            PostBean event = new PostBean();
            event.setmFunId(460);
            event.setmData("460||x");
            assertEquals(BaseBean.STATE_NORMAL, event.getmState());

            manager.postBean(event);

            // No wait is needed because the post has finished by the time postBean returns. A 200
            // leaves the bean POSTED with no handling code and one try counted, and the body
            // arrived as plain text.
            assertEquals(BaseBean.STATE_POSTED, event.getmState());
            assertEquals(BaseBean.DATAHANDLECODE_NONE, event.getmDataOption());
            assertEquals(1, event.getmReTryCount());
            assertTrue(bodies.contains("460||x"));

            PostBean user = new PostBean();
            user.setmFunId(19);
            user.setmData("19||y");
            manager.postBean(user);
            // The body holds "||", so only the collector's userdata.php rule can have failed it.
            assertEquals(BaseBean.STATE_POSTFAILED, user.getmState());
            assertEquals(0, user.getmReTryCount());
        } finally {
            collector.stop(0);
        }
    }
}
