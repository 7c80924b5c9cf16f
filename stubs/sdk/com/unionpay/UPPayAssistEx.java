/* Stand-in for the UnionPay SDK (a payment service, not rebuilt): its plugin is not installed (-1). */
package com.unionpay;

import android.app.Activity;
import android.content.Context;

public class UPPayAssistEx {
	public static int startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
		return -1;
	}

	public static void installUPPayPlugin(Context context) {
	}
}
