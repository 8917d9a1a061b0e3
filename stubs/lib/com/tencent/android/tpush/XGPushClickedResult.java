/* Stand-in for the Tencent XG push click result: the custom content (JSON) of the notification that opened an activity. */
package com.tencent.android.tpush;

public class XGPushClickedResult {
	private final String customContent;

	XGPushClickedResult(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}
}
