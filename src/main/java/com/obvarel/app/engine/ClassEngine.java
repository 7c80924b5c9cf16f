/*
 * Fetches class data over HTTP, parsed into ClassInfo objects, and passes it to the caller's
 * Handler: a paged list per course, a single class by id, and a list per city from the class/rec/
 * path. Each request uses NetClient's typed get with a TypeToken for ResponseInfo<...> and
 * CacheStrategyMethod.Never, and posts respInfo.Data under its own what code (11, 9 or 2).
 * Failures post the Throwable with code 8 for a ServerException and 7 otherwise. The static
 * NetClient and the optional progress dialog work as in the other engines.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.reflect.TypeToken;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.net.CacheStrategy;
import com.obvarel.app.net.ExtAsyncHttpResponseHandler;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.net.ServerException;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;

public class ClassEngine {
	private ProgressDialog progressDialog;
	private boolean isShowProgressDialog;
	private String promptMessage;
	private Context context;
	private static NetClient netClient;
	/**
	 * Items per page for getClassListByCourseId.
	 */
	private static int pageSize = 10;
	private static String url_class = "http://api.campus.example/server/server/class/rec/";
	/**
	 * url_class_list and url_class_info hold the same base; the list request appends
	 * courseId/start/end, and the info request appends only the class id.
	 */
	private static String url_class_list = "http://api.campus.example/server/server/class/";
	private static String url_class_info = "http://api.campus.example/server/server/class/";
	
	public ClassEngine(Context context) {
		// Reuses the class-wide static client and rebinds it to this context.
		this.context = context;
		if (netClient == null) {
			netClient = new NetClient(context);
		} else {
			netClient.setContext(context);
		}
	}
	
	public ClassEngine setProgressPrompt(String promptMessage) {
		this.isShowProgressDialog = true;
		this.promptMessage = promptMessage;
		return this;
	}
	
	private void cancelDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * get class list by course id
	 * @param handler
	 * @param courseId
	 * @param page
	 */
	public void getClassListByCourseId(final Handler handler, String courseId, int page) {
		if (context != null && isShowProgressDialog) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
			}
		}
		
		// Pages count from 1: page 1 gives start 0 and end 10, and page 3 gives start 20 and end
		// 30, so the URL ends in /<courseId>/20/30. The second number is pageSize*page, not
		// pageSize.
		int start = (page - 1) * pageSize;
		String url = url_class_list + courseId + "/" + start + "/" + (pageSize * page);
		Type type = new TypeToken<ResponseInfo<List<ClassInfo>>>() {}.getType();
		netClient.get(url, null, true, type, CacheStrategy.CacheStrategyMethod.Never, 1, new ExtAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					ResponseInfo respInfo) {
				Message msg = Message.obtain();
				// Code 11 carries the List<ClassInfo> for the requested page.
				msg.what = 11;
				msg.obj = respInfo.Data;
				handler.sendMessage(msg);
				cancelDialog();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message msg = Message.obtain();
				if (error instanceof ServerException) {
					msg.what = 8;			
				} else {
					msg.what = 7;				
				}
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}
	
	/**
	 * get class info by class id
	 * @param handler
	 * @param classId
	 */
	public void getClassInfoById(final Handler handler, String classId) {
		if (context != null && isShowProgressDialog) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
			}
		}
		
		Type type = new TypeToken<ResponseInfo<ClassInfo>>() {}.getType();
		String url = url_class_info + classId;
		netClient.get(url, null, true, type, CacheStrategy.CacheStrategyMethod.Never, 1, new ExtAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, ResponseInfo respInfo) {
				Message msg = Message.obtain();
				// Code 9 carries a single ClassInfo, matching the TypeToken above.
				msg.what = 9;
				msg.obj = respInfo.Data;
				handler.sendMessage(msg);
				cancelDialog();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message msg = Message.obtain();				
				if (error instanceof ServerException) {
					msg.what = 8;			
				} else {
					msg.what = 7;				
				}
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
				
			}
		});
	}
	
	/**
	 * Loads the class list for a city from the class/rec/ path and posts it with code 2.
	 */
	public void getAllHotClass(final Handler handler, String cityId) {
		if (context != null && isShowProgressDialog) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
			}
		}
		
		Type type = new TypeToken<ResponseInfo<List<ClassInfo>>>() {}.getType();
		
		String url = url_class + cityId;
		netClient.get(url, null, true, type, CacheStrategy.CacheStrategyMethod.Never, 1, new ExtAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, ResponseInfo respInfo) {
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = respInfo.Data;
				handler.sendMessage(msg);
				cancelDialog();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message msg = Message.obtain();				
				if (error instanceof ServerException) {
					msg.what = 8;			
				} else {
					msg.what = 7;				
				}
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}
}
