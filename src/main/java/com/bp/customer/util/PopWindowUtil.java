/*
 * Wraps a view in a focusable, full-width PopupWindow pinned to the bottom of the activity's decor
 * view, returning it so the caller can dismiss it.
 */
package com.bp.customer.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Shows a view in a popup at the bottom of the activity's window.
 */
public class PopWindowUtil {

	private Activity activity;
	private View content;

	public PopWindowUtil(Context context, View content) {
		// The context must be an Activity; any other context fails this cast.
		this.activity = (Activity) context;
		this.content = content;
	}

	public PopupWindow show() {
		PopupWindow win = new PopupWindow(content,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		win.setOutsideTouchable(true);
		win.setBackgroundDrawable(new ColorDrawable(0));
		win.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		return win;
	}
}
