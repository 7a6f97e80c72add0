/*
 * Builds the profile page: it inflates the layout, reads the stored profile values from the
 * SettingSp singleton, and wires each row to a screen that edits it. The username is refreshed in
 * onResume because UsernameActivity is started without waiting for a result. The address and the
 * head icon come back through onActivityResult, which tells them apart by result code 8. Sex is
 * edited in place with an action sheet and written straight to SettingSp. The head icon is stored
 * as a JPEG under the SD card path so that initView can reload it the next time the view is
 * created.
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fb.antiloss.R;
import com.fb.antiloss.constantValues.Constant;
import com.fb.antiloss.service.ImageUtil;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.view.RoundImageView;
import com.fb.antiloss.view.TopTitleBar;

import java.io.File;

public class MyFragment extends Fragment {
    private View mRootView;
    private TopTitleBar mTopTitleBar;
    private Button btn_help,btn_buy;

    private View mUsernameView, mDoubleClickSetting, mPasswordView, mVoiceHistory,  mMapSwitchView, mSexView, mAddressView,mPhotoView;
    private View mVesionView,mSoftwareView;
    private TextView mPasswordStatusTv, mVesionTv;
    private TextView txtUsername,txtAddress,txtSex;
    private SettingSp mSettingSp;
    private RoundImageView headicon;
    private Bitmap headBitmap;
    /**
     * Province, city and area indexes copied from SettingSp in initView; a stored 0 and any other
     * stored value both end up here unchanged.
     */
    private   int intprovinceindex=0,intcityindex=0,intareaindex=0;
    /**
     * Path returned by ImageUtil.saveBitmap for the last head icon saved in onActivityResult; it
     * is empty until one is saved.
     */
    private String photo= "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_my, container, false);
        // SettingSp must be obtained before initView runs, because initView reads the address, the
        // indexes and the sex from it.
        mSettingSp = SettingSp.getInstance(getActivity());
        initView();
        return mRootView;
    }

    private void initView(){
        initTopTitleBar();
        btn_help=(Button)mRootView.findViewById(R.id.btn_help);
        btn_buy=(Button)mRootView.findViewById(R.id.btn_buy);
        btn_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help and buy buttons open the same TipsFunctionActivity; only the
                // "tipsindex" extra differs, 0 here and 1 for the buy button.
                Intent intent = new Intent(getActivity(), TipsFunctionActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putInt("tipsindex", 0);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
        });
        btn_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TipsFunctionActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putInt("tipsindex", 1);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
        });
        txtUsername = (TextView) mRootView.findViewById(R.id.pw_status_tv);
        mUsernameView = mRootView.findViewById(R.id.layout2);
        mUsernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), UsernameActivity.class);
                startActivity(i);
            }
        });
        //软件
        mSoftwareView = mRootView.findViewById(R.id.layout5);
        mSoftwareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SoftwareActivity.class);
                startActivity(i);
            }
        });
        // 地址
        txtAddress = (TextView) mRootView.findViewById(R.id.pw_address_tv);
        mAddressView = mRootView.findViewById(R.id.layout4);
        mAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AddressMainActivity.class);
                // Request code 0; the chosen address arrives in onActivityResult through the
                // branch taken whenever the result code is not 8.
                startActivityForResult (i, 0);//带着回调标识启动但不关闭本页面
            }
        });
        // A missing or empty stored address shows as blank text.
        String address = mSettingSp.getAddress();
        if (TextUtils.isEmpty(address))
        {
            txtAddress.setText("");
        }
        else
        {
            txtAddress.setText(address);
        }

        int provinceindex=mSettingSp.getProvinceIndex();
        if (provinceindex==0)
        {
            intprovinceindex=0;
        }
        else{
            intprovinceindex=provinceindex;
        }

        int cityindex=mSettingSp.getCityIndex();
        if (cityindex==0)
        {
            intcityindex=0;
        }
        else{
            intcityindex=cityindex;
        }

        int areaindex=mSettingSp.getAreaIndex();
        if (areaindex==0)
        {
            intareaindex=0;
        }
        else{
            intareaindex=areaindex;
        }

        // 性别
        txtSex = (TextView) mRootView.findViewById(R.id.pw_sex_tv);
        // A stored sex of 0 is shown as male and any other value as female, matching the 0 and 1
        // that the action sheet below writes.
        int sex=mSettingSp.getSex();
        if (sex==0)
        {
            txtSex.setText("男");
        }
        else{
            txtSex.setText("女");
        }

        mSexView = mRootView.findViewById(R.id.layout3);
        mSexView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping outside the sheet dismisses it with no change. Picking an item saves the
                // code to SettingSp first and then updates the label, so the page and storage stay
                // in agreement.
                new ActionSheetDialog(getActivity()).builder().setTitle("选择性别").setCancelable(false)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("男", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                mSettingSp.setSex(0);
                                txtSex.setText("男");
                            }
                        })
                        .addSheetItem("女", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                mSettingSp.setSex(1);
                                txtSex.setText("女");
                            }
                        }).show();
            }
        });
        //照片
        mPhotoView = mRootView.findViewById(R.id.layout1);
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo row and the round head icon both launch HeadIconSet with request code
                // 8; the new bitmap is handled in onActivityResult.
                Intent intent = new Intent(getActivity(), HeadIconSet.class);
                startActivityForResult (intent,8);
            }
        });
        headicon = (RoundImageView) mRootView.findViewById(R.id.headicon);
        headicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HeadIconSet.class);
                startActivityForResult (intent,8);
            }
        });
        // Reloads the head icon that onActivityResult saved at this fixed path, so a photo chosen
        // earlier is shown again when the view is recreated. If the file does not exist, the
        // layout's own image stays.
        File file = new File(Constant.SD_CARD_PATH + "/userimage/tmp_photo.jpg");
        if(file.exists()) {
            // 置为显示状态
            ImageUtil util = new ImageUtil();
            Bitmap bitmap = util.getBitmapTodifferencePath(Constant.SD_CARD_PATH + "/userimage/tmp_photo.jpg",getActivity());
            headicon.setImageBitmap(bitmap);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Read here rather than in initView, so a name changed in UsernameActivity shows as soon
        // as the user returns to this page.
        String username = mSettingSp.getUsername();
        if (TextUtils.isEmpty(username))
        {
            txtUsername.setText("");
        }
        else
        {
            txtUsername.setText(username);
        }

    }

    private void initTopTitleBar() {
        mTopTitleBar = (TopTitleBar) mRootView.findViewById(R.id.top_title_bar);
        mTopTitleBar.initTitle("我");
        mTopTitleBar.initLeftBtn(View.GONE,null,null);
    }

    //实现接收回调结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The branch depends on resultCode, not requestCode. Result 8 carries a Bitmap extra
        // "headicon", which is shown at once and saved as tmp_photo.jpg under /userimage/ so
        // initView can load it later.
        if(resultCode==8){
            headBitmap=data.getParcelableExtra("headicon");
            headicon.setImageBitmap(headBitmap);

            photo= ImageUtil.saveBitmap("/userimage/", "tmp_photo.jpg", headBitmap);
        }else{
            // Any other result that has data is treated as an address pick. The address and its
            // three indexes are written to SettingSp before the label changes, so the indexes
            // initView reads next time match the address on screen.
            if (data != null) {
                Bundle bundle = data.getExtras();
                String address = bundle.getString("address");
                int provinceindex=bundle.getInt("provinceindex");
                int cityindex=bundle.getInt("cityindex");
                int areaindex=bundle.getInt("areaindex");
                mSettingSp.setProvinceIndex(provinceindex);
                mSettingSp.setCityIndex(cityindex);
                mSettingSp.setAreaIndex(areaindex);
                mSettingSp.setAddress(address);
                txtAddress.setText(address);
            }
        }

    }
}
