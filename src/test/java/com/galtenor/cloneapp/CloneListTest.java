/*
 * Covers the clone list on three paths. It adds a clone while a stale app_list.config.tmp exists,
 * serialises CacheEntry objects to glist XML and parses them back, and orders AppInfo objects with
 * AppComparator.
 */
package com.galtenor.cloneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Xml;

import com.galtenor.kxqp.swipe.CacheEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(AppTestRunner.class)
public class CloneListTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void aCloneIsListedThoughAnEarlierWriteLeftItsTemporaryFile() throws Exception {
        final Application app = Clones.freshApp();
        File config = new File(app.getFilesDir().getParent() + "/.dygameres.apps/game_res/3rd/config");
        config.mkdirs();
        // An empty temporary file, as left by an interrupted earlier write, sits next to the list
        // that addClone writes.
        new File(config, "app_list.config.tmp").createNewFile();

        Thread add = new Thread() {
            @Override
            public void run() {
                try {
                    Clones.addClone(app, dir.getRoot(), "com.example.after", "After", 0);
                } catch (Exception e) {
                    // run cannot throw checked exceptions, so they are wrapped.
                    throw new IllegalStateException(e);
                }
            }
        };
        // As a daemon the thread cannot keep the JVM alive if the write hangs; join waits at most
        // 10 s, and the isAlive check below turns a hang into a failure.
        add.setDaemon(true);
        add.start();
        add.join(10000);

        assertFalse("the list write waits for ever", add.isAlive());
        // uid 0 reads app_list.config, the file without a uid suffix.
        assertTrue(Clones.appList(app, 0).contains("glib=\"com.example.after\""));
    }

    @Test
    public void cacheListEntryStartsWithItsPackageAndReadsBack() throws Exception {
        String xml = CacheEntry.toXml(new CacheEntry("com.example.tj", "Tom & Jerry", 7, "1.2", "/icon/tj.png", 1));

        // The package attribute must come first, followed by the version code.
        assertTrue(xml, xml.startsWith("<glist glib=\"com.example.tj\" gver=\"7\""));
        XmlPullParser parser = Xml.newPullParser();
        // The two entries need one root element to form a document. The expected values show that
        // a raw & is escaped and read back, that the already escaped &amp; reads back as a single
        // &, and that an empty path reads back as an empty string.
        parser.setInput(new StringReader("<listpack>" + xml
                + CacheEntry.toXml(new CacheEntry("b", "A &amp; B", 1, "1", "", 0)) + "</listpack>"));
        List<String> names = new ArrayList<String>();
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG && parser.getName().equals("glist")) {
                names.add(parser.getAttributeValue(null, "gname") + "|" + parser.getAttributeValue(null, "gvname")
                        + "|" + parser.getAttributeValue(null, "ppath") + "|" + parser.getAttributeValue(null, "flag"));
            }
        }
        assertEquals(Arrays.asList("Tom & Jerry|1.2|/icon/tj.png|1", "A & B|1||0"), names);
    }

    private static AppInfo app(String letter) {
        AppInfo info = new AppInfo("1", "1", "0", letter, "p." + letter, 5, 1, 0, 1);
        info.setSortLetters(letter);
        return info;
    }

    @Test
    public void clonesSortByLetterWithHashLast() {
        List<AppInfo> list = new ArrayList<AppInfo>(Arrays.asList(app("#"), app("W"), app("B"), app("#"), app("C")));

        Collections.sort(list, new AppComparator());

        StringBuilder order = new StringBuilder();
        for (AppInfo info : list) {
            order.append(info.getSortLetters());
        }
        // Letters sort alphabetically, and both # entries are kept and placed after every letter.
        assertEquals("BCW##", order.toString());
    }
}
