/*
 * Lists the device's phone contacts and lets the user send a friend invitation to any of them.
 * onCreate loads the contacts into datas, then takes the current friend list either from the
 * "data" intent extra or, when that is empty or "[null]", from the FRIEND_LIST request. Only after
 * friends is filled is the adapter built, so rows can be marked as already added. The search box
 * narrows the adapter's list, and each row's add button goes through addFriend. A successful
 * invitation is recorded in addedFriends and shown on the next redraw.
 */
package com.bp.customer.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import com.bp.customer.listener.CallbackListener;
import com.bp.customer.util.PhoneInfo;
import com.bp.customer.util.PhoneListUtil;
import com.bp.customer.util.SystemUtil;
import com.zcore.zutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.lang.StringUtils;

public class AddFriendActivity extends BaseActivity{
	/**
	 * All contacts from PhoneListUtil, kept unfiltered so each search starts from the full set
	 * while the adapter holds the filtered copy.
	 */
	private List<PhoneInfo> datas = new ArrayList<PhoneInfo>();

	@ViewInject(R.id.listView)
	private ListView listView;
	@ViewInject(R.id.search)
	private EditText searchView;
	
	private MyAdapter adapter;
	
	/**
	 * Existing friends as JSON objects whose "account" field isAdded compares with contact
	 * numbers.
	 */
	private JSONArray friends=new JSONArray();
	// comma-separated phone numbers invited in this session
	private String addedFriends="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);
		
		datas=PhoneListUtil.getPhoneList(context);
		
		String friendsJson=getIntent().getStringExtra("data");
		
