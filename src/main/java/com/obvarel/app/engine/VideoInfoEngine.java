/*
 * Issues HTTP requests to a video service and reports each result to a caller's Handler as a
 * Message. The requests list videos, favorites and comments, and post counters such as flowers,
 * views, plays, shares and downloads. Each public method may show a progress dialog, builds a URL
 * from a fixed base plus a path, and sends a GET or POST through one NetClient shared by every
 * instance. Both callbacks send a Message whose what identifies the request, whose arg2 is 1 on
 * success and -1 on failure, and whose obj is the response body as a String, then dismiss the
 * dialog. setProgressPrompt must be called before a request method for the dialog to appear.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.common.CommonUtils.StringUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obvarel.app.net.NetClient;

import org.apache.http.Header;

public class VideoInfoEngine {

	/**
	 * Used to show the progress dialog and handed to the shared NetClient; when null, no dialog is
	 * shown even if a prompt was set.
	 */
	private Context context;
	/**
	 * Starts false and only setProgressPrompt turns it on; nothing turns it off, so once set,
	 * every later request on this instance shows the dialog.
	 */
	private boolean isShowProgressDialog;
	private String promptMessage;
	/**
	 * One dialog per instance: a request made while it is showing reuses it, and the first
	 * response to arrive dismisses it even if other requests are still pending.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Static, so all instances share one client; the first constructor creates it and each later
	 * one points it at its own context, so the client holds the most recently constructed engine's
	 * context.
	 */
	private static NetClient netClient;
	
	/**
	 * Every request method goes through the shared client, so constructing an engine is what
	 * creates or retargets it.
	 */
	public VideoInfoEngine(Context context) {
		super();
		this.context = context;
		this.isShowProgressDialog = false; 
		if(netClient == null){
			netClient = new NetClient(context);
		}else {
			// Later engines do not create a new client; they only replace its context.
			netClient.setContext(context);
		}
	}
	
	/**
	 * Returns this so a request can be chained, e.g. new
	 * VideoInfoEngine(ctx).setProgressPrompt(text).getVideoList(h, 1, 1).
	 */
	public VideoInfoEngine setProgressPrompt(String promptMessage) {
		this.isShowProgressDialog = true;
		this.promptMessage = promptMessage;
		return this;
	}
	
	/**
	 * Called at the end of every response callback; nulling the field lets the next request create
	 * a fresh dialog, and any exception from dismiss is ignored so the callback finishes normally.
	 */
	private void cancelDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Fetches one page of videos ordered by rankBy and reports it with what 51.
	 */
	public void getVideoList(final Handler handler, final int rankBy, final int pageNumber){
		if (this.context != null && isShowProgressDialog) {
			// The dialog is created unless one is still showing; cancelDialog clears the field.
			if (this.progressDialog == null) {
				// The trailing arguments make the dialog indeterminate and cancelable by the user.
				this.progressDialog = ProgressDialog.show(context, "",promptMessage, true, true);
			}
		}
		// page size is 6 for rankBy 1, otherwise 10
		String relativePath = String.format("content/60s/%d/%d/%d", rankBy, pageNumber, rankBy == 1?6:10);
		// For rankBy 1 and pageNumber 3 the path is content/60s/1/3/6; for rankBy 2 and pageNumber
		// 3 it is content/60s/2/3/10.
		String url_video = "http://video.example/server/server/" + relativePath;
		// GET with no parameters; each callback sends one message and then dismisses the dialog.
		netClient.get(url_video, null, new AsyncHttpResponseHandler() {
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message message = Message.obtain();
				message.what = 51;
				// The outcome is carried only in arg2: 1 here and -1 in onFailure; arg1 is not
				// used.
				message.arg2 = 1;
				// The handler receives the raw body text from StringUtils.fromBytes, not parsed
				// data.
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message message = Message.obtain();
				message.what = 51;
				message.arg2 = -1;
				// The failure body goes through fromBytes just like a successful one, so the
				// handler can tell the two apart only by arg2.
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
		});
	}
	
	/**
	 * Fetches the collected list in one request with no paging; the result arrives with what 52.
	 */
	public void getFavoritVideo(final Handler handler){
		if (this.context != null && isShowProgressDialog) {
			if (this.progressDialog == null) {
				this.progressDialog = ProgressDialog.show(context, "",promptMessage, true, true);
			}
		}
		String relativePath = "content/60s/collected";
		String url_video = "http://video.example/server/server/" + relativePath;
		netClient.get(url_video, null, new AsyncHttpResponseHandler() {
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message message = Message.obtain();
				message.what = 52;
				message.arg2 = 1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message message = Message.obtain();
				message.what = 52;
				message.arg2 = -1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
		});
	}
	
	/**
	 * opType selects the endpoint and is also reused as the message's what, so the handler sees 53
	 * or 54.
	 */
	public void updateVideoFavorit(final Handler handler, final int contentId, final int opType) {

		if (this.context != null && isShowProgressDialog) {
			if (this.progressDialog == null) {
				this.progressDialog = ProgressDialog.show(context, "",promptMessage, true, true);
			}
		}
		// Stays empty only on the path that returns below.
		String url_video = "";
		// 53 adds to favorites, 54 removes from favorites
		if(opType == 53){
			url_video = "http://video.example/server/server/" +
					"content/60s/collected/add/" + contentId;
		}else if(opType == 54){
			url_video = "http://video.example/server/server/" +
					"content/60s/collected/remove/" + contentId;
		}else{
			// Any other opType sends no request and no message to the handler.
			return;
		}
		// POST with no parameters; contentId is the last path segment.
		netClient.post(url_video, null, new AsyncHttpResponseHandler()
		{
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message message = Message.obtain();
				// Echoes opType, e.g. removing content 12 posts to collected/remove/12 and replies
				// with what 54.
				message.what = opType;
				message.arg2 = 1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}	
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message message = Message.obtain();
				message.what = opType;
				message.arg2 = -1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
		});
	}
	
	
	/**
	 * Posts to the flower/add endpoint for contentId; the result arrives with what 57.
	 */
	public void updateVideoFlower(final Handler handler, final int contentId) {

		if (this.context != null && isShowProgressDialog) {
			if (this.progressDialog == null) {
				this.progressDialog = ProgressDialog.show(context, "",promptMessage, true, true);
			}
		}
		String url_video = "http://video.example/server/server/" +
				"content/60s/flower/add/" +contentId;
		netClient.post(url_video, null, new AsyncHttpResponseHandler()
		{
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message message = Message.obtain();
				message.what = 57;
				message.arg2 = 1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}	
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message message = Message.obtain();
				message.what = 57;
				message.arg2 = -1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
		});
	}
	
	/**
	 * Same pattern as updateVideoFlower against the timesviewed endpoint, reported with what 58.
	 */
	public void updateVideoViewed(final Handler handler, final int contentId) {

		if (this.context != null && isShowProgressDialog) {
			if (this.progressDialog == null) {
				this.progressDialog = ProgressDialog.show(context, "",promptMessage, true, true);
			}
		}
		String url_video = "http://video.example/server/server/" +
				"content/60s/timesviewed/add/" +contentId;
		netClient.post(url_video, null, new AsyncHttpResponseHandler()
		{
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message message = Message.obtain();
				message.what = 58;
				message.arg2 = 1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}	
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message message = Message.obtain();
				message.what = 58;
				message.arg2 = -1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
		});
	}
	
	/**
	 * Same pattern against the playtimes endpoint, reported with what 59.
	 */
	public void updateVideoPlayed(final Handler handler, final int contentId) {

		if (this.context != null && isShowProgressDialog) {
			if (this.progressDialog == null) {
				this.progressDialog = ProgressDialog.show(context, "",promptMessage, true, true);
			}
		}
		String url_video = "http://video.example/server/server/" +
				"content/60s/playtimes/add/" +contentId;
		netClient.post(url_video, null, new AsyncHttpResponseHandler()
		{
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message message = Message.obtain();
				message.what = 59;
				message.arg2 = 1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}	
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message message = Message.obtain();
				message.what = 59;
				message.arg2 = -1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
		});
	}
	
	/**
	 * Same pattern against the sharetimes endpoint, reported with what 80.
	 */
	public void updateVideoShared(final Handler handler, final int contentId) {

		if (this.context != null && isShowProgressDialog) {
			if (this.progressDialog == null) {
				this.progressDialog = ProgressDialog.show(context, "",promptMessage, true, true);
			}
		}
		String url_video = "http://video.example/server/server/" +
				"content/60s/sharetimes/add/" +contentId;
		netClient.post(url_video, null, new AsyncHttpResponseHandler()
		{
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message message = Message.obtain();
				message.what = 80;
				message.arg2 = 1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}	
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message message = Message.obtain();
				message.what = 80;
				message.arg2 = -1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
		});
	}
	
	/**
	 * Same pattern against the downloadtimes endpoint, reported with what 81.
	 */
	public void updateVideoDownload(final Handler handler, final int contentId) {

		if (this.context != null && isShowProgressDialog) {
			if (this.progressDialog == null) {
				this.progressDialog = ProgressDialog.show(context, "",promptMessage, true, true);
			}
		}
		String url_video = "http://video.example/server/server/" +
				"content/60s/downloadtimes/add/" +contentId;
		netClient.post(url_video, null, new AsyncHttpResponseHandler()
		{
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message message = Message.obtain();
				message.what = 81;
				message.arg2 = 1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}	
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message message = Message.obtain();
				message.what = 81;
				message.arg2 = -1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
		});
	}
	
	/**
	 * Page size is fixed at 10 here: contentId 7 and pageNumber 2 give comment/60s/7/2/10, and
	 * results use what 55.
	 */
	public void getVideoComment(final Handler handler, final int contentId, int pageNumber){
		if (this.context != null && isShowProgressDialog) {
			if (this.progressDialog == null) {
				this.progressDialog = ProgressDialog.show(context, "",promptMessage, true, true);
			}
		}
		String relativePath = String.format("comment/60s/%d/%d/10", contentId, pageNumber);
		String url_video = "http://video.example/server/server/" + relativePath;
		netClient.get(url_video, null, new AsyncHttpResponseHandler() {
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message message = Message.obtain();
				message.what = 55;
				message.arg2 = 1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message message = Message.obtain();
				message.what = 55;
				message.arg2 = -1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
		});
	}
	
	/**
	 * Unlike the other POSTs, this one passes jsonData as the second argument to NetClient.post
	 * where the others pass null; results use what 56.
	 */
	public void addVideoComment(final Handler handler, final int contentId, final String jsonData){
		if (this.context != null && isShowProgressDialog) {
			if (this.progressDialog == null) {
				this.progressDialog = ProgressDialog.show(context, "",promptMessage, true, true);
			}
		}
		// For contentId 7 the path is comment/60s/7/add.
		String relativePath = String.format("comment/60s/%d/add", contentId);
		String url_video = "http://video.example/server/server/" + relativePath;
		netClient.post(url_video, jsonData, new AsyncHttpResponseHandler()
		{
			@Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message message = Message.obtain();
				message.what = 56;
				message.arg2 = 1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}	
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message message = Message.obtain();
				message.what = 56;
				message.arg2 = -1;
				message.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(message);
				cancelDialog();
			}
		});
	}
}
