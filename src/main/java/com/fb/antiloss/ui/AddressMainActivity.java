/*
 * Loads the region file once in onCreate into three parallel lists, then lets the user drill down
 * through three ListViews. A province tap fills the city list and empties the area list. A city
 * tap fills the area list for the chosen province. An area tap builds the result from the
 * remembered province and city positions, then closes the screen. The lists share indexes:
 * mCities.get(p) and mAreas.get(p) belong to mProvinces.get(p).
 */
package com.fb.antiloss.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.R;
import com.fb.antiloss.view.TopTitleBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a province, then a city, then an area from assets/region.txt, whose lines read
 * "province city area area ...". The area pick answers RESULT_OK with "address" (the three names
 * joined by spaces) and "provinceindex", "cityindex", "areaindex".
 */
public class AddressMainActivity extends BaseActivity {
	private final List<String> mProvinces = new ArrayList<String>();
	private final List<List<String>> mCities = new ArrayList<List<String>>();
	private final List<List<List<String>>> mAreas = new ArrayList<List<List<String>>>();
	private ListView mCityList, mAreaList;
	/**
	 * Positions last tapped in the province and city lists. Both start at 0, and the area handler
	 * reads them as they stand.
	 */
	private int mProvinceIndex, mCityIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		TopTitleBar titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.initTitle("选择地址");
		titleBar.initLeftBtn(View.VISIBLE, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		readRegions();

		ListView provinceList = (ListView) findViewById(R.id.id_province);
		mCityList = (ListView) findViewById(R.id.id_city);
		mAreaList = (ListView) findViewById(R.id.id_district);
		show(provinceList, mProvinces);
		provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mProvinceIndex = position;
				show(mCityList, mCities.get(position));
				// Emptying the area list stops an area left over from the previous province from
				// being picked under the new one.
				show(mAreaList, new ArrayList<String>());
			}
		});
		mCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCityIndex = position;
				show(mAreaList, mAreas.get(mProvinceIndex).get(position));
			}
		});
		mAreaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("address", mProvinces.get(mProvinceIndex) + " " + mCities.get(mProvinceIndex).get(mCityIndex)
						+ " " + mAreas.get(mProvinceIndex).get(mCityIndex).get(position));
				data.putExtra("provinceindex", mProvinceIndex);
				data.putExtra("cityindex", mCityIndex);
				data.putExtra("areaindex", position);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private void show(ListView list, List<String> names) {
		// Single choice mode with the activated row layout keeps the tapped row highlighted.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, names));
	}

	private void readRegions() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("region.txt"), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Splits on any run of whitespace after trimming. The line "A B C D" gives
					// province A, city B and areas [C, D]. Blank lines and lines with fewer than
					// three names are skipped.
					String[] names = line.trim().split("\\s+");
					if (names.length < 3) {
						continue;
					}
					// When a province appears again on a later line, its existing index is reused,
					// so its cities are appended in file order.
					int province = mProvinces.indexOf(names[0]);
					if (province < 0) {
						province = mProvinces.size();
						mProvinces.add(names[0]);
						mCities.add(new ArrayList<String>());
						mAreas.add(new ArrayList<List<String>>());
					}
					mCities.get(province).add(names[1]);
					mAreas.get(province).add(Arrays.asList(names).subList(2, names.length));
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// If reading fails, the lists keep the lines read before the failure, possibly none,
			// and the screen still opens.
			Log.e("AddressMainActivity", "cannot read region.txt", e);
		}
	}
}
