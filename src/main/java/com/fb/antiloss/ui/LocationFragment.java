/*
 * Shows one of two swipe lists from SQLiteDataController and switches between them with two
 * buttons. showList is the only place that loads data. It marks the chosen button, reads all
 * records, and installs a new adapter whose right-click deletes a record by id and calls showList
 * again. onResume repeats the last choice, so the list picks up changes made while the tab was
 * hidden.
 */
package com.fb.antiloss.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fb.antiloss.R;
import com.fb.antiloss.adapter.SwipeLocationAdapter;
import com.fb.antiloss.adapter.SwipeLostAdapter;
import com.fb.antiloss.database.SQLiteDataController;
import com.fb.antiloss.entity.Location;
import com.fb.antiloss.entity.Lost;
import com.fb.antiloss.view.SwipeListView;
import com.fb.antiloss.view.TopTitleBar;

import java.util.List;

/**
 * Locations tab: the location records or the lost history, newest first, one list at a time. A
 * row's revealed right part deletes that record. No map is drawn.
 */
public class LocationFragment extends Fragment {
	private View mRootView;
	private SwipeListView mListView;
	private View mLocationBtn;
	private View mLostBtn;
	/**
	 * Which list is showing. It survives onResume, so returning to the tab does not switch back to
	 * locations.
	 */
	private boolean mShowLost = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.location_map_layout, container, false);
		TopTitleBar topTitleBar = (TopTitleBar) mRootView.findViewById(R.id.top_title_bar);
		topTitleBar.initTitle(R.string.tab_location);
		topTitleBar.initLeftBtn(View.GONE, null, null);
		mListView = (SwipeListView) mRootView.findViewById(R.id.list);
		mLocationBtn = mRootView.findViewById(R.id.location_history_btn);
		mLostBtn = mRootView.findViewById(R.id.lost_history_btn);
		mLocationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList(false);
			}
		});
		mLostBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList(true);
			}
		});
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		showList(mShowLost);
	}

	/**
	 * Reloads the chosen list from the database.
	 */
	private void showList(boolean lost) {
		mShowLost = lost;
		mLocationBtn.setSelected(!lost);
		mLostBtn.setSelected(lost);
		if (lost) {
			final List<Lost> losts = SQLiteDataController.getAllLostRecord();
			// The adapter gets the list's right view width to size the revealed part of each row.
			mListView.setAdapter(new SwipeLostAdapter(getActivity(), losts, mListView.getRightViewWidth(),
					new SwipeLostAdapter.IOnItemRightClickListener() {
						@Override
						public void onRightClick(View v, int position) {
							// losts is the list this adapter shows, so position points at the same
							// record. Reloading after the delete keeps positions in step with the
							// database.
							SQLiteDataController.deleteLostRecord(losts.get(position).getId());
							showList(true);
						}
					}));
		} else {
			final List<Location> locations = SQLiteDataController.getAllLocationRecord();
			mListView.setAdapter(new SwipeLocationAdapter(getActivity(), locations, mListView.getRightViewWidth(),
					new SwipeLocationAdapter.IOnItemRightClickListener() {
						@Override
						public void onRightClick(View v, int position) {
							SQLiteDataController.deleteLocationRecord(locations.get(position).getId());
							showList(false);
						}
					}));
		}
	}
}
