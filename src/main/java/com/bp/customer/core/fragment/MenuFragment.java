/*
 * Shows the account menu: a profile header, a summary of messages, balance, points and a system
 * notice, and a list of entries that open other screens. On each resume, if the application
 * reports a logged-in user, it requests the summary from the server and fills the profile from the
 * user attributes the application holds. Most entries first pass through checkIsLogined, which
 * sends a logged-out user to LoginActivity instead. The login button toggles between opening the
 * login screen and logging out. The balance from the latest summary is kept in a field and handed
 * to TXApplyActivity.
 */
package com.bp.customer.core.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.base.BPApplication;
import com.bp.customer.base.BaseFragment;
import com.bp.customer.base.CommonWebViewActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.menu.AboutActivity;
import com.bp.customer.menu.VersionActivity;
import com.bp.customer.user.ExtraInfoActivity;
import com.bp.customer.user.FriendListActivity;
import com.bp.customer.user.InOutDetailActivity;
import com.bp.customer.user.InvitationActivity;
import com.bp.customer.user.LoginActivity;
import com.bp.customer.user.MessageListActivity;
import com.bp.customer.user.MyQrCodeActivity;
import com.bp.customer.user.PasswordActivity;
import com.bp.customer.user.PointDetailActivity;
import com.bp.customer.user.TXApplyActivity;
import com.bp.customer.widgets.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.commons.lang.StringUtils;

public class MenuFragment extends BaseFragment {
	
	@ViewInject(R.id.login)
	private Button loginBtn;
	/**
	 * Message badge: visible only when the summary reports a count above zero.
	 */
	@ViewInject(R.id.msg_count)
	private TextView msgCountView;
	@ViewInject(R.id.img)
	private CircleImageView imgView;
	@ViewInject(R.id.point)
	private TextView pointView;
	@ViewInject(R.id.money)
	private TextView moneyView;
	@ViewInject(R.id.sys_msg)
	private TextView sysMsgView;
	@ViewInject(R.id.name)
	private TextView nameView;
	@ViewInject(R.id.address)
	private TextView addressView;
	@ViewInject(R.id.city)
	private TextView cityView;
	
	/**
	 * Built in makeView and used only for the avatar in showInfo.
	 */
	private DisplayImageOptions options;
	
	/**
	 * Last "total" from a successful summary; stays 0 until one arrives and is passed as the
	 * "money" extra to TXApplyActivity.
	 */
	private double money = 0;
	
	protected View makeView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		// Caches in memory only, and RGB_565 stores 2 bytes per pixel instead of the 4 of
		// ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		
		return inflater.inflate(R.layout.fragment_menu, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Nothing is requested or drawn for a logged-out user here; the logged-out header is drawn
		// when login() logs out.
		if (BPApplication.getInstance().isLogined()) {
			getMsgCount();
			showInfo();
		}
	}
	
	/**
	 * Returns the login state and, when it is false, also opens LoginActivity, so callers only
	 * need to skip their own action.
	 */
	private boolean checkIsLogined () {
		boolean isLogined = BPApplication.getInstance().isLogined();
		
		if (!isLogined) {
			Intent intent = new Intent(context, LoginActivity.class);
			startActivity(intent);
		}
		return isLogined;
	}
	
