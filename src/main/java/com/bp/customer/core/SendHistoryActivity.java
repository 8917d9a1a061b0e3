/*
 * Shows a paged, pull-to-refresh list of past dispatch records fetched from the history endpoint,
 * and opens a detail screen for a tapped record. getList builds the request from the shared
 * listParams page counter. Its callback passes the response's data object to one of three after*
 * methods, which replace or extend the shared datas array and then notify MyAdapter. MyAdapter
 * reads datas directly for its count and rows, so each change to datas is followed by
 * notifyDataSetChanged. The list is fetched again from page 1 on every resume.
 */
package com.bp.customer.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant.RequestType;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.http.ListRequestParams;
import com.bp.customer.rlist.RListView;
import com.bp.customer.rlist.RListView.OnFootLoadingListener;
import com.bp.customer.rlist.RListView.OnRefreshListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zcore.zutils.view.annotation.ViewInject;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;

import org.apache.commons.lang.StringUtils;

/**
 * 派件历史
 */
public class SendHistoryActivity extends BaseActivity {

	@ViewInject(R.id.listView)
	private RListView listView;

	private MyAdapter adapter;
	/**
	 * Rows currently shown. A refresh replaces the whole array and loading more appends to it;
	 * MyAdapter and the item click handler read it by index.
	 */
	private JSONArray datas = new JSONArray();

	/**
	 * Carries the current page number between requests; a More request increments it before
	 * sending.
	 */
	private ListRequestParams listParams = new ListRequestParams();
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_history);

		// Covers are cached in memory only, not on disk, and decoded as RGB_565, which uses two
		// bytes per pixel instead of the four of ARGB_8888.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();

		initListView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetches page 1 again on every resume. This also covers the first display after onCreate,
		// so returning from the detail screen shows fresh data.
		getList(RequestType.Refresh);
	}

	/**
	 * 初始化list
	 */
	private void initListView() {
		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		listView.setonRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				getList(RequestType.Refresh);
			}
		});

		listView.setOnFootLoadingListener(new OnFootLoadingListener() {

			@Override
			public void onFootload() {
				getList(RequestType.More);
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position is one ahead of the index in datas, so position 1 reads
				// datas[0]. The row goes to the detail screen as a JSON string under the key data.
				JSONObject item = datas.getJSONObject(position - 1);
				Intent intent = new Intent(context, HistoryDetailActivity.class);
				intent.putExtra("data", item.toString());
				startActivity(intent);
			}
		});
	}

	/**
	 * 调用后台接口获取数据
	 */
	private void getList(final RequestType type) {

		final ProgressDialog dialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);

		dialog.show();

		// Normal and Refresh restart at page 1. More advances the stored page, so after pages 1
		// and 2 have loaded, the next More request asks for page 3.
		if (type == RequestType.Normal || type == RequestType.Refresh) {
			listParams.setPage(1);
		} else if (type == RequestType.More) {
			listView.startonfooting();
			int page = listParams.getPage();
			page = page + 1;
			listParams.setPage(page);
		}

		FinalHttp finalHttp = new EFFinalHttp();

		finalHttp.get(SystemConstant.DMConstant.HISTORY_LIST,
				listParams.getParams(), new EFAjaxCallBack<Object>(context) {

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);

						JSONObject result = JSONObject.fromObject(t.toString());

						JSONObject jsonData = result.getJSONObject("data");

						if (type == RequestType.Normal) {
							afterNormalRequest(jsonData);
						} else if (type == RequestType.Refresh) {
							afterRefreshRequest(jsonData);
						} else if (type == RequestType.More) {
							afterMoreRequest(jsonData);
						}

						// Compares the server's total record count with the rows held. With 45
						// records and 40 loaded the list gets an item count of 40; with 40 of 40
						// loaded it gets 0.
						int recods = jsonData.getInt("records");
						listView.setRecods(recods);
						if (recods > datas.size()) {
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
						listView.onRefreshComplete();
						// Passes the list the request type and the shared params it was built
						// from, since a More request has already advanced the page.
						listView.onRequestFailed(type, listParams);
						dialog.cancel();
						super.onFailure(t, errorNo, strMsg);
					}

				});
	}

	private void afterRefreshRequest(JSONObject result) {
		listView.onRefreshComplete();
		// A refresh replaces the array outright, dropping rows from earlier pages.
		datas = result.getJSONArray("rows");
		adapter.notifyDataSetChanged();
	}

	private void afterNormalRequest(JSONObject result) {
		datas = result.getJSONArray("rows");
		adapter.notifyDataSetChanged();
	}

	private void afterMoreRequest(JSONObject result) {
		JSONArray rows = result.getJSONArray("rows");
		// Appends the new page after the rows already held, so earlier indexes still match for
		// click handling.
		datas.addAll(rows);
		listView.onfootloadingComplete();

		adapter.notifyDataSetChanged();
	}

	/**
	 * RList使用Adapter
	 * 
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int index) {
			return index;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;

			// New rows are inflated and their child views cached in a ViewHolder tag; recycled
			// rows reuse their holder.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.history_list_item,
						null);

				viewHolder = new ViewHolder();
				viewHolder.boxView = convertView.findViewById(R.id.box);
				viewHolder.titleView = (TextView) convertView
						.findViewById(R.id.name);
				viewHolder.companyView = (TextView) convertView
						.findViewById(R.id.company);
				viewHolder.countView = (TextView) convertView
						.findViewById(R.id.count);
				viewHolder.dateView = (TextView) convertView
						.findViewById(R.id.time);

				viewHolder.imgView = (ImageView) convertView
						.findViewById(R.id.img);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			JSONObject item = datas.getJSONObject(index);
			
			String cover = item.getString("cover");
			// A cover image is requested only when the URL is non-empty.
			if(StringUtils.isNotEmpty(cover)){
				ImageLoader.getInstance().displayImage(cover, viewHolder.imgView,
								options);
			}

			viewHolder.companyView.setText(item.getString("companyName"));
			viewHolder.titleView.setText(item.getString("name"));
			viewHolder.countView.setText("派单份数："
					+ item.getString("total"));
			String status = item.getString("status");
			// Rows with status INVALID get the timeout background and no date. Every other row
			// shows the handle time and a success or failure background chosen by the complete
			// flag. Visibility is set in both branches because rows are recycled.
			if("INVALID".equals(status)){
				viewHolder.boxView.setBackgroundResource(R.drawable.dm_timeout);
				viewHolder.dateView.setVisibility(View.GONE);
			}else{
				viewHolder.dateView.setVisibility(View.VISIBLE);
				viewHolder.dateView.setText(item.getString("handle"));
				boolean isSuccess = item.getBoolean("complete");
				if (isSuccess) {
					viewHolder.boxView
							.setBackgroundResource(R.drawable.dm_send_success);
				} else {
					viewHolder.boxView.setBackgroundResource(R.drawable.dm_send_failure);
				}
			}

			return convertView;
		}

		/**
		 * Holds the child views of one row so getView skips repeated lookups.
		 */
		public class ViewHolder {
			public TextView companyView;
			public TextView titleView;
			public TextView countView;
			public TextView dateView;
			public ImageView imgView;
			public View boxView;
		}
	}
}
