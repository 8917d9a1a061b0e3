/*
 * Static helpers for confirm dialogs, password format checks, dp-to-pixel conversion and clearing
 * the logged-in account in BPApplication.
 */
package com.bp.customer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bp.customer.base.BPApplication;
import com.bp.customer.listener.CallbackListener;

public class SystemUtil {

	public static void showConfirmDialog(Context ctx, String title, String msg,
			CallbackListener onOk) {
		// Uses 确定 and 取消 as button texts with no cancel listener, so cancel only closes the
		// dialog.
		showConfirmDialog(ctx, title, msg, "确定", onOk, "取消", null);
	}

	/**
	 * The listeners get the DialogInterface; a null listener just closes the dialog.
	 */
	public static void showConfirmDialog(Context ctx, String title, String msg,
			String okText, CallbackListener onOk, String cancelText,
			CallbackListener onCancel) {
		new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(okText, toClickListener(onOk))
				.setNegativeButton(cancelText, toClickListener(onCancel))
				.show();
	}

	/**
	 * Both buttons go through this adapter, so a listener receives the dialog itself as the
	 * callback argument.
	 */
	private static DialogInterface.OnClickListener toClickListener(
			final CallbackListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.callback(dialog);
				} else {
					dialog.dismiss();
				}
			}
		};
	}

	/** At least 6 characters, each a letter, digit or symbol. */
	public static boolean checkPassword(String password) {
		if (password == null || password.length() < 6)
			return false;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			// The range 0x21 to 0x7e is printable ASCII without the space: "abc 123" and any
			// Chinese character fail.
			if (c < 0x21 || c > 0x7e)
				return false;
		}
		return true;
	}

	public static int dip2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest: 3dp at density 1.5 is 4.5, giving 5px.
		return (int) (dp * scale + 0.5f);
	}

	public static void cleanAccount(Activity activity) {
		BPApplication.getInstance().clear();
		BPApplication.getInstance().setLogined(false);
	}
}
