package com.melnenia.lib.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnenia.lib.json.JSONText;

/**
 * Хранилище настроек библиотеки поверх SharedPreferences приложения. Объекты хранятся в виде json.
 */
public class Preferences {

	private final SharedPreferences prefs;

	private Preferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each call makes a new instance, but all share the app's default SharedPreferences, where the
	 * state lives.
	 */
	public static Preferences instance(Context context) {
		return new Preferences(context);
	}

	/**
	 * Тип значения определяется типом значения по умолчанию (String, Integer, Long, Float,
	 * Boolean); для null читается строка.
	 */
	public Object getParamPref(String key, Object def) {
		// The default's type picks the getter, and SharedPreferences throws ClassCastException
		// when the key holds another type. Double is not checked, so a Double default is read as a
		// String.
		if (def instanceof Integer)
			return prefs.getInt(key, (Integer) def);
		if (def instanceof Long)
			return prefs.getLong(key, (Long) def);
		if (def instanceof Float)
			return prefs.getFloat(key, (Float) def);
		if (def instanceof Boolean)
			return prefs.getBoolean(key, (Boolean) def);
		return prefs.getString(key, def != null ? def.toString() : null);
	}

	/**
	 * null удаляет значение.
	 */
	public void setParamPref(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		// Types other than the four are stored with toString(), for example a Double 1.5 as "1.5",
		// and read back only as String.
		if (value == null)
			editor.remove(key);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof Float)
			editor.putFloat(key, (Float) value);
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, value.toString());
		// commit writes synchronously and returns only after the write.
		editor.commit();
	}

	public void setParamObjPref(String key, Object obj) {
		setParamPref(key, obj != null ? JSONText.createJsonText(obj) : null);
	}

	/**
	 * null, если ничего не сохранено или json не разбирается.
	 */
	public <T> Object getParamObjPref(String key, Class<T> type) {
		String json = prefs.getString(key, null);
		return json != null ? JSONText.fromJsonText(json, type) : null;
	}
}
