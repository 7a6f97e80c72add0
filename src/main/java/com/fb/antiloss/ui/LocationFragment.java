package com.fb.antiloss.ui;

import android.support.v4.app.Fragment;

// SKELETON: written with issue 6.
public class LocationFragment extends Fragment {
}
