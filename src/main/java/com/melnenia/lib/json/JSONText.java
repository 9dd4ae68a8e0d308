package com.melnenia.lib.json;

import com.google.gson.Gson;

/**
 * Represents a wrapper for the json interface.
 *
 */
public class JSONText {
	
	/**
	 * Create a Json response from the object.
	 * 
	 * @param obj the object that should be transformed into Json
	 * @return the result of the transformation
	 */
	public static String createJsonText(Object obj){
		// A new converter per call keeps the method free of shared state.
		return new Gson().toJson(obj);
	}
	
	/**
	 * Creates an object of the specified type, from a json
	 * 
	 * @param json the json string that should be converted into an object
	 * @param cls the expected class type to work with
	 * @return the generated object, or null if the conversion failed
	 */
	public static <T> Object fromJsonText(String json, Class<T> cls){
		// Stays null when parsing throws, so callers treat malformed or mismatched json as "no
		// object".
		Object obj = null;
		try {
			// A null or empty json string also yields null here.
			obj = new Gson().fromJson(json, cls);
		} catch (Exception e) {
		}
		return obj;
	}
}
