/*
 * Fetches app start-up data over HTTP and reports each result to the caller's Handler as a Message
 * whose what code separates success from failure. All instances share one static NetClient, which
 * the first constructor creates and each later constructor rebinds to its own context. After a
 * call to setProgressPrompt, getFcdInitPics shows a cancelable spinner and dismisses it after
 * posting either result. Failures post the Throwable with code 8 for a ServerException and 7 for
 * anything else.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.common.CommonUtils.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obvarel.app.db.AboutInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.net.ServerException;
import com.obvarel.app.utils.json.GsonUtil;

import java.lang.reflect.Type;

import org.apache.http.Header;

public class AppInitEngine {
	private ProgressDialog progressDialog;
	private boolean isShowProgressDialog;
	private String promptMessage;
	private Context context;
	/**
	 * Static so every instance reuses one client; its context is the one passed to the most recent
	 * constructor.
	 */
	private static NetClient netClient;
	
	private static String url_fcd = "http://api.campus.example/server/server/application/titlepage";
	private static String url_about = "http://api.campus.example/server/server/application/aboutus";

	
	public AppInitEngine(Context context) {
		this.context = context;
		this.isShowProgressDialog = false;
		if (netClient == null) {
			netClient = new NetClient(context);
		} else {
			netClient.setContext(context);
		}
	}
	
	/**
	 * Turns on the dialog for every later request from this instance and returns this for
	 * chaining.
	 */
	public AppInitEngine setProgressPrompt(String promptMessage) {
		this.isShowProgressDialog = true;
		this.promptMessage = promptMessage;
		return this;
	}
	
	/**
	 * The null check makes repeated calls harmless, and clearing the field lets the next request
	 * create a new dialog.
	 */
	private void cancelDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * get title page data
	 * @param handler
	 */
	public void getFcdInitPics(final Handler handler) {
		// The dialog is shown only after setProgressPrompt and with a non-null context, unless
		// one is still showing.
		if (context != null && isShowProgressDialog) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
			}
		}
		
		netClient.get(url_fcd, null, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Success posts code 28 with the raw body decoded to a String, and the Handler
                // parses it.
                Message msg = Message.obtain();			
                msg.what = 28;			
                String retStr = StringUtils.fromBytes(responseBody);
                msg.obj = retStr;
                handler.sendMessage(msg);
                cancelDialog();
            }
    
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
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
	 * get about us
	 * @param handler
	 */
	public void getAppAboutUs(final Handler handler) {
		// This request shows no progress dialog of its own.
		String url = url_about;
		netClient.get(url, null, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Message msg = Message.obtain();			
                msg.what = 40;				
    			String retStr = StringUtils.fromBytes(responseBody);
    			// The TypeToken keeps the generic type ResponseInfo<AboutInfo> for Gson, which a
    			// plain class literal would lose to erasure.
    			Type dataType = new TypeToken<ResponseInfo<AboutInfo>>() {}.getType();
                
                ResponseInfo<AboutInfo> respInfo = GsonUtil.fromJson(dataType, retStr);                		
                // If parsing yields null, the message still goes out with code 40 and a null obj,
                // so the Handler must check obj.
                if (respInfo != null) {                   
                       msg.obj = respInfo.Data;                     
                }		
                handler.sendMessage(msg);
            }
    
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Message msg = Message.obtain();				
                if (error instanceof ServerException) {
                    msg.what = 8;			
                } else {
                    msg.what = 7;				
                }
                msg.obj = error;
                handler.sendMessage(msg);
                // Dismisses any dialog left by an earlier request on this instance; the success
                // path above does not call cancelDialog.
                cancelDialog();				
            }  			
        });	
	}
}
