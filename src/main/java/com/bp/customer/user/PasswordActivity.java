/*
 * Changes the user's password. save checks the three fields locally and posts the old and new
 * passwords to the server. On success it stores the new password in the application object and
 * closes the screen. viewPsd lets each of the three fields be shown or masked independently.
 */
package com.bp.customer.user;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.base.BPApplication;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

public class PasswordActivity extends BaseActivity {
	@ViewInject(R.id.old_psd)
	private TextView 		oldPsdView;
	@ViewInject(R.id.password)
	private TextView 		psdView;
	@ViewInject(R.id.confirm_password)
	private TextView 		conPsdView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
	}
	
	/**
	 * Checks run in order and stop at the first problem: an empty old password, an empty new
	 * password, then a mismatch with the confirmation. An empty confirmation with a filled new
	 * password fails the mismatch check.
	 */
	@OnClick(R.id.save)
	public void save(View v){
		final String oldPsd = oldPsdView.getText().toString();
		final String psd = psdView.getText().toString();
		String conPsd = conPsdView.getText().toString();
		if(StringUtils.isEmpty(oldPsd)){
			Toast.makeText(context, "请输入原密码", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StringUtils.isEmpty(psd)){
			Toast.makeText(context, "请输入新密码", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!psd.equals(conPsd)){
			Toast.makeText(context, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		EFFinalHttp fh = new EFFinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("oldPassword", oldPsd);
		params.put("password", psd);
		final ProgressDialog dialog = new ProgressDialog(this, 
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在处理，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		fh.post(SystemConstant.UserConstant.EDIT_PASSWORD, params, new EFAjaxCallBack<Object>(this) {
			@Override
			public void onSuccess(Object t) {
					super.onSuccess(t);
					dialog.cancel();
					JSONObject result = JSONObject.fromObject(t.toString().trim());
					// The stored password is updated only after the server reports success. A
					// refusal shows the server's message and keeps the screen open for another
					// try.
					if(result.getBoolean("success")){		
						BPApplication.getInstance().setPassword(psd);
						finish();
					}else{
						Toast.makeText(context, result.getString("msg"), Toast.LENGTH_LONG).show();
					}
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				dialog.cancel();
			}

		});
		
	}
	
	// Toggles the clicked field between plain and masked password input; the view's tag holds the current state
	@OnClick({R.id.old_view,R.id.new_view,R.id.confirm_view})
	public void viewPsd(View v){
		int id = v.getId();
		// The tag must be set before the first click. Its text is parsed, so "true" in any letter
		// case means currently shown and any other text means masked.
		boolean isView = Boolean.parseBoolean(v.getTag().toString());
		if(!isView){
			v.setBackgroundResource(R.drawable.psd_no_view);
			switch (id) {
				case R.id.old_view:
					oldPsdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					break;
				case R.id.new_view:
					psdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					break;
				case R.id.confirm_view:
					conPsdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					break;
			}
		}else{
			v.setBackgroundResource(R.drawable.password_view);
			switch (id) {
				case R.id.old_view:
					// Adding the two flags here equals OR-ing them, since the class bits and the
					// variation bits do not overlap.
					oldPsdView.setInputType(InputType.TYPE_CLASS_TEXT+
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
					break;
				case R.id.new_view:
					psdView.setInputType(InputType.TYPE_CLASS_TEXT+
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
					break;
				case R.id.confirm_view:
					conPsdView.setInputType(InputType.TYPE_CLASS_TEXT+
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
					break;
			}
		}
		// The flipped state is stored back in the tag, so the next click reverses this one.
		v.setTag(!isView);
	}
	
}
