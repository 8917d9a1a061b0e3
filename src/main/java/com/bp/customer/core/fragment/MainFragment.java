/*
 * Drives a home screen: a Baidu location client fills in the city and reports coordinates, a
 * ViewPager shows ad images, and a pull-to-refresh list shows paged rows that a logged-in user can
 * open or grab. makeView builds the image options and starts location, onStart attaches fresh
 * adapters, and onResume fetches ads and reloads page 1 each time the screen returns. The adapters
 * hold no data of their own; they read the imgList and datas fields, which the network callbacks
 * replace or extend before calling notifyDataSetChanged. onDestroyView stops location updates.
 */
package com.bp.customer.core.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bp.customer.R;
import com.bp.customer.base.BPApplication;
import com.bp.customer.base.BaseFragment;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.core.DMDetailActivity;
import com.bp.customer.core.SendDMActivity;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.http.ListRequestParams;
import com.bp.customer.location.LocationActivity;
import com.bp.customer.rlist.RListView;
import com.bp.customer.user.LoginActivity;
import com.bp.customer.user.MessageListActivity;
import com.bp.customer.widgets.CommonHead;
import com.bp.customer.widgets.MarqueeTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

public class MainFragment extends BaseFragment {

	@ViewInject(R.id.titlebar)
	private CommonHead titleView;
	@ViewInject(R.id.listView)
	private RListView listView;
	@ViewInject(R.id.city)
	private TextView cityView;
	@ViewInject(R.id.viewPager)
	private ViewPager viewPager;
	@ViewInject(R.id.msg_count)
	private TextView msgCountView;
	@ViewInject(R.id.sys_msg)
	private MarqueeTextView sysMsgView;

	/**
	 * Read by ExtPagerAdapter on every call; getAd replaces the whole array rather than editing
	 * it.
	 */
	private JSONArray imgList = new JSONArray();

	private ExtPagerAdapter adAdapter;

	private MyAdapter adapter;
	/**
	 * Backs MyAdapter and the click handlers. Refresh and Normal loads replace it, and More loads
	 * append to it.
	 */
	private JSONArray datas = new JSONArray();
	/**
	 * Holds the page number between calls, so a More request continues from the page the last
	 * request used.
	 */
	private ListRequestParams listParams = new ListRequestParams();

	/**
	 * Overwritten by each location fix and by the city picker's result, and passed to
	 * LocationActivity as the current choice.
	 */
	private String cityName = "成都";
	private LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	boolean isFirstLoc = true;