	/**
	 * Sends a GET to USER_SUMMARY and expects {success, msg, data:{msgCount, total, integral,
	 * msg}}; on success it updates the badge, balance, points and notice.
	 */
	private void getMsgCount() {
		FinalHttp http = new EFFinalHttp();
		
		String url = SystemConstant.UserConstant.USER_SUMMARY;
		
		http.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				
				// The body is trimmed before parsing, so surrounding whitespace in the response
				// does not break JSONObject.fromObject.
				JSONObject json = JSONObject.fromObject(t.toString().trim());
				
				if (json.getBoolean("success")) {
					JSONObject obj = json.getJSONObject("data");
					
					int count = obj.getInt("msgCount");
					if (count > 0) {
						msgCountView.setVisibility(View.VISIBLE);
						// Counts below 10 are zero-padded to two digits, e.g. 7 shows "07" and 12
						// shows "12".
						String showStr = count + "";
						if (count < 10) {
							showStr = "0" + showStr;
						}
						msgCountView.setText(showStr);
					} else {
						msgCountView.setVisibility(View.GONE);
					}
					// Kept in the field so a later tap on the tx entry can pass the same figure.
					money = obj.getDouble("total");
					
					pointView.setText(obj.getInt("integral") + "分");
					moneyView.setText(money + "元");
					
					String msg = obj.getString("msg");
					// StringUtils.isEmpty is true for both null and "", and either case hides the
					// notice line.
					if (StringUtils.isEmpty(msg)) {
						sysMsgView.setVisibility(View.GONE);
					} else {
						sysMsgView.setVisibility(View.VISIBLE);
						sysMsgView.setText("系统通知：" + msg);
					}
					
				} else {
					// When success is false, the server's own "msg" is shown as the toast.
					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Every transport failure shows the same fixed toast, whatever errorNo or strMsg
				// hold.
				Toast.makeText(context, "登录超时", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Reads the user JSON from BPApplication.getAttr() only when logged in; otherwise it resets
	 * every header field to placeholders and restyles the button for login.
	 */
	private void showInfo() {
		if (BPApplication.getInstance().isLogined()) {
			BPApplication app = BPApplication.getInstance();
			JSONObject user = app.getAttr();

			String img = user.getString("headImg");
			// The avatar is loaded only when headImg is non-empty.
			if (StringUtils.isNotEmpty(img)) {
				ImageLoader.getInstance().displayImage(img, imgView, options);
			}

			nameView.setText(user.getString("nickName"));

			String locName = user.getString("locComName");
			addressView.setText(locName);

			String city = user.getString("city");
			cityView.setText(city);

			loginBtn.setBackgroundResource(R.drawable.loginout_button);
			loginBtn.setText("账户登出");
			// The tag records the state the button now shows: "1" for logged in, "0" for logged
			// out.
			loginBtn.setTag("1");

			loginBtn.setTextColor(getResources().getColor(R.color.white));
		} else {
			// The logged-out branch clears the previous user's profile, summary and notice.
			nameView.setText("— — —");
			addressView.setText("-----");
			cityView.setText("");
			// A pending image load is cancelled first so that a late download cannot replace the
			// default icon set next.
			ImageLoader.getInstance().cancelDisplayTask(imgView);
			imgView.setImageResource(R.drawable.ic_launcher);
			msgCountView.setVisibility(View.GONE);
			moneyView.setText("----");
			pointView.setText("----");
			sysMsgView.setVisibility(View.GONE);

			loginBtn.setBackgroundResource(R.drawable.login_button);
			loginBtn.setText("登录/注册");
			loginBtn.setTag("0");

			loginBtn.setTextColor(getResources().getColor(R.color.common_text));
		}
	}
	
	/**
	 * When logged out, opens LoginActivity. When logged in, the flag is cleared before showInfo
	 * runs so that it takes the logged-out branch, and BPApplication.clear() runs last.
	 */
	@OnClick(R.id.login)
	public void login(View view) {
		if (!BPApplication.getInstance().isLogined()) {
			Intent intent = new Intent(context,
					LoginActivity.class);
			startActivity(intent);
		} else {
			BPApplication.getInstance().setLogined(false);
			showInfo();
			msgCountView.setVisibility(View.GONE);
			pointView.setText("----");
			moneyView.setText("----");
			BPApplication.getInstance().clear();
		}
	}
	
	@OnClick(R.id.extra_info)
	public void extraInfo(View view) {
		if (checkIsLogined()) {
			Intent intent = new Intent(context, ExtraInfoActivity.class);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.msg)
	public void gotoMessage(View view) {
		if (checkIsLogined()) {
			Intent intent = new Intent(context, MessageListActivity.class);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.edit_psd)
	public void editPsd(View view) {
		if (checkIsLogined()) {
			Intent intent = new Intent(context, PasswordActivity.class);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.scan_erma)
	public void scanErma(View view) {
		if (checkIsLogined()) {
			Intent intent = new Intent(context, MyQrCodeActivity.class);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.rj)
	public void inoutDetail(View view) {
		if (checkIsLogined()) {
			Intent intent = new Intent(context, InOutDetailActivity.class);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.jf)
	public void pointDetail(View view) {
		if (checkIsLogined()) {
			Intent intent = new Intent(context, PointDetailActivity.class);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.friend)
	public void friend(View view) {
		if (checkIsLogined()) {
			Intent intent = new Intent(context, FriendListActivity.class);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.invitation)
	public void invitation (View view) {
		if (checkIsLogined()) {
			Intent intent = new Intent(context, InvitationActivity.class);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.tx)
	public void tx(View view) {
		if (checkIsLogined()) {
			Intent intent = new Intent(context, TXApplyActivity.class);
			// The balance goes as a double under the "money" key.
			intent.putExtra("money", money);
			startActivity(intent);
		}
	}
	
	
	/**
	 * The about, version and three web-page entries open without a login check.
	 */
	@OnClick(R.id.about)
	public void aboutUs(View view) {
		Intent intent = new Intent(context, AboutActivity.class);
		startActivity(intent);
	}
	
	@OnClick(R.id.version)
	public void version(View view) {
		Intent intent = new Intent(context, VersionActivity.class);
		startActivity(intent);
	}
	
	@OnClick(R.id.join_btn)
	public void toBususer(View view) {
		// CommonWebViewActivity receives a title under "name" and a page under "url", here a
		// bundled file in the app's assets/html folder.
		Intent intent = new Intent(context, CommonWebViewActivity.class);
		intent.putExtra("name", "成为商户");
		// This page alone gets the query string t=1.
		intent.putExtra("url", "file:///android_asset/" + "html/" + "BeingBus.html?t=1");
		startActivity(intent);
	}
	
	@OnClick(R.id.help_btn)
	public void userHelp(View view) {
		Intent intent = new Intent(context, CommonWebViewActivity.class);
		intent.putExtra("name", "用户指南");
		intent.putExtra("url", "file:///android_asset/" + "html/" + "PaiGuide.html");
		startActivity(intent);
	}
	
	@OnClick(R.id.protocol)
	public void protocol(View view) {
		Intent intent = new Intent(context, CommonWebViewActivity.class);
		intent.putExtra("name", "服务条款");
		intent.putExtra("url", "file:///android_asset/" + "html/" + "ServiceProvision.html");
		startActivity(intent);
	}
}
