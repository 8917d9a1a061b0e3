/*
 * Stand-in for the Tencent XG push service: no push service is reached. An activity counts as
 * opened from a push notification when its intent carries EXTRA_CUSTOM_CONTENT (the push's custom
 * content JSON); onActivityStarted then returns that click, else null.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Intent;

public class XGPushManager {
	public static final String EXTRA_CUSTOM_CONTENT = "xg_custom_content";

	public static XGPushClickedResult onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null || !intent.hasExtra(EXTRA_CUSTOM_CONTENT)) {
			return null;
		}
		return new XGPushClickedResult(intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
	}
}