		// The literal "[null]" is treated like a missing extra, so the friend list is fetched from
		// the server instead.
		if(StringUtils.isNotEmpty(friendsJson) && !friendsJson.equals("[null]")){
			friends=JSONArray.fromObject(friendsJson);
			
			initListView();
		}else{
			getList();
		}
		initSearch();
	}
	/**
	 * Fetches the friend list and expects a JSON body whose "data" array replaces friends, then
	 * builds the list. The progress dialog is closed on success and on failure, and on failure the
	 * list is never built.
	 */
	private void getList(){
		final ProgressDialog dialog=new ProgressDialog(context,ProgressDialog.THEME_HOLO_LIGHT);
		dialog.setMessage("正在获取数据，请稍候...");
		dialog.setIndeterminate(true);
		dialog.show();
		
		EFFinalHttp http=new EFFinalHttp();
		http.get(SystemConstant.UserConstant.FRIEND_LIST, new EFAjaxCallBack<Object>(context){
			public void onSuccess(Object t) {
				super.onSuccess(t);
				
				JSONObject result=JSONObject.fromObject(t.toString());
				
				friends=result.getJSONArray("data");
				initListView();
				dialog.cancel();
			}
			
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.cancel();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	private void initSearch(){
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {   
	        @Override  
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {   
	        	boolean flag = false;
	        	
	        	// Only the keyboard's search action runs a search and hides the keyboard;
	        	// returning true marks it as handled, and any other action is left to default
	        	// handling.
	        	if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	String searchKey=v.getText().toString();
		        	doSearch(searchKey);
		        	
		        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            flag = true;
	            }   
	            return flag;   
	        }   
	    });
	}
	
	/**
	 * Keeps contacts whose name or number contains the key as a case-sensitive substring, so an
	 * empty key matches every contact and restores the full list. If the adapter does not exist
	 * yet, because the friend list is still loading, the filtered result is discarded.
	 */
	private void doSearch(String searchKey){
		List<PhoneInfo> friends=new ArrayList<PhoneInfo>();
		for(int i=0;i<datas.size();i++){
			PhoneInfo item=datas.get(i);
			String nickName=item.getName();
			String phone=item.getNumber();
			if(nickName.contains(searchKey) || phone.contains(searchKey)){
				friends.add(item);
			}
		}
		if(adapter==null)
			return;
		adapter.datas=friends;
		adapter.notifyDataSetChanged();
	}
	
	private void initListView(){
		adapter=new MyAdapter();
		adapter.datas=datas;
		listView.setAdapter(adapter);
	}
	
	/**
	 * Linear scan over friends that stops at the first entry whose "account" equals the phone
	 * exactly.
	 */
	private boolean isAdded(String phone){
		boolean result=false;
		for(int i=0;i<friends.size();i++){
			JSONObject item=friends.getJSONObject(i);
			String account=item.getString("account");
			if(phone.equals(account)){
				result=true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Asks for confirmation first, and only the confirm button sends the INV_FRIEND post with the
	 * phone number. If the reply has success true, the number is appended to addedFriends with a
	 * trailing comma and the list is redrawn so the row shows as invited. Otherwise the server's
	 * "msg" is shown as a toast.
	 */
	private void addFriend(final String phone){
		SystemUtil.showConfirmDialog(context, "添加为好友","添加对方为好友，需要发送好友申请，对方同意后才能成功", "确定", new CallbackListener(){
			public void callback(Object result) {
				DialogInterface dialog=(DialogInterface)result;
				dialog.cancel();
				
				AjaxParams params=new AjaxParams();
				params.put("phone", phone);
				
				final ProgressDialog dialog2=new ProgressDialog(context,ProgressDialog.THEME_HOLO_LIGHT);
				dialog2.setMessage("正在处理，请稍候...");
				dialog2.setIndeterminate(true);
				dialog2.show();
				
				EFFinalHttp http=new EFFinalHttp();
				http.post(SystemConstant.UserConstant.INV_FRIEND, params, new EFAjaxCallBack<Object>(context){
					public void onSuccess(Object t) {
						super.onSuccess(t);
						dialog2.cancel();
						
						JSONObject result=JSONObject.fromObject(t.toString());
						
						if(result.getBoolean("success")){
							addedFriends=addedFriends+phone+",";
							adapter.notifyDataSetChanged();
							Toast.makeText(context, "发送添加好友请求成功", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
						}
						
					}
					
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						dialog2.cancel();
						super.onFailure(t, errorNo, strMsg);
					}
				});
			}}, "取消", null);
	}
	
	private class MyAdapter extends BaseAdapter{
		
		public class ViewHolder {
			public TextView headView;
			public TextView nameView;
			public TextView addedBtnView;
			public TextView addBtnView;
		}
		
		/**
		 * The rows currently shown, either the full contact list or a search result; inside the
		 * adapter, datas refers to this field, not the activity's.
		 */
		List<PhoneInfo> datas=new ArrayList<PhoneInfo>();
		
		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int index) {
			// Returns the position itself, not the contact.
			return index;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			
			if(convertView==null){
				LayoutInflater inflate=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflate.inflate(R.layout.contacts_list_item,null);
				holder=new ViewHolder();
				holder.headView=(TextView)convertView.findViewById(R.id.head);
				holder.nameView=(TextView)convertView.findViewById(R.id.name);
				holder.addBtnView=(TextView)convertView.findViewById(R.id.add_btn);
				holder.addedBtnView=(TextView)convertView.findViewById(R.id.added_btn);
				convertView.setTag(holder);
				
				// The listener is attached once per inflated row and reads the row position from
				// the button's tag. getView resets that tag on every bind, so a recycled row
				// invites the contact it now shows.
				holder.addBtnView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						int positon=(Integer)v.getTag();
						PhoneInfo ph=datas.get(positon);
						
						addFriend(ph.getNumber());
					}
				});
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			PhoneInfo item=datas.get(index);
			
			String py=item.getPy();
			// A pinyin header is shown on the first row and wherever the pinyin differs from the
			// previous row; for rows with pinyin A, A, B the header appears at positions 0 and 2.
			if(index==0){
				holder.headView.setVisibility(View.VISIBLE);
			}else{
				PhoneInfo preItem=datas.get(index-1);
				String prePy=preItem.getPy();
				if(py.equals(prePy)){
					holder.headView.setVisibility(View.GONE);
				}else{
					holder.headView.setVisibility(View.VISIBLE);
				}
			}
			holder.headView.setText(py);
			holder.nameView.setText(item.getName()+"："+item.getNumber());
			holder.addBtnView.setTag(index);
			
			String number=item.getNumber()+"";
			// Both sides are wrapped in commas so only whole numbers match: with addedFriends
			// "555,1234," the text ",555,1234," contains ",1234," but not ",123,". An invitation
			// from this session is checked before the already-added state.
			if((","+addedFriends).contains(","+number+",")){
				holder.addedBtnView.setVisibility(View.VISIBLE);
				holder.addBtnView.setVisibility(View.GONE);
				holder.addedBtnView.setText("已邀请");
			}else if(isAdded(item.getNumber())){
				holder.addedBtnView.setVisibility(View.VISIBLE);
				holder.addBtnView.setVisibility(View.GONE);
				holder.addedBtnView.setText("已添加");
			}else{
				holder.addedBtnView.setVisibility(View.GONE);
				holder.addBtnView.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
	}
}
