/*
 * Wraps an asynchronous HTTP client so each request first checks connectivity; with no network it
 * shows a toast and makes no request or callback. GET requests can be answered by registered
 * providers before any network call. Responses from get, post and get4Pic go to the caller's
 * handler first and then to each provider's postprocess. Failures show a toast and reach the
 * caller with status 0. Providers sit in a static list shared by all instances, while download
 * forwards progress and results to a File2AsyncHttpResponseHandler without involving providers.
 */
package com.common.network;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obvarel.app.utils.NetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

@SuppressWarnings("deprecation")
public class NetClient {

	public NetClient(Context context) {
		this.context = context;
		httpClient = new AsyncHttpClient();
	}

	/**
	 * Loads the class by name and builds it through the first public constructor that reflection
	 * reports, called with no arguments. Any failure returns false and adds nothing: a missing
	 * class, a constructor that needs arguments, or a class that is not a NetworkContentProvider.
	 */
	public boolean registerPlugin(String className) {
		boolean isSuccess = true;
		try {
			Class<?> clazz = Class.forName(className);
			NetworkContentProvider p = (NetworkContentProvider) clazz.getConstructors()[0].newInstance();
			// The shared list is created on the first successful construction.
			if (plugins == null) plugins = new ArrayList<NetworkContentProvider>();
			if (p != null) plugins.add(p);
		}
		catch (Exception e) {
			isSuccess = false;
		}
		return isSuccess;
	}
	
	public void cancel() {
		// Cancels requests the client holds under this context and lets running ones be
		// interrupted.
		httpClient.cancelRequests(context, true);
	}

	public void get(final String url, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		if (!NetUtil.checkNetWork(context)) {
			Toast.makeText(context, "没有可用的网络！", Toast.LENGTH_LONG).show();
		} else 
		{
			// Providers are asked in registration order. The first non-null answer goes to the
			// handler at once as status 0, with null headers and the string's bytes in the
			// platform charset, and no request is sent.
			if (plugins != null) {
				for (int i = 0; i < plugins.size(); i++) {
					String content = plugins.get(i).preprocess(url);
					if (content != null) {
						responseHandler.onSuccess(0,null,content.getBytes());
						return;
					}
				}
			}
			
			httpClient.get(context, url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] content) {
					// The caller hears first, then every provider gets the body decoded as a
					// string; a provider's exception is swallowed so the remaining ones still run.
					responseHandler.onSuccess(statusCode, headers, content);
					if (plugins != null) {
						for (int i = 0; i < plugins.size(); i++) {
							try {
								plugins.get(i).postprocess(url,new String(content));
							} catch(Exception e) {}
						};
						return;
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// The caller gets status 0 and the body, with no headers or error.
					Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
					responseHandler.onFailure(0,null,responseBody,null);
				}
			});
		}
	}

	
	public void download(String url, Header[] headers, RequestParams params, final File2AsyncHttpResponseHandler responseHandler) {
		if (!NetUtil.checkNetWork(context)) {
			Toast.makeText(context, "没有可用的网络！", Toast.LENGTH_LONG).show();
		} else {
			// The caller's target file and append flag are copied into a fresh library handler,
			// whose callbacks forward to the caller's.
			File f = responseHandler.getTargetFile();
			
			httpClient.get(context, url, headers, params, new FileAsyncHttpResponseHandler(f,responseHandler.isFileAppend()) {
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					responseHandler.onProgress(bytesWritten, totalSize);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, File file) {
					Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
					// Status becomes 0, but headers, throwable and file pass through, unlike the
					// byte-array failures.
					responseHandler.onFailure(0, headers, throwable, file);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						File file) {
					responseHandler.onSuccess(statusCode, headers, file);
				}
			});
		}
	}
	
	public void post(final String url, Map<String, String> paramsmap, final AsyncHttpResponseHandler res) {
		if (!NetUtil.checkNetWork(context)) {
			Toast.makeText(context, "没有可用的网络！", Toast.LENGTH_LONG).show();
			return;
		}
		// The map becomes form parameters; POSTs never consult preprocess, so a request is always
		// sent.
		httpClient.post(context, url, new RequestParams(paramsmap), answer(url, res));
	}

	public void postNeedAuth(final String url, RequestParams params, final AsyncHttpResponseHandler res) {
		if (!NetUtil.checkNetWork(context)) {
			Toast.makeText(context, "没有可用的网络！", Toast.LENGTH_LONG).show();
			return;
		}
		httpClient.post(context, url, params, answer(url, res));
	}

	/** Hands a POST's answer on as get does (providers see it after the caller's handler). */
	private AsyncHttpResponseHandler answer(final String url, final AsyncHttpResponseHandler res) {
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] content) {
				res.onSuccess(statusCode, headers, content);
				if (plugins != null) {
					for (int i = 0; i < plugins.size(); i++) {
						try {
							plugins.get(i).postprocess(url,new String(content));
						} catch(Exception e) {}
					};
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
				res.onFailure(0,null,responseBody,null);
			}
		};
	}

	/**
	 * No provider can answer before the request, but each receives the image bytes decoded as a
	 * string afterwards.
	 */
	public void get4Pic(final String url,RequestParams params, final BinaryHttpResponseHandler responseHandler) {
		if (!NetUtil.checkNetWork(context)) {
			Toast.makeText(context, "没有可用的网络！", Toast.LENGTH_LONG).show();
			return;
		}

		httpClient.get(context, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] content) {
				responseHandler.onSuccess(statusCode, headers, content);
				if (plugins != null) {
					for (int i = 0; i < plugins.size(); i++) {
						try {
							plugins.get(i).postprocess(url,new String(content));
						} catch(Exception e) {}
					};
					return;
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
				responseHandler.onFailure(0, null, responseBody,null);
			}
		});
	}

	private Context context;
	/**
	 * Static, so shared by every NetClient; it stays null until a plugin registers, hence the null
	 * checks before each loop.
	 */
	private static List<NetworkContentProvider> plugins;
	AsyncHttpClient httpClient;
}
