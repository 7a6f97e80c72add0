package com.fb.antiloss.ui;

import android.os.Bundle;
import android.view.View;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.adapter.RecordListViewAdapter;
import com.fb.antiloss.constantValues.Constant;
import com.fb.antiloss.entity.RecordInfo;
import com.fb.antiloss.util.ControlMediaPlay;
import com.fb.antiloss.view.SwipeListView;
import com.fb.antiloss.view.TopTitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Recording history: the files in Constant.DIR_AUTIO_RECODER, newest first. A row's revealed
 * right part deletes its file.
 */
public class RecordViewActivity extends BaseActivity {
	private TopTitleBar mTopTitleBar;
	private SwipeListView mListView;
	private RecordListViewAdapter mAdapter;
	private List<RecordInfo> mRecordList = new ArrayList<RecordInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_view);
		mTopTitleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		mTopTitleBar.initTitle(R.string.record_history);
		mTopTitleBar.initLeftBtn(View.VISIBLE, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		File[] files = new File(Constant.DIR_AUTIO_RECODER).listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(b.lastModified(), a.lastModified());
				}
			});
			for (File file : files) {
				RecordInfo info = new RecordInfo();
				info.setPath(file.getName());
				info.setDate(file.lastModified());
				info.setState(0);
				mRecordList.add(info);
			}
		}

		mListView = (SwipeListView) findViewById(R.id.listView);
		mAdapter = new RecordListViewAdapter(this, mListView.getRightViewWidth());
		mAdapter.setListData(mRecordList);
		mAdapter.setOnItemRightClickListener(new RecordListViewAdapter.IOnItemRightClickListener() {
			@Override
			public void onRightClick(View v, int position) {
				new File(Constant.DIR_AUTIO_RECODER, mRecordList.get(position).getPath()).delete();
				mRecordList.remove(position);
				mListView.hiddenRight((View) v.getParent(), mListView.getRightViewWidth());
				mAdapter.notifyDataSetChanged();
			}
		});
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ControlMediaPlay.getInstance().stopMusic();
	}
}
