/*
 * Starts an activity by class from any context with NEW_TASK and CLEAR_TOP flags, and adds
 * CLEAR_TASK on API 11 and later.
 */
package com.melnenia.pinpaddemo.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ActivityUtils {

	public static void startActivity(Context context, Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(context, cls);
		tryStartActivity(context, intent);
	}

	private static void tryStartActivity(Context context, Intent intent) {
		// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb, so older versions get the two-flag
		// set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		context.startActivity(intent);
	}

}
