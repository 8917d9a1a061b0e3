/*
 * Shows a paged list of point records fetched from the server, with pull-to-refresh and load-more
 * at the list foot. The first load and both gestures go through getList. It sets the page in the
 * shared request parameters, sends the GET and, on success, passes the response's data object to
 * one of three after-handlers. Those handlers replace or extend the shared datas array that the
 * adapter renders. getList then reports the total record count to the list.
 */
package com.bp.customer.user;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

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
import com.zcore.zutils.view.annotation.ViewInject;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;

public class PointDetailActivity extends BaseActivity {
	private MyAdapter adapter;
	/**
	 * Keeps the page number between calls: getList resets it for Refresh and Normal and raises it
	 * for More, so it must persist across requests.
	 */
	private ListRequestParams listParams = new ListRequestParams();
	/**
	 * Rows shown by the adapter; replaced on refresh, appended to on load-more.
	 */
	private JSONArray datas = new JSONArray();
	@ViewInject(R.id.listView)
	private RListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_detail);
		this.initListView();
		// The first load uses Refresh, so the page is reset to 1 and the list's refresh-complete
		// call runs.
		this.getList(RequestType.Refresh);
	}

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
	}

	private void getList(final RequestType type) {
		final ProgressDialog dialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();

		// Refresh always restarts at page 1, while load-more from page 2 asks for page 3. The page
		// is raised before the request, so a failed More call passes the advanced page to
		// onRequestFailed.
		if (type == RequestType.Normal || type == RequestType.Refresh) {
			this.listParams.setPage(1);
		} else if (type == RequestType.More) {
			listView.startonfooting();
			this.listParams.setPage(this.listParams.getPage() + 1);
		}

		FinalHttp http = new EFFinalHttp();
		http.get(SystemConstant.DMConstant.POINT_LIST, listParams.getParams(),
				new EFAjaxCallBack<Object>(this.context) {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						JSONObject result = JSONObject.fromObject(t.toString());
						// A reply with success false still lands here; the dialog is closed, the
						// list is told the request failed, and the server's msg is shown as a
						// toast.
						if (!result.getBoolean("success")) {
							dialog.cancel();
							listView.onRequestFailed(type, listParams);
							Toast.makeText(context,
									result.getString("msg"), Toast.LENGTH_SHORT).show();
						} else {
							JSONObject data = result.getJSONObject("data");
							if (type == RequestType.Normal) {
								afterNormalRequest(data);
							} else if (type == RequestType.Refresh) {
								afterRefreshRequest(data);
							} else if (type == RequestType.More) {
								afterMoreRequest(data);
							}
							// records is the server's total. While it exceeds what has been
							// loaded, the loaded count is passed on, otherwise 0; e.g. 25 records
							// with 20 loaded passes 20, while 20 of 20 passes 0.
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
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						dialog.cancel();
						listView.onRequestFailed(type, listParams);
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}

	private void afterRefreshRequest(JSONObject data) {
		listView.onRefreshComplete();
		// Replaces the array rather than clearing it, so earlier pages are dropped.
		this.datas = data.getJSONArray("rows");
		adapter.notifyDataSetChanged();
	}

	private void afterNormalRequest(JSONObject data) {
		this.datas = data.getJSONArray("rows");
		adapter.notifyDataSetChanged();
	}

	private void afterMoreRequest(JSONObject data) {
		JSONArray rows = data.getJSONArray("rows");
		// Appends the next page's rows to the existing array, keeping earlier pages.
		this.datas.addAll(rows);
		listView.onfootloadingComplete();
		adapter.notifyDataSetChanged();
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row object; getView reads rows straight from
			// datas.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.inout_list_item, null);
				holder = new ViewHolder();
				holder.moneyView = (TextView) convertView
						.findViewById(R.id.money);
				holder.typeView = (TextView) convertView
						.findViewById(R.id.type_name);
				holder.dateView = (TextView) convertView.findViewById(R.id.date);
				holder.remainMoneyView = (TextView) convertView
						.findViewById(R.id.remain_money);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject item = datas.getJSONObject(position);
			holder.moneyView.setText(item.getString("amount"));
			holder.dateView.setText(item.getString("createTime"));
			
			String type = item.getString("type");
			// Any type other than the two reward codes keeps this default label.
			String typeName = "派单使用特权积分";
			if("INV_REWARD".equals(type)) {
				typeName = "邀请好友奖励";
			} else if("INV_ED_REWARD".equals(type)) {
				typeName = "接受邀请奖励";
			}
			holder.typeView.setText(typeName);
			holder.remainMoneyView.setText("积分："+item.getDouble("balance"));
			return convertView;
		}

		public class ViewHolder {
			public TextView moneyView;
			public TextView typeView;
			public TextView dateView;
			public TextView remainMoneyView;
		}
	}
}
