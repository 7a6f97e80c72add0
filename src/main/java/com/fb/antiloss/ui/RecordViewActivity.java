package com.fb.antiloss.ui;

import com.fb.antiloss.BaseActivity;

// SKELETON: settings helper writes it (issue 4).
public class RecordViewActivity extends BaseActivity {
}
