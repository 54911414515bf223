package com.galtenor.kxqp.ui;

/**
 * The text that ShareActivity hands to the share class it loads.
 */
public class TextShare {
    /**
     * Static, so it starts as null and is lost with the process.
     */
    public static String textshare;
}
