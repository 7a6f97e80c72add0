package com.fb.antiloss.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fb.antiloss.R;

/**
 * The title bar the screens draw themselves: a left button and a title (layout top_title_bar).
 */
public class TopTitleBar extends LinearLayout {
	private final ImageView mLeftBtn;
	private final TextView mTitleTv;

	public TopTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.top_title_bar, this, true);
		mLeftBtn = (ImageView) findViewById(R.id.back);
		mTitleTv = (TextView) findViewById(R.id.title_tv);
		// Until a caller sets another listener, the left button closes the screen that holds it.
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
	}

	public void initTitle(String title) {
		mTitleTv.setText(title);
	}

	public void initTitle(int resId) {
		mTitleTv.setText(resId);
	}

	/**
	 * visibility is a View constant; a null drawable keeps the layout's arrow.
	 */
	public void initLeftBtn(int visibility, Integer drawable, View.OnClickListener listener) {
		mLeftBtn.setVisibility(visibility);
		if (drawable != null) {
			mLeftBtn.setImageResource(drawable);
		}
		mLeftBtn.setOnClickListener(listener);
	}
}
