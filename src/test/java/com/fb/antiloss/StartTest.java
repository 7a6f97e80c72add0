/*
 * Starts the app through AppHarness under Robolectric and checks the first screen: all five tab
 * buttons exist, the device tab is checked, the content frame holds a DeviceFragment, and
 * BluetoothConstant.mBleService holds the same service the harness bound.
 */
package com.fb.antiloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.fb.antiloss.ble.BluetoothConstant;
import com.fb.antiloss.ui.DeviceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsFiveTabsWithTheDeviceTabAndBindsTheService() {
		AppHarness h = AppHarness.start();
		int[] tabs = { R.id.main_tab_device, R.id.main_tab_photograph, R.id.main_tab_location, R.id.main_tab_setting,
				R.id.main_tab_introduce };
		for (int tab : tabs) {
			assertNotNull(h.activity.findViewById(tab));
		}
		// The cast fails with ClassCastException, not an assertion error, if the device tab view
		// is not a RadioButton.
		assertTrue(((RadioButton) h.activity.findViewById(R.id.main_tab_device)).isChecked());
		assertTrue(h.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof DeviceFragment);
		assertEquals(h.service, BluetoothConstant.mBleService);
	}
}
