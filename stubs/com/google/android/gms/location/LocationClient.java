// Stand-in for Google Play services' location client: connect() connects and calls onConnected;
// getLastLocation() is Android's last known location.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private boolean mConnected;

	/**
	 * failedListener is dropped, so onConnectionFailed never fires.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
	}

	@Override
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	@Override
	public void disconnect() {
		mConnected = false;
		// Play services skips this call on a requested disconnect.
		mCallbacks.onDisconnected();
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	public Location getLastLocation() {
		return com.baidu.location.LocationClient.lastKnownLocation(mContext);
	}
}
