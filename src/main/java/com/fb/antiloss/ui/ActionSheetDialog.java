/*
 * Builds and shows a bottom action sheet through chained calls. builder() must be called first: it
 * inflates the layout and creates the Dialog that setTitle, setCancelable, addSheetItem and show
 * use. Calling any of them before builder() throws a NullPointerException. Items are TextViews
 * appended to the content layout, and each one keeps the position it had when it was added.
 */
package com.fb.antiloss.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fb.antiloss.R;

/**
 * A sheet of choices sliding up from the bottom of the screen (layout view_actionsheet): an
 * optional title, the items in the order added and a cancel row. A tapped item calls its listener
 * with its index (from 0) and closes the sheet.
 */
public class ActionSheetDialog {
	public enum SheetItemColor {
		Blue(R.color.actionsheet_blue), Red(R.color.actionsheet_red);

		/**
		 * Color resource id, resolved to an actual color only when an item is added.
		 */
		private final int mColorRes;

		SheetItemColor(int colorRes) {
			mColorRes = colorRes;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private final Context mContext;
	private Dialog mDialog;
	private TextView mTitleTv;
	private LinearLayout mContentLayout;

	public ActionSheetDialog(Context context) {
		mContext = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.view_actionsheet, null);
		// The screen-width minimum, together with MATCH_PARENT on the window below, makes the
		// sheet span the full width.
		view.setMinimumWidth(mContext.getResources().getDisplayMetrics().widthPixels);
		mTitleTv = (TextView) view.findViewById(R.id.txt_title);
		mContentLayout = (LinearLayout) view.findViewById(R.id.lLayout_content);
		view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog = new Dialog(mContext, R.style.ActionSheetDialogStyle);
		mDialog.setContentView(view);
		Window window = mDialog.getWindow();
		// BOTTOM anchors the window to the lower edge of the screen.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		mTitleTv.setText(title);
		mTitleTv.setVisibility(View.VISIBLE);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancelable) {
		mDialog.setCancelable(cancelable);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		mDialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
		// The index is the child count before this item is added, so the first item gets 0, the
		// second 1, and so on.
		final int which = mContentLayout.getChildCount();
		TextView item = new TextView(mContext);
		item.setText(text);
		item.setTextSize(18);
		item.setGravity(Gravity.CENTER);
		item.setTextColor(mContext.getResources().getColor(color.mColorRes));
		// 14dp converted to pixels: at density 3.0 this gives 42 pixels above and below the text.
		int padding = (int) (14 * mContext.getResources().getDisplayMetrics().density);
		item.setPadding(0, padding, 0, padding);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(which);
				}
				mDialog.dismiss();
			}
		});
		mContentLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public void show() {
		mDialog.show();
	}
}
