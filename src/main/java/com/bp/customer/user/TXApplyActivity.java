/*
 * Validates a withdrawal amount against the balance passed in the "money" extra, then posts it
 * behind a progress dialog. The server's JSON reply decides the outcome: success closes the
 * screen, otherwise its msg is shown and the user can try again.
 */
package com.bp.customer.user;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

/**
 * 提现申请
 */
public class TXApplyActivity extends BaseActivity {

	@ViewInject(R.id.remain_money)
	private TextView remainView;

	@ViewInject(R.id.money)
	private EditText moneyView;

	private double remain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_txapply);

		// A missing extra gives a balance of 0, so every positive amount then fails the balance
		// check.
		remain = getIntent().getDoubleExtra("money", 0);
		remainView.setText(remain + "元");
	}

	@OnClick(R.id.submit)
	public void submit(View v) {
		String text = moneyView.getText().toString().trim();
		if (StringUtils.isEmpty(text)) {
			Toast.makeText(context, "请输入提现金额", Toast.LENGTH_SHORT).show();
			return;
		}
		double amount;
		try {
			amount = Double.parseDouble(text);
		} catch (NumberFormatException e) {
			// Unparseable text becomes 0 and gets the same message as zero or negative amounts.
			amount = 0;
		}
		if (amount <= 0) {
			Toast.makeText(context, "请输入正确的提现金额", Toast.LENGTH_SHORT).show();
			return;
		}
		// With a balance of 50, "50" passes and "50.01" is refused.
		if (amount > remain) {
			Toast.makeText(context, "提现金额不能大于余额", Toast.LENGTH_SHORT).show();
			return;
		}

		AjaxParams params = new AjaxParams();
		// The trimmed text as typed is sent, not the parsed number, so "050" is posted as "050".
		params.put("money", text);
		final ProgressDialog dialog = new ProgressDialog(this,
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在提交，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		new EFFinalHttp().post(SystemConstant.UserConstant.YYTX, params, new EFAjaxCallBack<Object>(this) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// The dialog is cancelled on both success and failure so the screen is not left
				// blocked.
				dialog.cancel();
				JSONObject result = JSONObject.fromObject(t.toString());
				if (result.getBoolean("success")) {
					Toast.makeText(context, "提现申请已提交", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.cancel();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
}
