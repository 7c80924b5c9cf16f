package com.obvarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;

import com.common.downloadmgr.service.DownloadMgrService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric starts this in place of NcApplication (its "Test" name). It plays the host's part
 * that Robolectric leaves out: the sdcard is mounted and the real DownloadMgrService is handed to
 * bindService before NcApplication binds it.
 */
public class TestNcApplication extends NcApplication {
	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, DownloadMgrService.class),
				Robolectric.setupService(DownloadMgrService.class).onBind(null));
		super.onCreate();
	}
}
