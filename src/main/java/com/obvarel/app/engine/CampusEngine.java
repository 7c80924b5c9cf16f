/*
 * Requests the region list and passes it to a Handler already parsed into CityInfo objects. It
 * uses NetClient's typed get, which takes the target generic type and CacheStrategyMethod.Never
 * and hands ExtAsyncHttpResponseHandler a ResponseInfo instead of raw bytes. Failures post the
 * Throwable with code 8 for a ServerException and 7 otherwise.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.reflect.TypeToken;
import com.obvarel.app.db.CityInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.net.CacheStrategy;
import com.obvarel.app.net.ExtAsyncHttpResponseHandler;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.net.ServerException;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;

public class CampusEngine {
	private ProgressDialog progressDialog;
	private boolean isShowProgressDialog;
	private String promptMessage;
	private Context context;
	private static NetClient netClient;
	private static final String url_city = "http://api.campus.example/server/server/region";
	
	/**
	 * isShowProgressDialog keeps Java's default of false until setProgressPrompt is called.
	 */
	public CampusEngine(Context context) {
		this.context = context;
		if (netClient == null) {
			netClient = new NetClient(context);
		} else {
			netClient.setContext(context);
		}
	}
		
	
	public CampusEngine setProgressPrompt(String promptMessage) {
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
	 * get all cities
	 * @param handler
	 */
	public void getAllCity(final Handler handler) {
		if (isShowProgressDialog) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
			}
		}
		String url = url_city;
		Type type = new TypeToken<ResponseInfo<List<CityInfo>>>() {}.getType();
		netClient.get(url, null, true, type, CacheStrategy.CacheStrategyMethod.Never, 1, new ExtAsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, ResponseInfo respInfo) {
				// A null respInfo sends no message, and the dialog is dismissed only inside this
				// branch.
				if (respInfo != null) {
					Message msg = Message.obtain();
					// Code 1 carries respInfo.Data, the List<CityInfo> named by the TypeToken
					// above.
					msg.what = 1;
					msg.obj = respInfo.Data;
					handler.sendMessage(msg);
					cancelDialog();
				}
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
