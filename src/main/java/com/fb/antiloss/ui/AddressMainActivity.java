package com.fb.antiloss.ui;

import com.fb.antiloss.BaseActivity;

// SKELETON: camera/me helper writes it (issue 5).
public class AddressMainActivity extends BaseActivity {
}
