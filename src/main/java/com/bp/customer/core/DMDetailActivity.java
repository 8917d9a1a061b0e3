/*
 * Shows one order's details and lets the user grab it. onCreate parses the JSON passed as the data
 * extra and shows its name and company at once. It then GETs the full detail by id, and showDetail
 * fills the remaining fields. Pressing get_dm sends the same id to the grab endpoint. On success,
 * the returned data value becomes the id for SendDMActivity, passed along with the name, and this
 * screen closes.
 */
package com.bp.customer.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

/**
 * 派单详情
 */
public class DMDetailActivity extends BaseActivity {
	@ViewInject(R.id.img)
	private ImageView imgView;
	@ViewInject(R.id.name)
	private TextView nameView;
	@ViewInject(R.id.date)
	private TextView dateView;// 排单月份
	@ViewInject(R.id.count)
	private TextView countView;
	@ViewInject(R.id.money)
	private TextView moneyView;
	@ViewInject(R.id.company)
	private TextView companyView;
	@ViewInject(R.id.rang)
	private TextView rangView;
	@ViewInject(R.id.hobby)
	private TextView hobbyView;
	@ViewInject(R.id.attr)
	private TextView attrView;
	/**
	 * showInfo sets this from the launch data, and it is forwarded to SendDMActivity after a
	 * successful grab.
	 */
	private String name;
	private String id;
	/**
	 * This holds the JSON from the launching Intent. showDetail's parameter of the same name
	 * shadows it and refers to the server response instead.
	 */
	private JSONObject data;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dmdetail);
		// The data extra must be a JSON object holding id, name and companyName.
		data = JSONObject.fromObject(getIntent().getStringExtra("data"));
		id = data.getString("id");
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		// showInfo runs before the request, so the name and company are already visible while the
		// detail loads.
		showInfo();
		getDMData();
	}
	
	private void getDMData() {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", id);
		EFFinalHttp fah = new EFFinalHttp();
		final ProgressDialog dialog = new ProgressDialog(this,
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		// The detail request is a GET carrying only the id; the dialog stays up until the callback
		// cancels it in either branch.
		fah.get(
				SystemConstant.DMConstant.DM_DETAIL_ORIGION,
				ajaxParams, new EFAjaxCallBack<Object>(this) {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						dialog.cancel();
						JSONObject json = JSONObject.fromObject(t
								.toString());
						if (json.getBoolean("success")) {
							// Only the data object of a successful response reaches showDetail; on
							// failure, the server's msg is shown instead.
							showDetail(json.getJSONObject("data"));
						} else {
							Toast.makeText(context, json.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						dialog.cancel();
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}

	private void showInfo() {
		name = data.getString("name");
		String companyName = data.getString("companyName");
		nameView.setText(name);
		companyView.setText(companyName);
	}

	private void showDetail(JSONObject data) {
		String imgUrl = data.getString("cover");
		ImageLoader.getInstance().displayImage(imgUrl, imgView, options);
		String month = data.getString("handle");
		dateView.setText(month);

		String sex = data.getString("sex");
		String age = data.getString("age");
		String marryStatus = data.getString("marry");
		String profession = data.getString("pro");
		// The four attributes are joined by single spaces. For example, sex F, age 30, marry
		// single and pro teacher give "F 30 single teacher".
		attrView.setText(sex + " " + age + " " + marryStatus + " "
				+ profession);

		String range = data.getString("range");
		rangView.setText(range);
		String hobby = data.getString("hobby");
		hobbyView.setText(hobby);
		// Units are appended as text, so totalMoney 50 becomes 50元 and total 20 becomes 20份.
		String money = data.getString("totalMoney") + "元";
		moneyView.setText(money);
		String count = data.getString("total") + "份";
		countView.setText(count);
	}

	@OnClick(R.id.get_dm)
	public void getDM(View view) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", id);
		EFFinalHttp fah = new EFFinalHttp();
		final ProgressDialog dialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在抢单，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		// Grabbing the order is also a GET that carries only the id.
		fah.get(
				SystemConstant.DMConstant.GET_DM_NEW,
				ajaxParams, new EFAjaxCallBack<Object>(context) {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						dialog.cancel();
						JSONObject json = JSONObject.fromObject(t
								.toString());
						if (json.getBoolean("success")) {
							Intent intent = new Intent(context, SendDMActivity.class);
							// The data field of a successful grab is read as a string and passed
							// on as SendDMActivity's id extra.
							intent.putExtra("id",json.getString("data"));
							intent.putExtra("name", name);
							startActivity(intent);
							// finish removes this screen, so going back from SendDMActivity skips
							// the detail page.
							finish();
						} else {
							Toast.makeText(context, json.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						dialog.cancel();
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}
}
