/*
 * Inflates an icon and label, reads the text and the two icon resources from XML, and lets
 * setSelected switch icon and label color together; the constructor ends by applying the
 * unselected look.
 */
package com.bp.customer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bp.customer.R;

/**
 * 底部菜单项：图标加文字，选中时换图标和文字颜色
 */
public class MenuItem extends LinearLayout {

	private ImageView imageView;
	private TextView textView;
	private int normalIcon;
	private int selectedIcon;

	public MenuItem(Context context) {
		this(context, null);
	}

	public MenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);
		LayoutInflater.from(context).inflate(R.layout.ext_menuitem, this, true);
		imageView = (ImageView) findViewById(R.id.image);
		textView = (TextView) findViewById(R.id.text);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuItem);
		textView.setText(a.getString(R.styleable.MenuItem_text));
		normalIcon = a.getResourceId(R.styleable.MenuItem_normalIicon, 0);
		selectedIcon = a.getResourceId(R.styleable.MenuItem_selectedIcon, 0);
		a.recycle();
		setSelected(false);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Calls that arrive before the constructor has found the child views reach only the base
		// class.
		if (imageView == null) {
			return;
		}
		int icon = selected ? selectedIcon : normalIcon;
		// An icon attribute left unset reads as 0 and leaves the current image in place.
		if (icon != 0) {
			imageView.setImageResource(icon);
		}
		textView.setTextColor(getResources().getColor(selected ? R.color.title_bg : R.color.hintcolor));
	}
}
