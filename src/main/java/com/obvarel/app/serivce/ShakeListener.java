package com.obvarel.app.serivce;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * 摇一摇监听。
 * Listening starts in the constructor. A change of acceleration between two readings above the
 * threshold counts as a shake; after a shake, further shakes are ignored for a short while. The
 * sensor reports on the main thread, so onShake may touch views.
 */
public class ShakeListener implements SensorEventListener {

	/** 两次读数间加速度变化的阈值(m/s²) */
	private static final float SHAKE_THRESHOLD = 15f;

	/** 两次摇一摇之间的最短间隔(毫秒) */
	private static final long SHAKE_INTERVAL = 1000;

	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;

	private boolean hasLast = false;
	private float lastX, lastY, lastZ;
	private long lastShakeTime = -SHAKE_INTERVAL;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	/**
	 * 停止监听
	 */
	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		if (hasLast) {
			float dx = x - lastX;
			float dy = y - lastY;
			float dz = z - lastZ;
			double delta = Math.sqrt(dx * dx + dy * dy + dz * dz);
			long now = SystemClock.elapsedRealtime();
			if (delta > SHAKE_THRESHOLD && now - lastShakeTime >= SHAKE_INTERVAL) {
				lastShakeTime = now;
				if (onShakeListener != null) {
					onShakeListener.onShake();
				}
			}
		}
		hasLast = true;
		lastX = x;
		lastY = y;
		lastZ = z;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		void onShake();
	}
}
