/*
 * Runs two server searches: fetching suggested hot keywords, and a paged query whose reply holds
 * either a course list or a class result. Both requests use byte-level response handlers, parse
 * the JSON here with GsonUtil, then post a Message to the caller's Handler, using arg1 to tell the
 * two kinds of search result apart. One static NetClient is shared by all instances, with its
 * Context replaced by each new engine, and setProgressPrompt before a call adds a cancelable
 * spinner that each callback dismisses.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.content.SearchCourseResultInfo;
import com.obvarel.app.content.SearchResult;
import com.obvarel.app.db.HotKey;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.net.ServerException;
import com.obvarel.app.utils.json.GsonUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class SearchEngine {
	private static NetClient netClient;
	private Context context;
	private boolean isShowProgressDialog;
	private String promptMessage;
	private ProgressDialog progressDialog;
	private static String search_url="http://app.school.example/server/server/search/";
	private static String hotKeys_url="http://app.school.example/server/server/search/shake";
	public SearchEngine(Context context) {
		this.context = context;
		this.isShowProgressDialog = false;
		if (netClient == null) {
			netClient = new NetClient(context);
		} else {
			netClient.setContext(context);
		}
	}
	public SearchEngine setProgressPrompt(String p) {
		isShowProgressDialog = true;
		promptMessage = p;
		return this;
	}

	private void cancelDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}

	/**
	 * 获取推荐的关键词列表
	 * @param handler
	 */
	public void getHotKeys(final Handler handler){
		if (context != null && isShowProgressDialog && progressDialog == null)
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		netClient.get(hotKeys_url, null,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				Type type = new TypeToken<ResponseInfo<List<HotKey>>>() {
				}.getType();
				// If parsing fails the handler gets code 8 with a null obj, the same code as a
				// ServerException failure but without the error object; otherwise code 13 with the
				// keyword list.
				ResponseInfo<List<HotKey>> searchHotKeyInfo = GsonUtil.fromJson(type, bytes);

				Message msg = Message.obtain();
				msg.what = searchHotKeyInfo == null ? 8 : 13;
				msg.obj = searchHotKeyInfo == null ? null : searchHotKeyInfo.Data;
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
	 * PageNumber and PageSize go into the path and the rest into form parameters; Rankby is turned
	 * into text by concatenation, so 3 becomes "3".
	 */
	public void search(final Handler handler, final int PageNumber, int PageSize, String QueryString,String CityId, int Rankby, String CourseCategoryId) {
		if (context != null && isShowProgressDialog && progressDialog == null)
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		Map<String, String> params = new HashMap<String, String>();
		params.put("QueryString", QueryString);
		params.put("Rankby", "" + Rankby);
		params.put("CityId", CityId);
		// The category is left out when null, whereas QueryString and CityId are put even when
		// null.
		if(CourseCategoryId!=null)
		params.put("CourseCategoryId", CourseCategoryId);
		// For example PageNumber 2 and PageSize 20 post to search/2/20 under the search base.
		netClient.post(search_url + PageNumber + "/" + PageSize, params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

				// This first pass uses Object as the payload type only to read Data.Type, which
				// decides how the same bytes are parsed a second time.
				Type type = new TypeToken<ResponseInfo<SearchResult<Object>>>(){}.getType();
				ResponseInfo<SearchResult<Object>> respInfo = GsonUtil.fromJson(type, bytes);

				Message msg = Message.obtain();
				msg.what = 12;
				// A missing reply or payload still sends code 12, with arg1 set to 1 and obj left
				// null.
				if (respInfo == null || respInfo.Data == null) {
					msg.arg1 = 1;
				} else {
					// Type 1 is a course list, otherwise a class result
					if (respInfo.Data.Type == 1) {
						msg.arg1 = 1;							
						Type _type = new TypeToken<ResponseInfo<SearchResult<List<SearchCourseResultInfo>>>>(){}.getType();
						ResponseInfo<SearchResult<List<SearchCourseResultInfo>>> _respInfo = GsonUtil.fromJson(_type, bytes);
						// arg1 1 marks a course list and 0 a class result, so the handler must
						// cast obj according to arg1.
						msg.obj = _respInfo.Data.Data;
					} else {
						msg.arg1 = 0;							
						Type _type = new TypeToken<ResponseInfo<SearchResult<ClassInfo>>>(){}.getType();
						ResponseInfo<SearchResult<ClassInfo>> _respInfo = GsonUtil.fromJson(_type, bytes);
						msg.obj = _respInfo.Data.Data;										
					}
				}
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message msg = Message.obtain();
				// Failures report code 8 for ServerException and 7 otherwise, with the Throwable
				// in obj.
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
