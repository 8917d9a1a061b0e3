/*
 * Inflates the title bar layout into itself, reads its XML attributes to set the title, right text
 * or icon and left visibility, and wires the back area to close the host activity. Setters later
 * switch the left side between icon and text and the right side between text and icon, each also
 * making its side visible.
 */
package com.bp.customer.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bp.customer.R;

/**
 * 标题栏：左侧返回（或文字），中间标题，右侧文字或图标
 */
public class CommonHead extends RelativeLayout {

	private View backView;
	private ImageView leftIcon;
	private TextView leftTitle;
	private TextView titleView;
	private View rightBox;
	private TextView rightTitle;
	private ImageView rightImg;

	public CommonHead(Context context) {
		this(context, null);
	}

	public CommonHead(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.common_head, this, true);
		// A background given in XML is kept; only a view without one gets the title color.
		if (getBackground() == null) {
			setBackgroundResource(R.color.title_bg);
		}
		backView = findViewById(R.id.back);
		leftIcon = (ImageView) findViewById(R.id.lefticon);
		leftTitle = (TextView) findViewById(R.id.left_title);
		titleView = (TextView) findViewById(R.id.head_title);
		rightBox = findViewById(R.id.right_box);
		rightTitle = (TextView) findViewById(R.id.right_title);
		rightImg = (ImageView) findViewById(R.id.right_img);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonHead);
		titleView.setText(a.getString(R.styleable.CommonHead_headtitle));
		// The right box stays hidden unless righttext or righticon is set.
		String rightText = a.getString(R.styleable.CommonHead_righttext);
		if (rightText != null) {
			rightTitle.setText(rightText);
			rightTitle.setVisibility(View.VISIBLE);
			rightBox.setVisibility(View.VISIBLE);
		}
		// When both are set the icon wins, since setRightImg hides the text shown just above.
		int rightIcon = a.getResourceId(R.styleable.CommonHead_righticon, 0);
		if (rightIcon != 0) {
			setRightImg(rightIcon);
		}
		// showleft defaults to true, so the back area shows unless XML turns it off.
		if (!a.getBoolean(R.styleable.CommonHead_showleft, true)) {
			backView.setVisibility(View.GONE);
		}
		a.recycle();

		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the screen only when the context is an Activity; setLeftClickListener
				// replaces this handler.
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setRightImg(int resId) {
		rightImg.setImageResource(resId);
		rightImg.setVisibility(View.VISIBLE);
		rightTitle.setVisibility(View.GONE);
		rightBox.setVisibility(View.VISIBLE);
	}

	public void setRightClickListener(View.OnClickListener listener) {
		rightBox.setOnClickListener(listener);
	}

	public void setLeftClickListener(View.OnClickListener listener) {
		backView.setOnClickListener(listener);
	}

	public void setLeftTitle(String title) {
		leftTitle.setText(title);
		leftTitle.setVisibility(View.VISIBLE);
		leftIcon.setVisibility(View.GONE);
		backView.setVisibility(View.VISIBLE);
	}

	public void showLeftIcon() {
		leftIcon.setVisibility(View.VISIBLE);
		leftTitle.setVisibility(View.GONE);
		backView.setVisibility(View.VISIBLE);
	}
}
