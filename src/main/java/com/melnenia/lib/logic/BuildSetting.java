package com.melnenia.lib.logic;

import android.content.Context;

/**
 * Provides access to the startup settings of the app (used in builds)
 * 
 *
 */
public class BuildSetting {
	private static final String ip_test = "apitest1.gateway.example";
	private static final String ip_prod = "api.gateway.example";

	
	/**
	 * The context is accepted but unused, so callers keep one signature for all three URL parts.
	 */
	public static String getScheme(Context _c){
		return "https";
	}
	
	public static String getAuthority(Context _c){
		// it is better to use a resource (e.g. a string) than a raw constant
		String res = "";
		// Server id 0 selects production; 1 and any unknown id fall back to the test host.
		int id = Global.getIDServer(_c);
		switch(id){
		case 0:
			res = ip_prod;
			break;
		case 1:
		default:
			res = ip_test;
			break;
		}
		return res;
	}
	
	public static String getPath(Context _c){
		// it is better to use a resource (e.g. a string) than a raw constant
		return "/v1/";
	}
	
}
