/* Stand-in for the Baidu map SDK's engine manager: a plain holder, the map stand-in needs no engine. */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}
}
