/*
 * Process-wide mutable strings: two folder URLs, two blank slots and the loading-screen text.
 */
package com.galtenor.cloneapp;

public class AppConstants {
	public static String folderUrl = "http://folder.example";

	public static String folderUrlBackup = "http://folder.example";

	public static String blankA = "";
	public static String blankB = "";
	
	public static String LOADING_TEXT="加载中...";
}
