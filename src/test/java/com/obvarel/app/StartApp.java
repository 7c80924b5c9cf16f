/*
 * Runs the app's start-up as a user would: it launches SplashActivity and idles until the splash
 * either starts the next activity or shows the city chooser. If the chooser came first, it picks
 * the chooser's first city. The captured intent then starts MainActivity, which is idled until
 * GloableParams.cityInfo is set. Its visible texts are printed and its decor view is saved as a
 * PNG.
 */
package com.obvarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvarel.app.ui.MainActivity;
import com.obvarel.app.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches SplashActivity as a user does, follows it to MainActivity's
 * home page, prints the texts shown and writes target/screens/home.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A one-element array lets the lambda below store the intent, because captured locals must
		// be effectively final.
		final Intent[] home = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the intent is stored on the
		// same poll that finds it.
		idleUntil("the home page or the city chooser", () -> (home[0] = shadowOf(splash).getNextStartedActivity()) != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		if (home[0] == null) {
			// no location fix: the user picks the first city of the chooser
			System.out.println(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			home[0] = nextStarted(splash);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home[0]).setup().get();
		idleUntil("home page", () -> GloableParams.cityInfo != null);
		System.out.println("城市: " + NcApplication.APP_PREFERENCE.getString("current_city_name", ""));
		View root = main.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes its size from the laid-out decor view; NATIVE graphics mode makes draw
		// fill it with real pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "home.png"));
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screens/home.png");
	}

	/**
	 * Prints each visible, non-empty TextView depth first; an invisible or gone view skips its
	 * whole subtree.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
