/*
 * Shows a flyer item's target area, audience attributes and a preview of up to five matched
 * people, and routes to the screens that pick recipients. Every onResume refetches the item
 * detail. The first successful response fills the static info and the grid through showInfo; later
 * ones, after returning from a child screen, refresh the friend, second-degree and points counters
 * through showDetail. The remainCount derived from each response is passed to the friend and
 * second-degree pickers.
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
import android.widget.GridView;
import android.widget.ImageView;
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
 * 派发传单
 * @describe SendDMActivity
 */
public class SendDMActivity extends BaseActivity {

    @ViewInject(R.id.titlebar)
    private CommonHead titleView;

    @ViewInject(R.id.text)
    private TextView textView;
    @ViewInject(R.id.locName)
    private TextView locView;
    @ViewInject(R.id.attr)
    private TextView attrView;
    @ViewInject(R.id.hobby)
    private TextView hobbyView;
    @ViewInject(R.id.gridView)
    private GridView gridView;
    private GridAdapter adapter;

    private DisplayImageOptions options;
    
    @ViewInject(R.id.tv_friend)
    public TextView friendView;
    @ViewInject(R.id.tv_second_friend)
    public TextView secondFriendView;
    @ViewInject(R.id.tv_special)
    public TextView specialView;

    /**
     * Latest detail from DM_DETAIL; null until the first successful response, which autoFriend
     * checks for.
     */
    private JSONObject data;
    
    /**
     * True until the first successful response, and selects showInfo over showDetail.
     */
    private boolean isFirst = true;
    
    /**
     * Number of preview cells, at most 5.
     */
    private int showCount = 0;
    
    private JSONArray imgs = new JSONArray();
    
    /**
     * Recipients still needed: total on first load, total minus amount afterwards.
     */
    private int remainCount = 0;

    private String id;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_dm);
        
        // id and name are read once here and reused by every request and child Intent.
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");

        options = new DisplayImageOptions.Builder() //
                .cacheInMemory(true) //
                .cacheOnDisc(false)//
                .bitmapConfig(Bitmap.Config.RGB_565)//
                .displayer(new SimpleBitmapDisplayer())//
                .build();

        titleView.setTitle("派单-" + name);
        
        // The adapter is set before onResume starts the first request, so showInfo's
        // notifyDataSetChanged has a target.
        initGridView();
    }
    
    private void initGridView() {
    	adapter = new GridAdapter();
        gridView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first display and on every return from a child screen, so the counters reflect
        // sends made there.
        getDMData();
    }

    private void getDMData() {
        
        AjaxParams params = new AjaxParams();
        params.put("id", id);
        EFFinalHttp http = new EFFinalHttp();

        final ProgressDialog dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setMessage("正在获取数据，请稍候...");
        dialog.setIndeterminate(true);
        dialog.show();

        http.get(SystemConstant.DMConstant.DM_DETAIL, params,
                new EFAjaxCallBack<Object>(this) {

                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        dialog.cancel();
                        JSONObject result = JSONObject.fromObject(t.toString());
                        if (result.getBoolean("success")) {
                            data = result.getJSONObject("data");
                            // Only a success flips isFirst; after a failed first request it stays
                            // true, so the next onResume goes through showInfo again.
                            if (isFirst) {
                            	showInfo();
                                isFirst = false;
							} else {
								showDetail();
							}
                        } else {
                            Toast.makeText(context, result.getString("msg"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo,
                            String strMsg) {
                        dialog.cancel();
                        super.onFailure(t, errorNo, strMsg);
                    }
                });
    }

	private void showInfo() {
		String locName = data.getString("locName");
        String rang = data.getString("range");
        locView.setText("派单区域：" + locName + " " + rang);


        String sex = data.getString("sex");
        String age = data.getString("age");
        String marry = data.getString("marry");
        String pro = data.getString("pro");
        attrView.setText("用户属性：" + sex + " " + age + " " + marry + " " + pro);

        String hobby = data.getString("hobby");
        hobbyView.setText("用户爱好：" + hobby);

        // Counters start at zero on first load; showDetail fills the real values from later
        // responses.
        friendView.setText("0人");
        secondFriendView.setText("0人");
        specialView.setText("0分");
        
        imgs = data.getJSONArray("voList");
        // Caps the preview at five: 8 entries show 5, 3 show 3.
        showCount = imgs.size()<=5?imgs.size():5;
        adapter.notifyDataSetChanged();
        
        int count = data.getJSONArray("voList").size();
        textView.setText("系统奖励！帮派已在平台内为您找到" + count + "人进行传单派发");
        // On first load the whole total is taken as still needed.
        remainCount = data.getInt("total");
	}
	
	private void showDetail() {
		friendView.setText(data.getInt("friend")+"人");
        secondFriendView.setText(data.getInt("secondFri")+"人");
        specialView.setText(data.getInt("integPai")+"分");
        
        // Only the text and counters are refreshed; imgs and the grid keep what showInfo loaded.
        int count = data.getJSONArray("voList").size();
        textView.setText("系统奖励！帮派已在平台内为您找到" + count + "人进行传单派发");
        
        int amount = data.getInt("amount");
        int total = data.getInt("total");
        // Example: total 50 and amount 20 give remainCount 30.
        remainCount = total - amount;
	}

    @OnClick(R.id.select_auto_friend)
    public void autoFriend(View v) {
        // Taps are ignored until the first detail response arrives.
        if (data == null)
            return;
        Intent intent = new Intent(context, AutoFriendActivity.class);
        // voList is passed as its JSON text, and isCommited is true when sysPai is greater than
        // zero.
        intent.putExtra("imgs", data.getString("voList"));
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        int sysPai = data.getInt("sysPai");
        intent.putExtra("isCommited", sysPai > 0);
        startActivity(intent);
    }

    @OnClick(R.id.select_friend)
    public void chooseFriend(View v) {
        Intent intent = new Intent(context, SendFriendActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("id", id);
        // The pickers receive remainCount so they can compare their selection size against it.
        intent.putExtra("remainCount", remainCount);
        startActivity(intent);
    }

    @OnClick(R.id.select_second_friend)
    public void chooseSecondFriend(View v) {
        Intent intent = new Intent(context, SecondFriendActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("id", id);
        intent.putExtra("remainCount", remainCount);
        startActivity(intent);
    }

    @OnClick(R.id.select_point)
    public void choosePoint(View v) {
        Intent intent = new Intent(context, SpecialActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    @OnClick(R.id.back)
    public void returnback(View v) {
        finish();
    }
    
    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Exposes only the first showCount entries of imgs.
            return showCount;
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
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.img_list_item, null);
                holder = new ViewHolder();
                holder.iconView = convertView.findViewById(R.id.select_icon);
                holder.nickNameView = ((TextView) convertView.findViewById(R.id.nickName));
                holder.imgView = (ImageView) convertView.findViewById(R.id.img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject item = imgs.getJSONObject(position);
            holder.nickNameView.setText(item.getString("nickname"));
            String img = item.getString("imgUrl");
            if (StringUtils.isNotEmpty(img)) {
                ImageLoader.getInstance().displayImage(img, holder.imgView, options);
            }
            // Preview cells are not selectable, so the select icon is hidden on every cell,
            // recycled or new.
            holder.iconView.setVisibility(View.GONE);

            return convertView;
        }

        public class ViewHolder {
            public View iconView;
            public TextView nickNameView;
            public ImageView imgView;
        }

    }

}
