/*
 * Lazily created singleton wrapping a default Gson that converts objects to and from JSON, by
 * Class or by generic Type.
 */
package com.fentalio.shoptv.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class JsonUtils {
	private static JsonUtils instance;
	
	private static Gson gson;
	
	public JsonUtils(){
		// Each construction replaces the static gson shared by every instance.
		gson = new GsonBuilder().create();
	}
	
	public static JsonUtils getInstance(){
		if ( instance == null ) {
			synchronized (JsonUtils.class) {
				if ( instance ==null ) {
					instance = new JsonUtils();
				}
			}
		}
		return instance;
	}
	
	public <T> T fromJson(String object, Class<T> cls) {
		return gson.fromJson(object, cls);
	}
	
	public <T> T fromJson(String object, Type type) {
		return gson.fromJson(object, type);
	}
	
	public <T> String toJson(T object) {
		return gson.toJson(object);
	}
}
