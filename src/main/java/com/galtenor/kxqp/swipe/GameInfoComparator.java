package com.galtenor.kxqp.swipe;

import java.util.Comparator;

/**
 * Orders cache entries by their section letter, A to Z, with "#" after all letters.
 */
public class GameInfoComparator implements Comparator<CacheEntry> {

	@Override
	public int compare(CacheEntry entry, CacheEntry entry2) {
		String letter = entry.getSection(), letter2 = entry2.getSection();
		// Entries with the same section compare equal, so a stable sort keeps their input order
		// within a letter.
		if (letter.equals(letter2)) {
			return 0;
		}
		// "#" sorts after "A" to "Z", though its character code is lower.
		if (letter.equals("#")) {
			return 1;
		}
		if (letter2.equals("#")) {
			return -1;
		}
		return letter.compareTo(letter2);
	}
}
