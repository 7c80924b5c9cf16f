/*
 * Tells Gson to leave out every field that carries the GsonExclude annotation, while never
 * skipping any class by its type.
 */
package com.obvarel.app.utils.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * 跳过标注了 @GsonExclude 的字段
 */
public class GsonExclusionStrategy implements ExclusionStrategy {
	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		return f.getAnnotation(GsonExclude.class) != null;
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
}
