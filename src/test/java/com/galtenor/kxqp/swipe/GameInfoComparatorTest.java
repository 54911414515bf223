package com.galtenor.kxqp.swipe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GameInfoComparatorTest {

    @Test
    public void entriesSortByLetterThenLabelWithOtherLabelsLast() {
        List<CacheEntry> entries = new ArrayList<CacheEntry>();
        for (String label : Arrays.asList("9gag", "maps", "Mail", "微信", "alarm", "Zoom")) {
            entries.add(new CacheEntry("p." + label, label, 1, "1", "", 0));
        }

        Collections.sort(entries, new GameInfoComparator());

        List<String> order = new ArrayList<String>();
        for (CacheEntry entry : entries) {
            order.add(entry.label);
        }
        assertEquals(Arrays.asList("alarm", "Mail", "maps", "Zoom", "9gag", "微信"), order);
    }
}
