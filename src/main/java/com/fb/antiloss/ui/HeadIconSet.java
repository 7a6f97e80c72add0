/*
 * Runs a chain of other activities to produce a small square head picture. The camera or album
 * choice starts the first request. Its answer in onActivityResult starts a crop onto a new output
 * file. The crop answer is decoded and sent back to the caller. mPhotoUri and mCropUri carry the
 * file locations between steps, so each is set before its request starts.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.util.CameraUtil;

import java.io.File;

/**
 * Chooses a head picture: a photo from the camera or a picture from the album, cropped square.
 * Answers result code 8 with the cropped bitmap in the "headicon" extra; cancel answers nothing.
 */
public class HeadIconSet extends BaseActivity {
	/**
	 * Request codes let onActivityResult tell which step answered.
	 */
	private static final int REQUEST_CAPTURE = 1;
	private static final int REQUEST_PICK = 2;
	private static final int REQUEST_CROP = 3;
	// The bitmap travels in the result intent, so it is kept small.
	private static final int ICON_SIZE = 200;

	private Uri mPhotoUri;
	private Uri mCropUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.headiconset);
		findViewById(R.id.camera_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPhotoUri = CameraUtil.getOutputMediaFileUri(HeadIconSet.this, CameraUtil.MEDIA_TYPE_IMAGE);
				if (mPhotoUri == null) {
					toast(R.string.sd_card_not_exist);
				} else {
					CameraUtil.captureImage(HeadIconSet.this, mPhotoUri, REQUEST_CAPTURE);
				}
			}
		});
		findViewById(R.id.album_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraUtil.pickImageSimple(HeadIconSet.this, REQUEST_PICK);
			}
		});
		findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAPTURE) {
			if (resultCode == RESULT_OK) {
				// The camera wrote to mPhotoUri, so the result intent itself is not read.
				crop(mPhotoUri);
			} else {
				toast(R.string.select_photo_photograph_failed);
			}
		} else if (requestCode == REQUEST_PICK) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				String path = CameraUtil.getImagePathFromUri(this, data.getData());
				// Prefers a file Uri built from the resolved path; if no path can be found, the
				// content Uri is passed on unchanged.
				crop(path == null ? data.getData() : Uri.fromFile(new File(path)));
			} else {
				toast(R.string.select_photo_gallery_failed);
			}
		} else if (requestCode == REQUEST_CROP) {
			// The crop tool wrote to mCropUri. A cancelled crop and an unreadable file both end in
			// the failure toast, and the screen stays open.
			Bitmap bitmap = resultCode == RESULT_OK ? BitmapFactory.decodeFile(mCropUri.getPath()) : null;
			if (bitmap == null) {
				toast(R.string.select_photo_crop_failed);
			} else {
				Intent intent = new Intent();
				intent.putExtra("headicon", bitmap);
				setResult(8, intent);
				finish();
			}
		}
	}

	private void crop(Uri in) {
		mCropUri = CameraUtil.getOutputMediaFileUri(this, CameraUtil.MEDIA_TYPE_IMAGE);
		if (mCropUri == null) {
			toast(R.string.sd_card_not_exist);
		} else {
			// Asks for a 1:1 crop scaled to ICON_SIZE on both sides and written to mCropUri.
			CameraUtil.cropImage(this, in, mCropUri, REQUEST_CROP, 1, 1, ICON_SIZE, ICON_SIZE);
		}
	}

	private void toast(int text) {
		Toast.makeText(this, getString(text), Toast.LENGTH_SHORT).show();
	}
}
