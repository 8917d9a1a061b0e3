/*
 * Handles failed HTTP requests for a callback tied to one activity, choosing a reaction by error
 * code. 401 shows a warning dialog whose confirm button clears the saved account and opens the
 * login screen. 408 does the same at once, with no dialog. 0 shows a short network-failure toast,
 * and every other code shows a long timeout toast.
 */
package com.bp.customer.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.bp.customer.base.BPApplication;
import com.bp.customer.user.LoginActivity;
import com.bp.customer.util.SystemUtil;

import net.tsz.afinal.http.AjaxCallBack;

public class EFAjaxCallBack<T> extends AjaxCallBack<T> {
	private Activity activity;

	public EFAjaxCallBack(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onFailure(Throwable t, int errorNo, String strMsg) {
		// The base class's failure handling runs first, before any of the code-specific reactions
		// below.
		super.onFailure(t, errorNo, strMsg);
		// 401 waits for the user to confirm before clearing the account and leaving for login.
		if (errorNo == 401) {
			BPApplication.getInstance().exit(activity);
			new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("安全警告")
					.setMessage("您的账号在其他地方登录,请重新登录!")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The account is cleared before the login screen starts and
									// the current activity finishes.
									SystemUtil.cleanAccount(activity);
									BPApplication.getInstance().exit(activity);
									Intent intent = new Intent();
									intent.setClass(activity,
											LoginActivity.class);
									activity.startActivity(intent);
									activity.finish();
								}
							}).show();
		} else if (errorNo == 408) {
			// 408 repeats the dialog's confirm steps immediately, without asking the user.
			SystemUtil.cleanAccount(activity);
			BPApplication.getInstance().exit(activity);
			Intent intent = new Intent();
			intent.setClass(activity, LoginActivity.class);
			activity.startActivity(intent);
			activity.finish();
		} else if (errorNo == 0) {
			// Error number 0 is treated as no connection to the server.
			Toast.makeText(activity, "服务器连接失败，请检查网络连接是否正常",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "操作超时,请稍候再试!", Toast.LENGTH_LONG).show();
		}
	}
}
