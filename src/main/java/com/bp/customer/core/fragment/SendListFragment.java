/*
 * Shows a paged list of send tasks fetched from SEND_LIST. Every resume and pull-to-refresh
 * reloads page 1 and replaces the rows, while the footer loader requests the next page and appends
 * its rows. listParams carries the page number between requests, and the adapter renders whatever
 * the datas field holds when notified. Tapping a row opens SendDetailActivity with that row as a
 * JSON string, and the title bar's right button opens SendHistoryActivity.
 */
package com.bp.customer.core.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bp.customer.R;
import com.bp.customer.base.BaseFragment;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.core.SendDetailActivity;
import com.bp.customer.core.SendHistoryActivity;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.http.ListRequestParams;
import com.bp.customer.rlist.RListView;
import com.bp.customer.widgets.CommonHead;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zcore.zutils.view.annotation.ViewInject;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;

import org.apache.commons.lang.StringUtils;

public class SendListFragment extends BaseFragment {

	@ViewInject(R.id.titlebar)
	private CommonHead titleView;

	@ViewInject(R.id.listView)
	private RListView listView;

	/**
	 * Rows currently shown: replaced on a Normal or Refresh load, appended to on a More load.
	 */
	private JSONArray datas = new JSONArray();

	/**
	 * Holds the page number; its params are sent with every list request.
	 */
	private ListRequestParams listParams = new ListRequestParams();

	private DisplayImageOptions options;

	private MyAdapter adapter;

