/*
 * Lets the user choose how many of their points to put toward the dispatch named by the intent's
 * id, then submits that choice. getList loads the points held and the points needed into shared
 * fields. It seeds the chosen count with the smaller of the two and fills in the placeholder text.
 * add and sub then move the count between zero and that smaller value. commit sends the count, or
 * just closes the screen when the count is zero.
 */
package com.bp.customer.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.base.CommonWebViewActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.user.InvitationActivity;
import com.bp.customer.widgets.CommonHead;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

/**
 * 特权价发单页
 */
public class SpecialActivity extends BaseActivity {

	@ViewInject(R.id.point)
	private TextView pointView;

	@ViewInject(R.id.text)
	private TextView textView;
	
	@ViewInject(R.id.titlebar)
	private CommonHead titleView;

	/**
	 * Points chosen for this dispatch; add and sub keep it between 0 and the smaller of totalPoint
	 * and needPoint.
	 */
	private int point = 0;

	private int totalPoint = 0;

	private int needPoint = 0;
	
	@ViewInject(R.id.complete)
	private Button completeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special);

		String name = getIntent().getStringExtra("name");
		
		titleView.setTitle("派单-" + name);
		initTitle();
		getList();
	}
	
	private void initTitle(){
		titleView.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, CommonWebViewActivity.class);
				intent.putExtra("name", "积分规则");
				// The rule page is a local asset file shown in the shared web view screen.
				intent.putExtra("url", "file:///android_asset/html/PrivilegeRule.html");
				startActivity(intent);
			}
		});
	}

	@OnClick(R.id.add)
	public void add(View view) {
		// The needed amount is checked first. With total 5 and need 8, the count stops at 5 with
		// the only-have message; with total 10 and need 8, it stops at 8 with the enough message.
		if (point == needPoint ) {
			Toast.makeText(context, "积分已经足够", Toast.LENGTH_SHORT).show();
		} else if(point == totalPoint){
			Toast.makeText(context, "您当前只拥有" + totalPoint + "积分", Toast.LENGTH_SHORT).show();
		}else{
			point++;
			pointView.setText(point + "");
		}
	}

	@OnClick(R.id.sub)
	public void sub(View view) {
		// Never goes below zero.
		if (point != 0) {
			point--;
			pointView.setText(point + "");
		}
	}

	/**
	 * 检查特权价的派单条件
	 */
	private void getList() {

		String id = this.getIntent().getStringExtra("id");

		AjaxParams params = new AjaxParams();
		params.put("id", id);

		EFFinalHttp finalHttp = new EFFinalHttp();

		final ProgressDialog dialog = new ProgressDialog(this,
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);

		dialog.show();

		finalHttp.get(SystemConstant.DMConstant.SPECIAL_POINT, params,
				new EFAjaxCallBack<Object>(this) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				dialog.cancel();
				JSONObject result = JSONObject.fromObject(t.toString());
				boolean success = result.getBoolean("success");
				if (success) {
					JSONObject data = result.getJSONObject("data");
					totalPoint = data.getInt("integral");
					needPoint = data.getInt("remain");
					// Starts at the most the user can apply: total 30 and need 50 gives 30.
					point = needPoint > totalPoint ? totalPoint : needPoint;

					// "0" and "1" in the template stand for total and needed points
					String text = textView.getText().toString();
					StringBuilder builder = new StringBuilder();
					// Every '0' or '1' character anywhere in the text is replaced, so with total
					// 30 and need 50 the template 0/1 reads 30/50.
					for (char c : text.toCharArray()) {
						if (c == '0') {
							builder.append(totalPoint);
						} else if (c == '1') {
							builder.append(needPoint);
						} else {
							builder.append(c);
						}
					}
					textView.setText(builder.toString());

					pointView.setText(point + "");
					
					// With no points held there is nothing to submit, so the complete button is
					// hidden.
					if(totalPoint > 0){
						completeView.setVisibility(View.VISIBLE);
					}else{
						completeView.setVisibility(View.GONE);
					}
				} else {
					Toast.makeText(SpecialActivity.this.context, result.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.cancel();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	@OnClick(R.id.complete)
	public void commit(View view) {
		// A zero count needs no request and just closes the screen.
		if(point == 0){
			finish();
		}else{
			String id = this.getIntent().getStringExtra("id");

			AjaxParams params = new AjaxParams();
			params.put("id", id);
			// Sent as a decimal string together with the same id used to load the points.
			params.put("useIntegral", point + "");
	
			EFFinalHttp finalHttp = new EFFinalHttp();
	
			final ProgressDialog dialog = new ProgressDialog(this,
					ProgressDialog.THEME_HOLO_LIGHT);
			dialog.setMessage("正在获取数据，请稍候...");
			dialog.setIndeterminate(true);
	
			dialog.show();
	
			finalHttp.post(SystemConstant.DMConstant.COMMIT_SPECIAL_POINT, params,
					new EFAjaxCallBack<Object>(this) {
						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							dialog.cancel();
							JSONObject result = JSONObject.fromObject(t.toString());
							boolean success = result.getBoolean("success");
							if (success) {
								JSONObject data = result.getJSONObject("data");
								boolean complete = data.getBoolean("complete");
								// When the server reports the dispatch complete, the completion
								// screen opens through startCleanActivity; otherwise this screen
								// closes.
								if (complete) {
									Intent intent = new Intent(SpecialActivity.this.context,
											SendCompleteActivity.class);
									startCleanActivity(intent);
								} else {
									finish();
								}
							} else {
								Toast.makeText(SpecialActivity.this.context, result.getString("msg"),
										Toast.LENGTH_SHORT).show();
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
	
	@OnClick(R.id.getPoint)
	public void getPoint(View view){
		// Opens the invitation screen.
		Intent intent = new Intent(context, InvitationActivity.class);
		startActivity(intent);
	}
}
