package com.bp.customer.util;

import android.app.Activity;

public class TestInHelper {

	/**
	 * Its body is empty, so calling it has no effect.
	 */
	public static void init(Activity activity) {
		// Hook where the app would start an outside crash-report agent; no registry serves it.
	}
}
