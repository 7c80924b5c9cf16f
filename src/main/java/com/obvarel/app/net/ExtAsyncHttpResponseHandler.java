/*
 * Abstract response handler that adds a success callback taking a ResponseInfo and makes
 * subclasses implement onFailure. Its byte-array onSuccess does nothing, and this class never
 * calls the ResponseInfo overload itself.
 */
package com.obvarel.app.net;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obvarel.app.db.ResponseInfo;

import org.apache.http.Header;

public abstract class ExtAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

	public abstract void onSuccess(int statusCode, Header[] headers, ResponseInfo data);
	@Override
	public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e);
	
	@Override
	public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
	}
}
