/*
 * Shows the user's messages in a paged, pull-to-refresh list and lets the user select messages for
 * deletion. getList fetches one page using the page number held in listParams. One of the three
 * after* methods then replaces or extends datas and rebuilds allIds before the adapter redraws.
 * The isDel flag switches the title bar, the row radios and row clicks between browsing, which
 * opens a detail screen, and collecting ids into delIds. delMsg sends the selected ids to the
 * server and, on success, leaves delete mode and reloads the first page.
 */
package com.bp.customer.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.bp.customer.widgets.CommonHead;
import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

public class MessageListActivity extends BaseActivity {
	/**
	 * Carries the page number, which getList resets to 1 or advances by one before each request.
	 */
	private ListRequestParams listParams = new ListRequestParams();
	private MyAdapter 		adapter;
	/**
	 * Rows loaded since the last first-page load, across every page fetched; the adapter reads it
	 * by position.
	 */
	private JSONArray datas = new JSONArray();
	/**
	 * True while in delete mode, when radios are shown and row clicks toggle selection instead of
	 * opening the message.
	 */
	private boolean			isDel = false;
	/**
	 * Ids chosen for deletion; cleared on entering delete mode, not on leaving it.
	 */
	private List<String>	delIds = new ArrayList<String>();
	/**
	 * Ids of all loaded rows, rebuilt after each load, so select-all covers only what has been
	 * fetched so far.
	 */
	private List<String>	allIds = new ArrayList<String>();		
	@ViewInject(R.id.delete)
	private View			deleteView;
	@ViewInject(R.id.titlebar)
	private CommonHead 		titleView;
	@ViewInject(R.id.listView)
	private RListView 		listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		initListView();
		initTitle();
	}
	/**
	 * Reloads the first page whenever the screen becomes visible, so the list is current after
	 * returning from the detail screen.
	 */
	@Override
    public void onResume() {
        super.onResume();
        getList(RequestType.Normal);
    }
	
	private void initTitle(){
		titleView.setRightClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles delete mode, where the left title control becomes select-all;
				// showLeftIcon restores it on exit. The redraw shows or hides every row's radio.
				if(isDel){
					deleteView.setVisibility(View.GONE);
					isDel = false;
					titleView.showLeftIcon();
				}else{
					deleteView.setVisibility(View.VISIBLE);
					isDel = true;
					titleView.setLeftTitle("全选");
					delIds.clear();
				}
				adapter.notifyDataSetChanged();
			}
		});
		titleView.setLeftClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In delete mode this selects every loaded row by copying allIds into delIds;
				// otherwise it closes the screen.
				if(isDel){
					delIds.clear();
					delIds.addAll(allIds);
					adapter.notifyDataSetChanged();
				}else{
					finish();
				}
			}
		});
	}
	
	/**
	 * 初始化listview
	 */
	private void initListView() {
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		// 设置下拉刷新的listener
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Click positions run one ahead of datas, so position 1 reads row 0.
				JSONObject item =  datas.getJSONObject(position - 1);
				// In delete mode a click toggles the row id in delIds: clicking the row with id
				// "7" twice adds it and then removes it.
				if(isDel){
					String mid = item.getString("id");
					if(delIds.contains(mid)){
						delIds.remove(mid);
					}else{
						delIds.add(mid);
					}
					adapter.notifyDataSetChanged();
				}else{
					Intent intent = new Intent(context, MessageDetailActivity.class);
					intent.putExtra("data", item.toString());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Linear scan of delIds by string equality, run once for each row drawn.
	 */
	private boolean isSelected(String id){
		for(String nowId : delIds){
			if(id.equals(nowId)){
				return true;
			}
		}
		return false;
	}
	
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row JSON; rows are read from datas directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// Inflates and looks up child views only for new rows; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.message_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				viewHolder.contentView = (TextView) convertView.findViewById(R.id.content);
				viewHolder.dateView = (TextView) convertView.findViewById(R.id.date);
				viewHolder.radioView = (ImageView) convertView.findViewById(R.id.radioBtn);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			JSONObject item = datas.getJSONObject(position);
			String id = item.getString("id");
			// Both branches set the background and the selected state, so a recycled row never
			// keeps the previous row's selection.
			if(isSelected(id)){
				viewHolder.radioView.setBackgroundResource(R.drawable.radio_select);
				viewHolder.radioView.setSelected(true);
			}else{
				viewHolder.radioView.setBackgroundResource(R.drawable.radio);
				viewHolder.radioView.setSelected(false);
			}
			if(isDel){
				viewHolder.radioView.setVisibility(View.VISIBLE);
			}else{
				viewHolder.radioView.setVisibility(View.GONE);
			}
			viewHolder.titleView.setText(item.getString("title"));
			viewHolder.contentView.setText(item.getString("content"));
			viewHolder.dateView.setText(item.getString("createTime"));
			// FROZEN rows are drawn in the hint colour; the else branch restores normal colours on
			// recycled views.
			if(item.getString("status").equals("FROZEN")){
				viewHolder.titleView.setTextColor(getResources().getColor(R.color.hintcolor));
				viewHolder.contentView.setTextColor(getResources().getColor(R.color.hintcolor));
				viewHolder.dateView.setTextColor(getResources().getColor(R.color.hintcolor));
			}else{
				viewHolder.titleView.setTextColor(getResources().getColor(R.color.black));
				viewHolder.contentView.setTextColor(getResources().getColor(R.color.common_text));
				viewHolder.dateView.setTextColor(getResources().getColor(R.color.common_text));
			}
			return convertView;
		}

		public class ViewHolder {
			public ImageView radioView;
			public TextView  titleView;
			public TextView  contentView;
			public TextView  dateView;
		}

	}
	
	private void getList(final RequestType type){
		// Each call opens its own progress dialog, which the success and failure callbacks cancel.
		final ProgressDialog dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		// Normal and Refresh start again at page 1, while More advances the stored page, so a list
		// that has loaded page 2 next asks for page 3.
		if(type == RequestType.Normal || type == RequestType.Refresh){
			listParams.setPage(1);
		}else if(type == RequestType.More){
			listView.startonfooting();
			listParams.setPage(listParams.getPage() + 1);
		}
		FinalHttp fh = new EFFinalHttp();
		fh.get(SystemConstant.UserConstant.MESSAGE_LIST, listParams.getParams(), new EFAjaxCallBack<Object>(this){
		    @Override
		    public void onSuccess(Object t) {
		    	super.onSuccess(t);	
		    	JSONObject result = JSONObject.fromObject(t.toString());
		    	JSONObject data = result.getJSONObject("data");
		    	if(type == RequestType.Normal){
		    		afterNormalRequest(data);
		    	}else if(type == RequestType.Refresh){
		    		afterRefreshRequest(data);
		    	}else if(type == RequestType.More){
		    		afterMoreRequest(data);
		    	}	
		    	// records is the server's total. While it exceeds the loaded rows the list gets
		    	// the loaded count, otherwise 0: with 25 records and 20 loaded it gets 20, and
		    	// after the next page brings the count to 25 it gets 0.
		    	int records = data.getInt("records");
		    	listView.setRecods(records);
		    	if(records > datas.size()){
				    listView.setListItemCount(datas.size());  // 设置现在listview显示的条目数
		    	}else{
		    		listView.setListItemCount(0);;
		    	}
		    	if (dialog != null) {
					dialog.cancel();
				}
		    }
		    
		    @Override
		    public void onFailure(Throwable t, int errorNo,
		    		String strMsg) {
		    	// Ends the refresh state and passes the request type and params to the list; for
		    	// More the page has already been advanced.
		    	listView.onRefreshComplete();
		    	listView.onRequestFailed(type, listParams);
		    	dialog.cancel();
		    	super.onFailure(t, errorNo, strMsg);
		    }
		    
		});
	}
	/**
	 * Ends the pull-to-refresh state, then replaces all rows with the first page.
	 */
	private void afterRefreshRequest(JSONObject data){
		listView.onRefreshComplete();
		datas = data.getJSONArray("rows");
		getAllIds();
		adapter.notifyDataSetChanged();
	}
	
	private void afterNormalRequest(JSONObject data){		
		datas = data.getJSONArray("rows");
		getAllIds();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Appends the next page to the loaded rows and ends the footer loading state.
	 */
	private void afterMoreRequest(JSONObject data){			
		JSONArray rows = data.getJSONArray("rows");
		datas.addAll(rows);
		getAllIds();
		listView.onfootloadingComplete();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds allIds in row order; it must follow every change to datas so that select-all
	 * matches the list.
	 */
	private void getAllIds(){
		allIds.clear();
		for(int i = 0; i < datas.size(); ++i){
			JSONObject item = datas.getJSONObject(i);
			allIds.add(item.getString("id"));
		}
	}
	
	@OnClick(R.id.delete)
	public void delMsg(View v){
		// Nothing is sent while no message is selected.
		if(delIds.size() == 0){
			Toast.makeText(context, "请选择要删除的消息", Toast.LENGTH_SHORT).show();
			return;
		}
		final ProgressDialog dialog = new ProgressDialog(this, 
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在删除，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		FinalHttp fh = new EFFinalHttp();
		AjaxParams params = new AjaxParams();
		// The ids go as one comma-joined value, for example "3,7,9" for three selections.
		params.put("ids", StringUtils.join(delIds, ","));
		fh.get(SystemConstant.UserConstant.MESSAGE_DEL, params, new EFAjaxCallBack<Object>(this) {
			@Override
			public void onSuccess(Object t) {
					super.onSuccess(t);
					dialog.cancel();
					JSONObject result = JSONObject.fromObject(t.toString());
					// On success, delete mode is left and page 1 reloaded; when the server
					// refuses, its message is shown and the selection stays as it was.
					if(result.getBoolean("success")){
						deleteView.setVisibility(View.GONE);
						isDel = false;
						titleView.showLeftIcon();
						getList(RequestType.Normal);
					}else{
						Toast.makeText(context, result.getString("msg"), Toast.LENGTH_LONG).show();
					}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.cancel();
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(context, "操作超时，请稍后再试", Toast.LENGTH_LONG).show();
			}
		});
	}	
}
