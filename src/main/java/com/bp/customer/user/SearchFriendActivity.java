/*
 * Searches users by keyword and lists them with avatar, nickname and an add button for those not
 * already friends. The first search runs in onCreate with the text passed in the intent; later
 * ones run on the keyboard's send action or Enter. search loads the result into datas and gives
 * the same array to the adapter's friends field, which getView reads. The add button calls
 * addFriend with that row's account and reports the server's outcome as a toast.
 */
package com.bp.customer.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.widgets.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zcore.zutils.view.annotation.ViewInject;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

public class SearchFriendActivity extends BaseActivity {
	@ViewInject(R.id.search)
	private EditText searchView;
	@ViewInject(R.id.listView)
	private ListView listView;
	private JSONArray datas = new JSONArray();
	private MyAdapter adapter;
	/**
	 * Avatars are cached in memory only, not on disk, and decoded as RGB_565.
	 */
	private DisplayImageOptions options;
	private boolean preIsFriend = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_friend);
		this.options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		// The intent text both fills the search box and drives the first search.
		String searchText = this.getIntent().getStringExtra("searchText");
		this.searchView.setText(searchText);
		this.search(searchText);
		this.initListView();
		this.initSearch();
	}
	
	private void initListView() {
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}
	
	private void initSearch() {
		this.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
	            // Fires on the IME send action or on an Enter key event; event is null when the
	            // call comes from an editor action, hence the check.
	            if (actionId == EditorInfo.IME_ACTION_SEND
	            		|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	            	String searchText = v.getText().toString();
	            	// Empty text clears the list locally without a request. After a search,
	            	// adapter.friends points at this same array, so the clear empties what the
	            	// adapter shows.
	            	if (StringUtils.isEmpty(searchText)) {
	            		datas.clear();
	            		adapter.notifyDataSetChanged();
	            	} else {
	            		search(searchText);
	            	}
	            	// Returning true consumes the action; anything else falls through to default
	            	// handling.
	            	handled = true;
	            }
	            return handled;
			}
		});
	}
	
	private void search(final String searchText) {
		final ProgressDialog dialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		AjaxParams params = new AjaxParams();
		params.put("keyWord", searchText);
		EFFinalHttp http = new EFFinalHttp();
		http.get(SystemConstant.UserConstant.SEARCH_FRIEND_LIST, params, new EFAjaxCallBack<Object>(this.context) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				JSONObject result = JSONObject.fromObject(t.toString());
				// datas is replaced by the response array and the adapter is pointed at the same
				// object; an empty array still refreshes the list, after a toast.
				datas = result.getJSONArray("data");
				if (datas.size() == 0) {
					Toast.makeText(context, "没有搜索到对应的用户信息", Toast.LENGTH_LONG).show();
				}
				adapter.friends = datas;
				adapter.notifyDataSetChanged();
				dialog.cancel();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.cancel();
				super.onFailure(t, errorNo, strMsg);
			}
			
		});
	}
	
	private void addFriend(String account) {
		AjaxParams params = new AjaxParams();
		params.put("friendAccount", account);
		final ProgressDialog dialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在处理，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		EFFinalHttp http = new EFFinalHttp();
		http.post(SystemConstant.UserConstant.ADD_FRIEND, params, new EFAjaxCallBack<Object>(this.context) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				dialog.cancel();
				
				JSONObject result = JSONObject.fromObject(t.toString());
				// On success the msgType picks the toast: ALREADY_IS, REQING or REDED, and NOT_REG
				// each have their own message, and any other type shows nothing.
				if (result.getBoolean("success")) {
					JSONObject data = result.getJSONObject("data");
					String type = data.getString("msgType");
					if (type.equals("ALREADY_IS")) {// 已经是好友
						Toast.makeText(context, "你们已经是好友了", Toast.LENGTH_SHORT)
						.show();
					} else if (type.equals("REQING") || type.equals("REDED")) {// 添加好友请求成功
						Toast.makeText(context, "添加好友请求发送成功",
								Toast.LENGTH_SHORT).show();
					} else if (type.equals("NOT_REG")) {// 该用户未注册
						Toast.makeText(context, "该手机号还未注册",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, result.getString("msg"),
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
	
	private class MyAdapter extends BaseAdapter {
		/**
		 * Rows rendered by getView; search sets it to the same array as datas.
		 */
		public JSONArray friends = new JSONArray();
		@Override
		public int getCount() {
			return this.friends.size();
		}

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
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.friend_list_item, null);
				holder = new ViewHolder();
				holder.nickNameView = (TextView) convertView
						.findViewById(R.id.nickName);
				holder.agreeBtnView = (TextView) convertView
						.findViewById(R.id.agree);
				holder.headView = (TextView) convertView.findViewById(R.id.head);
				holder.imgView = (CircleImageView) convertView
						.findViewById(R.id.img);
				holder.agreeBtnView.setText("添加");
				convertView.setTag(holder);
				
				// The listener is attached once per inflated row and reads the row index from the
				// button's tag, which getView resets on every bind, so a recycled row adds the
				// user it currently shows.
				holder.agreeBtnView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int positon = (Integer) v.getTag();
						JSONObject data = friends.getJSONObject(positon);
						addFriend(data.getString("account"));
					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject item = this.friends.getJSONObject(position);
			holder.nickNameView.setText(item.getString("nickName"));
			String headimg = item.getString("headimg");
			if (StringUtils.isNotEmpty(headimg)) {
				ImageLoader.getInstance().displayImage(headimg,
						holder.imgView, options);
			} else {
				// Cancelling any pending load stops an earlier image request for this recycled
				// view from replacing the placeholder.
				ImageLoader.getInstance().cancelDisplayTask(holder.imgView);
				holder.imgView.setImageResource(R.drawable.ic_launcher);
			}
			
			boolean isFriend = item.getBoolean("friendRelat");
			holder.agreeBtnView.setTag(position);
			// The add button is hidden for users who are already friends.
			if (isFriend) {
				holder.agreeBtnView.setVisibility(View.GONE);
			} else {
				holder.agreeBtnView.setVisibility(View.VISIBLE);
			}
			
			// A header is shown on the first row and wherever friendRelat differs from the
			// previous row. For [true, true, false], row 0 shows the found-friends header, row 1
			// hides it and row 2 shows the found-users header.
			if (position == 0) {
				holder.headView.setVisibility(View.VISIBLE);
				if (isFriend) {
					holder.headView.setText("找到好友");
				} else {
					holder.headView.setText("找到用户");
				}
			} else {
				if (isFriend == friends.getJSONObject(position - 1).getBoolean("friendRelat")) {
					holder.headView.setVisibility(View.GONE);
				} else {
					holder.headView.setText("找到用户");
					holder.headView.setVisibility(View.VISIBLE);
				}
			}
			preIsFriend = isFriend;
			return convertView;
		}
		
		public class ViewHolder {
			public TextView nickNameView;
			public CircleImageView imgView;
			public TextView agreeBtnView;
			public TextView headView;
		}
	}
}
