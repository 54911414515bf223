/*
 * Holds one process-wide mutable int in a static field.
 */
package com.galtenor.staticslio.common;

public class Counter {

    public static int value;

}
