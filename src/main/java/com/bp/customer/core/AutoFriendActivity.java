/*
 * Shows the people an order was dispatched to as a grid of nickname-and-avatar cells, and lets the
 * user confirm the dispatch. onCreate reads the order id, the isCommited flag, a display name and
 * a JSON array of people from the launching Intent; initGrid then shows at most five cells, and
 * showAll enlarges the grid to every entry. The complete button either just closes the screen when
 * the dispatch is already committed, or posts the id to the auto-confirm endpoint. On success it
 * opens SendCompleteActivity or closes, depending on the server's complete flag. GridAdapter reads
 * imgs, showCount and isCommited directly from the activity.
 */
package com.bp.customer.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

/**
 * 自动分单
 */
public class AutoFriendActivity extends BaseActivity {
	@ViewInject(R.id.titlebar)
	private CommonHead titleView;
	@ViewInject(R.id.complete)
	private Button comfirmView;
	@ViewInject(R.id.text)
	private TextView textView;
	@ViewInject(R.id.show_all)
	private TextView showAllView;
	@ViewInject(R.id.gridView)
	private GridView gridView;
	/**
	 * This order id comes from the Intent and is the only parameter commit posts.
	 */
	private String id;
	private GridAdapter adapter;
	/**
	 * This is the number of cells GridAdapter reports; initGrid caps it at five and showAll raises
	 * it to the full array size.
	 */
	private int showCount = 5;
	/**
	 * This defaults to true when the Intent carries no flag. It is set once in onCreate and never
	 * changed afterwards, so recycled grid cells always agree on whether to show the selected
	 * icon.
	 */
	private boolean isCommited = true;
	/**
	 * Each element must be an object with nickname and imgUrl keys, which GridAdapter.getView
	 * reads by position.
	 */
	private JSONArray imgs = new JSONArray();
	private DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_friend);
		id = getIntent().getStringExtra("id");
		isCommited =getIntent().getBooleanExtra("isCommited", true);
		imgs=JSONArray.fromObject(getIntent().getStringExtra("imgs"));
		// Images are cached in memory only and decoded as RGB_565, which uses two bytes per pixel
		// instead of four for ARGB_8888 and so halves bitmap memory, at the cost of transparency.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		String name=getIntent().getStringExtra("name");
		titleView.setTitle("派单-"+name);
		if(isCommited){
			comfirmView.setText("返回");
			textView.setText("系统已经为你完成了" + imgs.size() + "个派单");
		}else{
			String text=textView.getText().toString();
			// Every occurrence of 70 in the text the layout supplies is replaced with the array
			// size, so with 12 entries 70 becomes 12. The pattern holds no regex metacharacters,
			// so replaceAll matches it literally.
			textView.setText(text.replaceAll("70", imgs.size()+""));
		}
		
		initGrid();
	}

	private void initGrid() {
		// The visible cells are capped at five. For example, 12 entries give 5 and keep the
		// show-all button, 3 entries give 3 and hide it, and an empty array gives 0 with no
		// button.
		showCount = (imgs.size() > 5) ? 5 : imgs.size();
		if (imgs.size() <= 5)
			showAllView.setVisibility(View.GONE);

		adapter = new GridAdapter();
		gridView.setAdapter(adapter);
	}

	@OnClick(R.id.show_all)
	public void showAll(View clickView) {
		showCount = imgs.size();
		// grow the grid to hold every row of 5 items
		int height = (int) (Math.ceil(showCount / 5d) * gridView.getHeight());
		// The new height multiplies the grid's current height, which holds one row while at most
		// five cells show. For example, 12 entries need ceil(12/5) = 3 rows, so a 200-pixel grid
		// grows to 600. The new params replace the old ones, so the 40-pixel top margin has to be
		// set again here.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height);
		params.setMargins(0, 40, 0, 0);
		gridView.setLayoutParams(params);
		adapter.notifyDataSetChanged();
		// Hiding the button stops a second click from multiplying the already enlarged height
		// again.
		clickView.setVisibility(View.GONE);
	}

	@OnClick(R.id.complete)
	public void commit(View clickView) {
		 // If the dispatch is already committed, nothing is sent and the screen simply closes.
		 if(isCommited){
			 finish();
		 }else{
			 AjaxParams ajaxParams = new AjaxParams();
				ajaxParams.put("id", id);
				EFFinalHttp fah = new EFFinalHttp();
				final ProgressDialog dialog = new ProgressDialog(this,
						ProgressDialog.THEME_HOLO_LIGHT);
				dialog.setMessage("正在处理，请稍候...");
				dialog.setIndeterminate(true);
				dialog.show();
				fah.post(
						SystemConstant.DMConstant.AUTO_COMFIRM,
						ajaxParams, new EFAjaxCallBack<Object>(this) {
							@Override
							public void onSuccess(Object t) {
								super.onSuccess(t);
								dialog.cancel();
								JSONObject json = JSONObject.fromObject(t
										.toString());
								// The response must hold a boolean success. On success,
								// data.complete chooses between opening SendCompleteActivity and
								// simply closing; otherwise the server's msg is shown as a toast.
								if (json.getBoolean("success")) {
									JSONObject data=json.getJSONObject("data");
									if(data.getBoolean("complete")){
										Intent intent = new Intent(context, SendCompleteActivity.class);
										startCleanActivity(intent);
									}else{
										finish();
									}
								} else {
									Toast.makeText(context, json.getString("msg"),
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								// The dialog is dismissed before the shared failure handling runs,
								// so it does not stay on screen after an error.
								dialog.cancel();
								super.onFailure(t, errorNo, strMsg);
							}
						});
		 }
		
	}

	private class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The grid shows only the first showCount entries of imgs, which is why showAll must
			// call notifyDataSetChanged after changing the count.
			return showCount;
		}

		@Override
		public Object getItem(int position) {
			// This returns the position itself rather than the JSON entry; getView reads imgs
			// directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Each row is inflated once and then reused; the holder caches the row's child views
			// in its tag, so scrolling skips repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.img_list_item, null);
				holder = new ViewHolder();
				holder.iconView = convertView.findViewById(R.id.select_icon);
				holder.nickNameView = (TextView) convertView
						.findViewById(R.id.nickName);
				holder.imgView = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject data = imgs.getJSONObject(position);
			holder.nickNameView.setText(data.getString("nickname"));
			String imgUrl = data.getString("imgUrl");
			// Entries with an empty imgUrl get no image load request.
			if (StringUtils.isNotEmpty(imgUrl))
				ImageLoader.getInstance().displayImage(imgUrl, holder.imgView,
						options);

			if (isCommited)
				holder.iconView.setBackgroundResource(R.drawable.selected);

			return convertView;
		}

		public class ViewHolder {
			public TextView nickNameView;
			public View iconView;
			public ImageView imgView;
		}
	}
}
