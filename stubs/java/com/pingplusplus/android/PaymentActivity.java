// Stand-in for Ping++'s payment screen (the billing service): it takes no money and answers unpaid.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Reads the extra CHARGE and at once finishes with RESULT_OK and the String extras "pay_result" =
 * "cancel" and "error_msg" = "支付未完成" ("invalid" when the charge is missing).
 * TESTS ONLY: a test may set testResult (e.g. "success") before starting it; the next answer then
 * carries that pay_result, and testResult goes back to null (unpaid) at once.
 */
public class PaymentActivity extends Activity {

	public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

	/** Set only by a test; null (the default) answers "cancel". Used once. */
	public static String testResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String charge = getIntent().getStringExtra(EXTRA_CHARGE);
		String result = testResult;
		testResult = null;
		Intent data = new Intent();
		if (charge == null) {
			data.putExtra("pay_result", "invalid");
			data.putExtra("error_msg", "支付参数错误");
		} else if (result == null) {
			data.putExtra("pay_result", "cancel");
			data.putExtra("error_msg", "支付未完成");
		} else {
			data.putExtra("pay_result", result);
			data.putExtra("error_msg", "success".equals(result) ? "" : "支付未完成");
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
