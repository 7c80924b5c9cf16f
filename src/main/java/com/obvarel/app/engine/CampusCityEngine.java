/*
 * Loads region and school lists over HTTP and passes the raw response text to the caller's Handler
 * as Messages. It follows the pattern of the other engines: one static NetClient per class, an
 * optional cancelable progress dialog turned on by setProgressPrompt, and a dismissal after each
 * message is sent. getAllCity reports a failure with code 8 or 7 and the Throwable. The two school
 * requests keep their own what code for both outcomes and mark the result in arg2, 1 for success
 * and -1 for failure.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.CommonUtils.StringUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.net.ServerException;

import org.apache.http.Header;

public class CampusCityEngine {
	private ProgressDialog progressDialog;
	private boolean isShowProgressDialog;
	private String promptMessage;
	private Context context;
	private static NetClient netClient;
	private static String url_city = "http://api.campus.example/server/server/region";
	
	/**
	 * Shares the class-wide static client; a later instance only swaps in its own context.
	 */
	public CampusCityEngine(Context context) {
		this.context = context;
		this.isShowProgressDialog = false;
		if (netClient == null) {
			netClient = new NetClient(context);
		} else {
			netClient.setContext(context);
		}
	}
	
	public CampusCityEngine setProgressPrompt(String promptMessage) {
		this.isShowProgressDialog = true;
		this.promptMessage = promptMessage;
		return this;
	}
	
	private void cancelDialog() {
		// Any exception from dismiss is swallowed. If dismiss throws, the field keeps its
		// reference, so later requests treat a dialog as still showing and don't create another.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch(Exception e) {
				
		}
	}
	
	/**
	 * get app city
	 * @param handler
	 */
	public void getAllCity(final Handler handler) {
		// The dialog is created unless one is still showing.
		if (context != null && isShowProgressDialog) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
			}
		}
						
		String url = url_city;
		        
         netClient.get(url,null, new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
                       Message msg = Message.obtain();			
                       // Code 50 with arg2 1 and the response body as a String, which the Handler
                       // parses.
                       msg.what = 50;	
                       msg.arg2 = 1;
                       String resultjson = StringUtils.fromBytes(responseBody);
                       msg.obj = resultjson;
                       handler.sendMessage(msg);
                       cancelDialog();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                    	Message msg = Message.obtain();				
        				// 8 marks a ServerException and 7 any other failure; obj carries the
        				// Throwable.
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
	 * get school by city
	 * @param handler
	 */
	public void getCitySchool(final Handler handler, int cityid) {
		if (context != null && isShowProgressDialog) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
			}
		}
						
		// cityid is appended as a path segment, e.g. 5 gives .../server/school/5.
		String url = "http://api.campus.example/server/server/school/" + cityid;
		Log.d("netdebug","url_city:"+url);
	          netClient.get(url,null, new AsyncHttpResponseHandler(){
	                    @Override
	                    public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
	                       Message msg = Message.obtain();			
	                       msg.what = 42;	                       
	                       msg.arg2 = 1;	                    
	                       String result = StringUtils.fromBytes(responseBody);	                       
	                	   msg.obj = result;                	  
	                       handler.sendMessage(msg);
	                       cancelDialog();
	                    }

	                    @Override
	                    public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
	                       Message msg = Message.obtain();			
	                       // Failure reuses code 42, so the Handler must read arg2 (-1 here) to
	                       // tell it from success; obj is the error body decoded to a String, not
	                       // the Throwable.
	                       msg.what = 42;	                       
	                       msg.arg2 = -1;
	                       String result = StringUtils.fromBytes(responseBody);
	                       msg.obj = result;	              
	                       handler.sendMessage(msg);
	                       cancelDialog();	
	                       
	                    }
	   	        
	        });	
	}
	
	
	/**
	 * get random school by city
	 * @param handler
	 */
	public void getCitySchoolRandom(final Handler handler, int cityid) {
		if (context != null && isShowProgressDialog) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
			}
		}
						
		// Same shape as getCitySchool but under the shake path, e.g. cityid 5 gives
		// .../school/shake/5, with code 39 for both outcomes.
		String url_city_random = "http://api.campus.example/server/server/school/shake/"+cityid;
		Log.d("netdebug","url_city:"+url_city_random);
	          netClient.get(url_city_random,null, new AsyncHttpResponseHandler(){
	                    @Override
	                    public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
	                       Message msg = Message.obtain();			
	                       msg.what = 39;	                       
	                       msg.arg2 = 1;
	                       String result = StringUtils.fromBytes(responseBody);	                       
	                	   msg.obj = result;                	  
	                       handler.sendMessage(msg);
	                       cancelDialog();
	                    }

	                    @Override
	                    public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
	                       Message msg = Message.obtain();			
	                       msg.what = 39;	                       
	                       // -1 marks failure; obj is the error response body as a String.
	                       msg.arg2 = -1;
	                       String result = StringUtils.fromBytes(responseBody);
	                       msg.obj = result;	              
	                       handler.sendMessage(msg);
	                       cancelDialog();	
	                       
	                    }
	   	        
	        });	
	}
}