	protected View makeView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		return inflater.inflate(R.layout.fragment_send_list, container, false);
	}

	/**
	 * Uses titleView and listView, so both must already be bound to the layout when this runs.
	 */
	public void viewLoaded() {
		titleView.setRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, SendHistoryActivity.class);
				startActivity(intent);
			}

		});
		initListView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to this screen reloads page 1, which discards any extra pages loaded
		// earlier.
		getList(SystemConstant.RequestType.Refresh);
	}

	/**
	 * 初始化列表
	 */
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

			@Override
			public void onFootload() {
				getList(SystemConstant.RequestType.More);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Click positions run one ahead of datas, so position 1 maps to datas[0].
				JSONObject data = datas.getJSONObject(position - 1);

				Intent intent = new Intent(context, SendDetailActivity.class);
				// The whole row goes to the detail screen as a JSON string under "data".
				intent.putExtra("data", data.toString());
				context.startActivity(intent);
			}
		});
	}

	private void getList(final SystemConstant.RequestType type) {

		// A new dialog is shown for every request; both onSuccess and onFailure cancel it.
		final ProgressDialog progressDialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage("正在获取数据，请稍候...");
		progressDialog.setIndeterminate(true);
		progressDialog.show();

		// The page is set before the request is built, e.g. page 2 becomes 3 for More, while
		// Normal and Refresh reset it to 1.
		if (type == SystemConstant.RequestType.Normal || type == SystemConstant.RequestType.Refresh) {
			listParams.setPage(1);
		} else if (type == SystemConstant.RequestType.More) {
			listView.startonfooting();
			listParams.setPage(listParams.getPage() + 1);
		}

		FinalHttp fh = new EFFinalHttp();

		String url = SystemConstant.DMConstant.SEND_LIST;

		// getParams() is read after the page change above, so the request carries the new page.
		fh.get(url, listParams.getParams(), new EFAjaxCallBack<Object>(context) {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);

				JSONObject json = JSONObject.fromObject(t.toString());
				// The response's "data" object must hold "rows" (the page's items) and "records"
				// (the total count).
				JSONObject data = json.getJSONObject("data");

				if (type == SystemConstant.RequestType.Normal) {
					afterNormalRequest(data);
				} else if (type == SystemConstant.RequestType.Refresh) {
					afterRefreshRequest(data);
				} else if (type == SystemConstant.RequestType.More) {
					afterMoreRequest(data);
				}

				// With records 25 and 20 rows loaded, setListItemCount gets 20; once all 25 are
				// loaded it gets 0.
				int records = data.getInt("records");
				listView.setRecods(records);

				if (records > datas.size()) {
					listView.setListItemCount(datas.size());
				} else {
					listView.setListItemCount(0);
				}

				if (progressDialog != null) {
					progressDialog.cancel();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The refresh header is closed on failure too, whatever type the request had.
				listView.onRefreshComplete();
				listView.onRequestFailed(type, listParams);
				progressDialog.cancel();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void afterRefreshRequest(JSONObject data) {
		listView.onRefreshComplete();
		// 清除原有缓存数据
		datas = data.getJSONArray("rows");
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same as a refresh load without closing the pull-to-refresh header.
	 */
	private void afterNormalRequest(JSONObject data) {
		datas = data.getJSONArray("rows");
		adapter.notifyDataSetChanged();
	}

	/**
	 * The new page is added after the existing rows with no check for repeated items.
	 */
	private void afterMoreRequest(JSONObject data) {
		JSONArray nDatas = data.getJSONArray("rows");
		datas.addAll(nDatas);
		listView.onfootloadingComplete();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads the datas field on every call, so a newly assigned array is seen after
	 * notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		/**
		 * Returns the position itself, not the row object.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view and its holder are made only when no recycled view is passed in;
			// recycled rows reuse the holder stored in the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.send_list_item, null);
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
				holder.moneyView = (TextView) convertView
						.findViewById(R.id.money);

				holder.sexView = (TextView) convertView.findViewById(R.id.sex);
				holder.ageView = (TextView) convertView.findViewById(R.id.age);
				holder.marryView = (TextView) convertView
						.findViewById(R.id.marry);
				holder.hobbyView = (TextView) convertView
						.findViewById(R.id.hobby);
				holder.professionView = (TextView) convertView
						.findViewById(R.id.profession);
				holder.addressView = (TextView) convertView
						.findViewById(R.id.address);
				holder.goSendView = (TextView) convertView
						.findViewById(R.id.go_send);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject data = datas.getJSONObject(position);

			String img = data.getString("cover");
			// The cover is requested only when the "cover" string is non-empty.
			if (StringUtils.isNotEmpty(img)) {
				ImageLoader.getInstance().displayImage(img, holder.imgView,
						options);
			}

			String title = data.getString("name");
			holder.titleView.setText(title);

			String company = data.getString("companyName");
			holder.companyView.setText(company);

			int amount = data.getInt("amount");
			int total = data.getInt("total");

			// Remaining count is total minus amount, e.g. total 100 and amount 30 show "70份剩余".
			holder.countView.setText((total - amount) + "份剩余");

			String date = data.getString("timeStr");
			holder.dateView.setText(date);

			int money = data.getInt("money");
			// The reward is read as an int and shown with a ￥ prefix and a 元 suffix.
			holder.moneyView.setText("￥" + money + "元任务奖励");

			holder.sexView.setText(data.getString("sex"));
			holder.ageView.setText(data.getString("age"));
			holder.marryView.setText(data.getString("marry"));
			holder.professionView.setText(data.getString("pro"));

			String city = data.getString("city");
			String locName = data.getString("locName");
			String range = data.getString("range");
			// Joins city, location name and range with single spaces, e.g. "A B C".
			holder.addressView
					.setText(city + " " + locName + " " + range);
			holder.hobbyView.setText(data.getString("hobby"));

			return convertView;
		}

		/**
		 * Caches each row's child views so findViewById runs only once per inflated row.
		 */
		public class ViewHolder {
			public TextView titleView;
			public TextView companyView;
			public TextView countView;
			public TextView dateView;
			public ImageView imgView;
			public TextView moneyView;
			public TextView addressView;
			public TextView goSendView;
			public TextView sexView;
			public TextView ageView;
			public TextView hobbyView;
			public TextView marryView;
			public TextView professionView;
		}
	}
}
