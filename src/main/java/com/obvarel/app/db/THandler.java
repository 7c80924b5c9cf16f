/*
 * Android Handler that holds its target only through a weak reference, so pending messages do not
 * keep that target alive. get returns null once the target is collected.
 */
package com.obvarel.app.db;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class THandler<T> extends Handler {

	private WeakReference<T> wrT;

	public THandler(T t) {
		wrT = new WeakReference<T>(t);
	}

	protected T get() {
		return wrT != null ? wrT.get() : null;
	}
}
