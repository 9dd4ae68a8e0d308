/*
 * Debug helpers that write to Logcat and to files under DEBUG_PATH. logError and logDebug print
 * through Log and then append the same text to the debugLog file through log. logSource writes a
 * byte array to a named file in that directory, replacing any earlier contents.
 */
package com.melritra.audio;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtil {
	
	public static final String TAG = DebugUtil.class.getSimpleName();
	
	public static final boolean DEBUG = true;
	
	public static final String DEBUG_PATH = "/sdcard/melritra";
	
	
	public static void logSource(byte[] data , String fileName) {
		File _dir = new File(DEBUG_PATH);
		if (!_dir.exists()) {
			// mkdir creates only the last directory level, so this works only if the parent
			// already exists.
			_dir.mkdir();
		}
		// Any write failure is caught and reported through log, so callers never see an exception.
		try (OutputStream _out = new FileOutputStream(DEBUG_PATH + File.separator + fileName)) {
			_out.write(data , 0 , data.length);
		} catch (Exception e) {
			log(TAG,e.getMessage());
		}
	}
	
	public static void logError(String tag , String content) {
		Log.e(tag, content == null ? "null" : content);
		log(tag,content);
		
	}
	
	public static void logDebug(String tag , String content) {
		Log.d(tag, content==null ? "null" : content);
		log(tag,content);
	}
	
	public static void log(String tag , String content ) {
		File _dir = new File(DEBUG_PATH);
		if (!_dir.exists()) {
			_dir.mkdir();
		}
		try {
			StringBuilder _builder = new StringBuilder();
			// Each line has the form "MM-dd HH:mm:ss  |  tag  |  content". A null content is
			// written as the text null.
			_builder.append(
					new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date()))
					.append("  |  ");
			_builder.append(tag).append("  |  ");
			_builder.append(content).append('\n');
			byte[] _result = _builder.toString().getBytes();
			// The true flag opens the file in append mode, so lines build up across calls and
			// runs.
			try (OutputStream _out = new FileOutputStream(DEBUG_PATH+File.separator+"debugLog",true)) {
				_out.write(_result , 0 , _result.length);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}
}
