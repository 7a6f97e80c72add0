package com.fb.antiloss.ui;

import com.fb.antiloss.BaseActivity;

// SKELETON: devices helper writes it (issue 3).
public class HeadIconSet extends BaseActivity {
}
