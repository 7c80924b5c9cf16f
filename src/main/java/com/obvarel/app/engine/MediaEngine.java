/*
 * Downloads images with a static AsyncHttpClient, shrinks each one to a fixed thumbnail size,
 * writes it to a local file, and then tells a Handler whether the download succeeded.
 */
package com.obvarel.app.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obvarel.app.utils.DensityUtil;
import com.obvarel.app.utils.ImageUtil;
import com.obvarel.app.utils.VideoUtils;

import java.io.FileOutputStream;

import org.apache.http.Header;

public class MediaEngine {

    /**
     * The first constructor call creates it and every instance shares it, so all downloads go
     * through one client.
     */
    private static AsyncHttpClient client;

    /**
     * Kept only so writeFile can convert the thumbnail size from dp to pixels for this device.
     */
    private Context context;

    public MediaEngine(Context context) {
        this.context = context;
        if (client == null) {
            client = new AsyncHttpClient();
        }
    }

    /**
     * fileName is appended to the root from VideoUtils.get60sRootPath with no separator added. The
     * handler gets what 41 with arg2 set to 1 once the download succeeds, whether or not writeFile
     * wrote anything, and arg2 set to -1 on failure.
     */
    public void getPic(final Handler handler, final String picUrl, final String fileName) {
        client.get(picUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String post60sLocalPath = VideoUtils.get60sRootPath() + fileName;
                writeFile(responseBody, post60sLocalPath);

                Message msg = Message.obtain();
                msg.what = 41;
                msg.arg2 = 1;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Message msg = Message.obtain();
                msg.what = 41;
                msg.arg2 = -1;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Works like getPic, but writes to the path from VideoUtils.getAppLogoFile. It uses the same
     * what 41, so a receiver of both calls cannot tell them apart by what alone.
     */
    public void getLogo(final Handler handler, final String picUrl) {
        client.get(picUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String logoLocalPath = VideoUtils.getAppLogoFile();
                writeFile(responseBody, logoLocalPath);

                Message msg = Message.obtain();
                msg.what = 41;
                msg.arg2 = 1;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Message msg = Message.obtain();
                msg.what = 41;
                msg.arg2 = -1;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * A null or empty body returns without touching the file. Otherwise the bytes are decoded and
     * passed to ImageUtil.zoomBitmap with targets of 80 and 56 dp converted by DensityUtil.dip2px,
     * then re-encoded by ImageUtil.Bitmap2Bytes.
     */
    private void writeFile(byte[] bytes, String filePath) {
        if (bytes == null || bytes.length == 0)
            return;

        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        bm = ImageUtil.zoomBitmap(bm, DensityUtil.dip2px(context, 80), DensityUtil.dip2px(context, 56));
        // FileOutputStream replaces any existing file at filePath, and try-with-resources closes
        // the stream even when the write throws.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(ImageUtil.Bitmap2Bytes(bm));
            fos.flush();
        } catch (Exception e) {
        }
        // Recycling waits until after Bitmap2Bytes has read the pixels, and it then releases the
        // bitmap's pixel memory.
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
        System.gc();
    }
}
