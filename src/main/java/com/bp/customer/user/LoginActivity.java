/*
 * Login screen: checks that phone and password are non-empty, then hands them to LoginUtil with a
 * callback that closes the progress dialog and, when it receives true, opens MainActivity through
 * startCleanActivity. The title bar's right action opens registration, and a separate button opens
 * password recovery. The eye button toggles password visibility, keeping its current state in the
 * view's tag.
 */
package com.bp.customer.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bp.customer.MainActivity;
import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.listener.CallbackListener;
import com.bp.customer.util.LoginUtil;
import com.bp.customer.widgets.CommonHead;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.phone)
	private EditText phoneView;
	@ViewInject(R.id.password)
	private EditText passwordView;
	@ViewInject(R.id.titlebar)
	private CommonHead titleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		titleView.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RegisterActivity.class);
				startActivity(intent);
			}
		});
	}
	
	
	@OnClick(R.id.login_btn)
	public void login(View v) {
		final String phone = phoneView.getText().toString();
		final String pass = passwordView.getText().toString();
		// The phone is checked first, so at most one toast appears per tap.
		if (StringUtils.isEmpty(phone)) {
			Toast.makeText(context, "用户名不能为空!", Toast.LENGTH_LONG).show();
		} else if (StringUtils.isEmpty(pass)) {
			Toast.makeText(context, "密码不能为空!", Toast.LENGTH_LONG).show();
		} else {
			AjaxParams params = new AjaxParams();
			params.put("phone", phone);
			params.put("password", pass);
			final ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
			dialog.setMessage("正在登录,请稍候...");
			dialog.setIndeterminate(true);
			dialog.show();
			// The LoginUtil instance isn't kept; the outcome arrives only through the callback.
			new LoginUtil(LoginActivity.this, phone, pass, new CallbackListener() {
				public void callback(Object obj) {
					dialog.cancel();
					// obj must be a non-null Boolean, or the cast or unboxing throws. On false the
					// dialog closes and the user stays on this screen.
					if ((Boolean) obj) {
						Intent intent = new Intent(context, MainActivity.class);
						startCleanActivity(intent);
					}
				}
			});
		}
	}

	@OnClick(R.id.eyeView)
	public void viewPsd(View v) {
		// The tag has to be readable as a boolean: parseBoolean gives true only for "true" in any
		// case, and a null tag throws here. A false tag shows the password as plain text, and the
		// tag then becomes true.
		boolean tag = Boolean.parseBoolean(v.getTag().toString());
		if(!tag){
			v.setBackgroundResource(R.drawable.psd_no_view);
			passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}else{
			v.setBackgroundResource(R.drawable.password_view);
			passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		}
		// Stores a Boolean, whose toString gives "true" or "false" for the next tap.
		v.setTag(!tag);
	}
	
	
	@OnClick(R.id.forgetPsdBtn)
	public void forgetPsd(View v){
		Intent intent = new Intent(context, ForgetPsdActivity.class);
		startActivity(intent);
	}
	
	
}
