/*
 * Tests GameListManager's ordering of cached app entries and its rewrite of the cache list file.
 * Entries are made with a fixed version and empty other fields, written with CacheEntry.toXml
 * inside a listpack root, and read back with parseGameList. saveGameList is then checked to drop
 * packages the package manager does not report as installed.
 */
package com.galtenor.kxqp.swipe;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.galtenor.multiaccounts.AppTestRunner;
import com.galtenor.cloneapp.Clones;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class GameListManagerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** A device app with a launcher activity. */
    private void install(String pkg) {
        // A true last argument gives the package a launcher activity; the other arguments are left
        // null or zero.
        Clones.install(app, Clones.packageInfo(pkg, null, 0, null), true);
    }

    private static CacheEntry entry(String pkg, String label) {
        return new CacheEntry(pkg, label, 1, "1.0", "", 0);
    }

    private static List<String> packages(List<CacheEntry> list) {
        List<String> names = new ArrayList<String>();
        for (CacheEntry entry : list) {
            names.add(entry.packageName);
        }
        return names;
    }

    @Test
    public void labelsSortByPinyinLetterWithChatAppsFirstAndOthersLast() {
        ArrayList<CacheEntry> list = new ArrayList<CacheEntry>(Arrays.asList(entry("p.zebra", "Zebra"),
                entry("p.one", "1Password"), entry("p.weixin", "微信"), entry("com.whatsapp", "WhatsApp"),
                entry("p.apple", "apple"), entry("p.baidu", "百度")));

        // Expected order: the chat package first, then labels by first letter with Latin and
        // pinyin treated alike (apple A, 百度 B, 微信 W, Zebra Z), and the label starting with a digit
        // last.
        List<CacheEntry> sorted = GameListManager.moveChatAppsFirst(app, list);

        assertEquals(Arrays.asList("com.whatsapp", "p.apple", "p.baidu", "p.weixin", "p.zebra", "p.one"), packages(sorted));
        // Index 3 is p.weixin, whose section is the Latin letter of its label's pinyin, not a
        // Chinese character.
        assertEquals("W", sorted.get(3).getSection());
    }

    @Test
    public void cacheListIsRewrittenWithoutAppsNoLongerInstalled() throws Exception {
        install("p.zebra");
        install("com.whatsapp");
        install("p.weixin");
        // The file lives under game_res/3rd/config inside the temporary folder, so its parent
        // directories are made before writing.
        File file = new File(dir.getRoot(), "game_res/3rd/config/cache_list.config");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Five entries: p.gone is never installed, and p.zebra appears twice with a different
        // second label.
        out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\">"
                + CacheEntry.toXml(entry("p.zebra", "Zebra")) + CacheEntry.toXml(entry("p.gone", "Gone"))
                + CacheEntry.toXml(entry("com.whatsapp", "WhatsApp")) + CacheEntry.toXml(entry("p.weixin", "微信"))
                + CacheEntry.toXml(entry("p.zebra", "Zebra 2")) + "</listpack>").getBytes("UTF-8"));
        out.close();

        // The first entry of a package counts; one that is no longer installed is still read.
        List<CacheEntry> read = GameListManager.parseGameList(app, file.getPath());
        // The read keeps the file's order, drops the second p.zebra and keeps p.gone, so parsing
        // does not filter by installed packages.
        assertEquals(Arrays.asList("p.zebra", "p.gone", "com.whatsapp", "p.weixin"), packages(read));
        assertEquals("Zebra", read.get(0).label);

        // saveGameList takes only the path; the read below shows that p.gone was dropped and the
        // rest were rewritten in the sorted order.
        GameListManager.saveGameList(app, file.getPath());

        assertEquals(Arrays.asList("com.whatsapp", "p.weixin", "p.zebra"),
                packages(GameListManager.parseGameList(app, file.getPath())));
    }
}
