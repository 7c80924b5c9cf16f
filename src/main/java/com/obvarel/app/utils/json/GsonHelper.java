/*
 * Lazily builds one shared Gson, configured with GsonExclusionStrategy and allowed to write NaN
 * and Infinity. A double-checked lock makes concurrent first calls create it once.
 */
package com.obvarel.app.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 
 * Gson 全静态实例.
 */
public class GsonHelper {
	private static Gson gson;
	private static final Object LockObj = new Object();

	/**
	 * 返回全局实例对象
	 * 
	 * @return Gson
	 */
	public static Gson getGson() {
		if (gson == null) {
			synchronized (LockObj) {
				if (gson == null) {
					gson = new GsonBuilder().setExclusionStrategies(
							new GsonExclusionStrategy())
							.serializeSpecialFloatingPointValues()
							.create();
				}
			}
		}
		return gson;
	}

}
