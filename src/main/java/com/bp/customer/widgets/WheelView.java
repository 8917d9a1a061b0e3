/*
 * Shows a list of strings as a wheel of 2*offset+1 fixed-height rows, with the middle row as the
 * selection. setItems pads the list with offset empty rows at each end so the first and last real
 * items can reach the middle. Every index kept here counts that padding, including the one passed
 * to the listener. Scrolling only recolors rows. Once a finger lifts from a wheel it has moved,
 * stopCheck polls until scrolling stops, and then select snaps to the nearest row and notifies the
 * listener. setOffset must come before setItems, because the padding is built from the offset at
 * that moment.
 */
package com.bp.customer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bp.customer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择：显示 2*offset+1 行，中间一行为选中项
 */
public class WheelView extends ScrollView {

	public static class OnWheelViewListener {
		public void onSelected(int selectedIndex, String item) {
		}
	}

	private LinearLayout views;
	private List<String> items = new ArrayList<String>();
	private int offset = 1;
	private int itemHeight;
	private int selectedIndex = 1;
	/**
	 * -1 means no scroll is waiting; any other value is a y offset that onLayout applies once the
	 * rows are laid out.
	 */
	private int pendingScroll = -1;
	private int lastScrollY;
	private int downScrollY;
	private OnWheelViewListener listener;

	private Runnable stopCheck = new Runnable() {
		@Override
		public void run() {
			// The touch handler sets lastScrollY to -1, so the first run always waits one more 50
			// ms round before it treats the wheel as stopped.
			if (getScrollY() != lastScrollY) {
				lastScrollY = getScrollY();
				postDelayed(this, 50);
				return;
			}
			// Example: with itemHeight 80 px and scrollY 130, 1.625 rounds to 2, so padded row 2 +
			// offset is selected.
			int index = Math.round(getScrollY() / (float) itemHeight);
			select(index + offset);
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 40 dp per row in pixels, for example 120 px at density 3.
		itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		setVerticalScrollBarEnabled(false);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setItems(List<String> list) {
		items.clear();
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		items.addAll(list);
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		views.removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			final int index = i;
			TextView tv = new TextView(getContext());
			tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(18);
			tv.setText(items.get(i));
			// Only real items get a click listener, and a click selects that row's padded index.
			if (i >= offset && i < items.size() - offset) {
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						select(index);
					}
				});
			}
			views.addView(tv);
		}
		selectedIndex = offset;
		refreshColors();
		requestLayout();
	}

	/** index 为不含 offset 的列表下标，只滚动，不回调 */
	public void setSeletion(int index) {
		selectedIndex = index + offset;
		pendingScroll = index * itemHeight;
		scrollTo(0, pendingScroll);
		refreshColors();
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.listener = listener;
	}

	private void select(int index) {
		// Clamps to the real rows: with 3 items and offset 1 the padded list has 5 entries, so the
		// range is 1 to 3.
		index = Math.max(offset, Math.min(index, items.size() - offset - 1));
		selectedIndex = index;
		scrollTo(0, (index - offset) * itemHeight);
		refreshColors();
		if (listener != null) {
			listener.onSelected(index, items.get(index));
		}
	}

	private void refreshColors() {
		for (int i = 0; i < views.getChildCount(); i++) {
			TextView tv = (TextView) views.getChildAt(i);
			tv.setTextColor(getResources().getColor(i == selectedIndex ? R.color.title_bg : R.color.hintcolor));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's height and fixes the view to exactly 2*offset+1 rows, which is 3
		// rows for the default offset.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pendingScroll >= 0) {
			scrollTo(0, pendingScroll);
			pendingScroll = -1;
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int index = Math.round(t / (float) itemHeight) + offset;
		if (index != selectedIndex && index < items.size()) {
			selectedIndex = index;
			refreshColors();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downScrollY = getScrollY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && getScrollY() != downScrollY) {
			lastScrollY = -1;
			removeCallbacks(stopCheck);
			postDelayed(stopCheck, 50);
		}
		return super.dispatchTouchEvent(ev);
	}
}
