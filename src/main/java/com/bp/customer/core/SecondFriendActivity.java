/*
 * Lets the user pick second-degree contacts to receive a flyer for the item whose id and name
 * arrive in the launching Intent. getList fetches two lists and appends the already-sent contacts
 * after the pending ones. It preselects every pending account and shows at most five cells at
 * first. Taps and the select-all toggle edit the comma-terminated accounts string, which
 * GridAdapter reads to draw the check marks. commit compares the selection size with remainCount
 * and either posts it through doSend or first asks for confirmation in showTip; the outcome opens
 * the completion screen or finishes this one.
 */
package com.bp.customer.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.listener.CallbackListener;
import com.bp.customer.user.FriendActivity;
import com.bp.customer.util.SystemUtil;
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
 * 派发二度人脉
 * @describe SecondFriendActivity
 */
public class SecondFriendActivity extends BaseActivity {

    @ViewInject(R.id.titlebar)
    private CommonHead titleView;

    @ViewInject(R.id.text)
    private TextView textView;
    @ViewInject(R.id.gridView)
    private GridView gridView;
    /**
     * Created in initGrid before any data arrives, so getCount returns 0 until showImg sets
     * showCount.
     */
    private GridAdapter adapter;

    private DisplayImageOptions options;

    /**
     * Holds the pending entries first and the already-sent entries after them; getList replaces it
     * with the response array, and the empty start gives the adapter something to read before
     * then.
     */
    private JSONArray imgs = new JSONArray();

    @ViewInject(R.id.show_all)
    private TextView showAllView;
    /**
     * Number of cells the adapter exposes: at most 5 after loading, and every entry of imgs after
     * showAll.
     */
    private int showCount = 0;

    @ViewInject(R.id.select_all)
    private View checkBox;

    @ViewInject(R.id.complete)
    private Button completeView;

    @ViewInject(R.id.tip)
    private TextView tipView;

    @ViewInject(R.id.empty_box)
    private View emptyBox;

    private String id;

    /**
     * Selected accounts, each followed by a comma, e.g. "a,b,"; empty means nothing is selected.
     * Membership tests prepend a comma so "a" never matches inside "ba,".
     */
    private String accounts = "";
    /**
     * Every pending account as first loaded, in the same comma-terminated format; selectAll
     * restores accounts from it.
     */
    private String orignAccounts = "";
    /**
     * Count of leading imgs entries that are still pending; only positions below it can be
     * toggled.
     */
    private int toPaiCount = 0;
    
