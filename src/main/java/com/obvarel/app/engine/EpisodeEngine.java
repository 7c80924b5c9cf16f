/*
 * Sends GET and POST requests for spoken-content episodes through the static NetClient and reports
 * each outcome to the caller's Handler without parsing anything. For a given request, both the
 * success and failure callbacks send the same what code. arg2 is 1 on success and -1 on failure,
 * and obj holds the response body passed through StringUtils.fromBytes, so the receiver does all
 * parsing. A progress dialog, enabled by setProgressPrompt, may be shown before a request, and
 * both callbacks dismiss it.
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

public class EpisodeEngine {

    /**
     * Shared by every instance: the first constructor creates it, and each later constructor
     * retargets it to that instance's Context.
     */
    private static NetClient netClient;

    private String promptMessage;

    private boolean isShowProgressDialog;

    private ProgressDialog progressDialog;

    private Context context;

    public EpisodeEngine(Context context) {
        this.context = context;
        // A new instance shows no dialog until setProgressPrompt is called; after that, every
        // request on this instance shows one.
        isShowProgressDialog = false;
        if (netClient == null) {
            netClient = new NetClient(context);
        } else {
            netClient.setContext(context);
        }
    }

    /**
     * Returns this so the prompt can be chained in front of a request method.
     */
    public EpisodeEngine setProgressPrompt(String promptMessage) {
        this.isShowProgressDialog = true;
        this.promptMessage = promptMessage;
        return this;
    }

    /**
     * Any exception from dismiss is ignored. If dismiss throws, progressDialog is not cleared, so
     * later requests on this instance will not show a new dialog.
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

    public void getEpisodeList(final Handler handler, int rank) {
        // The dialog is shown unless one is still showing; dismissing it clears the reference.
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        // rank is formatted with %d into the path, so rank 3 requests content/spoken/3.
        String url_episode = "http://app.server.example/server/server/" + String.format("content/spoken/%d", rank);
        netClient.get(url_episode, null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Message msg = Message.obtain();
                // what is 43 for both outcomes, and only arg2 tells them apart: 1 here and -1 in
                // onFailure.
                msg.what = 43;
                msg.arg2 = 1;
                msg.obj = StringUtils.fromBytes(bytes);
                handler.sendMessage(msg);
                cancelDialog();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Message msg = Message.obtain();
                msg.what = 43;
                msg.arg2 = -1;
                msg.obj = StringUtils.fromBytes(bytes);
                handler.sendMessage(msg);
                cancelDialog();
            }
        });
    }

    /**
     * Works like getEpisodeList, but for the collected path, sending what 44 with arg2 set to 1 or
     * -1.
     */
    public void getFavoritEpisode(final Handler handler, int rank) {
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        String url_episode = "http://app.server.example/server/server/" + String.format("content/spoken/collected/%d", rank);
        netClient.get(url_episode, null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Message msg = Message.obtain();
                msg.what = 44;
                msg.arg2 = 1;
                msg.obj = StringUtils.fromBytes(bytes);
                handler.sendMessage(msg);
                cancelDialog();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Message msg = Message.obtain();
                msg.what = 44;
                msg.arg2 = -1;
                msg.obj = StringUtils.fromBytes(bytes);
                handler.sendMessage(msg);
                cancelDialog();
            }
        });
    }

    /**
     * type both selects the path and comes back as what. 45 adds id to the collected path and 46
     * removes it. Any other value returns before any request is made, so no message is sent.
     */
    public void updateEpisodeFavorit(final Handler handler, String id, final int type) {
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        String url_episode = "";
        switch (type) {
            case 45:// 添加收藏
                url_episode = "http://app.server.example/server/server/" + "content/spoken/collected/add/" + id;
                break;
            case 46:// 取消收藏
                url_episode = "http://app.server.example/server/server/" + "content/spoken/collected/remove/" + id;
                break;
            default:
                return;
        }

        netClient.post(url_episode, null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Message msg = Message.obtain();
                // type is final so the anonymous handler can capture it; the receiver gets back
                // the same 45 or 46 it passed, and arg2 tells success from failure.
                msg.what = type;
                msg.arg2 = 1;
                msg.obj = StringUtils.fromBytes(bytes);
                handler.sendMessage(msg);
                cancelDialog();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Message msg = Message.obtain();
                msg.what = type;
                msg.arg2 = -1;
                msg.obj = StringUtils.fromBytes(bytes);
                handler.sendMessage(msg);
                cancelDialog();
            }
        });
    }

    /**
     * POSTs to the flower add path for this id and sends what 47, with arg2 set to 1 or -1.
     */
    public void updateEpisodeFlower(final Handler handler, String id) {
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        String url_episode = "http://app.server.example/server/server/" + "content/spoken/flower/add/" + id;

        netClient.post(url_episode, null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Message msg = Message.obtain();
                msg.what = 47;
                msg.arg2 = 1;
                msg.obj = StringUtils.fromBytes(bytes);
                handler.sendMessage(msg);
                cancelDialog();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Message msg = Message.obtain();
                msg.what = 47;
                msg.arg2 = -1;
                msg.obj = StringUtils.fromBytes(bytes);
                handler.sendMessage(msg);
                cancelDialog();
            }
        });
    }

    /**
     * POSTs to the sharetimes add path for this id and sends what 48, with arg2 set to 1 or -1.
     */
    public void updateEpisodeShare(final Handler handler, String id) {
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        String url_episode = "http://app.server.example/server/server/" + "content/spoken/sharetimes/add/" + id;

        netClient.post(url_episode, null, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Message msg = Message.obtain();
                msg.what = 48;
                msg.arg2 = 1;
                msg.obj = StringUtils.fromBytes(bytes);
                handler.sendMessage(msg);
                cancelDialog();
            }

            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Message msg = Message.obtain();
                msg.what = 48;
                msg.arg2 = -1;
                msg.obj = StringUtils.fromBytes(bytes);
                handler.sendMessage(msg);
                cancelDialog();
            }
        });
    }

}
