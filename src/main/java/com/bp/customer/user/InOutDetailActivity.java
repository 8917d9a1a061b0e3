/*
 * Shows a paged list of account income and withdrawal entries fetched from the INOUT_LIST
 * endpoint, with pull-to-refresh and load-more at the list footer. onCreate wires the list and
 * starts a first Refresh request. Each getList call shows a progress dialog, sets the page in the
 * shared listParams and, on a successful response, hands the "data" object to one of the after*
 * methods, which either replace or extend the shared datas array. The response's "records" total
 * then tells the list whether more rows remain. MyAdapter reads datas directly, so every change to
 * datas is followed by notifyDataSetChanged.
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
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.http.ListRequestParams;
import com.bp.customer.rlist.RListView;
import com.zcore.zutils.view.annotation.ViewInject;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;

public class InOutDetailActivity extends BaseActivity {

	@ViewInject(R.id.listView)
	private RListView listView;
	/**
	 * Shared by the request callbacks and the adapter: replaced wholesale on Normal or Refresh,
	 * appended to on More.
	 */
	private JSONArray datas = new JSONArray();
	/**
	 * Keeps the current page between calls, so a More request continues from wherever the last
	 * request left the page number.
	 */
	private ListRequestParams listParams = new ListRequestParams();
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_out_detail);
		initListView();
		// The first load is sent as Refresh, not Normal, so afterRefreshRequest runs and
		// listView.onRefreshComplete is called for it too.
		getList(SystemConstant.RequestType.Refresh);
	}
	private void initListView() {
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setonRefreshListener(new RListView.OnRefreshListener() {// 下拉刷新
					public void onRefresh() {
						getList(SystemConstant.RequestType.Refresh);
					}
				});
		listView.setOnFootLoadingListener(new RListView.OnFootLoadingListener() {// 刷获取更多数据
					public void onFootload() {
						getList(SystemConstant.RequestType.More);
					}
				});
	}
	private void getList(final SystemConstant.RequestType type) {
		final ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		// Normal and Refresh restart at page 1; More advances the page before sending, e.g. after
		// pages 1 and 2 have loaded the next footer load asks for page 3.
		if (type == SystemConstant.RequestType.Normal || type == SystemConstant.RequestType.Refresh) {
			listParams.setPage(1);
		} else if (type == SystemConstant.RequestType.More) {
			listView.startonfooting();
			listParams.setPage(listParams.getPage() + 1);
		}
		FinalHttp http = new EFFinalHttp();
		http.get(SystemConstant.DMConstant.INOUT_LIST, listParams.getParams(), new EFAjaxCallBack<Object>(context) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				JSONObject result = JSONObject.fromObject(t.toString());
				// A response with success false closes the dialog and shows the server's msg,
				// leaving datas as it was.
				if (!result.getBoolean("success")) {
					dialog.cancel();
					listView.onRequestFailed(type, listParams);
					Toast.makeText(InOutDetailActivity.this.context, result.getString("msg"), Toast.LENGTH_SHORT).show();
				} else {
					JSONObject data  = result.getJSONObject("data");
					if(type == SystemConstant.RequestType.Normal){//正常请求
						afterNormalRequest(data);
					}else if(type == SystemConstant.RequestType.Refresh){//下拉刷新数据
						afterRefreshRequest(data);
					}else if(type == SystemConstant.RequestType.More){//刷获取更多数据
						afterMoreRequest(data);
					}
					// "records" is the server's total row count. With records 45 and 20 rows
					// loaded, 20 is passed on; once all 45 are loaded, 0 is passed.
					int totalCount = data.getInt("records");
					listView.setRecods(totalCount);
					if(totalCount> datas.size()){
						listView.setListItemCount(datas.size());
					}else{
						listView.setListItemCount(0);
					}
					if(dialog!=null){
						dialog.cancel();
					}
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.cancel();
				listView.onRequestFailed(type, listParams);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	private void afterRefreshRequest(JSONObject data){
		listView.onRefreshComplete();
		// Swaps in a new array; the adapter reads the datas field on every call, so it picks up
		// the new reference.
		datas = data.getJSONArray("rows");
		adapter.notifyDataSetChanged();
	}
	private void afterNormalRequest(JSONObject data){
		datas = data.getJSONArray("rows");
		adapter.notifyDataSetChanged();
	}
	private void afterMoreRequest(JSONObject data){
		JSONArray rows = data.getJSONArray("rows");
		// Rows are appended as they come, with no check against rows already held.
		datas.addAll(rows);
		listView.onfootloadingComplete();
		adapter.notifyDataSetChanged();
	}
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return datas.size();
		}
		@Override
		public Object getItem(int index) {
			// Returns the position, not the JSON row; row data is read from datas inside getView.
			return index;
		}
		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row already carries its ViewHolder in the tag, so the inflate and lookups
			// run only for new rows.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.inout_list_item, null);
				holder = new ViewHolder();
				holder.moneyView = (TextView) convertView.findViewById(R.id.money);
				holder.typeView = (TextView) convertView.findViewById(R.id.type_name);
				holder.dateView = (TextView) convertView.findViewById(R.id.date);
				holder.remainMoneyView = (TextView) convertView.findViewById(R.id.remain_money);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject item = datas.getJSONObject(index);
			holder.moneyView.setText(item.getString("amount"));
			holder.dateView.setText(item.getString("createTime"));
			String type = item.getString("type");
			// Any type not matched below, including unknown ones, is labelled as 派单收入.
			String typeName = "派单收入";
			if ("INV_REWARD".equals(type)) {
				typeName = "邀请好友奖励";
			} else if ("INV_ED_REWARD".equals(type)) {
				typeName = "接受邀请奖励";
			} else if ("LOOK_OK".equals(type)) {
				typeName = "看单收入";
			} else if ("CARRY".equals(type)) {
				typeName = "提现";
			}
			holder.typeView.setText(typeName);
			// The balance passes through getDouble before being concatenated, so a value of 12 is
			// shown as "12.0".
			holder.remainMoneyView.setText("余额："+item.getDouble("balance"));
			return convertView;
		}

		public class ViewHolder {
			public TextView typeView;
			public TextView moneyView;
			public TextView dateView;
			public TextView remainMoneyView;
		}
	}
}
