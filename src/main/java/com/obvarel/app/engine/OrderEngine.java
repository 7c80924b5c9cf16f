/*
 * Sends order requests to the server (listing the signed-in user's orders, submitting an order,
 * paying, marking payment finished and fetching one order's details) and reports each outcome to
 * the caller's Handler as a Message whose what code names the result. A single NetClient is held
 * in a static field and shared by every OrderEngine, and each new engine points it at its own
 * Context. Callers may chain setProgressPrompt before a request to show a cancelable spinner,
 * which each callback that sends a message then dismisses through cancelDialog. Requests are
 * asynchronous, so the request methods return before any message arrives.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.common.CommonUtils.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.obvarel.app.NcApplication;
import com.obvarel.app.content.MyOrderInfo;
import com.obvarel.app.content.OrderDetail;
import com.obvarel.app.content.PayInfo;
import com.obvarel.app.content.SubmitOrderInfo;
import com.obvarel.app.db.LoginBackInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.net.CacheStrategy;
import com.obvarel.app.net.ExtAsyncHttpResponseHandler;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.net.ServerException;
import com.obvarel.app.utils.json.GsonUtil;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;

public class OrderEngine {
	/**
	 * Static, so all OrderEngine instances share one client; the constructor creates it once and
	 * afterwards only swaps its Context to the newest engine's.
	 */
	private static NetClient netClient;
	private Context context;
	private boolean isShowProgressDialog;
	private String promptMessage;
	private ProgressDialog progressDialog;

	/**
	 * Filled by String.format with a long order id, so id 42 gives a path ending in order/42.
	 */
	private static final String OrderInfoUrlFormat = "http://app.school.example/server/server/order/%d";
	private static final String SubmitOrderUrl = "http://app.school.example/server/server/order";
	private static final String OrderPayUrl = "https://app.school.example/server/server/order/pay";
	private static final String FinishPayUrlFormat = "https://app.school.example/server/server/order/paystatus/%d";

	public OrderEngine(Context context) {
		this.context = context;
		// The spinner stays off until setProgressPrompt is called.
		this.isShowProgressDialog = false;

		if (netClient == null) {
			netClient = new NetClient(context);
		} else {
			netClient.setContext(context);
		}
	}

	/**
	 * Must be called before a request method to take effect; returns this so the call can be
	 * chained, as in new OrderEngine(ctx).setProgressPrompt(text).getMyOrders(h).
	 */
	public OrderEngine setProgressPrompt(String p) {
		isShowProgressDialog = true;
		promptMessage = p;
		return this;
	}

	/**
	 * Dismisses the spinner if one is showing and clears the field so the next request can show a
	 * fresh one; calling it when none exists does nothing.
	 */
	private void cancelDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}
	
	/**
	 * 我的订单列表
	 *  
	 * @param handler
	 */
	public void getMyOrders(final Handler handler){
		// Shows the spinner only when a prompt was set and none is already up; the last true makes
		// it cancelable by the user, and nothing here ties that cancel to the request.
		if (context != null && isShowProgressDialog && progressDialog == null)
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		LoginBackInfo loginInfo=NcApplication.getLoginInfo();
		// With no signed-in user the spinner is closed and nothing is sent to the handler, so the
		// caller gets no message at all.
		if(loginInfo==null){cancelDialog();return;}
		// Puts the user id between the base path and the order segment.
		String url=String.format("%suser/%s/order", "http://app.school.example/server/server/", loginInfo.UserId);
		// Tells the client to parse the body as a ResponseInfo wrapping a list of MyOrderInfo,
		// which arrives in respInfo.Data.
		Type type = new TypeToken<ResponseInfo<List<MyOrderInfo>>>(){}.getType();		
		netClient.get(url, null, true, type,CacheStrategy.CacheStrategyMethod.Never,0, new ExtAsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					ResponseInfo respInfo) {
				 Message msg = Message.obtain();
			       	msg.what=22;	       	
			       	// Only the payload goes to the handler under code 22, not the wrapper.
			       	msg.obj = respInfo.Data;
			       	handler.sendMessage(msg);
                    cancelDialog();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				 Message msg = Message.obtain();
					// ServerException failures report code 8 and every other failure code 7; the
					// Throwable itself travels in obj.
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
	 * 提交订单
	 * @param handler
	 * @param _submitOrderInfo
	 */
	public void submitOrder(final Handler handler,SubmitOrderInfo _submitOrderInfo){
		if (context != null && isShowProgressDialog && progressDialog == null)
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		// The order is sent as a JSON body; a successful reply carries a Long in Data, passed on
		// under code 60.
		String jsonString=GsonUtil.serialize(_submitOrderInfo);
		Type type=new TypeToken<ResponseInfo<Long>>(){}.getType();
		netClient.post(SubmitOrderUrl, jsonString, true, type, new ExtAsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					ResponseInfo respInfo) {
				Message msg = Message.obtain();
				msg.what=60;
				msg.obj=respInfo.Data;
				handler.sendMessage(msg);
			    cancelDialog();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] content, Throwable error) {
				Message msg=Message.obtain();
				msg.what=61;
				// Prefers the server's response text as the error message; when the body is empty
				// or missing the exception's message is used instead, and the string goes out
				// under code 61.
				String errmsg=StringUtils.fromBytes(content);
				if(StringUtils.isNullOrEmpty(errmsg))
					errmsg=error.getMessage();
				msg.obj=errmsg;
				handler.sendMessage(msg);
                cancelDialog();
			}
		});

	}
	
	/**
	 * 支付订单，成功时返回字符串结果
	 *  
	 * @param handler
	 * @param payInfo 支付信息
	 */
	
	public void payOrder(final Handler handler,PayInfo payInfo){
		if (context != null && isShowProgressDialog && progressDialog == null)
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		String jsonString=GsonUtil.serialize(payInfo);
		// Success yields the String payload under code 64; failure follows the same
		// body-then-exception message rule as submitOrder, under code 65.
		Type type=new TypeToken<ResponseInfo<String>>(){}.getType();
		   netClient.post(OrderPayUrl, jsonString, true, type, new ExtAsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode,
					org.apache.http.Header[] headers, ResponseInfo respInfo) {
				Message msg = Message.obtain();
				msg.what=64;
				msg.obj=respInfo.Data;
				handler.sendMessage(msg);
			    cancelDialog();				
			}		
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] content, Throwable error) {
				Message msg=Message.obtain();
				msg.what=65;
				String errmsg=StringUtils.fromBytes(content);
				if(StringUtils.isNullOrEmpty(errmsg))
					errmsg=error.getMessage();
				msg.obj=errmsg;
				handler.sendMessage(msg);
                cancelDialog();
			}
		});
	
	}

	/**
	 * 完成支付
	 *  
	 * @param handler
	 * @param id 订单号
	 */
	public void finishPay(final Handler handler,long id){
		// Sends no body, no parse type and shows no spinner; both callbacks are empty, so the
		// handler never receives a message from this call.
		String Url=String.format(FinishPayUrlFormat, id);
		netClient.post(Url, null, true, null,new ExtAsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					ResponseInfo respInfo) {
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] content, Throwable error) {
			}
		});
	}
	/**
	 * 获取订单信息
	 * @param id 订单号
	 */
	public void getOrderInfo(final Handler handler, long id){
		if (isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,true, true);
		}
		// For example id 7 gives a path ending in order/7; the reply is parsed into an OrderDetail
		// and its payload sent under code 66.
		String url=String.format(OrderInfoUrlFormat, id);
		Type type=new TypeToken<ResponseInfo<OrderDetail>>(){}.getType();
		netClient.get(url, null, true, type,CacheStrategy.CacheStrategyMethod.Never,0, new ExtAsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					ResponseInfo respInfo) {
			       	Message msg = Message.obtain();
			       	msg.what=66;	       	
			       	msg.obj = respInfo.Data;
			       	handler.sendMessage(msg);
                    cancelDialog();					
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] content, Throwable error) {
				Message msg=Message.obtain();
				// Failure uses code 65, the same code as payOrder's failure, with the same
				// body-then-exception message rule.
				msg.what=65;
				String errmsg=StringUtils.fromBytes(content);
				if(StringUtils.isNullOrEmpty(errmsg))
					errmsg=error.getMessage();
				msg.obj=errmsg;
				handler.sendMessage(msg);
                cancelDialog();
			}

		});
	}
}
