/*
 * Shows accepted friends and pending friend requests in one list with letter headings. On each
 * onResume, getList fetches the list into datas and into the adapter. Searching filters datas
 * locally through doSearch. The agree and reject buttons call addFriend, which posts the decision
 * and then fetches the list again. Tapping the title passes datas to FriendActivity. datas always
 * holds the full fetched list, while adapter.friends holds either that same array or a filtered
 * copy.
 */
package com.bp.customer.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

public class FriendListActivity extends BaseActivity {

	@ViewInject(R.id.titlebar)
	private CommonHead titleView;
	@ViewInject(R.id.search)
	private EditText searchView;
	@ViewInject(R.id.listView)
	private ListView listView;
	private MyAdapter adapter;

	/**
	 * Full list from the last fetch; adapter.friends may point to a filtered subset of it instead.
	 */
	private JSONArray datas = new JSONArray();

	/**
	 * Avatars are cached in memory only and decoded as RGB_565, which uses half the memory per
	 * pixel of ARGB_8888.
	 */
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);

		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();

		initTitle();
		initSearch();

		initListView();
	}

	private void initTitle() {
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FriendActivity.class);
				intent.putExtra("data", datas.toString());
				startActivity(intent);
			}
		});
	}

	private void initSearch() {
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					String text = v.getText().toString();
					// An empty search restores the full list without hiding the keyboard.
					if (StringUtils.isEmpty(text)) {
						adapter.friends = datas;
						adapter.notifyDataSetChanged();
					} else {
						// The query is lowercased to match the lowercased fields in doSearch, so
						// matching ignores case.
						doSearch(text.toLowerCase());
						// 隐藏软键盘
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					handled = true;
				}
				return handled;
			}

		});
	}

	/**
	 * Builds a new array of entries whose type is exactly "AGREE", so pending requests never
	 * appear in results. An entry matches if the query is a substring of its nickName or account.
	 * For example, "ab" matches the nickname "Abby" because "abby" contains it.
	 */
	private void doSearch(String text) {
		JSONArray friends = new JSONArray();
		for (int i = 0; i < datas.size(); i++) {
			JSONObject object = datas.getJSONObject(i);
			String type = object.getString("type");
			if ("AGREE".equals(type)) {
				String nickName = object.getString("nickName").toLowerCase();
				String phone = object.getString("account").toLowerCase();
				if (nickName.contains(text) || phone.contains(text)) {
					friends.add(object);
				}
			}
		}
		adapter.friends = friends;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is fetched on every resume, including the first show after onCreate, so
		// returning from other screens refreshes it.
		getList();
	}

	private void initListView() {
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}

	private void getList() {

		final ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		EFFinalHttp http = new EFFinalHttp();
		http.get(SystemConstant.UserConstant.FRIEND_LIST, new EFAjaxCallBack<Object>(context) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				JSONObject object = JSONObject.fromObject(t.toString());
				// The fetched array replaces both datas and the adapter's list, which clears any
				// search filter in effect.
				datas = object.getJSONArray("data");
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

	/**
	 * isRefuse false accepts the request and true rejects it; it is sent as the string "true" or
	 * "false" with the relation id.
	 */
	private void addFriend(final String id, final int positon, boolean isRefuse) {
		AjaxParams params = new AjaxParams();
		params.put("refuse", "" + isRefuse);
		params.put("userRelatId", id);

		final ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在处理，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		EFFinalHttp http = new EFFinalHttp();
		http.post(SystemConstant.UserConstant.AGREE_FRIEND, params, new EFAjaxCallBack<Object>(context) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				dialog.cancel();
				JSONObject object = JSONObject.fromObject(t.toString());
				if (object.getBoolean("success")) {
					// The entry is dropped locally at once, then getList fetches the server's list
					// and replaces datas.
					datas.remove(positon);
					getList();

					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(context, object.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.cancel();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * The activity assigns friends directly and then calls notifyDataSetChanged. getItem returns
	 * the position, not the JSON entry.
	 */
	private class MyAdapter extends BaseAdapter {
		public JSONArray friends = new JSONArray();

		@Override
		public int getCount() {
			return friends.size();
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
			final ViewHolder holder;
			// Rows are inflated only when none is recycled. Click listeners are attached once per
			// row and read the position from the tag set on each bind, so a recycled row acts on
			// the item it shows now.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.friend_list_item, null);

				holder = new ViewHolder();

				holder.nickNameView = (TextView) convertView.findViewById(R.id.nickName);
				holder.agreeBtnView = (TextView) convertView.findViewById(R.id.agree);
				holder.disAgreeBtnView = (TextView) convertView.findViewById(R.id.disAgree);
				holder.headView = (TextView) convertView.findViewById(R.id.head);

				holder.imgView = (ImageView) convertView.findViewById(R.id.img);

				convertView.setTag(holder);

				holder.agreeBtnView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The position indexes adapter.friends, which may be the filtered list
						// rather than datas.
						int positon = (Integer) v.getTag();

						JSONObject object = friends.getJSONObject(positon);
						String id = object.getString("id");

						addFriend(id, positon, false);

					}
				});
				holder.disAgreeBtnView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int positon = (Integer) v.getTag();

						JSONObject object = friends.getJSONObject(positon);
						String id = object.getString("id");

						addFriend(id, positon, true);
					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject object = friends.getJSONObject(position);

			holder.nickNameView.setText(object.getString("nickName"));
			String headimg = object.getString("headimg");
			// Without an avatar URL, any pending load for this recycled view is cancelled so an
			// earlier row's image cannot arrive late, and the launcher icon is used instead.
			if (StringUtils.isNotEmpty(headimg)) {
				ImageLoader.getInstance().displayImage(headimg, holder.imgView, options);
			} else {
				ImageLoader.getInstance().cancelDisplayTask(holder.imgView);
				holder.imgView.setImageResource(R.drawable.ic_launcher);
			}

			// Each row gets a heading key: its uppercased "py" for friends, or one shared request
			// heading for every non-AGREE row.
			String type = object.getString("type").toUpperCase();
			String py = object.getString("py").toUpperCase();
			if (!"AGREE".equals(type))
				py = "好友请求"; // 好友请求都在同一个标头下

			// The first row always shows its heading; later rows show one only when their key
			// differs from the previous row's. For example, rows [request, request, friend "a",
			// friend "b"] show the request heading, none, "A", then "B". Grouping is correct only
			// when rows with the same key are adjacent.
			if (position == 0) {
				holder.headView.setVisibility(View.VISIBLE);
				if (!"AGREE".equals(type)) {
					holder.headView.setText("好友请求");
				} else {
					holder.headView.setText(py);
				}
			} else {

				JSONObject preObject = friends.getJSONObject(position - 1);
				String prePy = preObject.getString("py").toUpperCase();
				if (!"AGREE".equals(preObject.getString("type").toUpperCase()))
					prePy = "好友请求";

				// 如果当前首字母等于上一条的首字母，则不显示标头，否则显示，
				if (prePy.equals(py)) {
					holder.headView.setVisibility(View.GONE);
				} else {
					holder.headView.setVisibility(View.VISIBLE);
					holder.headView.setText(py);
				}
			}

			// The accept and reject buttons appear only on pending requests.
			if ("AGREE".equals(type)) {
				holder.agreeBtnView.setVisibility(View.GONE);
				holder.disAgreeBtnView.setVisibility(View.GONE);
			} else {
				holder.agreeBtnView.setVisibility(View.VISIBLE);
				holder.disAgreeBtnView.setVisibility(View.VISIBLE);
			}
			// Tags are refreshed on every bind so the listeners attached at inflation read the
			// current position.
			holder.agreeBtnView.setTag(position);
			holder.disAgreeBtnView.setTag(position);

			return convertView;
		}

		public class ViewHolder {
			public TextView nickNameView;
			public TextView agreeBtnView;
			public TextView disAgreeBtnView;
			public TextView headView;
			public ImageView imgView;
		}
	}
}
