/*
 * Plain screen that only inflates the send-failure layout and adds no behaviour of its own.
 */
package com.bp.customer.core;

import android.app.Activity;
import android.os.Bundle;

import com.bp.customer.R;

public class SendFailureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_failure);
	}
}
