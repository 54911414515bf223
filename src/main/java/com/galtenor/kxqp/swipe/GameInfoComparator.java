package com.galtenor.kxqp.swipe;

import java.util.Comparator;

/**
 * Orders cache entries by the sort letter of their label, A to Z, with labels that do not start
 * with a Latin letter ("#") last, and by label within one letter.
 */
public class GameInfoComparator implements Comparator<CacheEntry> {

    static String getSortLetter(CacheEntry entry) {
        String letter = entry.label == null || entry.label.isEmpty() ? "#" : entry.label.substring(0, 1).toUpperCase();
        return letter.matches("[A-Z]") ? letter : "#";
    }

    @Override
    public int compare(CacheEntry entry, CacheEntry entry2) {
        String letter = getSortLetter(entry);
        String letter2 = getSortLetter(entry2);
        if (!letter.equals(letter2)) {
            return letter.equals("#") ? 1 : letter2.equals("#") ? -1 : letter.compareTo(letter2);
        }
        return String.valueOf(entry.label).compareToIgnoreCase(String.valueOf(entry2.label));
    }
}
