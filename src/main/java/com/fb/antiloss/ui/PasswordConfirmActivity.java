/*
 * Lock screen that asks for the stored four-digit password before returning to the activity named
 * in the "activity_from" extra. Each of the four single-digit EditTexts has its own TextWatcher: a
 * digit typed in one moves focus to the next, and a digit in the last one triggers verifyPwd.
 * verifyPwd joins the four fields and compares the result with the password read from SettingSp. A
 * match clears MyApplication's isFromBackground flag and starts the target activity; a mismatch
 * empties all fields and shows an alert. Both the back key and the title bar's left arrow go to
 * the home screen and finish this activity.
 */
package com.fb.antiloss.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fb.antiloss.MyApplication;
import com.fb.antiloss.R;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.view.TopTitleBar;

public class PasswordConfirmActivity extends Activity {
    private TextView mTipTv, mAlertTv;
    private EditText[] mPwEdits;
    private TopTitleBar mTopTitleBar;
    /**
     * Activity to open after a correct entry, loaded by class name from the intent; it stays null
     * when the extra is absent or empty, or names no class that can be loaded.
     */
    private Class mActivityFrom = null;
    /**
     * Index of the field that moveFource last focused; onError resets it to 0.
     */
    private int mExistCount = 0;
    private SettingSp mSettingSp;

    /**
     * Stored password, read once in initView and compared in verifyPwd.
     */
    private String pwd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);

        String activity_from = getIntent().getStringExtra("activity_from");
        if (activity_from != null && !activity_from.equals("")) {
            try {
                mActivityFrom = Class.forName(activity_from);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        initView();
    }

    private void initView() {
        // 初始化头部
        initTopTitle();

        mTipTv = (TextView) findViewById(R.id.tip_tv);
        mAlertTv = (TextView) findViewById(R.id.alert_tv);
        mSettingSp = SettingSp.getInstance(this);
        pwd = mSettingSp.getPassword();
        mPwEdits = new EditText[4];
        mPwEdits[0] = (EditText) findViewById(R.id.pw_edit1);
        mPwEdits[1] = (EditText) findViewById(R.id.pw_edit2);
        mPwEdits[2] = (EditText) findViewById(R.id.pw_edit3);
        mPwEdits[3] = (EditText) findViewById(R.id.pw_edit4);

        // Focuses the first field and asks for the soft keyboard so the user can type right away.
        mPwEdits[0].setFocusable(true);
        mPwEdits[0].setFocusableInTouchMode(true);
        mPwEdits[0].requestFocus();

        InputMethodManager inputManager = (InputMethodManager) mPwEdits[0].getContext().getSystemService(
                INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mPwEdits[0], 0);
        mPwEdits[0].addTextChangedListener(watcher);
        mPwEdits[1].addTextChangedListener(watcher01);
        mPwEdits[2].addTextChangedListener(watcher02);
        mPwEdits[3].addTextChangedListener(watcher03);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isBack = false;
        // Back starts the home screen in a new task and finishes, so this screen does not fall
        // back to the activity beneath it; all other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
            isBack = true;
        } else {
            isBack = super.onKeyDown(keyCode, event);
        }
        return isBack;
    }

    private void initTopTitle() {
        mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
        mTopTitleBar.initTitle(getResources().getString(R.string.welcome_back));
        mTopTitleBar.initLeftBtn(View.VISIBLE, R.drawable.left_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Called by the watchers after a digit lands in the field before index. Hiding the alert here
     * removes an earlier failure message once the user starts typing again.
     */
    public void moveFource(int index) {
        mPwEdits[index].requestFocus();
        mExistCount = index;
        mAlertTv.setVisibility(View.INVISIBLE);
    }

    public void verifyPwd() {
        // For example, fields "1", "2", "3" and "4" give "1234", which must equal pwd exactly.
        String input = mPwEdits[0].getText().toString() + mPwEdits[1].getText().toString()
                + mPwEdits[2].getText().toString() + mPwEdits[3].getText().toString();
        if (pwd.equals(input)) {
            MyApplication.getInstance().isFromBackground=false;
            Intent intent = new Intent(PasswordConfirmActivity.this, mActivityFrom);
            // SINGLE_TOP lets an instance already at the top of the task receive this intent
            // instead of a new copy being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            onError();
        }
    }

    public void onError() {
        mAlertTv.setVisibility(View.VISIBLE);
        mAlertTv.setText(R.string.pwd_input_fail);
        mExistCount = 0;
        // Clearing a field replaces one character with none, so its watcher sees before == 1 and
        // neither moves focus nor verifies again.
        for (int i = 0; i < 4; i++) {
            mPwEdits[i].setText("");
        }
        mPwEdits[0].requestFocus();
    }

    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // before == 0 means characters were inserted without replacing any, which happens when
            // a digit is typed; deletions and clears are ignored.
            if (before == 0) {
                moveFource(1);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher watcher01 = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (before == 0) {
                moveFource(2);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher watcher02 = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (before == 0) {
                moveFource(3);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher watcher03 = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A digit typed in the fourth field starts verification of all four fields.
            if (before == 0) {
                verifyPwd();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
