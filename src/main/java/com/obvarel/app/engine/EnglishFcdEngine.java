/*
 * Sends requests for one content area through the static NetClient and reports each outcome to the
 * caller's Handler as a Message. getFcdList reads a page of FcdTopicInfo items with a GET and
 * parses the body as JSON. Each add method POSTs to a counter path for one item id and, on
 * success, sends a fixed code without reading the body. Every failure callback sends 8 for a
 * ServerException and 7 otherwise, with the Throwable in obj, and every callback dismisses the
 * optional progress dialog set up by setProgressPrompt.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.common.CommonUtils.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obvarel.app.db.FcdTopicInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.net.ServerException;
import com.obvarel.app.utils.json.GsonUtil;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;

public class EnglishFcdEngine {

    /**
     * Shared by every instance: the first constructor creates it, and each later one retargets it
     * to its own Context, so the latest engine's Context is the one the client holds.
     */
    private static NetClient netClient;

    private String promptMessage;

    private boolean isShowProgressDialog;

    private ProgressDialog progressDialog;

    private Context context;

    public EnglishFcdEngine(Context context) {
        this.context = context;
        // Each new instance starts without a dialog; setProgressPrompt turns the dialog on for all
        // later requests on this instance, and nothing turns it off again.
        isShowProgressDialog = false;
        if (netClient == null) {
            netClient = new NetClient(context);
        } else {
            netClient.setContext(context);
        }
    }

    /**
     * Returns this so the prompt can be chained in front of any request method.
     */
    public EnglishFcdEngine setProgressPrompt(String promptMessage) {
        this.isShowProgressDialog = true;
        this.promptMessage = promptMessage;
        return this;
    }

    /**
     * A no-op when no dialog is showing, which lets every callback call it without checking first.
     */
    private void cancelDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * All three paging values are Strings placed into the path unchanged in the order rank,
     * pageNumber, pageSize, so rank 1, page 2 and size 10 give content/dao/1/2/10.
     */
    public void getFcdList(final Handler handler, String rank, String pageNumber, String pageSize) {
        // The dialog is shown unless one is still showing.
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        String url = "http://app.server.example/server/server/" + "content/dao/" + rank + "/" + pageNumber + "/" + pageSize;

        netClient.get(url, null, new AsyncHttpResponseHandler() {
            // The body is converted to a String and parsed with no empty-body check, unlike the
            // course requests, which send 6 for an empty body.
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Message msg = Message.obtain();
                // what 30 is set before parsing, so the handler always receives 30 here; obj stays
                // null when the parse result or its Data is null, so the receiver must check obj
                // instead of what.
                msg.what = 30;
                String content = StringUtils.fromBytes(bytes);

                // The TypeToken subclass keeps the generic type, so Gson builds a List of
                // FcdTopicInfo and not a list of untyped maps.
                Type type = new TypeToken<ResponseInfo<List<FcdTopicInfo>>>() {
                }.getType();
                ResponseInfo<List<FcdTopicInfo>> infoList = GsonUtil.fromJson(type, content);
                if (infoList != null && infoList.Data != null) {
                    msg.obj = infoList.Data;
                }
                handler.sendMessage(msg);
                cancelDialog();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Message msg = Message.obtain();
                // Only a ServerException maps to 8, and any other Throwable maps to 7; obj holds
                // the Throwable so the receiver can read its details.
                if (throwable instanceof ServerException) {
                    msg.what = 8;
                } else {
                    msg.what = 7;
                }
                msg.obj = throwable;
                handler.sendMessage(msg);
                cancelDialog();
            }
        });
    }

    /**
     * POSTs to the flower add path for this id and, on success, sends what 33 with obj left null;
     * the response body is never read.
     */
    public void addFlower(final Handler handler, String id) {
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        String url = "http://app.server.example/server/server/" + "content/dao/flower/add/" + id;

        // null request parameters mean the id in the path is the only data sent.
        netClient.post(url, null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Message msg = Message.obtain();
                msg.what = 33;
                handler.sendMessage(msg);
                cancelDialog();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Message msg = Message.obtain();
                if (throwable instanceof ServerException) {
                    msg.what = 8;
                } else {
                    msg.what = 7;
                }
                msg.obj = throwable;
                handler.sendMessage(msg);
                cancelDialog();
            }
        });
    }

    /**
     * Works like addFlower, but for the collected add path, and sends what 34 on success.
     */
    public void addCollected(final Handler handler, String id) {
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        String url = "http://app.server.example/server/server/" + "content/dao/collected/add/" + id;

        netClient.post(url, null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Message msg = Message.obtain();
                msg.what = 34;
                handler.sendMessage(msg);
                cancelDialog();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Message msg = Message.obtain();
                if (throwable instanceof ServerException) {
                    msg.what = 8;
                } else {
                    msg.what = 7;
                }
                msg.obj = throwable;
                handler.sendMessage(msg);
                cancelDialog();
            }
        });
    }

    /**
     * Works like addFlower, but for the sharetimes add path, and sends what 38 on success.
     */
    public void addSharedCount(final Handler handler, String id) {
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        String url = "http://app.server.example/server/server/" + "content/dao/sharetimes/add/" + id;

        netClient.post(url, null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Message msg = Message.obtain();
                msg.what = 38;
                handler.sendMessage(msg);
                cancelDialog();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Message msg = Message.obtain();
                if (throwable instanceof ServerException) {
                    msg.what = 8;
                } else {
                    msg.what = 7;
                }
                msg.obj = throwable;
                handler.sendMessage(msg);
                cancelDialog();
            }
        });
    }

    /**
     * Works like addFlower, but for the timesviewed add path, and sends what 70 on success.
     */
    public void addViewCount(final Handler handler, String id) {
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        String url = "http://app.server.example/server/server/" + "content/dao/timesviewed/add/" + id;

        netClient.post(url, null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Message msg = Message.obtain();
                msg.what = 70;
                handler.sendMessage(msg);
                cancelDialog();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Message msg = Message.obtain();
                if (throwable instanceof ServerException) {
                    msg.what = 8;
                } else {
                    msg.what = 7;
                }
                msg.obj = throwable;
                handler.sendMessage(msg);
                cancelDialog();
            }
        });
    }
}
