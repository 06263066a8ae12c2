// Stand-in for the Ping++ payment SDK (billing). No payment channel is here, so a payment answers unpaid
// ("fail"): the activity's onActivityResult gets REQUEST_CODE_PAYMENT, RESULT_OK and that pay_result, as
// when the payment screen returns. Only a test's own call to setResultForTest makes it answer otherwise.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Pingpp {
	public static final int REQUEST_CODE_PAYMENT = 4001;
	/** Test hook: the charges handed to createPayment (the app's JSON), oldest first. */
	public static final List<String> charges = new ArrayList<String>();
	private static String payResult = "fail";

	/** For tests only: the pay_result that payments answer ("success", "fail", "cancel", "invalid"). */
	public static void setResultForTest(String result) {
		payResult = result;
	}

	public static void createPayment(final Activity activity, String charge) {
		charges.add(charge);
		final Intent data = new Intent().putExtra("pay_result", payResult);
		if ("fail".equals(payResult)) {
			data.putExtra("error_msg", "没有可用的支付渠道, 未支付");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onResult.setAccessible(true);
					onResult.invoke(activity, REQUEST_CODE_PAYMENT, Activity.RESULT_OK, data);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
