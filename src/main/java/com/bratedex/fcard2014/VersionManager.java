/*
 * Server URLs and an app store ID kept as static fields shared across the app; setResourceURL
 * assigns one URL to both resourceURL and restURL.
 */
package com.bratedex.fcard2014;

public class VersionManager {
	
	// Remote server URLs
	public static String remoteConfigServerURL = "";
	public static String resourceURL = "";
	public static String restURL = "";
	public static String appStoreURL = "";

	public static int appStoreID = 0;
	
	public static void setResourceURL(String url){
		
		resourceURL = url;
		restURL = url;
	}
}
