/*
 * Constructing the object sends the login request; nothing is kept on the instance, and the
 * outcome arrives later on the callback.
 */
package com.bp.customer.util;

import android.app.Activity;
import android.widget.Toast;

import com.bp.customer.base.BPApplication;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.listener.CallbackListener;

import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

/**
 * Logs in with phone and password, stores the session in BPApplication and calls back with
 * true or false; the callback may be null.
 */
public class LoginUtil {

	public LoginUtil(final Activity activity, String phone, final String password,
			final CallbackListener cb) {
		AjaxParams params = new AjaxParams();
		params.put("phone", phone);
		params.put("password", password);
		new FinalHttp().post(SystemConstant.UserConstant.URL_LOGIN, params,
				new EFAjaxCallBack<Object>(activity) {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						// The reply is trimmed before parsing; it must carry success and, when
						// true, a data object with token, account, sysConf and attr.
						JSONObject result = JSONObject.fromObject(t.toString().trim());
						boolean ok = result.getBoolean("success");
						if (ok) {
							JSONObject data = result.getJSONObject("data");
							// The password stored is the one passed in, not one from the reply;
							// sysConf and attr are kept as JSON text.
							BPApplication.getInstance().init(data.getString("token"),
									data.getString("account"), password,
									data.getJSONObject("sysConf").toString(),
									data.getJSONObject("attr").toString());
						} else {
							Toast.makeText(activity, result.getString("msg"),
									Toast.LENGTH_LONG).show();
						}
						// cb gets the same boolean as success, after the session is stored or the
						// message shown.
						if (cb != null)
							cb.callback(ok);
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// A transport failure reports false too, so callers see one result path.
						if (cb != null)
							cb.callback(false);
					}
				});
	}
}
