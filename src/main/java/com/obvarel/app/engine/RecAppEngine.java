/*
 * Fetches the list of recommended apps and loads each app's icon into a list row. The list request
 * parses the raw JSON itself and reports to a Handler with what codes, while the icon request
 * decodes image bytes, scales them to a 50 dp square with 8 dp rounded corners and sets them
 * straight on the row's views. As in the other engines, one static NetClient is shared across
 * instances and re-pointed at the newest Context, and setProgressPrompt must precede getRecAppList
 * for a spinner to show.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.obvarel.app.R;
import com.obvarel.app.adapter.RecAppAdapter;
import com.obvarel.app.db.RecApp;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.net.ServerException;
import com.obvarel.app.utils.DensityUtil;
import com.obvarel.app.utils.ImageUtil;
import com.obvarel.app.utils.json.GsonUtil;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;

public class RecAppEngine {
	private static NetClient netClient;
	private Context context;
	private boolean isShowProgressDialog;
	private String promptMessage;
	private ProgressDialog progressDialog;
	private static String recList_url = "http://app.school.example/server/server/application/rec";

	public RecAppEngine(Context context) {
		this.context = context;
		isShowProgressDialog = false;
		if (netClient == null) {
			netClient = new NetClient(context);
		} else {
			netClient.setContext(context);
		}
	}

	public RecAppEngine setProgressPrompt(String p) {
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
	 * Works directly on the ViewHolder's progress bar and image view; in both outcomes the bar is
	 * hidden and the image view made visible.
	 */
	public void setRecAppIcon(final RecAppAdapter.ViewHolder holder, String url) {

		netClient.get4Pic(url, null, new BinaryHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] imgbyte) {
				holder.pb.setVisibility(View.INVISIBLE);
				holder.iv_rec_app_icon.setVisibility(View.VISIBLE);
				Bitmap bitmap = BitmapFactory.decodeByteArray(imgbyte, 0,
						imgbyte.length);
				// dip2px converts density-independent sizes to pixels for this screen, so the icon
				// size follows screen density; the 8 dp value below is the corner radius.
				Bitmap zoomedBitmap = ImageUtil.zoomBitmap(bitmap,
						DensityUtil.dip2px(context, 50),
						DensityUtil.dip2px(context, 50));
				Bitmap bitmapRect = ImageUtil
						.getRoundedCornerBitmap(zoomedBitmap, DensityUtil.dip2px(
								context, 8));
				holder.iv_rec_app_icon.setImageBitmap(bitmapRect);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] imgbyte, Throwable error) {
				holder.pb.setVisibility(View.INVISIBLE);
				holder.iv_rec_app_icon.setVisibility(View.VISIBLE);
				// Any download failure falls back to the app's launcher icon.
				holder.iv_rec_app_icon.setImageResource(R.drawable.ic_launcher);
			}

		});
	}

	public void getRecAppList(final Handler handler) {
		if (context != null && isShowProgressDialog && progressDialog == null)
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);

		// Uses the plain byte handler, so the JSON parse below happens in this class rather than
		// in NetClient.
		netClient.get(recList_url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

				Message msg = Message.obtain();
				// An empty or missing body reports code 6 with no payload; otherwise code 16 is
				// sent even if parsing returns null, in which case obj stays null.
				if (bytes != null && bytes.length > 0) {
					Type type = new TypeToken<ResponseInfo<List<RecApp>>>() {
					}.getType();
					ResponseInfo<List<RecApp>> rType = GsonUtil.fromJson(type,
							bytes);
					msg.what = 16;
					if (rType != null) {
						msg.obj = rType.Data;
					}
				} else {
					msg.what = 6;
				}
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Message msg = Message.obtain();
				// Failures split into code 8 for ServerException and 7 for anything else, with the
				// error in obj.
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
