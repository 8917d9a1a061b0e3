/*
 * Collects an account and a real name, prefilled from the zfbAccount and zfbName extras, and hands
 * them back as account and name with RESULT_OK when the title bar's right button is tapped.
 * Nothing is sent from here; the caller gets the values.
 */
package com.bp.customer.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.widgets.CommonHead;
import com.zcore.zutils.view.annotation.ViewInject;

import org.apache.commons.lang.StringUtils;

/**
 * 支付宝账号
 */
public class ZFBInfoActivity extends BaseActivity {

	@ViewInject(R.id.titlebar)
	private CommonHead titleView;

	@ViewInject(R.id.account)
	private EditText accountView;

	@ViewInject(R.id.name)
	private EditText nameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zfbinfo);

		accountView.setText(getIntent().getStringExtra("zfbAccount"));
		nameView.setText(getIntent().getStringExtra("zfbName"));

		titleView.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String account = accountView.getText().toString().trim();
		String name = nameView.getText().toString().trim();
		// Both fields are trimmed and required, account checked first, so only one message shows
		// at a time and the screen stays open until both are filled.
		if (StringUtils.isEmpty(account)) {
			Toast.makeText(context, "请输入支付宝账号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isEmpty(name)) {
			Toast.makeText(context, "请输入真实姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("account", account);
		intent.putExtra("name", name);
		setResult(RESULT_OK, intent);
		finish();
	}
}
