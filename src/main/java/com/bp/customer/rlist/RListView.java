/*
 * Extends ListView with a header that grows as the user drags down from the top and a footer that
 * asks for the next page. onTouchEvent drives the header through pullHeight, pulling and
 * refreshing, and calls OnRefreshListener once released past headerHeight; the caller ends it with
 * onRefreshComplete. The footer's visibility follows footLoading, listItemCount and records, and
 * loadMore, reached by a footer tap or by scrolling to rest at the bottom, calls
 * OnFootLoadingListener until setListItemCount or onfootloadingComplete ends the load.
 */
package com.bp.customer.rlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bp.customer.R;
import com.bp.customer.constant.SystemConstant.RequestType;
import com.bp.customer.http.ListRequestParams;

/**
 * 下拉刷新、滑到底部加载更多的列表（头部占一行，点击位置需减 1）
 */
public class RListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnFootLoadingListener {
		void onFootload();
	}

	private View headerBox;
	private View headerProgress;
	private TextView headerText;
	private View footerBox;
	private View footerProgress;
	private TextView footerText;

	private OnRefreshListener refreshListener;
	private OnFootLoadingListener footLoadingListener;

	/**
	 * Pull distance in pixels needed to trigger a refresh, 60dp scaled by density: 120px at
	 * density 2.
	 */
	private int headerHeight;
	private int pullHeight;
	/**
	 * -1 means no finger position is being tracked; it is reset when a gesture ends.
	 */
	private float lastY = -1;
	private boolean pulling;
	private boolean refreshing;
	private boolean footLoading;
	private boolean lastVisible;
	private int records;
	private int listItemCount;

	public RListView(Context context) {
		this(context, null);
	}

	public RListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.rlist_pull_to_refresh_header, this, false);
		headerBox = header.findViewById(R.id.pull_to_refresh_box);
		headerProgress = header.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.rlist_loadmore_footer, this, false);
		footerBox = footer.findViewById(R.id.loadmore_layout);
		footerProgress = footer.findViewById(R.id.loadmore_progress);
		footerText = (TextView) footer.findViewById(R.id.loadmore_text);
		footerBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footer, null, false);

		// The list registers itself for scroll events to drive auto-loading; a later
		// setOnScrollListener call on this list replaces it.
		setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnFootLoadingListener(OnFootLoadingListener listener) {
		footLoadingListener = listener;
	}

	public void setRecods(int records) {
		this.records = records;
		updateFooter();
	}

	/** 当前已显示的条数，0 表示已全部加载 */
	public void setListItemCount(int count) {
		listItemCount = count;
		footLoading = false;
		updateFooter();
	}

	public void startonfooting() {
		footLoading = true;
		updateFooter();
	}

	public void onfootloadingComplete() {
		footLoading = false;
		updateFooter();
	}

	public void onRefreshComplete() {
		refreshing = false;
		setPullHeight(0);
		headerProgress.setVisibility(View.GONE);
		headerText.setText("下拉刷新");
	}

	/** A list request failed: its header or footer stops loading, and a failed page is asked for again next time. */
	public void onRequestFailed(RequestType type, ListRequestParams params) {
		if (type == RequestType.More) {
			params.setPage(params.getPage() - 1);
			onfootloadingComplete();
		} else if (type == RequestType.Refresh) {
			onRefreshComplete();
		}
	}

	protected boolean hasMore() {
		// With records 45: 20 shown gives true, 45 shown gives false, and 0 gives false whatever
		// records is.
		return listItemCount != 0 && listItemCount < records;
	}

	private void updateFooter() {
		footerBox.setVisibility(footLoading || hasMore() ? View.VISIBLE : View.GONE);
		footerProgress.setVisibility(footLoading ? View.VISIBLE : View.GONE);
		footerText.setText(footLoading ? "正在加载..." : "点击加载更多");
	}

	private void loadMore() {
		if (footLoading || !hasMore() || footLoadingListener == null) {
			return;
		}
		startonfooting();
		footLoadingListener.onFootload();
	}

	private void setPullHeight(int height) {
		// Heights below zero, from dragging back up past the closed header, are clamped to 0.
		pullHeight = Math.max(0, height);
		ViewGroup.LayoutParams lp = headerBox.getLayoutParams();
		lp.height = pullHeight;
		headerBox.setLayoutParams(lp);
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
			// Only when no refresh is running, the header row is in view and the header is either
			// already open or the finger moves down; the event is consumed so the list does not
			// scroll meanwhile.
			if (!refreshing && getFirstVisiblePosition() == 0 && (pullHeight > 0 || dy > 0)) {
				pulling = true;
				// The header grows by half the finger movement: a 100px drag adds 50px.
				setPullHeight(pullHeight + (int) (dy / 2));
				headerText.setText(pullHeight >= headerHeight ? "松开刷新" : "下拉刷新");
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (pulling) {
				pulling = false;
				// Without a refresh listener a full pull just collapses the header.
				if (pullHeight >= headerHeight && refreshListener != null) {
					refreshing = true;
					setPullHeight(headerHeight);
					headerProgress.setVisibility(View.VISIBLE);
					headerText.setText("正在刷新...");
					refreshListener.onRefresh();
				} else {
					setPullHeight(0);
				}
				// The list gets a copy of this event turned into a cancel, so its own gesture
				// handling ends without a release.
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
		// Loads more only once scrolling stops with the last row, which is the footer, on screen.
		if (scrollState == SCROLL_STATE_IDLE && lastVisible) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
	}
}
