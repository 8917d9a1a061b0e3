/*
 * Shows a read-only summary of a past flyer task. onCreate first runs showInfo, which parses the
 * intent's "data" JSON for id, name and companyName and hides the go-send button. Then getDMData
 * fetches the task's targeting and result figures, which showDetail writes into the views.
 */
package com.bp.customer.core;

import android.app.ProgressDialog;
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
import com.bp.customer.widgets.CommonHead;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zcore.zutils.view.annotation.ViewInject;

import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

/**
 * Several view fields are public while the rest are private; all of them are injected from the
 * layout by the ViewInject annotations.
 */
public class HistoryDetailActivity extends BaseActivity {

	@ViewInject(R.id.titlebar)
	private CommonHead titleView;
	@ViewInject(R.id.title)
	public TextView nameView;
	@ViewInject(R.id.img)
	private ImageView imgView;
	@ViewInject(R.id.locName)
	private TextView locView;
	@ViewInject(R.id.attr)
	private TextView attrView;
	@ViewInject(R.id.hobby)
	private TextView hobbyView;
	@ViewInject(R.id.company)
	public TextView companyView;
	@ViewInject(R.id.sex)
	public TextView sexView;
	@ViewInject(R.id.age)
	public TextView ageView;
	@ViewInject(R.id.marry)
	public TextView marryView;
	@ViewInject(R.id.profession)
	public TextView professionView;
	@ViewInject(R.id.address)
	public TextView addressView;
	@ViewInject(R.id.money)
	public TextView moneyView;
	@ViewInject(R.id.go_send)
	public TextView goSendView;
	@ViewInject(R.id.tv_auto_friend)
	public TextView autoFriendView;
	@ViewInject(R.id.tv_second_friend)
	public TextView secondFriendView;
	@ViewInject(R.id.tv_friend)
	public TextView friendView;
	@ViewInject(R.id.tv_special)
	public TextView specialView;
	@ViewInject(R.id.count)
	public TextView countView;
	@ViewInject(R.id.remain_time)
	public TextView dateView;
	private JSONObject data,extraData;
	private DisplayImageOptions options;
	private String id,name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_detail);
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		// showInfo must run before getDMData because it sets the id that the request sends.
		showInfo();
		getDMData();
	}
	
	/**
	 * Sends a GET with the task id behind an indeterminate dialog, which is cancelled on both
	 * success and failure. On success the data object is kept in extraData before showDetail reads
	 * it; otherwise the server's msg is shown.
	 */
	private void getDMData(){
		AjaxParams params = new AjaxParams();
		params.put("id", id);
		EFFinalHttp http = new EFFinalHttp();
		final ProgressDialog dialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		http.get(SystemConstant.DMConstant.HISTORY_DETAIL, params,
				new EFAjaxCallBack<Object>(this) {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						dialog.cancel();
						JSONObject result = JSONObject.fromObject(t.toString());
						if(result.getBoolean("success")){
							extraData = result.getJSONObject("data");
							showDetail();
						}else
							Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						dialog.cancel();
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}
	
	private void showInfo(){
		this.goSendView.setVisibility(View.GONE);
		// The extra must be a JSON object string with id, name and companyName.
		data = JSONObject.fromObject(getIntent().getStringExtra("data"));
		id = data.getString("id");
		name = data.getString("name");
		titleView.setTitle("派单-"+name);
		nameView.setText(name);
		companyView.setText(data.getString("companyName"));
	}
	
	/**
	 * Fills the views from extraData. The address joins city, locName and range with single
	 * spaces, for example "A B 3km". sysPai, friend and secondFri are read as integers with a
	 * person-count suffix, and integPai gets a points suffix.
	 */
	private void showDetail(){
		String cover = extraData.getString("cover");
		ImageLoader.getInstance().displayImage(cover, imgView, options);
		this.sexView.setText(extraData.getString("sex"));
		this.ageView.setText(extraData.getString("age"));
		marryView.setText(extraData.getString("marry"));
		professionView.setText(extraData.getString("pro"));
		String city = extraData.getString("city");
		String locName = extraData.getString("locName");
		String range = extraData.getString("range");
		addressView.setText(city+" "+locName+" "+range);
		moneyView.setText(extraData.getString("totalMoney")+"元任务奖励");
		hobbyView.setText(extraData.getString("hobby"));
		autoFriendView.setText(extraData.getInt("sysPai")+"人");
		friendView.setText(extraData.getInt("friend")+"人");
		secondFriendView.setText(extraData.getInt("secondFri")+"人");
		specialView.setText(extraData.getInt("integPai")+"分");
		// The count label is fixed to the completed text whatever the data says.
		countView.setText("任务已完成");
		dateView.setText(extraData.getString("handle"));
	}
}