	@Override
	protected View makeView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Location starts here, before the layout is inflated. The image options are built here so
		// they exist before onStart creates the adapters that use them.
		initMyLocation();
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// New adapter instances are attached on every start; since they read the shared fields,
		// rows already loaded stay visible.
		initListView();
		initViewPager();
	}

	private void initMyLocation() {
		mLocClient = new LocationClient(context);
		myListener = new MyLocationListenner();
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// bd09ll asks for latitude and longitude in Baidu's coordinate system.
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		// The scan span is in milliseconds: 3600 * 1000 gives one periodic fix per hour.
		option.setScanSpan(3600 * 1000);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	@Override
	public void onDestroyView() {
		// The listener is removed before the client stops, so no later callback writes to views
		// that are being destroyed.
		mLocClient.unRegisterLocationListener(myListener);
		mLocClient.stop();
		super.onDestroyView();
	}

	private void initViewPager() {
		adAdapter = new ExtPagerAdapter();
		viewPager.setAdapter(adAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, for example after returning from the detail or login screen, so
		// ads, badges and page 1 are always fresh.
		getAd();
		getList(SystemConstant.RequestType.Refresh);
	}

	// 选择城市
	@OnClick(R.id.city)
	public void chooseCity(View v) {
		Intent intent = new Intent(context, LocationActivity.class);
		intent.putExtra("cityName", cityName);
		startActivityForResult(intent, SystemConstant.ResultType.CHOOSE_CITY);
	}

	private void initListView() {
		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		listView.setonRefreshListener(new RListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getList(SystemConstant.RequestType.Refresh);

			}
		});
		listView.setOnFootLoadingListener(new RListView.OnFootLoadingListener() {

			public void onFootload() {
				getList(SystemConstant.RequestType.More);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View convertView,
					int position, long id) {
				if (checkIsLogined()) {
					// Click positions are one ahead of adapter rows, so row 0 of datas arrives as
					// position 1; the list places one row before the adapter's items.
					JSONObject data = datas.getJSONObject(position - 1);

					Intent intent = new Intent(context,
							DMDetailActivity.class);
					intent.putExtra("data", data.toString());
					startActivity(intent);
				}
			}
		});
	}

	private boolean checkIsLogined() {
		// Returns true when logged in. Otherwise it opens the login screen and returns false, so
		// callers simply skip their action.
		boolean isLoginSuc = true;

		if (!BPApplication.getInstance().isLogined()) {
			Intent intent = new Intent(context, LoginActivity.class);
			startActivity(intent);
			isLoginSuc = false;
		}

		return isLoginSuc;
	}

	// 我的消息
	@OnClick(R.id.msg_count)
	public void gotoMessage(View v) {
		if (checkIsLogined()) {
			Intent intent = new Intent(context, MessageListActivity.class);
			startActivity(intent);
		}
	}

	// 获取数据
	private void getList(final SystemConstant.RequestType type) {
		// A blocking dialog is shown for each request and is cancelled in both the success and
		// failure callbacks.
		final ProgressDialog dialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();

		// Refresh and Normal restart from page 1. More shows the footer spinner and advances the
		// page, for example from 2 to 3, before the request is sent.
		if (type == SystemConstant.RequestType.Refresh
				|| type == SystemConstant.RequestType.Normal) {
			listParams.setPage(1);
		} else if (type == SystemConstant.RequestType.More) {
			listView.startonfooting();
			listParams.setPage(listParams.getPage() + 1);
		}

		EFFinalHttp finalHttp = new EFFinalHttp();
		finalHttp.get(SystemConstant.DMConstant.LOOK_LIST, listParams.getParams(),
				new EFAjaxCallBack<Object>(context) {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						JSONObject jsonResp = JSONObject.fromObject(t
								.toString());
						JSONObject data = jsonResp.getJSONObject("data");
						// Normal and Refresh both replace the rows; Refresh also closes the
						// pull-to-refresh header.
						if (type == SystemConstant.RequestType.Normal) {
							afterNormalRequest(data);
						} else if (type == SystemConstant.RequestType.Refresh) {
							afterRefreshRequest(data);
						} else if (type == SystemConstant.RequestType.More) {
							afterMoreRequest(data);
						}

						// records is the server's total. When more remain, the loaded count is
						// passed on, otherwise 0: with 25 records and 20 loaded it passes 20; with
						// 20 and 20 it passes 0.
						int totalCount = data.getInt("records");
						listView.setRecods(totalCount);
						if (totalCount > datas.size()) {
							listView.setListItemCount(datas.size());
						} else {
							listView.setListItemCount(0);
						}
						if (dialog != null) {
							dialog.cancel();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						// On failure, both spinners end and the list view is given the request
						// type and params to react to the failed page.
						listView.onRefreshComplete();
						listView.onRequestFailed(type, listParams);
						dialog.cancel();
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}

	private void afterRefreshRequest(JSONObject data) {
		listView.onRefreshComplete();
		// The field now points at a new array; the adapter reads the field, so the notify below
		// shows the new rows.
		datas = data.getJSONArray("rows");
		adapter.notifyDataSetChanged();
	}

	private void afterNormalRequest(JSONObject data) {
		datas = data.getJSONArray("rows");
		adapter.notifyDataSetChanged();
	}

	private void afterMoreRequest(JSONObject data) {
		JSONArray rows = data.getJSONArray("rows");
		// Appends the next page's rows after the ones already shown.
		datas.addAll(rows);
		listView.onfootloadingComplete();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shown after a successful grab. It asks whether to dispatch now; OK opens SendDMActivity with
	 * the id the server returned and the item name, while Cancel only closes the dialog.
	 */
	private void showTip(final String id, final String name) {
		View view = LayoutInflater.from(context).inflate(R.layout.dm_success,
				null);

		TextView content = (TextView) view.findViewById(R.id.content);
		content.setText(name + ",是否立马去派单？");

		Button cancelBtn = (Button) view.findViewById(R.id.cancel);
		Button okBtn = (Button) view.findViewById(R.id.ok);
		final AlertDialog dialog = new AlertDialog.Builder(context,
				ProgressDialog.THEME_HOLO_LIGHT).setView(view).show();
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				Intent intent = new Intent(context, SendDMActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("name", name);
				context.startActivity(intent);
				// Reloads page 1 with the Normal type, which replaces the rows without touching
				// the pull-to-refresh header.
				getList(SystemConstant.RequestType.Normal);// 重新获取列表
			}
		});
	}

	// 抢单
	private void getDM(String id, final String name) {
		// Sends the row's id. On success the response's data field is a string id handed to
		// showTip; otherwise the server's msg is shown as a toast.
		AjaxParams params = new AjaxParams();
		params.put("id", id);
		EFFinalHttp finalHttp = new EFFinalHttp();
		final ProgressDialog dialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在抢单，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		finalHttp.get(SystemConstant.DMConstant.GET_DM_NEW, params, new EFAjaxCallBack<Object>(
				context) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				dialog.cancel();
				JSONObject jsonResp = JSONObject.fromObject(t.toString());
				if (jsonResp.getBoolean("success")) {
					String id = jsonResp.getString("data");
					showTip(id, name);
				} else {
					Toast.makeText(context, jsonResp.getString("msg"),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.cancel();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the picker closes without a result, and then the current city stays
		// unchanged.
		if (data != null && requestCode == SystemConstant.ResultType.CHOOSE_CITY) {
			cityName = data.getStringExtra("cityName");
			cityView.setText(cityName);
		}
	}

	private void getAd() {
		EFFinalHttp finalHttp = new EFFinalHttp();
		finalHttp.get(SystemConstant.DMConstant.MAIN_AD, new EFAjaxCallBack<Object>(context) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				JSONObject jsonResp = JSONObject.fromObject(t.toString());
				// On failure only the server's message is shown; the ads, notice and badge keep
				// their previous state.
				if (!jsonResp.getBoolean("success")) {
					Toast.makeText(context, jsonResp.getString("msg"), Toast.LENGTH_SHORT)
							.show();
				} else {
					JSONObject data = jsonResp.getJSONObject("data");
					imgList = data.getJSONArray("adList");
					adAdapter.notifyDataSetChanged();

					String msg = data.getString("msg");
					// An empty notice hides the marquee; otherwise it is shown with a fixed
					// prefix.
					if (StringUtils.isEmpty(msg)) {
						sysMsgView.setVisibility(View.GONE);
					} else {
						sysMsgView.setVisibility(View.VISIBLE);
						sysMsgView.setText("系统通知：" + msg);
					}

					int msgCount = data.getInt("msgCount");
					// Counts under 10 are padded to two digits, so 5 shows as "05" and 12 as "12";
					// zero or less hides the badge.
					if (msgCount > 0) {
						msgCountView.setVisibility(View.VISIBLE);
						String msgCountTxt = msgCount + "";
						if (msgCount < 10) {
							msgCountTxt = "0" + msgCountTxt;
						}
						msgCountView.setText(msgCountTxt);
					} else {
						msgCountView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Each page inflates a layout and loads the page's imgUrl from imgList through ImageLoader,
	 * using the shared options.
	 */
	private class ExtPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imgList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = context.getLayoutInflater().inflate(
					R.layout.photo_edit_photo, null);
			ImageView photoView = (ImageView) view.findViewById(R.id.img_photo);
			String filepath = imgList.getJSONObject(position).getString(
					"imgUrl");
			ImageLoader.getInstance().displayImage(filepath, photoView,
					options);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so a
		 * replaced imgList is shown at once.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row's JSON; click handlers read datas directly
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the holder stored in its tag, so the child views are looked up
			// only when a row is first inflated.
			if (convertView == null) {
				convertView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.main_list_item, null);

				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.title);
				holder.companyView = (TextView) convertView
						.findViewById(R.id.company);
				holder.countView = (TextView) convertView
						.findViewById(R.id.count);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.remain_time);
				holder.imgView = (ImageView) convertView.findViewById(R.id.img);
				holder.rightBox = convertView.findViewById(R.id.textBox);
				holder.moneyView = (TextView) convertView
						.findViewById(R.id.money);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject data = datas.getJSONObject(position);
			holder.titleView.setText(data.getString("name"));
			holder.dateView.setText("剩余时间：" + data.getString("timeStr"));
			holder.companyView.setText(data.getString("companyName"));
			holder.countView.setText("派发数量：" + data.getString("amount") + "份");
			holder.moneyView.setText(data.getString("money"));
			String cover = data.getString("cover");
			// An empty cover string skips the image load.
			if (StringUtils.isNotEmpty(cover))
				ImageLoader.getInstance().displayImage(cover, holder.imgView,
						options);
			// The row's position is stored on the grab area. The click handler reads it back and
			// looks up datas at click time, so the lookup uses the list's contents at the moment
			// of the click.
			holder.rightBox.setTag(position);
			holder.rightBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					if (checkIsLogined()) {
						JSONObject data = datas.getJSONObject(position);
						getDM(data.getString("id"), data.getString("name"));
					}
				}
			});
			return convertView;
		}

		public class ViewHolder {
			public TextView titleView;
			public TextView companyView;
			public TextView countView;
			public TextView dateView;
			public ImageView imgView;
			public View rightBox;
			public TextView moneyView;
		}
	}

	/**
	 * For every non-null fix it shows the fix's city and, if a user is logged in, uploads the
	 * coordinates.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				cityName = location.getCity();
				cityView.setText(cityName);
				double latitude = location.getLatitude();
				double lontitude = location.getLongitude();
				if (BPApplication.getInstance().isLogined()) {
					upLocation(lontitude, latitude);
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	/**
	 * Shared by the pager and list image loads: memory cache only, no disc cache, RGB_565 bitmaps.
	 */
	DisplayImageOptions options;

	private void upLocation(double lontitude, double latitude) {
		AjaxParams params = new AjaxParams();
		// Sent as "longitude,latitude", for example "104.06,30.67". The callbacks only delegate to
		// the base class.
		params.put("locRes", lontitude + "," + latitude);
		EFFinalHttp finalHttp = new EFFinalHttp();
		finalHttp.get(SystemConstant.UserConstant.UP_LOACATION, params,
				new EFAjaxCallBack<Object>(context) {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}
}
