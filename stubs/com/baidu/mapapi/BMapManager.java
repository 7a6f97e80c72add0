// Stand-in for Baidu's map SDK (not served by any registry). init() succeeds; the key check
// stands for Baidu's licence server, which cannot be reached here, so it always refuses.
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {
	/** The code reported for a key the licence server did not accept. */
	public static final int PERMISSION_REFUSED = 300;

	public BMapManager(Context context) {
	}

	public boolean init(final MKGeneralListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onGetPermissionState(PERMISSION_REFUSED);
			}
		});
		return true;
	}
}
