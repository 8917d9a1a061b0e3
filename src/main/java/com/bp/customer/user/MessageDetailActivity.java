/*
 * Shows one message, taken either from a Tencent XG push click or from the "data" JSON string in
 * the launching Intent, and marks it read on the server when its status is NORMAL. onResume
 * reloads the data on each resume and fills in title, content and date. The title bar's right
 * action deletes the message by id and closes the screen on success. The isTS flag set in onResume
 * makes the back button open MainActivity through startCleanActivity when the message came from a
 * push, and finish otherwise.
 */
package com.bp.customer.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.MainActivity;
import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.widgets.CommonHead;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

public class MessageDetailActivity extends BaseActivity {

	@ViewInject(R.id.content)
	private TextView contentView;
	@ViewInject(R.id.date)
	private TextView dateView;
	@ViewInject(R.id.titlebar)
	private CommonHead titleView;
	private String status = "";
	/**
	 * Filled by showInfo and used as the parameter for both the read and the delete requests.
	 */
	private String id;
	private JSONObject data;
	private boolean isTS = false;	//是否是推送
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		titleView.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delMsg();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A non-null result means the screen was opened from a push notification; its custom
		// content must be a JSON object with id, status, title, content and createTime.
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);
		if(click!=null){ // 判断是否来自信鸽的打开方式
			String customContent = click.getCustomContent();
			data = JSONObject.fromObject(customContent);
			isTS = true;
		}else{
			// The "data" extra must hold the same keys as the push content.
			data = JSONObject.fromObject(getIntent().getStringExtra("data"));
		}
		// status comes from the launch data, which doesn't change, so an unread message triggers
		// read() again on every resume.
		showInfo();
	}

	private void showInfo() {
		id = data.getString("id");
		status = data.getString("status");
		if (status.equals("NORMAL")) {// 未读修改已读
			read();
		}
		titleView.setTitle(data.getString("title"));
		contentView.setText(data.getString("content"));
		dateView.setText(data.getString("createTime"));
	}
	
	private void delMsg() {
		final ProgressDialog dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在删除，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		FinalHttp http = new EFFinalHttp();
		AjaxParams params = new AjaxParams();
		// The delete endpoint takes an "ids" parameter; a single id is sent here.
		params.put("ids", id);
		http.get(SystemConstant.UserConstant.MESSAGE_DEL, params, new EFAjaxCallBack<Object>(this) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				dialog.cancel();
				JSONObject result = JSONObject.fromObject(t.toString());
				// On a success false reply the server's msg is shown and the screen stays open;
				// only a successful delete closes it.
				if (!result.getBoolean("success")) {
					Toast.makeText(MessageDetailActivity.this.context, result.getString("msg"), Toast.LENGTH_LONG).show();
				} else {
					finish();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.cancel();
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(MessageDetailActivity.this.context, "操作超时，请稍后再试", Toast.LENGTH_LONG).show();
			}
		});
	}

	private void read() {
		FinalHttp http = new EFFinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("id", id);
		// The response is not inspected, and the displayed message is not changed whatever the
		// outcome.
		http.get(SystemConstant.UserConstant.MESSAGE_READ, params, new EFAjaxCallBack<Object>(this) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	@OnClick(R.id.return_btn)
	public void returnBack(View v){
		// Push-opened screens go to MainActivity instead of finishing.
		if(isTS){
			Intent intent = new Intent(context, MainActivity.class);
			startCleanActivity(intent);
		}else{
			finish();
		}
	}
}