    /**
     * Recipients still needed, from the "remainCount" extra or 0 if absent; commit compares the
     * selection size against it.
     */
    private int remainCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_friend);
        // Built before initGrid and getList because GridAdapter passes these options to
        // ImageLoader when it draws cells; images are cached in memory only and decoded as
        // RGB_565.
        options = new DisplayImageOptions.Builder() //
                .cacheInMemory(true) //
                .cacheOnDisc(false)//
                .bitmapConfig(Bitmap.Config.RGB_565)//
                .displayer(new SimpleBitmapDisplayer())//
                .build();

        String name = getIntent().getStringExtra("name");
        remainCount = getIntent().getIntExtra("remainCount", 0);
        titleView.setTitle("派单-" + name);

        // The adapter must exist before getList's callback calls showImg, which notifies it.
        initGrid();

        getList();
    }

    private void initGrid() {
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Already-sent entries sit at positions from toPaiCount on and ignore taps.
                // Example with accounts "a,b," and a tap on b: ",a,b," contains ",b,", the replace
                // gives ",a,", and substring(1) leaves "a,"; a tap on c instead appends it, giving
                // "a,b,c,".
                if (position < toPaiCount) {
                    String account = imgs.getJSONObject(position).getString("account");
                    if (!("," + accounts).contains("," + account + ",")) {
                        accounts += account + ",";
                    } else {
                        accounts = ("," + accounts).replace("," + account + ",", ",").substring(1);
                    }
                    // Redraw so the tapped cell's check icon follows the new selection.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void getList() {
        // Also kept in the field; doSend reads the extra again on its own.
        id = getIntent().getStringExtra("id");
        AjaxParams params = new AjaxParams();
        params.put("id", id);
        EFFinalHttp http = new EFFinalHttp();

        final ProgressDialog dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setMessage("正在获取数据，请稍候...");
        dialog.setIndeterminate(true);
        dialog.show();

        http.get(SystemConstant.DMConstant.SEND_FRIEND_LIST, params,
                new EFAjaxCallBack<Object>(this) {

                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        dialog.cancel();
                        // A successful response carries data with a "pai" array of pending entries
                        // and a "hasPaied" array of already-sent ones; otherwise its msg is shown.
                        JSONObject result = JSONObject.fromObject(t.toString());
                        if (result.getBoolean("success")) {
                            JSONObject data = result.getJSONObject("data");
                            JSONArray yp = data.getJSONArray("hasPaied");
                            imgs = data.getJSONArray("pai");
                            // Taken before hasPaied is appended, so it counts only pending
                            // entries.
                            int paiCount = imgs.size();
                            if (paiCount == 0) {
                                textView.setText("没有符合要求的二度人脉");
                            } else {
                            	// put the real count in place of the zeros in the current text
                            	String text = textView.getText().toString();
                        		textView.setText(text.replaceAll("0", imgs.size()+""));
                            }
                            // Preselects every pending account: for accounts x and y the string
                            // becomes "x,y,", which is also saved as orignAccounts.
                            for (int i = 0; i < imgs.size(); i++) {
                                String account = imgs.getJSONObject(i)
                                        .getString("account");
                                accounts += account + ",";
                            }
                            orignAccounts = accounts;
                            // Set before addAll so the boundary between pending and already-sent
                            // entries equals the pending count.
                            toPaiCount = imgs.size();
                            // Already-sent entries follow the pending ones, which is why the
                            // adapter and the click listener treat positions at or above
                            // toPaiCount as sent.
                            imgs.addAll(yp);

                            showImg(paiCount);

                        } else {
                            Toast.makeText(context, result.getString("msg"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo,
                                          String strMsg) {
                        // The progress dialog is dismissed first, then the base callback handles
                        // the failure.
                        dialog.cancel();
                        super.onFailure(t, errorNo, strMsg);
                    }
                });
    }

    private void showImg(int paiCount) {
        // Counts pending and already-sent entries together, so the empty box shows only when both
        // lists are empty.
        int count = imgs.size();
        if (count == 0) {
            gridView.setVisibility(View.GONE);
            showAllView.setVisibility(View.GONE);
            tipView.setVisibility(View.GONE);
            emptyBox.setVisibility(View.VISIBLE);
        } else {
            // With 5 or fewer entries everything is already listed, so the show-all link is
            // hidden; with 12 entries the grid shows 5 until showAll.
            if (count <= 5) {
                showAllView.setVisibility(View.GONE);
            }
            if (count > 5) {
                count = 5;
            }
            showCount = count;
            adapter.notifyDataSetChanged();
        }
    }

    @OnClick(R.id.complete)
    public void commit(View v) {
        // Empty after a deselect-all, or after every pending entry has been tapped off.
        if (StringUtils.isEmpty(accounts)) {
            Toast.makeText(context, "请选择要派发的好友", Toast.LENGTH_LONG).show();
        } else {
            // split drops the trailing empty piece, so "a,b," gives 2.
            String[] temp = accounts.split(",");
            // Example: 3 selected with remainCount 2 goes to showTip; 2 selected are sent
            // directly.
            if (temp.length > remainCount) {
                showTip(temp.length);
            } else {
                doSend();
            }
        }
    }

    private void showTip(int count) {
    	// With nothing left to send, goes straight to the completion screen without posting.
    	if (remainCount == 0 ) {
    		Intent intent = new Intent(context, SendCompleteActivity.class);
            startCleanActivity(intent);
		} else {
			View view = LayoutInflater.from(context).inflate(R.layout.dm_send_confirm, null);
			TextView content = (TextView) view.findViewById(R.id.content);
			// The text states the selected count and remainCount; OK then calls doSend with the
			// whole current selection.
			String text = "您选择了"+count+"个好友，但您离完成任务只需要"+remainCount+"个好友，系统将按默认顺序将传单发送给"+remainCount+"名好友，是否继续？";
			content.setText(text);
			Button cancelBtn = (Button) view.findViewById(R.id.cancel);
			Button okBtn = (Button) view.findViewById(R.id.ok);
			
			final AlertDialog dialog = new AlertDialog.Builder(context, ProgressDialog.THEME_HOLO_LIGHT)
													  .setView(view)
													  .show();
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
					doSend();
				}
			});
		}
	}

	private void doSend() {
		String id = getIntent().getStringExtra("id");
        AjaxParams params = new AjaxParams();
        params.put("id", id);
        // Strips the trailing comma, so "a,b," becomes "a,b"; commit only reaches here with a
        // non-empty accounts.
        params.put("accounts", accounts.substring(0, accounts.length() - 1));
        EFFinalHttp http = new EFFinalHttp();

        final ProgressDialog dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setMessage("正在处理，请稍候...");
        dialog.setIndeterminate(true);
        dialog.show();

        http.post(SystemConstant.DMConstant.COMMIT_SECOND_FRIEND, params,
                new EFAjaxCallBack<Object>(this) {

                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        dialog.cancel();
                        JSONObject result = JSONObject.fromObject(t.toString());
                        // When data.complete is true the completion screen opens; otherwise the
                        // "all" and "success" counts are shown and confirming the dialog closes
                        // this screen.
                        if (result.getBoolean("success")) {
                            JSONObject data = result.getJSONObject("data");
                            if (data.getBoolean("complete")) {
                                Intent intent = new Intent(context, SendCompleteActivity.class);
                                startCleanActivity(intent);
                            } else {
                                final String msg = "选择派发" + data.getInt("all") + "人，已成功派发" + data.getInt("success") + "人";
                                SystemUtil.showConfirmDialog(context, "派发成功", msg, new CallbackListener() {

                                    @Override
                                    public void callback(Object dialog) {
                                        ((DialogInterface) dialog).cancel();
                                        finish();
                                    }
                                });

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

	@OnClick(R.id.show_all)
    public void showAll(View v) {
        // Grows the grid to hold every entry by multiplying its current height by the number of
        // groups of five, e.g. 12 entries give ceil(2.4) = 3 and triple the height.
        int lineCount = (int) Math.ceil(imgs.size() / 5.0);
        int h = gridView.getHeight() * lineCount;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
        // A fresh LayoutParams replaces whatever the grid had, so the 40-pixel top margin is set
        // again here.
        params.setMargins(0, 40, 0, 0);
        gridView.setLayoutParams(params);
        showCount = imgs.size();
        adapter.notifyDataSetChanged();
        // The link hides itself because every entry is now listed.
        v.setVisibility(View.GONE);
    }

    @OnClick(R.id.select_all)
    public void selectAll(View v) {
        // The view's tag records whether everything is currently selected: true clears accounts,
        // false restores every pending account from orignAccounts, and the tag is then flipped.
        // Already-sent entries are not affected.
        boolean tag = Boolean.parseBoolean(v.getTag().toString());
        if (tag) {
            accounts = "";
            checkBox.setBackgroundResource(R.drawable.select_no);
        } else {
            accounts = orignAccounts;
            checkBox.setBackgroundResource(R.drawable.select_all);
        }
        v.setTag(!tag);
        adapter.notifyDataSetChanged();
    }

    @OnClick(R.id.add_friend)
    public void addFriend(View v) {
        Intent intent = new Intent(context, FriendActivity.class);
        startActivity(intent);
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
                // A recycled cell reuses the views found when it was inflated.
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject item = imgs.getJSONObject(position);
            holder.nickNameView.setText(item.getString("nickname"));
            String img = item.getString("imgUrl");
            if (StringUtils.isNotEmpty(img)) {
                ImageLoader.getInstance().displayImage(img, holder.imgView, options);
            } else {
                // Without a URL, any pending load into this recycled ImageView is cancelled and
                // its image cleared, so a previous entry's picture does not stay.
                ImageLoader.getInstance().cancelDisplayTask(holder.imgView);
                holder.imgView.setImageDrawable(null);
            }
            // Pending entries show the select_all icon only when their account is in accounts;
            // already-sent entries always show the selected icon.
            if (position < toPaiCount) {
                holder.iconView.setBackgroundResource(R.drawable.select_all);
                String account = item.getString("account");
                if (("," + accounts).contains("," + account + ",")) {
                    holder.iconView.setVisibility(View.VISIBLE);
                } else {
                	holder.iconView.setVisibility(View.GONE);
                }
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setBackgroundResource(R.drawable.selected);
            }

            return convertView;
        }

        /**
         * Caches the three child views of an img_list_item cell, so getView looks them up once per
         * inflated cell.
         */
        public class ViewHolder {
            public View iconView;
            public TextView nickNameView;
            public ImageView imgView;
        }

    }

}
