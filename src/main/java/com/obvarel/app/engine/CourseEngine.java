/*
 * Fetches course data from the server with HTTP GET and reports each result to the caller's
 * Handler as an android.os.Message, whose what code tells the receiver which outcome occurred.
 * Each request method may first show a progress dialog, then builds a URL and passes a response
 * handler to the static NetClient. The success callback parses a non-empty JSON body through
 * GsonUtil into a ResponseInfo wrapper. The failure callback sends 8 for a ServerException and 7
 * for anything else, with the Throwable in obj. Both callbacks dismiss the dialog after sending,
 * and setProgressPrompt must be called before a request for any dialog to appear.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obvarel.app.db.CourseCategoryInfo;
import com.obvarel.app.db.CourseInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.net.ServerException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.json.GsonUtil;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;

public class CourseEngine {

    /**
     * Shared by every instance: the first constructor call creates it, and each later constructor
     * points it at that instance's Context, so the most recently constructed engine decides the
     * Context the client holds.
     */
    private static NetClient netClient;

    private String promptMessage;

    /**
     * Starts false and becomes true only through setProgressPrompt, and nothing here sets it back,
     * so once it is set every later request on this instance shows a dialog.
     */
    private boolean isShowProgressDialog;

    /**
     * One reference serves all requests on this instance, so overlapping requests share a single
     * dialog and the first callback to finish dismisses it.
     */
    private ProgressDialog progressDialog;

    private Context context;

    /**
     * Reuses the static client when one exists instead of creating a second one, and only
     * retargets its Context.
     */
    public CourseEngine(Context context) {
        this.context = context;
        if (netClient == null) {
            netClient = new NetClient(context);
        } else {
            netClient.setContext(context);
        }
    }

    /**
     * Returns this so it can be chained before a request, as in new
     * CourseEngine(ctx).setProgressPrompt(text).getCourseInfo(handler, id).
     */
    public CourseEngine setProgressPrompt(String promptMessage) {
        this.isShowProgressDialog = true;
        this.promptMessage = promptMessage;
        return this;
    }

    /**
     * Does nothing when no dialog is showing, so both callbacks of every request can call it
     * unconditionally.
     */
    private void cancelDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void getCourseInfo(final Handler handler, String id) {
        // A dialog is shown only after setProgressPrompt and when a Context exists, and unless
        // one is still showing: cancelDialog dismisses it and clears the reference. It is
        // indeterminate and cancelable, and cancelling does not stop the request.
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        // The id is appended to the path as given, with no encoding, so id 42 requests the
        // course/42 path under the server base.
        String URL = "http://app.server.example/server/server/" + "course/" + id;

        netClient.get(URL, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] content) {
                // Message.obtain takes a message from the system pool, and sendMessage delivers it
                // to the Handler's own thread instead of the HTTP callback's thread.
                Message msg = Message.obtain();

                // A null or zero-length body skips parsing and sends what 6 with obj left null.
                if (content != null && content.length > 0) {
                    // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
                    // a List of CourseInfo inside ResponseInfo and not a list of raw maps.
                    Type type = new TypeToken<ResponseInfo<List<CourseInfo>>>() {
                    }.getType();
                    ResponseInfo<List<CourseInfo>> response = GsonUtil.fromJson(type, content);

                    // Code 10 carries only the first course in Data; an empty list is code 6.
                    msg.what = response.Data.isEmpty() ? 6 : 10;
                    msg.obj = response.Data.isEmpty() ? null : response.Data.get(0);
                } else {
                    msg.what = 6;
                }
                handler.sendMessage(msg);
                cancelDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
                Message msg = Message.obtain();
                // Only a ServerException maps to what 8, and every other Throwable maps to 7; obj
                // carries the Throwable in both cases, so the receiver can inspect it.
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
     * The caller supplies the base URL, and typeId, pageNumber and pageSize are appended with
     * slashes between them but none before typeId. For a base ending in a slash, typeId 3, page 1
     * and size 20 give base + 3/1/20.
     */
    public void getCourseList(final Handler handler, String URL, int typeId, int pageNumber, int pageSize) {
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        URL = URL + typeId + "/" + pageNumber + "/" + pageSize;

        LogUtil.info(CourseEngine.class, URL);

        netClient.get(URL, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] content) {

                Message msg = Message.obtain();
                if (content != null && content.length > 0) {

                    Type type = new TypeToken<ResponseInfo<List<CourseInfo>>>() {
                    }.getType();
                    ResponseInfo<List<CourseInfo>> response = GsonUtil.fromJson(type, content);

                    // what 5 carries the whole Data list in obj, even when it is empty; unlike
                    // getCourseInfo, an empty list is not turned into what 6.
                    msg.what = 5;
                    msg.obj = response.Data;
                } else {
                    msg.what = 6;
                }

                handler.sendMessage(msg);
                cancelDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
                Message msg = Message.obtain();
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
     * cityId is appended unencoded as the last segment of the search/filter path.
     */
    public void getCourseCategory(final Handler handler, String cityId) {
        if (context != null) {
            if (isShowProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(context, "", promptMessage, true, true);
            }
        }

        String URL = "http://app.server.example/server/server/" + "search/filter/" + cityId;

        netClient.get(URL, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] content) {

                Message msg = Message.obtain();
                if (content != null && content.length > 0) {

                    Type type = new TypeToken<ResponseInfo<List<CourseCategoryInfo>>>() {
                    }.getType();
                    ResponseInfo<List<CourseCategoryInfo>> response = GsonUtil.fromJson(type, content);

                    // what 4 carries the parsed CourseCategoryInfo list in obj, and an empty body
                    // still sends 6.
                    msg.what = 4;
                    msg.obj = response.Data;
                } else {
                    msg.what = 6;
                }

                handler.sendMessage(msg);
                cancelDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
                Message msg = Message.obtain();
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
