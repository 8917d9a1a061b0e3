/*
 * Shows a paged, filterable list of ad entries fetched as JSON from the AD_LIST endpoint, with
 * pull-to-refresh and load-more through XListView. getList is the one request path: it sets the
 * page in the shared listParams, issues the GET, and hands the response's "data" object to one of
 * three handlers that replace or append the shared datas array before notifying MyAdapter. The
 * title bar's right button opens a bottom popup whose choices change the "type" parameter and
 * reload from page 1, with the window dimmed until the popup closes. Tapping a row opens
 * DMReadActivity with that row's JSON unless its status is INVALID.
 */
package com.bp.customer.core.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bp.customer.R;
import com.bp.customer.base.BaseFragment;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.core.DMReadActivity;
import com.bp.customer.http.EFAjaxCallBack;
import com.bp.customer.http.EFFinalHttp;
import com.bp.customer.http.ListRequestParams;
import com.bp.customer.util.SystemUtil;
import com.bp.customer.widgets.CommonHead;
import com.bp.customer.widgets.plalistview.PLA_AdapterView;
import com.bp.customer.widgets.plalistview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zcore.zutils.view.annotation.ViewInject;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.tsz.afinal.FinalHttp;

import org.apache.commons.lang.StringUtils;

public class ADListFragment extends BaseFragment implements
        XListView.IXListViewListener {

    @ViewInject(R.id.listView)
    private XListView listView;
    @ViewInject(R.id.titlebar)
    private CommonHead titleView;
    /**
     * Rows currently shown. Normal and Refresh responses replace this array and More responses
     * append to it. The adapter and the click listener both index into it directly.
     */
    private JSONArray datas = new JSONArray();
    private MyAdapter adapter;
    /**
     * Shared by every request, so the "type" filter chosen in the popup stays in effect for later
     * refreshes and load-more pages.
     */
    private ListRequestParams listParams = new ListRequestParams();
    /**
     * Holds the "records" value from the last successful response. It is compared with
     * datas.size() to decide whether load-more stays enabled.
     */
    private int totalCount = 0;

    DisplayImageOptions options;

    @Override
    protected View makeView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        // Images are cached in memory only. RGB_565 uses 2 bytes per pixel instead of ARGB_8888's
        // 4, which halves bitmap memory at the cost of transparency.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        // Sets the filter before any request runs, so the first load from onResume uses type "0",
        // the same value the popup's "all" entry sets.
        listParams.addParam("type", "0");
        return inflater.inflate(R.layout.fragment_ad_list, container, false);
    }

    @Override
    public void viewLoaded() {
        setTitle();
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        listView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
                // The click position is one ahead of the data index, so position 1 reads datas
                // index 0.
                JSONObject item = datas.getJSONObject(position - 1);
                if ("INVALID".equals(item.getString("status"))) {
                    Toast.makeText(context, "该广告已下架", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, DMReadActivity.class);
                    intent.putExtra("data", item.toString());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from DMReadActivity reloads page 1 with the current
        // type filter.
        getList(SystemConstant.RequestType.Refresh);
    }

    private void setTitle() {
        titleView.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu view and its listeners are built anew on each click, and each listener
                // closes over the PopupWindow created for that click.
                View outView = LayoutInflater.from(context).inflate(R.layout.ad_more_menu, null);
                TextView no_read = (TextView) outView.findViewById(R.id.no_read);
                TextView read = (TextView) outView.findViewById(R.id.read);
                TextView collect = (TextView) outView.findViewById(R.id.collect);
                View all = outView.findViewById(R.id.all);
                // initPopupWindow also shows the popup and dims the window, so the menu is on
                // screen before the item listeners are attached.
                final PopupWindow win = initPopupWindow(outView);

                all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each menu entry sets a different type value (all 0, no_read 1, read 2,
                        // collect 3) and reloads with Normal, which restarts at page 1 and
                        // replaces the list.
                        listParams.addParam("type", "0");
                        getList(SystemConstant.RequestType.Normal);
                        win.dismiss();
                    }
                });
                no_read.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listParams.addParam("type", "1");
                        getList(SystemConstant.RequestType.Normal);

                        win.dismiss();
                    }
                });
                read.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listParams.addParam("type", "2");
                        getList(SystemConstant.RequestType.Normal);

                        win.dismiss();
                    }
                });
                collect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listParams.addParam("type", "3");
                        getList(SystemConstant.RequestType.Normal);

                        win.dismiss();
                    }
                });

            }
        });
    }


    private PopupWindow initPopupWindow(View view) {

        // The final true makes the popup focusable, so it takes key and touch input while it is
        // shown.
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        ColorDrawable dw = new ColorDrawable(Color.WHITE);
        // A background drawable lets PopupWindow close when the user touches outside it or presses
        // back.
        popupWindow.setBackgroundDrawable(dw);

        View parent = context.getLayoutInflater().inflate(R.layout.fragment_ad_list, null);

        // Anchored to the bottom centre of the screen with no offset, and spanning the full width
        // because of FILL_PARENT.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        // Dims the host window while the popup is open. PopupDismissListener restores full opacity
        // however the popup closes.
        backgroundAlpha(0.5f);

        popupWindow.setOnDismissListener(new PopupDismissListener());


        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false consumes nothing, so touches still reach the menu items' click
                // listeners.
                return false;
            }
        });

        return popupWindow;
    }

    /**
     * Changes the alpha of the whole activity window, not only this fragment's view.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        context.getWindow().setAttributes(lp);
    }

    class PopupDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }
    }

    private  void getList(final SystemConstant.RequestType type) {
        // A new dialog is created per call. Both the success and the failure callbacks cancel it,
        // so overlapping calls each close their own dialog.
        final ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setMessage("正在获取数据，请稍候...");
        dialog.setIndeterminate(true);
        dialog.show();
        // Normal and Refresh both restart at page 1, while More advances the page before the
        // request. A failed More request gives the page back.
        if (type == SystemConstant.RequestType.Normal || type == SystemConstant.RequestType.Refresh) {
            listParams.setPage(1);
        } else if (type == SystemConstant.RequestType.More) {
            listParams.setPage(listParams.getPage() + 1);
        }
        FinalHttp http = new EFFinalHttp();
        http.get(SystemConstant.DMConstant.AD_LIST,
                listParams.getParams(), new EFAjaxCallBack<Object>(context) {
                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        // The response is expected to hold a "data" object with a "rows" array and
                        // a "records" count. Both keys are read with getters that do not fall back
                        // to a default.
                        JSONObject result = JSONObject.fromObject(t.toString());
                        JSONObject data = result.getJSONObject("data");
                        if (type == SystemConstant.RequestType.Normal) {
                            afterNormalRequest(data);
                        } else if (type == SystemConstant.RequestType.Refresh) {
                            afterRefreshRequest(data);
                        } else if (type == SystemConstant.RequestType.More) {
                            afterMoreRequest(data);
                        }
                        // For example, with records 25 and 10 rows per page, page 1 leaves size
                        // 10, which differs from 25, so load-more stays on. Once appended pages
                        // bring size to 25, it is turned off.
                        totalCount = data.getInt("records");
                        if (totalCount == datas.size()) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo,
                                          String strMsg) {
                        dialog.cancel();
                        // Lets the list view reset its own refresh or load-more state for this
                        // request type.
                        listView.onRequestFailed(type, listParams);
                        super.onFailure(t, errorNo, strMsg);
                    }
                });
    }

    /**
     * 重新刷新列表
     */
    private void afterRefreshRequest(JSONObject data) {
        // Ends the pull-to-refresh indicator. The Normal path skips this because it was not
        // started by a pull.
        listView.stopRefresh();
        datas = data.getJSONArray("rows");
        adapter.notifyDataSetChanged();
    }

    /**
     * 刷新列表
     */
    private void afterNormalRequest(JSONObject data) {
        datas = data.getJSONArray("rows");
        adapter.notifyDataSetChanged();
    }

    /**
     * 在现有基础上增加列表
     */
    private void afterMoreRequest(JSONObject data) {
        listView.stopLoadMore();
        JSONArray tempDatas = data.getJSONArray("rows");
        // Appends the next page's rows after the existing ones, so positions already shown keep
        // their indexes.
        datas.addAll(tempDatas);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        getList(SystemConstant.RequestType.Refresh);
    }

    @Override
    public void onLoadMore() {
        getList(SystemConstant.RequestType.More);
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int index) {
            // Returns the position itself rather than the JSON row. Callers that need the row read
            // datas by index.
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.ad_list_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.name);
                holder.nickNameView = (TextView) convertView.findViewById(R.id.nickname);
                holder.imgView = (ImageView) convertView.findViewById(R.id.img);
                holder.box = (RelativeLayout) convertView.findViewById(R.id.img_box);
                holder.moneyView = convertView.findViewById(R.id.money);
                holder.yhjView = convertView.findViewById(R.id.yhj);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // An index is never negative, so index % 4 is always between 0 and 3 and one branch
            // always runs. Even indexes get a 250dp image box and odd ones 150dp. For example,
            // index 5 gives 5 % 4 = 1, so 150dp.
            if (index % 4 == 0 || index % 4 == 2) {
                // The height is set on every bind because a recycled convertView keeps the height
                // from the row it last showed.
                ViewGroup.LayoutParams lp = holder.box.getLayoutParams();
                int height = SystemUtil.dip2px(context, 250f);
                lp.height = height;
                holder.box.setLayoutParams(lp);
            } else if (index % 4 == 1 || index % 4 == 3) {
                int height = SystemUtil.dip2px(context, 150f);
                ViewGroup.LayoutParams lp = holder.box.getLayoutParams();
                lp.height = height;
                holder.box.setLayoutParams(lp);
            }

            JSONObject item = datas.getJSONObject(index);
            holder.titleView.setText(item.getString("leafName"));
            holder.nickNameView.setText("@" + item.getString("paiName"));
            // When the cover is empty, no new image is requested. A recycled ImageView may
            // therefore keep the previous row's picture, so it is cleared.
            String cover = item.getString("cover");
            if (StringUtils.isNotEmpty(cover)) {
                ImageLoader.getInstance().displayImage(cover, holder.imgView, options);
            } else {
                ImageLoader.getInstance().cancelDisplayTask(holder.imgView);
                holder.imgView.setImageDrawable(null);
            }
            // Visibility is set in both branches so that a recycled row never keeps the badge
            // state of a previous item.
            boolean hasMoney = item.getBoolean("canLook");
            if (hasMoney) {
                holder.moneyView.setVisibility(View.VISIBLE);
            } else {
                holder.moneyView.setVisibility(View.GONE);
            }
            boolean hasYhj = item.getBoolean("benefit");
            if (hasYhj) {
                holder.yhjView.setVisibility(View.VISIBLE);
            } else {
                holder.yhjView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches child view lookups in the row's tag, so findViewById runs only when a row view is
         * first inflated.
         */
        public class ViewHolder {
            public TextView titleView;
            public TextView nickNameView;
            public ImageView imgView;
            public RelativeLayout box;
            public View moneyView;
            public View yhjView;
        }
    }

}
