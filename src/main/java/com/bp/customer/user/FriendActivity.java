/*
 * Entry screen for adding friends. It receives the current friend list as JSON in the "data" extra
 * and passes it unchanged to AddFriendActivity. The search key opens SearchFriendActivity with the
 * typed text. A QR scan is started for a result, and the scanned value is posted as the id to the
 * QR add-friend endpoint, with a toast for the outcome.
 */
package com.bp.customer.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.qrcode.scan.MipcaActivityCapture;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

public class FriendActivity extends BaseActivity {
	/**
	 * Request code that onActivityResult matches to recognise the scanner's result.
	 */
	private static final int SCANNIN_GREQUEST_CODE = 1;

	@ViewInject(R.id.search)
	private EditText searchView;

	private JSONArray friends = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend);

		initSearch();

		// Replaces the empty default with the list passed in by the caller.
		friends = JSONArray.fromObject(getIntent().getStringExtra("data"));
	}

	private void initSearch() {
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search action is handled. It returns true even for empty text, so the
				// action is consumed without opening anything.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					String text = v.getText().toString();
					if (!StringUtils.isEmpty(text)) {
						Intent intent = new Intent(context, SearchFriendActivity.class);
						intent.putExtra("searchText", text);
						startActivity(intent);
					}

					handled = true;
				}
				return handled;
			}

		});
	}

	@OnClick(R.id.phone_friend)
	public void phoneFriend(View v) {

		Intent intent = new Intent(context, AddFriendActivity.class);
		intent.putExtra("data", friends.toString());
		startActivity(intent);
	}

	@OnClick(R.id.qrcode_scan)
	public void qrcodeScan(View v) {

		Intent intent = new Intent();
		intent.setClass(this, MipcaActivityCapture.class);
		// CLEAR_TOP removes any activities above an existing scanner instance instead of stacking
		// a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCANNIN_GREQUEST_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Results for any other request code fall through and are ignored.
		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The scanner puts its decoded text under "result"; that text is sent unchanged as
				// the friend id.
				final String id = bundle.getString("result");

				final ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
				dialog.setMessage("正在添加好友，请稍候...");
				dialog.setIndeterminate(true);
				dialog.show();
				EFFinalHttp http = new EFFinalHttp();

				AjaxParams params = new AjaxParams();
				params.put("id", id);

				http.post(SystemConstant.UserConstant.FRIEND_ADD_QRCODE, params, new EFAjaxCallBack<Object>(context) {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						// The dialog is closed before parsing, so it disappears whatever the
						// response holds.
						dialog.cancel();
						JSONObject object = JSONObject.fromObject(t.toString());
						if (object.getBoolean("success")) {
							Toast.makeText(context, "添加成功!", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context, object.getString("msg"), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						// The dialog is closed first so it does not stay up on a network failure.
						dialog.cancel();
						super.onFailure(t, errorNo, strMsg);
					}
				});
			}
			break;
		}
	}
}
