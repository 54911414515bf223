/*
 * Process-wide mutable status flags, shared as static fields.
 */
package com.galtenor.cloneapp;

public class GlobalFlags {
	public static boolean enabled;
	public static boolean ready;
	public static int phase;
	public static boolean loaded;
	public static boolean installing;
	public static boolean launching;
	static {
		enabled = false;
		ready = false;
		phase = -1;
		loaded = false;
		installing = false;
		launching = false;
	}
}
