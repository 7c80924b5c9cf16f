/*
 * Stand-in for the Alipay SDK (a payment service, not rebuilt). pay() answers unpaid: the user
 * left the payment (resultStatus={6001}). Only a test's own call to setAnswer may set another
 * answer.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
	public static final String UNPAID = "resultStatus={6001};memo={用户中途取消};result={}";
	private static String answer = UNPAID;

	public AliPay(Activity activity, Handler handler) {
	}

	/** Only tests call this; null puts back the unpaid answer. */
	public static void setAnswer(String result) {
		answer = result == null ? UNPAID : result;
	}

	public String pay(String orderInfo) {
		return answer;
	}
}
