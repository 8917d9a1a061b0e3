/*
 * Edits one address: it starts from the loc, city and locName intent extras, can replace them with
 * a single device location fix, and returns loc, address and city to the caller. loc holds a
 * "longitude,latitude" string once located, and loc and city may stay null when neither the caller
 * nor a fix supplied them.
 */
package com.bp.customer.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import org.apache.commons.lang.StringUtils;

/**
 * 常用地址: 取当前位置, 可修改地址文字
 */
public class ChooseAddressActivity extends BaseActivity {

	@ViewInject(R.id.address_name)
	private EditText addressView;

	@ViewInject(R.id.address_detail)
	private TextView detailView;

	private String loc;

	private String city;

	private LocationClient locationClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_address);

		loc = getIntent().getStringExtra("loc");
		city = getIntent().getStringExtra("city");
		addressView.setText(getIntent().getStringExtra("locName"));
		showDetail();
	}

	private void showDetail() {
		// City null and loc "116.4,39.9" shows "(116.4,39.9)", since trim drops the leading space;
		// both null shows an empty line.
		String text = city == null ? "" : city;
		if (loc != null) {
			text = (text + " (" + loc + ")").trim();
		}
		detailView.setText(text);
	}

	@OnClick(R.id.current_loc)
	public void currentLoc(View v) {
		// The client and its listener are built once on the first tap; later taps only start it
		// again.
		if (locationClient == null) {
			locationClient = new LocationClient(context);
			locationClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					// Stopping on the first report keeps each tap to one fix; a null report leaves
					// the fields unchanged.
					locationClient.stop();
					if (location == null) {
						return;
					}
					loc = location.getLongitude() + "," + location.getLatitude();
					city = location.getCity();
					addressView.setText(location.getAddrStr());
					showDetail();
				}
			});
			LocationClientOption option = new LocationClientOption();
			option.setIsNeedAddress(true);
			locationClient.setLocOption(option);
		}
		locationClient.start();
	}

	@OnClick(R.id.confirm)
	public void confirm(View v) {
		String address = addressView.getText().toString().trim();
		// Text is trimmed first, so blank input counts as empty.
		if (StringUtils.isEmpty(address)) {
			Toast.makeText(context, "请输入地址或获取当前位置", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("loc", loc);
		intent.putExtra("address", address);
		intent.putExtra("city", city);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (locationClient != null) {
			locationClient.stop();
		}
		super.onDestroy();
	}
}
