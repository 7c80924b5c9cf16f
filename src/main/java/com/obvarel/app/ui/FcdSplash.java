package com.obvarel.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;

import java.io.File;

/**
 * 英语非常道的欢迎页，第一次进入时显示。
 * Shows the column's title page that SplashActivity put in fcdCacheUrl/guide/splash (the first
 * picture there), or the built-in fcd_welcome, for about two seconds, then opens
 * EnglishFcdActivity.
 */
public class FcdSplash extends Activity {

	private static final long SPLASH_TIME = 2000;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		Bitmap bitmap = getSplashPic();
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
		} else {
			iv.setImageResource(R.drawable.fcd_welcome);
		}
		setContentView(iv);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(FcdSplash.this, EnglishFcdActivity.class));
				finish();
			}
		}, SPLASH_TIME);
	}

	/**
	 * 缓存目录 guide/splash 中第一张能读出的图片，没有时返回 null
	 */
	private Bitmap getSplashPic() {
		File[] files = new File(GloableParams.fcdCacheUrl + "guide/splash").listFiles();
		if (files != null) {
			for (File f : files) {
				Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
				if (bitmap != null) {
					return bitmap;
				}
			}
		}
		return null;
	}
}
