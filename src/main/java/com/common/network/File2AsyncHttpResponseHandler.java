package com.common.network;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

@SuppressWarnings("deprecation")
public class File2AsyncHttpResponseHandler extends FileAsyncHttpResponseHandler {

	public File2AsyncHttpResponseHandler(Context context) {
		super(context);
	}

	public File2AsyncHttpResponseHandler(File file, boolean append) {
		super(file,append);
	}

	@Override
	public File getTargetFile() {
		return super.getTargetFile();
	}

	/**
	 * Returns the append flag given to the two-argument constructor.
	 */
	public boolean isFileAppend() {
		return append;
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, File file) {
		// Does nothing: the base's byte-array callback would call this one again.
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) {
		// Does nothing, for the same reason.
	}
}
