/*
 * Shows one dispatch order and lets the user send it through different channels. onCreate parses
 * the JSON string in the launching intent's "data" extra and fills the fixed fields, which also
 * sets id. onResume then requests DM_DETAIL with that id; Android always runs onCreate before
 * onResume, so id is set before the request is built. A successful response is kept in extraData
 * and rendered by showDetail, which also derives sysPai and remainCount. The row click handlers
 * open the channel screens with id, name and, for the friend screens, remainCount.
 */
package com.bp.customer.core;

import android.app.AlertDialog;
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
import com.bp.customer.widgets.CommonHead;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

public class SendDetailActivity extends BaseActivity {
	
	@ViewInject(R.id.titlebar)
	private CommonHead titleView;//标题栏
	
	@ViewInject(R.id.title)
	public TextView nameView; //名称
	
	@ViewInject(R.id.remain_time)
	public TextView dateView; //完成时间
	
	@ViewInject(R.id.img)
	private ImageView imgView; //单头像
	
	@ViewInject(R.id.locName)
	private TextView locView;//地址
	
	@ViewInject(R.id.company)
	public TextView companyView; //公司
	
	@ViewInject(R.id.sex)
	public TextView sexView; //性别
	
	@ViewInject(R.id.age)
	public TextView ageView; //年龄
	
	@ViewInject(R.id.profession)
	public TextView professionView; //行业
	
	@ViewInject(R.id.address)
	public TextView addressView; //地址
	
	@ViewInject(R.id.marry)
	public TextView marryView; //婚姻状态
	
	@ViewInject(R.id.money)
	public TextView moneyView; //奖励
	
	@ViewInject(R.id.hobby)
	private TextView hobbyView; //爱好
	
	@ViewInject(R.id.attr)
	private TextView attrView; //特征
	
	@ViewInject(R.id.tv_auto_friend)
	public TextView autoFriendView; //系统自动派发人数
	
	@ViewInject(R.id.tv_friend)
	public TextView friendView; //选择好友人数
	
	@ViewInject(R.id.tv_second_friend)
	public TextView secondFriendView; //选择二级好友人数
	
	@ViewInject(R.id.tv_special)
	public TextView specialView; //派发特征点
	
	@ViewInject(R.id.count)
	public TextView countView; //派发剩余量
	
	@ViewInject(R.id.go_send)
	public TextView goSendView; //去派发按钮（隐藏）
	
	private DisplayImageOptions options;//图片加载配置
	
	private String id; //派单id
	
	private String name; //派单名称
	
	private JSONObject data; //传入的派单数据
	
	private JSONObject extraData; //扩展数据
	
	/**
	 * Copied from the detail response's "sysPai" field and 0 until showDetail runs; any non-zero
	 * value reaches AutoFriendActivity as isCommited = true.
	 */
	private int sysPai = 0;
	
