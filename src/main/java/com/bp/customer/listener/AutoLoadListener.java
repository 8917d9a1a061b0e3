package com.bp.customer.listener;

import android.widget.AbsListView;

/**
 * Calls back once when the list scrolls near its end; the caller sets isLoading back to false
 * when the next page is in.
 */
public class AutoLoadListener implements AbsListView.OnScrollListener {

	public boolean isLoading = false;

	private CallbackListener callback;

	public AutoLoadListener(CallbackListener callback) {
		this.callback = callback;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row is within 4 of the end. For example, with 20 items,
		// first 10 and 6 visible, 16 >= 16 triggers.
		if (!isLoading && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount - 4) {
			// Set before the callback so further scroll events fire nothing until the caller
			// resets it.
			isLoading = true;
			callback.callback(null);
		}
	}
}
