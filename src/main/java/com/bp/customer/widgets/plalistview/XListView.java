/*
 * Adapts RListView's pull-to-refresh and foot-loading hooks to a single IXListViewListener, and
 * answers hasMore from a flag the caller sets.
 */
package com.bp.customer.widgets.plalistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * 下拉刷新、滑到底部加载更多的列表（头部占一行，点击位置需减 1）
 */
public class XListView extends PLA_AdapterView<ListAdapter> {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private boolean pullLoadEnable;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Both hooks forward to the same listener, which must not be null.
	 */
	public void setXListViewListener(final IXListViewListener listener) {
		setonRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				listener.onRefresh();
			}
		});
		setOnFootLoadingListener(new OnFootLoadingListener() {
			@Override
			public void onFootload() {
				listener.onLoadMore();
			}
		});
	}

	/**
	 * Stores the flag that hasMore returns and ends any foot loading in progress.
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		onfootloadingComplete();
	}

	public void stopRefresh() {
		onRefreshComplete();
	}

	public void stopLoadMore() {
		onfootloadingComplete();
	}

	@Override
	protected boolean hasMore() {
		return pullLoadEnable;
	}
}
