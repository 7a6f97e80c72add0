package com.fb.antiloss.ui;

import android.content.Context;

// SKELETON: camera/me helper writes it (issue 5).
public class ActionSheetDialog {
	public enum SheetItemColor {
		Blue, Red
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	public ActionSheetDialog(Context context) {
	}

	public ActionSheetDialog builder() {
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancelable) {
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		return this;
	}

	public ActionSheetDialog addSheetItem(String text, SheetItemColor color, OnSheetItemClickListener listener) {
		return this;
	}

	public void show() {
	}
}
