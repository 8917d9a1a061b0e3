package com.bp.customer.widgets.plalistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bp.customer.R;

/**
 * 下拉刷新、滑到底部加载更多的列表（头部占一行，点击位置需减 1）
 */
public class XListView extends PLA_AdapterView<ListAdapter> implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private View headerContent;
	private View headerProgress;
	private TextView headerHint;
	private View footerContent;
	private View footerProgress;
	private TextView footerHint;

	private IXListViewListener listener;

	private int headerHeight;
	private int pullHeight;
	private float lastY = -1;
	private boolean pulling;
	private boolean refreshing;
	private boolean loading;
	private boolean pullLoadEnable;
	private boolean lastVisible;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		loading = false;
		updateFooter();
	}

	public void stopRefresh() {
		refreshing = false;
		setPullHeight(0);
		headerProgress.setVisibility(View.GONE);
		headerHint.setText("下拉刷新");
	}

	public void stopLoadMore() {
		loading = false;
		updateFooter();
	}

	private void updateFooter() {
		footerContent.setVisibility(pullLoadEnable || loading ? View.VISIBLE : View.GONE);
		footerProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		footerHint.setText(loading ? "正在加载..." : "查看更多");
	}

	private void loadMore() {
		if (loading || !pullLoadEnable || listener == null) {
			return;
		}
		loading = true;
		updateFooter();
		listener.onLoadMore();
	}

	private void setPullHeight(int height) {
		pullHeight = Math.max(0, height);
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		lp.height = pullHeight;
		headerContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getY();
			}
			float dy = ev.getY() - lastY;
			lastY = ev.getY();
			if (!refreshing && getFirstVisiblePosition() == 0 && (pullHeight > 0 || dy > 0)) {
				pulling = true;
				setPullHeight(pullHeight + (int) (dy / 2));
				headerHint.setText(pullHeight >= headerHeight ? "松开刷新" : "下拉刷新");
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (pulling) {
				pulling = false;
				if (pullHeight >= headerHeight && listener != null) {
					refreshing = true;
					setPullHeight(headerHeight);
					headerProgress.setVisibility(View.VISIBLE);
					headerHint.setText("正在刷新...");
					listener.onRefresh();
				} else {
					setPullHeight(0);
				}
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && lastVisible) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
	}
}