	/**
	 * Set in showDetail as total minus amount; it stays 0 if a friend screen is opened before the
	 * detail response arrives.
	 */
	private int remainCount = 0; //剩余数量
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_detail);
		// Images are cached in memory only and decoded as RGB_565, which uses 2 bytes per pixel
		// instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		
		showInfo();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so the counts are fetched again after a
		// dispatch screen started from here returns.
		getDMData();
	}
	
	//获取详细信息
	private void getDMData() {
		AjaxParams params = new AjaxParams();
		params.put("id", id);
		
		EFFinalHttp fh = new EFFinalHttp();
		final ProgressDialog dialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
        dialog.setIndeterminate(true);
        dialog.show();
		// The response text is parsed as JSON; a true "success" stores "data" and renders it,
		// otherwise the server's "msg" is toasted. The progress dialog is cancelled on both the
		// success and the failure path.
		fh.get(SystemConstant.DMConstant.DM_DETAIL, params, new EFAjaxCallBack<Object>(this){
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					dialog.cancel();
					JSONObject result = JSONObject.fromObject(t.toString());
					if(result.getBoolean("success")) {
						extraData = result.getJSONObject("data");
						showDetail();
					} else {
						Toast.makeText(SendDetailActivity.this.context, result.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					dialog.cancel();
					super.onFailure(t, errorNo, strMsg);
				}
		});
	}
	
	@OnClick(R.id.return_back)
	public void returnback(View v) {
		finish();
	}
	
	@SuppressWarnings("deprecation")
	private void showInfo() {
		// The dispatch button is always hidden on this screen.
		goSendView.setVisibility(View.GONE);
		// The intent JSON must supply id, name, cover, companyName, sex, age, marry, pro, city,
		// locName, range, money and hobby, all read with getString.
		data = JSONObject.fromObject(getIntent().getStringExtra("data"));
		// 获取数据
		id = data.getString("id");
		
		name = data.getString("name");
		titleView.setTitle("派单-" + name);
		nameView.setText(name);
		
		String cover = data.getString("cover");
		ImageLoader.getInstance().displayImage(cover, imgView, options);
		
		companyView.setText(data.getString("companyName"));
		sexView.setText(data.getString("sex"));
		ageView.setText(data.getString("age"));
		marryView.setText(data.getString("marry"));
		professionView.setText(data.getString("pro"));
		// 地址
		String city = data.getString("city");
		String locName = data.getString("locName");
		String range = data.getString("range");
		// The three location parts are joined with single spaces, e.g. city "A", locName "B" and
		// range "C" show as "A B C".
		addressView.setText(city + " " + locName + " " + range);
		// 金额
		moneyView.setText("￥" + data.getString("money") + "元任务奖励");
		// 爱好
		hobbyView.setText(data.getString("hobby"));
	}
	
	// 显示当前状态
	private void showDetail() {
		// 系统自动
		sysPai = extraData.getInt("sysPai");
		autoFriendView.setText(sysPai + "人");
		
		//好友
		friendView.setText(extraData.getInt("friend") + "人");
		//二级好友
		secondFriendView.setText(extraData.getInt("secondFri") + "人");
		//特征点积分
		specialView.setText(extraData.getInt("integPai") + "分");
		
		//剩余量
		int amount = extraData.getInt("amount");
		int total = extraData.getInt("total");
		// Remaining copies = total - amount, e.g. total 100 and amount 30 show "70份剩余"; the same
		// value caps the selection on the friend screens.
		remainCount = total - amount;
		countView.setText(remainCount + "份剩余");
		//完成时间
		dateView.setText(extraData.getString("timeStr"));
	}
	// 派发给自动派单平台
	@OnClick(R.id.tr_auto_friend)
	public void autoFriend(View v) {
		// extraData is null until the first detail response succeeds, so taps before then do
		// nothing.
		if (extraData == null)
			return;
		Intent intent = new Intent(context, AutoFriendActivity.class);
		intent.putExtra("id", id);
		// The server's voList field is forwarded as a raw string under "imgs".
		intent.putExtra("imgs", extraData.getString("voList"));
		intent.putExtra("name", name);
		intent.putExtra("isCommited", sysPai != 0);
		startActivity(intent);
	}
	
	// 派发给好友
	@OnClick(R.id.tr_friend)
	public void chooseFriend(View v) {
		// Unlike autoFriend this does not wait for the detail response, so remainCount may still
		// be 0 here.
		Intent intent = new Intent(context, SendFriendActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("id", id);
		intent.putExtra("remainCount", remainCount);
		startActivity(intent);
	}
	
	// 派发给二级好友
	@OnClick(R.id.tr_second_friend)
	public void chooseSecondFriend(View v) {
		Intent intent = new Intent(context, SecondFriendActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("id", id);
		intent.putExtra("remainCount", remainCount);
		startActivity(intent);
	}
	
	// 派发到积分
	@OnClick(R.id.tr_special)
	public void choosePoint(View v) {
		// Only name and id are sent; the points screen gets no remaining count.
		Intent intent = new Intent(context, SpecialActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("id", id);
		startActivity(intent);
	}
}
