/*
 * Looks up an address with a remote geocoding web service through its own static AsyncHttpClient,
 * and passes the raw JSON reply to a Handler as a what 49 message.
 */
package com.obvarel.app.engine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.common.CommonUtils.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class GeocodeEngine {

    /**
     * The first constructor call creates it and every instance shares it; the Context argument is
     * not kept.
     */
    private static AsyncHttpClient client;

    public GeocodeEngine(Context context) {
        if (client == null) {
            client = new AsyncHttpClient();
        }
    }

    /**
     * id and kind are not sent to the service. They come back in arg2 and arg1 of the reply
     * message so the receiver can match it to its request. Uri.encode escapes the address, so a
     * space becomes %20.
     */
    public void getGeoPoint(final Handler handler, final int id, final int kind, String address) {
        String url = "http://api.map.baidu.com/geocoder/v2/?address=" + Uri.encode(address)
                + "&output=json&ak=YOUR_BAIDU_AK&callback";
        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Message msg = Message.obtain();
                msg.what = 49;
                msg.arg1 = kind;
                msg.arg2 = id;
                msg.obj = StringUtils.fromBytes(responseBody);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

}
