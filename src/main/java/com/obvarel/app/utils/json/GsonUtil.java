/*
 * Wraps the shared Gson from GsonHelper to parse ResponseInfo envelopes, plain objects and lists,
 * and to write JSON. Each byte-array overload decodes UTF-8 and delegates to its String twin.
 * Failures are logged through MLog and become null, or an empty string for serialize, instead of
 * exceptions.
 */
package com.obvarel.app.utils.json;

import com.common.CommonUtils.MLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.obvarel.app.db.ResponseInfo;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class GsonUtil {
	private static final String LOG_TAG = "GsonUtil";
	private static Gson gson = GsonHelper.getGson();

	@SuppressWarnings("unchecked")
	public static ResponseInfo getResponse(String jsonString) {
		// The TypeToken carries no type argument, so Gson fills any generic content with its own
		// default types.
		Type type = new TypeToken<ResponseInfo>() {
		}.getType();
		ResponseInfo responseInfo = null;
		try {
			responseInfo = gson.fromJson(jsonString, type);
		} catch (Exception e) {
			MLog.e(LOG_TAG,e.getMessage());
		}
		return responseInfo;
	}

	@SuppressWarnings("unchecked")
	public static ResponseInfo getResponse(byte[] jsonBytes) {
		String jsonString = "";
		try {
			// If decoding fails, for example on null bytes, the empty string is passed on and Gson
			// returns null for empty input.
			jsonString = new String(jsonBytes, "UTF-8");
		} catch (Exception e) {
			MLog.e(LOG_TAG,e.getMessage());
		}
		return getResponse(jsonString);
	}

	@SuppressWarnings("unchecked")
	public static <T> ResponseInfo<T> getResponse(Class<T> clazz,
			String jsonString) {
		// Builds ResponseInfo<T> so Gson can create T objects for the generic content.
		Type type = type(ResponseInfo.class, clazz);
		ResponseInfo<T> responseInfo = null;
		try {
			responseInfo = gson.fromJson(jsonString, type);
		} catch (Exception e) {
			MLog.e(LOG_TAG,e.getMessage());
		}
		return responseInfo;
	}

	@SuppressWarnings("unchecked")
	public static <T> ResponseInfo<T> getResponse(Class<T> clazz, byte[] jsonBytes) {
		String jsonString = "";
		try {
			jsonString = new String(jsonBytes, "UTF-8");
		} catch (Exception e) {
			MLog.e(LOG_TAG,e.getMessage());
		}
		return getResponse(clazz, jsonString);
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJson(Type type, String jsonString) {
		T item = null;
		try {
			item = gson.fromJson(jsonString, type);
		} catch (JsonSyntaxException e) {
			MLog.e(LOG_TAG,e.getMessage());
		}
		return item;
	}

	public static <T> T fromJson(Type type, byte[] jsonBytes) {
		String jsonString = "";
		try {
			jsonString = new String(jsonBytes, "UTF-8");
		} catch (Exception e) {
			MLog.e(LOG_TAG,e.getMessage());
		}
		return fromJson(type, jsonString);
	}

	public static <T> String serialize(T t) {
		String json = "";
		try {
			json = gson.toJson(t);
		} catch (Exception e) {
			MLog.e(LOG_TAG,e.getMessage());
		}
		return json;
	}

	public static <T> T deserialize(Class<T> clazz, String json) {
		T t = null;
		try {
			t = gson.fromJson(json, clazz);
		} catch (Exception e) {
			MLog.e(LOG_TAG,e.getMessage());
		}
		return t;
	}

	public static <T> List<T> deserializeList(Class<T> clazz, String json) {
		// For example, Item.class yields List<Item>, so each element is built as that class.
		Type type = type(List.class, clazz);
		List<T> t = null;
		try {
			t = gson.fromJson(json, type);
		} catch (Exception e) {
			MLog.e(LOG_TAG,e.getMessage());
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	static ParameterizedType type(final Class raw, final Type... args) {
		return new ParameterizedType() {
			public Type getRawType() {
				return raw;
			}

			public Type[] getActualTypeArguments() {
				return args;
			}

			public Type getOwnerType() {
				return null;
			}
		};
	}

}
