/*
 * Sends the app's HTTP requests and turns each reply into a success or failure callback on the
 * caller's handler. Each public method first checks connectivity through NetUtil and, when
 * offline, sends nothing and only shows the no-network prompt if GloableParams.isTip is set.
 * Otherwise it builds a fresh AsyncHttpClient and sends a GET or a JSON POST. Replies are read as
 * a ResponseInfo envelope: Status "0" goes to onSuccess, any other status becomes a
 * CommonErrorException, and an unparsable body or transport error becomes a ServerException. The
 * typed GET also reads and fills a time-limited Cache keyed by the full URL.
 */
package com.obvarel.app.net;

import android.content.Context;

import com.common.CommonUtils.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.zalroro.common.cache.Cache;
import com.obvarel.app.GloableParams;
import com.obvarel.app.db.AuthInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.json.GsonHelper;
import com.obvarel.app.utils.json.GsonUtil;
import com.umeng.socom.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class NetClient {

    /**
     * Used for the connectivity check, the no-network prompt and the POST calls. setContext can
     * replace it after construction.
     */
    private Context context;

    private static String TAG = "NetClient";

    /** One pool of three threads runs the requests of every client these methods build. */
    private static final ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);

    public NetClient(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Downloads raw bytes without an AUTH header and on the library's default threads, not the
     * shared pool. Successful bytes go to res unchanged. Any failure reaches res as status 0 with
     * no headers, no body and a ServerException.
     */
    public void get4Pic(String url, com.loopj.android.http.RequestParams params,
                        final BinaryHttpResponseHandler res) {

        // When offline, res receives neither onSuccess nor onFailure, so callers must not wait on
        // a callback. Every method here behaves this way.
        if (!NetUtil.checkNetWork(context)) {
            if (GloableParams.isTip) {
                PromptManager.showNoNetWork(context);
            }
        } else {
            Log.d(TAG, "URL:" + url);
            AsyncHttpClient request = new AsyncHttpClient();
            request.get(url, params, new BinaryHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                     res.onSuccess(statusCode, headers,binaryData);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    res.onFailure(0,null,null,new ServerException());
                }
            });
        }
    }

    /**
     * Checks the envelope but hands res the raw body bytes, not a parsed object, so res has to
     * parse the JSON again itself.
     */
    public void get(String url, com.loopj.android.http.RequestParams params,
                    final AsyncHttpResponseHandler res) {
        if (!NetUtil.checkNetWork(context)) {
            if (GloableParams.isTip) {
                PromptManager.showNoNetWork(context);
            }
        } else {
            AsyncHttpClient request = new AsyncHttpClient();
            // Each call builds its own client; all of them share one pool of three threads.
            request.setThreadPool(threadPool);
            request.addHeader("AUTH", AuthInfo.getAuthInfo());
            request.get(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    Log.d(TAG, "Get.Succ:" + (headers == null ? -1 : headers.length) + "," + (binaryData == null ?
                            "null" : new String(binaryData)));
                    // The parse runs before the empty-body check, so getResponse also sees null or
                    // empty bodies; its result is used only when there is content.
                    ResponseInfo response = GsonUtil.getResponse(binaryData);
                    // An empty body carries no envelope; it is passed on for the engine to read as "no data".
                    if (binaryData == null || binaryData.length == 0) {
                        res.onSuccess(statusCode, headers, binaryData);
                    } else if (response != null) {
                        // The server's Status decides the outcome, not the HTTP code. For example,
                        // HTTP 200 with Status "1" goes to onFailure carrying the envelope's
                        // ErrorCode and ErrorDescription.
                        if ("0".equals(response.Status)) {
                            res.onSuccess(statusCode, headers, binaryData);
                        } else {
                            res.onFailure(statusCode, null, null, new CommonErrorException(response.ErrorCode, response.ErrorDescription));
                        }
                    } else {
                        // A non-empty body that does not parse into an envelope keeps its HTTP
                        // status but loses its headers and content.
                        res.onFailure(statusCode, null, null, new ServerException());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    Log.d(TAG, "Get.Fail:" + (headers == null ? -1 : headers.length) + "," + (binaryData == null ? "null"
                            : new String(binaryData)));
                    // The library's error and body are replaced, so res only learns the status
                    // code.
                    res.onFailure(statusCode, null, null, new ServerException());
                }
            });
        }
    }

    /**
     * Typed GET that can answer from the cache. cache and amount give a lifetime in milliseconds,
     * and res gets a parsed ResponseInfo instead of bytes.
     */
    public void get(String url
            , com.loopj.android.http.RequestParams params
            , boolean needAuth
            , final Type responseDataType
            , CacheStrategy.CacheStrategyMethod cache
            , int amount
            , final ExtAsyncHttpResponseHandler res) {
        long ms = CacheStrategy.getMilliseconds(cache, amount);
        // The cache is checked before the connectivity test, so cached data is still served
        // offline. On a hit no request is sent at all.
        if (!processCache(AsyncHttpClient.getUrlWithQueryString(false, url, params), ms, responseDataType, res)) {
            if (!NetUtil.checkNetWork(context)) {
                if (GloableParams.isTip) {
                    PromptManager.showNoNetWork(context);
                }
            } else {
                AsyncHttpClient request = new AsyncHttpClient();
                request.setThreadPool(threadPool);
                // Only this method makes the AUTH header optional.
                if (needAuth) {
                    request.addHeader("AUTH", AuthInfo.getAuthInfo());
                }
                Log.d(TAG, "URL:" + url);
                request.get(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        Log.d(TAG, "Get.Succ:" + (headers == null ? -1 : headers.length) + "," + (binaryData == null ?
                                "null" : new String(binaryData)));
                        ResponseInfo response;
                        // With a type such as ResponseInfo<List<ClassInfo>>, Data is parsed into
                        // that generic shape. Without one, only the plain envelope is read.
                        if (responseDataType != null) {

                            response = GsonUtil.fromJson(responseDataType, binaryData);
                        } else {
                            response = GsonUtil.getResponse(binaryData);
                        }
                        if (response != null) {
                            if ("0".equals(response.Status)) {
                                // Only responses with Status "0" are stored, under the URL with
                                // its params' query string, as processCache reads them.
                                Cache.getInstance().putValue(AsyncHttpClient.getUrlWithQueryString(false, url, params), binaryData);
                                res.onSuccess(statusCode, headers, response);
                            } else {

                                // The bytes passed on are ErrorDescription encoded in the platform
                                // default charset, not the server's raw body.
                                res.onFailure(statusCode, null, response.ErrorDescription.getBytes(), new CommonErrorException
                                        (response.ErrorCode, response.ErrorDescription));
                            }
                        } else {
                            res.onFailure(statusCode, null, null, new ServerException());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        Log.d(TAG, "Get.Fail:" + (headers == null ? -1 : headers.length) + "," + (binaryData == null ?
                                "null" : new String(binaryData)));
                        res.onFailure(statusCode, null, null, new ServerException());
                    }
                });
            }
        }
    }

    /**
     * Typed POST that sends content as a JSON body and gives res the parsed ResponseInfo, as the
     * typed GET does, but without any caching.
     */
    public void post(String url, String content, boolean needAuth, final Type responseDataType, final
    ExtAsyncHttpResponseHandler res) {
        if (!NetUtil.checkNetWork(context)) {
            if (GloableParams.isTip) {
                PromptManager.showNoNetWork(context);
            }
        } else {
            AsyncHttpClient request = new AsyncHttpClient();
            request.setThreadPool(threadPool);
            request.addHeader("AUTH", AuthInfo.getAuthInfo());
            Log.d(TAG, "URL:" + url);
            if (needAuth) {
                request.addHeader("AUTH", AuthInfo.getAuthInfo());

            }
            // When content is null or empty, the entity stays null and the POST goes out with no
            // body. If building the entity throws, the stack trace is printed and the request is
            // still sent without a body.
            HttpEntity entry = null;
            try {
                if (!StringUtils.isNullOrEmpty(content)) {
                    entry = new StringEntity(content, "utf-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            request.post(context, url, entry, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    Log.d(TAG, "Post.Succ:" + (headers == null ? -1 : headers.length) + "," + (binaryData == null ?
                            "null" : new String(binaryData)));
                    ResponseInfo response;
                    if (responseDataType != null) {
                        response = GsonUtil.fromJson(responseDataType, binaryData);
                    } else {
                        response = GsonUtil.getResponse(binaryData);
                    }
                    if (response != null) {
                        if ("0".equals(response.Status)) {
                            res.onSuccess(statusCode, headers, response);
                        } else {
                            res.onFailure(statusCode, null, response.ErrorDescription.getBytes(), new CommonErrorException(response.ErrorCode, response.ErrorDescription));
                        }
                    } else {
                        // Unlike the typed GET, an unparsable body is returned to res as raw bytes
                        // alongside the ServerException.
                        res.onFailure(statusCode, null, binaryData, new ServerException());
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    Log.d(TAG, "Post.Fail:" + (headers == null ? -1 : headers.length) + "," + (binaryData == null ?
                            "null" : new String(binaryData)));
                    // The server's error body is kept here so res can inspect it.
                    res.onFailure(statusCode, null, binaryData, new ServerException());
                }
            });
        }
    }

    /**
     * Raw JSON POST that always sends the AUTH header. It checks the envelope and, on Status "0",
     * forwards the untouched body bytes.
     */
    public void post(String url, String content, AsyncHttpResponseHandler res) {
        if (!NetUtil.checkNetWork(context)) {
            if (GloableParams.isTip) {
                PromptManager.showNoNetWork(context);
            }
        } else {
            Log.d(TAG, "URL:" + url);
            AsyncHttpClient request = new AsyncHttpClient();
            request.addHeader("AUTH", AuthInfo.getAuthInfo());
            request.setThreadPool(threadPool);
            HttpEntity entry = null;
            try {
                if (!StringUtils.isNullOrEmpty(content)) {
                    entry = new StringEntity(content, "utf-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            request.post(context, url, entry, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    Log.d(TAG, "Post.Succ:" + (headers == null ? -1 : headers.length) + "," + (binaryData == null ?
                            "null" : new String(binaryData)));
                    // The bytes are first turned into a String, so this uses the String form of
                    // getResponse.
                    ResponseInfo response = GsonUtil.getResponse(StringUtils.fromBytes(binaryData));

                    if (response == null) {
                        res.onFailure(statusCode, null, binaryData, new ServerException());
                    } else if ("0".equals(response.Status)) {
                        res.onSuccess(statusCode, headers, binaryData);
                    } else {
                        res.onFailure(statusCode, null, response.ErrorDescription.getBytes(), new CommonErrorException(response.ErrorCode, response.ErrorDescription));
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    Log.d(TAG, "Post.Fail:" + (headers == null ? -1 : headers.length) + "," + (binaryData == null ?
                            "null" : new String(binaryData)));
                    res.onFailure(statusCode, null, binaryData, new ServerException());
                }
            });
        }
    }

    /**
     * Serializes content with the shared Gson and sends it through the raw POST. A null content
     * becomes the JSON text null, which is not empty, so a body is still sent.
     */
    public void post(String url, Object content, AsyncHttpResponseHandler res) {
        String json = GsonHelper.getGson().toJson(content);
        post(url, json, res);
    }

    /**
     * Returns true only when ms is positive, a non-empty entry exists for url under that ms limit,
     * and it parses into an envelope. For example, ms 0 returns false at once and the caller goes
     * to the network.
     */
    private static boolean processCache(String url, long ms, Type responseDataType
            , ExtAsyncHttpResponseHandler res) {
        boolean ret = false;
        if (ms > 0) {
            Cache cache = Cache.getInstance();
            String cached = cache.getValue(url, ms);
            if (!StringUtils.isNullOrEmpty(cached)) {
                ResponseInfo response;
                if (responseDataType != null) {
                    // The cached text is parsed with the same type rule as a network reply, so a
                    // hit yields the same object shape.
                    response = GsonUtil.fromJson(responseDataType, cached);
                } else {
                    response = GsonUtil.getResponse(cached);
                }
                if (response != null) {
                    // Called synchronously on the caller's thread before get returns, with status
                    // 0 and null headers. Status is not rechecked because only Status "0" bodies
                    // are written to the cache.
                    res.onSuccess(0, null, response);
                    ret = true;
                }
            }
        }
        return ret;
    }
}
