/*
 * Base list built on RListView whose item click callback hands back this list, typed as
 * PLA_AdapterView, instead of the framework AdapterView parent.
 */
package com.bp.customer.widgets.plalistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.bp.customer.rlist.RListView;

/**
 * 列表基类（单列，带下拉刷新与加载更多），点击回调带上本列表
 */
public abstract class PLA_AdapterView<T extends Adapter> extends RListView {

	public interface OnItemClickListener {
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}

	public PLA_AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener; the listener must not be null, because each click calls it
	 * directly.
	 */
	public void setOnItemClickListener(final PLA_AdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(PLA_AdapterView.this, view, position, id);
			}
		});
	}
}
