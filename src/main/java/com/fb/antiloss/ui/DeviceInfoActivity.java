/*
 * Lets the user rename one tracked device and change its icon; the device's address, name and icon
 * path arrive as intent extras. The name field is mirrored into the title bar. The modify button,
 * the title-bar back arrow and the system back key each refuse an empty name. Otherwise they write
 * the name and the current mIconPath to the device row, rename the device's location and lost
 * records, and return result 2 with the address. The disconnect row returns result 1 without
 * writing anything. mIconPath is changed by the icon-picking results in onActivityResult and
 * reaches the database only through one of those three save paths.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.MyApplication;
import com.fb.antiloss.R;
import com.fb.antiloss.constantValues.Constant;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.Location;
import com.fb.antiloss.service.ImageUtil;
import com.fb.antiloss.service.ToolUtil;
import com.fb.antiloss.util.CameraUtil;
import com.fb.antiloss.view.TopTitleBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DeviceInfoActivity extends BaseActivity {
    private ImageView mImageView;
    private EditText mNameEdit;
    private View mAntilostRl;
    private View mFindRl;
    private Button btn_modify;
    private View mDisconnectedRl;
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Selects how the icon is drawn. Null or empty shows the default star, a value starting with
     * "default" goes to ToolUtil.setDefaultImage, and anything else is loaded as a file path.
     */
    private String mIconPath;

    private static final int REQUEST_CODE_CAPTURE_CROP_PHOTO = 2; // 照相
    private static final int REQUEST_CODE_PICK_CROP_PHOTO = 4; // 相册
    /**
     * The camera and album flows both end in a crop under this code. Only a successful crop
     * changes the icon.
     */
    private static final int REQUEST_CODE_CROP_PHOTO = 5; // 裁剪

    /**
     * Holds the file URI the camera should write to. The capture and pick results then replace it
     * with the crop output URI. The handlers read the image location from this field, not from the
     * returned intent.
     */
    private Uri mNewPhotoUri;
    private File mCurrentFile;

    private PopupWindow mPopupWindow;

    private TopTitleBar mTopTitleBar;

    private String TAG = "DeviceInfoActivity";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.device_info_layout);

        // Any missing extra stays null. TextUtils.isEmpty then routes a null icon path to the
        // default star.
        mDeviceAddress=getIntent().getStringExtra("device_address");
        mDeviceName=getIntent().getStringExtra("device_name");
        mIconPath=getIntent().getStringExtra("iconPath");
        Log.d("debuglog", "mDeviceAddress:" + mDeviceAddress + "   mDeviceName:" + mDeviceName + "   mIconPath:" + mIconPath);
        initView();

    }

    private void initView() {
        initTopTitleBar();
        mImageView = (ImageView) findViewById(R.id.imageView);
        mNameEdit = (EditText) findViewById(R.id.name_edit);
        mAntilostRl = findViewById(R.id.antilost_rl);
        mFindRl = findViewById(R.id.find_rl);
        btn_modify=(Button)findViewById(R.id.btn_modify);
        btn_modify.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String name=mNameEdit.getText().toString();
                // With an empty name a toast is shown and the activity stays open, so nothing is
                // saved or returned.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(DeviceInfoActivity.this,getResources().getString(R.string.name_not_enpty),Toast.LENGTH_SHORT).show() ;
                 }else{
                    // The device row and both record tables are renamed by address, so the three
                    // stay consistent. mIconPath is written here too, as on the back arrow and the
                    // back key: only a saved name brings a newly picked icon to the database.
                    SQLiteDataController.updateBleDevice(mDeviceAddress,name,mIconPath);
                    SQLiteDataController.upDaterecordLocationName(mDeviceAddress,name);
                    SQLiteDataController.upDaterecordLostName(mDeviceAddress,name);
                    // The records are re-read here only to log their names after the rename; the
                    // result does not depend on them.
                    List<Location> locations= SQLiteDataController.getAllLocationRecord();
                    for (Location location:locations){
                        Log.i(TAG, "upDaterecordLocationName--------------:"+location.getName());
                    }
                    Intent intent=new Intent();
                    intent.putExtra("device_address",mDeviceAddress);
                    // Result code 2 with the address makes DeviceSettingActivity reload this
                    // device from the database.
                    setResult(2, intent);
                    finish();
                }
            }
        });
        mDisconnectedRl = findViewById(R.id.disconnected_rl);
        // The text watcher is added further down, so setting the initial name here does not change
        // the title bar.
        mNameEdit.setText(mDeviceName);
        if(TextUtils.isEmpty(mIconPath)){
            mImageView.setImageResource(R.drawable.defaultstar);
        }else{
            // Names starting with "default" go to ToolUtil.setDefaultImage and are not opened as
            // files.
            if (mIconPath.startsWith("default")){
                ToolUtil.setDefaultImage(mImageView,mIconPath);
            }else{
                Uri uri = Uri.fromFile(new File(mIconPath));
                ImageLoader.getInstance().displayImage(uri.toString(), mImageView, MyApplication.mNormalImageOptions);
            }
        }
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(DeviceInfoActivity.this,HeadIconSet.class);
                // onActivityResult recognises the reply by result code 8 rather than by this
                // request code. HeadIconSet therefore has to finish with result code 8.
                startActivityForResult(intent,8);
            }
        });

        mAntilostRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceInfoActivity.this,AntilostActivity.class);
                intent.putExtra("device_address",mDeviceAddress);
                startActivity(intent);
            }
        });

        mFindRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceInfoActivity.this,FindActivity.class);
                intent.putExtra("device_address",mDeviceAddress);
                startActivity(intent);
            }
        });

        mDisconnectedRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.putExtra("device_address",mDeviceAddress);
                // Result code 1 tells the caller the disconnect row was chosen.
                // DeviceSettingActivity does not reload the device for this code.
                setResult(1,intent);
                finish();
            }
        });

        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The title follows every edit, including an emptied field, so the title can go
                // blank while the name field is empty.
                mTopTitleBar.initTitle(mNameEdit.getText().toString());
            }
        });

    }

    private void initTopTitleBar() {
        mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
        // This fixed title stays until the first edit of the name field.
        mTopTitleBar.initTitle("修改物品信息");
        mTopTitleBar.initLeftBtn(View.VISIBLE, R.drawable.left_arrow, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Like the modify button and the system back key, this path saves a non-empty name
                // and the icon before it returns result 2.
                String name=mNameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(DeviceInfoActivity.this,getResources().getString(R.string.name_not_enpty),Toast.LENGTH_SHORT).show() ;
                 } else {
                    SQLiteDataController.updateBleDevice(mDeviceAddress,name,mIconPath);
                    SQLiteDataController.upDaterecordLocationName(mDeviceAddress,name);
                    SQLiteDataController.upDaterecordLostName(mDeviceAddress,name);
                    Intent intent=new Intent();
                    intent.putExtra("device_address",mDeviceAddress);
                    setResult(2, intent);
                    finish();
                }
            }
        });
    }


    /**
     * super.onBackPressed is not called. The activity therefore only closes through finish() after
     * a save, and an empty name keeps the user on this screen.
     */
    @Override
    public void onBackPressed(){
        String name=mNameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(DeviceInfoActivity.this,getResources().getString(R.string.name_not_enpty),Toast.LENGTH_SHORT).show() ;
         }else{
            SQLiteDataController.updateBleDevice(mDeviceAddress,name,mIconPath);
            SQLiteDataController.upDaterecordLocationName(mDeviceAddress,name);
            SQLiteDataController.upDaterecordLostName(mDeviceAddress,name);
            Intent intent=new Intent();
            intent.putExtra("device_address",mDeviceAddress);
            setResult(2, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 8 is checked before any request code, so this branch runs for any request
        // that returns 8. The new bitmap is shown at once and saved under /userimage/ with a
        // millisecond timestamp name ending in "_photo.jpg".
        if(resultCode==8){
            Bitmap headBitmap=data.getParcelableExtra("headicon");
            mImageView.setImageBitmap(headBitmap);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            mIconPath = ImageUtil.saveBitmap("/userimage/", format.format(new Date()) + "_photo.jpg", headBitmap);
            // An empty result is kept as is, not turned into a bare SD-card root. An empty path
            // then loads as the default star.
            if(!mIconPath.equals("")) {
                // The saved path is made absolute with the SD-card prefix, so initView and
                // DeviceSettingActivity load it as a file on later visits.
                mIconPath = Constant.SD_CARD_PATH + mIconPath;
            }
        }else if (requestCode == REQUEST_CODE_CAPTURE_CROP_PHOTO) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(DeviceInfoActivity.this, getString(R.string.select_photo_photograph_failed), Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_OK) {
                // A null value means no capture target was set, so there is no file to crop.
                if (mNewPhotoUri != null) {
                    // 裁剪结果写入新的文件
                    Uri uritemp = mNewPhotoUri;
                    // The captured file becomes the crop input, and a fresh URI is created for the
                    // crop output. The crop result handler reads mNewPhotoUri, so it must hold the
                    // output URI before cropImage starts.
                    mNewPhotoUri = CameraUtil.getOutputMediaFileUri(DeviceInfoActivity.this, CameraUtil.MEDIA_TYPE_IMAGE);
                    CameraUtil.cropImage(this, uritemp, mNewPhotoUri, REQUEST_CODE_CROP_PHOTO, 1, 1, 300, 300);
                } else {
                    Toast.makeText(DeviceInfoActivity.this, getString(R.string.select_photo_photograph_failed), Toast.LENGTH_SHORT).show();
                }

            }
        } else if (requestCode == REQUEST_CODE_PICK_CROP_PHOTO) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(DeviceInfoActivity.this, getString(R.string.select_photo_gallery_failed), Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    // 查询选择图片
                    String path = CameraUtil.getImagePathFromUri(DeviceInfoActivity.this, data.getData());
                    Uri uritemp = Uri.fromFile(new File(path));
                    mNewPhotoUri = CameraUtil.getOutputMediaFileUri(DeviceInfoActivity.this, CameraUtil.MEDIA_TYPE_IMAGE);
                    CameraUtil.cropImage(DeviceInfoActivity.this, uritemp, mNewPhotoUri, REQUEST_CODE_CROP_PHOTO, 1, 1, 300, 300);
                } else {
                    Toast.makeText(DeviceInfoActivity.this, getString(R.string.select_photo_gallery_failed), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == REQUEST_CODE_CROP_PHOTO) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(DeviceInfoActivity.this, getString(R.string.select_photo_crop_failed), Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_OK) {
                if (mNewPhotoUri != null) {
                    // The crop writes to the URI stored before it started, so the result is read
                    // from that path and not from the returned intent.
                    mCurrentFile = new File(mNewPhotoUri.getPath());
                    updateIcon(mCurrentFile);
                } else {
                    Toast.makeText(DeviceInfoActivity.this, getString(R.string.select_photo_crop_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void updateIcon(final File file) {
        // If the file is missing or null, both the icon and mIconPath stay as they were.
        if (file == null || !file.exists()) {
            return;
        }

        // An absolute path never starts with "default", so it is later loaded as a file. It is
        // stored only when the name is saved.
        mIconPath=file.getAbsolutePath();

        Uri uri = Uri.fromFile(file);
        // Unlike initView, this call passes no MyApplication.mNormalImageOptions.
        ImageLoader.getInstance().displayImage(uri.toString(), mImageView);
    }

    private void takePhoto() {
        // The output URI is created before the camera starts, because the capture result handler
        // looks for the photo at this URI.
        mNewPhotoUri = CameraUtil.getOutputMediaFileUri(DeviceInfoActivity.this, CameraUtil.MEDIA_TYPE_IMAGE);
        CameraUtil.captureImage(DeviceInfoActivity.this, mNewPhotoUri, REQUEST_CODE_CAPTURE_CROP_PHOTO);
    }

    private void selectPhoto() {
        CameraUtil.pickImageSimple(DeviceInfoActivity.this, REQUEST_CODE_PICK_CROP_PHOTO);
    }

    /**
     * Builds a bottom picker whose camera entry runs takePhoto, album entry runs selectPhoto, and
     * cancel entry dismisses it.
     */
    private void initPopWindow() {
        View popupWindow_view = LayoutInflater.from(DeviceInfoActivity.this).inflate(R.layout.select_pic_pop, null);
        mPopupWindow = new PopupWindow(popupWindow_view);
        mPopupWindow.setAnimationStyle(R.style.seeFileDetail);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // An empty background drawable lets the outside-touch setting dismiss the popup on a touch
        // outside it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup spans the full width and is as tall as its content.
        mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView mCameraRl = (TextView) popupWindow_view.findViewById(R.id.camera_tv);
        TextView mAlbumRl = (TextView) popupWindow_view.findViewById(R.id.album_tv);
        TextView mCancelRl = (TextView) popupWindow_view.findViewById(R.id.cancel_tv);

        mCameraRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });

        mAlbumRl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                selectPhoto();
            }
        });

        mCancelRl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
            }
        });
    }

}
