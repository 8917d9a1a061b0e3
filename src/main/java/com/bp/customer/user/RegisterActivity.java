/*
 * Registration screen: the user requests an SMS captcha, then submits phone, captcha and password,
 * and on success is logged in and sent to a profile page or the main screen. A TimeCount countdown
 * started with the captcha request locks the send button and shows the seconds left. cancelTime
 * stops it and restores the button when the captcha request fails, when any register reply or
 * failure arrives, or when the activity is destroyed. register validates input through checkInfo
 * before sending anything.
 */
package com.bp.customer.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bp.customer.MainActivity;
import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.base.CommonWebViewActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.listener.CallbackListener;
import com.bp.customer.util.LoginUtil;
import com.bp.customer.util.SystemUtil;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

public class RegisterActivity extends BaseActivity {
	@ViewInject(R.id.phone)
	private EditText phoneView;
	@ViewInject(R.id.captcha)
	private EditText captchaView;
	@ViewInject(R.id.password)
	private EditText passwordView;
	@ViewInject(R.id.send_captcha)
	private Button sendBtn;
	/**
	 * Created anew on each captcha request; null until the first one, which cancelTime checks.
	 */
	private TimeCount time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
	}

	@OnClick(R.id.send_captcha)
	public void sendCaptcha(View view) {
		FinalHttp http = new FinalHttp();
		AjaxParams params = new AjaxParams();
		String phone = this.phoneView.getText().toString();
		// Only emptiness of the phone is checked here; password and captcha are not needed to
		// request a code.
		if (StringUtils.isEmpty(phone)) {
			Toast.makeText(context, "请填写手机号", Toast.LENGTH_LONG).show();
		} else {
			params.put("phone", phone);
			params.put("userType", "CUSTOMUSER");
			
			// The countdown starts before the POST, so the button is locked at once; a success
			// false reply or a network error cancels it and unlocks the button.
			time = new TimeCount(SystemConstant.SMS_TIMEOUT, 1000);
			time.start();
			
			http.post(SystemConstant.Register.SENDCAPTCHA, params, new EFAjaxCallBack<Object>(this) {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					JSONObject result = JSONObject.fromObject(t.toString().trim());
					if (!result.getBoolean("success")) {
						cancelTime();
						Toast.makeText(context, result.getString("msg"), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					Toast.makeText(context, strMsg, Toast.LENGTH_LONG).show();
					cancelTime();
				}
			});
		}
	}
    
	@Override
	protected void onDestroy() {
		// Stops the countdown so its ticks do not touch the button after the screen is gone.
		cancelTime();
		super.onDestroy();
	}

    private void cancelTime() {
		// The field is not reset to null, so repeat calls cancel the same timer again and reset
		// the label each time.
		if (time != null) {
			time.cancel();
			sendBtn.setText("获取验证码");
			sendBtn.setClickable(true);
		}
	}
	
	@OnClick(R.id.register)
	public void register(View view) {
		final FinalHttp http = new FinalHttp();
		// A null result means a check failed and a toast has already been shown; no request is
		// sent.
		AjaxParams params = checkInfo(true);
		if (params != null) {
			final ProgressDialog dialog = new ProgressDialog(this,
					ProgressDialog.THEME_HOLO_LIGHT);
			dialog.setMessage("正在处理，请稍候...");
			dialog.setIndeterminate(true);
			dialog.show();

			http.post(SystemConstant.Register.REGISTER, params, new EFAjaxCallBack<Object>(this) {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					dialog.cancel();
					// The countdown is stopped on any reply, whether success is true or false.
					cancelTime();
					JSONObject result = JSONObject.fromObject(t.toString().trim());
					if (result.getBoolean("success")) {
						// Credentials for the automatic login are read again from the fields, not
						// from the sent params.
						String phone = phoneView.getText().toString();
						String password = passwordView.getText().toString();
						new LoginUtil(RegisterActivity.this, phone, password, new CallbackListener() {

							@Override
							public void callback(Object result) {
								// The login callback passes a Boolean; on false nothing further
								// happens here.
								if ((Boolean) result) {
									// Confirm opens ExtraInfoActivity with isRegister set to true,
									// and cancel opens MainActivity; both dismiss the dialog
									// passed back as the result and finish this screen.
									SystemUtil.showConfirmDialog(
											context,
											"注册成功",
											"个人资料的完整程度会影响您的接看单数量，是否立即完善个人信息？",
											"确定", new CallbackListener() {

												@Override
												public void callback(
														Object result) {
													Intent intent = new Intent(
															context,
															ExtraInfoActivity.class);
													intent.putExtra(
															"isRegister",
															true);
													startCleanActivity(intent);
													((DialogInterface) result).cancel();
													RegisterActivity.this
															.finish();
												}
											},
											"取消",
											new CallbackListener() {
												@Override
												public void callback(
														Object result) {
													Intent intent = new Intent(
															context,
															MainActivity.class);
													startCleanActivity(intent);
													((DialogInterface) result).cancel();
													RegisterActivity.this
															.finish();
												}
											});
								}
							}
						});
						
					} else {
						Toast.makeText(context, result.getString("msg"), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					cancelTime();
					dialog.cancel();
				}
			});
		}
	}

	private AjaxParams checkInfo(boolean validCaptcha) {
		AjaxParams params = new AjaxParams();
		String phone = this.phoneView.getText().toString();
		String captcha = this.captchaView.getText().toString();
		String password = this.passwordView.getText().toString();
		// Checks run in this order and stop at the first failure: empty password, empty phone,
		// empty captcha (only when validCaptcha is true), then SystemUtil.checkPassword. The three
		// fields are put only when every check passes.
		if (StringUtils.isEmpty(password)) {
			Toast.makeText(context, "请填写密码", Toast.LENGTH_LONG).show();
			params = null;
		} else if (StringUtils.isEmpty(phone)) {
			Toast.makeText(context, "请填写手机号", Toast.LENGTH_LONG).show();
			params = null;
		} else if (validCaptcha && StringUtils.isEmpty(captcha)) {
			Toast.makeText(context, "请填写验证码", Toast.LENGTH_LONG).show();
			params = null;
		} else if (!SystemUtil.checkPassword(password)) {
			Toast.makeText(
					context,
					"密码应为至少6位字母、数字或符号的组合",
					Toast.LENGTH_LONG).show();
			params = null;
		} else {
			params.put("phone", phone);
			params.put("password", password);
			params.put("captcha", captcha);
		}
		return params;
	}

	@OnClick(R.id.view_password)
	public void viewPsd(View view) {
		// The toggle state lives in the view's tag, which must be set before the first click and
		// holds a Boolean afterwards. False means the password is hidden, so a click reveals it
		// and flips the tag.
		boolean tag = Boolean.parseBoolean(view.getTag().toString());
		if (!tag) {
			view.setBackgroundResource(R.drawable.psd_no_view);
			passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			view.setBackgroundResource(R.drawable.password_view);
			passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		view.setTag(!tag);
	}

	@OnClick(R.id.protocol)
	public void protocol(View view) {
		Intent intent = new Intent(context, CommonWebViewActivity.class);
		intent.putExtra("name", "服务条款");
		intent.putExtra("url", "file:///android_asset/html/ServiceProvision.html");
		this.startActivity(intent);
	}
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture,countDownInterval);//参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			sendBtn.setText("重新发送");
			sendBtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sendBtn.setClickable(false);
			// Integer division truncates: with 5900 ms left the label shows 5 seconds.
			sendBtn.setText("倒计时"+millisUntilFinished/1000+"秒");
		}
	}
}
