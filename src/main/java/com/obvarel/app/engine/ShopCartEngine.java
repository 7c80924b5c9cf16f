/*
 * Manages the signed-in user's shopping cart on the server: listing its items, adding an item and
 * removing one, each reported to a Handler as a Message with a what code. The user id is read from
 * GloableParams.loginInfo when each URL is built, so a login must be stored there before any call.
 * As in the other engines, the NetClient is static and shared, re-pointed at each new engine's
 * Context, and a spinner set up with setProgressPrompt is dismissed in every callback.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.common.CommonUtils.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obvarel.app.GloableParams;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.db.ShopCartItem;
import com.obvarel.app.net.CacheStrategy;
import com.obvarel.app.net.ExtAsyncHttpResponseHandler;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.net.ServerException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class ShopCartEngine {

	private static NetClient netClient;
	private Context context;
	private ProgressDialog progressDialog;
	private boolean isShowProgressDialog;
	private String promptMessage;

	/**
	 * isShowProgressDialog is not set here, so it starts false as a field default until
	 * setProgressPrompt runs.
	 */
	public ShopCartEngine(Context context) {
		this.context = context;
		if (netClient == null) {
			netClient = new NetClient(context);
		} else {
			netClient.setContext(context);
		}
	}

	public ShopCartEngine setProgressPrompt(String p) {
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
	 * 从购物车删除课程
	 * 
	 * @param handler
	 * @param ItemId
	 */
	public void delCartItem(final Handler handler, String ItemId) {
		if (context != null && isShowProgressDialog && progressDialog == null)
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		// Builds the path as cart, then the user id, then remove; loginInfo is dereferenced
		// directly, so a null login throws before any request is sent.
		String url = "http://app.school.example/server/server/cart/" + GloableParams.loginInfo.UserId+"/remove";
		Map<String, String> params = new HashMap<String, String>();
		params.put("ItemId", ItemId);
		netClient.post(url, params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				// Success sends code 25 with no payload; the reply body is ignored.
				Message msg = Message.obtain();
				msg.what = 25;
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message msg = Message.obtain();
				// Failures report code 8 for ServerException and 7 otherwise, with the error in
				// obj.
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
	 * 获取购物车列表
	 * 
	 * @param handler
	 */
	public void getShopCart(final Handler handler) {
		if (context != null && isShowProgressDialog && progressDialog == null)
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		String url = "http://app.school.example/server/server/cart/" + GloableParams.loginInfo.UserId;
		Type type = new TypeToken<ResponseInfo<List<ShopCartItem>>>(){}.getType();
		// The client parses the reply into a list of ShopCartItem under the Never cache strategy,
		// and its payload is sent under code 18.
		netClient.get(url, null, true,type,CacheStrategy.CacheStrategyMethod.Never,0, new ExtAsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					ResponseInfo respInfo) {
				Message msg = Message.obtain();
				msg.what = 18;
				msg.obj = respInfo.Data;
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message msg = Message.obtain();
				// Same failure split as the other cart calls: 8 for ServerException, 7 for
				// anything else.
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
	 * 添加课程到购物车
	 * 
	 * @param handler
	 * @param ItemId
	 */
	public void joinShopCart(final Handler handler, String ItemId) {
		if (context != null && isShowProgressDialog && progressDialog == null)
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		String url = "http://app.school.example/server/server/cart/" + GloableParams.loginInfo.UserId+"/add";
		Map<String, String> params = new HashMap<String, String>();
		params.put("ItemId", ItemId);
		// Always requests a quantity of one for the added item.
		params.put("Quantity", "1");
		netClient.post(url, params,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

				Message msg = Message.obtain();
				msg.what = 17;
				// Code 17 carries the raw reply body as a string rather than a parsed object.
				msg.obj=StringUtils.fromBytes(bytes);
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message msg = Message.obtain();
				// Failures report code 8 for ServerException and 7 otherwise, and the spinner is
				// dismissed either way.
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
