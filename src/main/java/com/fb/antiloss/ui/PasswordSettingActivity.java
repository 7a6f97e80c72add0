/*
 * Four-digit password screen that sets, cancels or changes the password kept in SettingSp, chosen
 * by the "pwdState" extra: 0 sets, 1 cancels, 2 changes. The digit fields work as on the confirm
 * screen: each TextWatcher moves focus on when a digit is typed, and the fourth calls verifyPwd.
 * verifyPwd is a state machine over pwdState and verifyState, which counts the entries already
 * accepted. Each accepted step empties the fields, focuses the first one and changes the prompt; a
 * rejected step calls onError and leaves verifyState as it was, so the same step is tried again.
 * An empty stored password always takes the first-time path, whatever pwdState is.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.sp.SettingSp;
import com.fb.antiloss.view.TopTitleBar;

/**
 * @description: 设置密码
 */
public class PasswordSettingActivity extends BaseActivity {
    private TextView mTipTv, mAlertTv;
    private EditText[] mPwEdits;
    private TopTitleBar mTopTitleBar;
    private int mExistCount = 0;

    private SettingSp mSettingSp;
    private String pwd = null;
    private int pwdState = 0; // 0：设置   1：取消  2：修改
    private int verifyState = 0; // 0：第一次输入  1：第二次输入  2：第三次输入
    /**
     * First entry of a brand-new password, kept until the second entry confirms it.
     */
    private String newPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);
        initView();
    }

    private void initView() {
        mTipTv = (TextView) findViewById(R.id.tip_tv);
        mAlertTv = (TextView) findViewById(R.id.alert_tv);
        mSettingSp = SettingSp.getInstance(this);
        pwd = mSettingSp.getPassword();
        mPwEdits = new EditText[4];
        mPwEdits[0] = (EditText) findViewById(R.id.pw_edit1);
        mPwEdits[1] = (EditText) findViewById(R.id.pw_edit2);
        mPwEdits[2] = (EditText) findViewById(R.id.pw_edit3);
        mPwEdits[3] = (EditText) findViewById(R.id.pw_edit4);


        // The value is -1 when the extra is missing. With a stored password and a pwdState other
        // than 0, 1 or 2, no prompt is set and verifyPwd's switch has no matching case, so entries
        // have no effect.
        pwdState = getIntent().getIntExtra("pwdState", -1);
        // 判断是否设置过密码
        if (pwd.equals("")) {
            // 没设置过则直接设置
            mTipTv.setText(getResources().getString(R.string.set_pwd));
        } else {
            // 否则判断是设置还是修改
            if (pwdState == 0) {
                // 设置密码
                initTopTitleBar_show();
                mTipTv.setText(getResources().getString(R.string.input_pwd));
            } else if (pwdState == 1) {
                // 取消密码
                initTopTitleBar_hide();
                mTipTv.setText(getResources().getString(R.string.cancel_input_pwd));
            } else if (pwdState == 2) {
                // 修改密码
                initTopTitleBar_show();
                mTipTv.setText(getResources().getString(R.string.input_old_pwd));
            }
        }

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

    public void verifyPwd() {
        // 未输入过密码
        if (pwd.equals("")) {
            // First-time path: the first entry is kept as newPwd and the user is asked again. The
            // second entry must equal it; then the password is saved and the state is set to 1. A
            // mismatch keeps verifyState at 1, so the user repeats the confirmation, not the first
            // entry. For example, "1234" followed by "1243" shows the error and then waits for
            // "1234" again.
            String input = mPwEdits[0].getText().toString() + mPwEdits[1].getText().toString()
                    + mPwEdits[2].getText().toString() + mPwEdits[3].getText().toString();
            // 第一次输入
            if (verifyState == 0) {
                verifyState = 1;
                mExistCount = 0;
                mTipTv.setText(getResources().getString(R.string.input_one_time));
                mPwEdits[0].requestFocus();
                newPwd = input;
                for (int i = 0; i < 4; i++) {
                    mPwEdits[i].setText("");
                }
                // 再次输入
            } else if (verifyState == 1) {
                if (newPwd.equals(input)) {
                    mSettingSp.setPassword(input);
                    mSettingSp.setPasswordState(1);
                    finish();
                } else {
                    onError();
                }
            }
            // 设置过密码
        } else {
            switch (pwdState) {
                // 设置
                case 0:
                    String input = mPwEdits[0].getText().toString() + mPwEdits[1].getText().toString()
                            + mPwEdits[2].getText().toString() + mPwEdits[3].getText().toString();
                    // Setting with an existing password: the first and the second entry must both
                    // equal the stored password. The second entry saves that same value and sets
                    // the state to 1, which turns protection on.
                    if (pwd.equals(input)) {
                        // 第一次输入
                        if (verifyState == 0) {
                            verifyState = 1;
                            mExistCount = 0;
                            mTipTv.setText(getResources().getString(R.string.input_one_time));
                            mPwEdits[0].requestFocus();
                            for (int i = 0; i < 4; i++) {
                                mPwEdits[i].setText("");
                            }
                            // 再次输入
                        } else {
                            mSettingSp.setPassword(input);
                            mSettingSp.setPasswordState(1);
                            finish();
                        }
                    } else {
                        onError();
                    }
                    break;

                // 取消
                case 1:
                    String input_cancel = mPwEdits[0].getText().toString() + mPwEdits[1].getText().toString()
                            + mPwEdits[2].getText().toString() + mPwEdits[3].getText().toString();
                    // Cancelling needs one correct entry. It writes the same password back and
                    // sets the state to 0, so the password is kept but switched off.
                    if (pwd.equals(input_cancel)) {
                        mSettingSp.setPassword(input_cancel);
                        mSettingSp.setPasswordState(0);
                        finish();
                    } else {
                        onError();
                    }
                    break;

                // 修改
                case 2:
                    String input_modify = mPwEdits[0].getText().toString() + mPwEdits[1].getText().toString()
                            + mPwEdits[2].getText().toString() + mPwEdits[3].getText().toString();
                    // Changing takes three entries. At verifyState 0 the old password must match.
                    // At 1 any input is taken as the new password, replacing pwd in memory only.
                    // At 2 the input must equal that new value before it is saved. The verifyState
                    // != 1 test sends every second entry to the else-if below, even one that
                    // equals the old password. Example: old "1111", new "2222" and retyped "2222"
                    // saves "2222"; retyping "2223" shows the error and stays at step 2.
                    if (pwd.equals(input_modify) && verifyState != 1) {
                        switch (verifyState) {
                            // 经历了第1次密码输入
                            case 0:
                                verifyState = 1;
                                mExistCount = 0;
                                mTipTv.setText(R.string.input_new_pwd);
                                mPwEdits[0].requestFocus();
                                for (int i = 0; i < 4; i++) {
                                    mPwEdits[i].setText("");
                                }
                                break;
                            // 经历了第3次密码输入
                            case 2:
                                mSettingSp.setPassword(input_modify);
                                // Only the password is written here; the password state keeps its
                                // current value.
                                finish();
                                break;
                            default:
                                break;
                        }
                    } else if (verifyState == 1) {
                        // 经历了第2次密码输入，记下新密码
                        verifyState = 2;
                        mExistCount = 0;
                        pwd = input_modify;
                        mTipTv.setText(R.string.input_Retype_new_pwd);
                        mPwEdits[0].requestFocus();
                        for (int i = 0; i < 4; i++) {
                            mPwEdits[i].setText("");
                        }
                    } else {
                        onError();
                    }
                    break;
            }
        }
    }

    public void moveFource(int index) {
        mPwEdits[index].requestFocus();
        // Records which field has focus; watcher01 and watcher02 check it before their fields
        // change.
        mExistCount = index;
        mAlertTv.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on every mismatch. It resets the fields and the focus index but not verifyState, so the
     * user repeats the current step.
     */
    public void onError() {
        mAlertTv.setVisibility(View.VISIBLE);
        mAlertTv.setText(R.string.pwd_input_fail);
        mExistCount = 0;
        for (int i = 0; i < 4; i++) {
            mPwEdits[i].setText("");
        }
        mPwEdits[0].requestFocus();
    }

    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // before == 0 means a digit was inserted without replacing text. The clears done by
            // verifyPwd and onError each replace one character, so they do not move focus.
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
            // Before the second field changes, the first field is emptied when mExistCount is
            // above 1, that is, when focus had already moved past the second field.
            if (mExistCount > 1) {
                mPwEdits[0].setText("");
            }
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
            // Before the third field changes, the first field is emptied when mExistCount is 3,
            // the only value above 2 that moveFource sets.
            if (mExistCount > 2) {
                mPwEdits[0].setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher watcher03 = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (before == 0) {
                // A digit typed in the fourth field hands the whole entry to verifyPwd.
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

    /**
     * Click handler keyed by field id: clicking the first, second or third field empties that
     * field when mExistCount is above 1, 2 or 3 in turn.
     */
    public class ButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pw_edit1:
                    if (mExistCount > 1) {
                        mPwEdits[0].setText("");
                    }

                    break;
                case R.id.pw_edit2:
                    if (mExistCount > 2) {
                        mPwEdits[1].setText("");
                    }

                    break;
                case R.id.pw_edit3:
                    if (mExistCount > 3) {
                        mPwEdits[2].setText("");
                    }
                    break;

            }
        }
    }

    /**
     * The title bar is set up only when a password already exists. This version shows the
     * set-password title for setting and changing; the hide version gives an empty title for
     * cancelling.
     */
    private void initTopTitleBar_show() {
        mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
        mTopTitleBar.initTitle(getResources().getString(R.string.set_pwd));
    }

    private void initTopTitleBar_hide() {
        mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
        mTopTitleBar.initTitle("");
    }
}
