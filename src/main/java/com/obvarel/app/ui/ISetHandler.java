/*
 * Lets a caller give an object the Handler it should report to.
 */
package com.obvarel.app.ui;

import android.os.Handler;

public interface ISetHandler
{
	public void setHandler( Handler handler);
}
