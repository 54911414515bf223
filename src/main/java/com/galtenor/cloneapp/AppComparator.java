/*
 * Orders AppInfo entries by their sort letters using String.compareTo, placing every "#" entry
 * after all others; two "#" entries compare equal.
 */
package com.galtenor.cloneapp;

import java.util.Comparator;

public class AppComparator implements Comparator {
	
	public int compareItems(AppInfo info, AppInfo info2) {		
		if (info2.getSortLetters().equals("#")) {
			return info.getSortLetters().equals("#") ? 0 : -1;
		}
		else if (info.getSortLetters().equals("#")) {
			return 1;
		}
		else {
			return info.getSortLetters().compareTo(info2.getSortLetters());
		}
	}

	@Override
	public int compare(Object o, Object o2) {
		return compareItems((AppInfo) o, (AppInfo) o2);
	}

}
