/*
 * Reports whether the device has a connected active network, as the system connectivity service
 * sees it.
 */
package com.eldanor.seriea2015;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetwork {

	/**
	 * True when the device's active network is connected.
	 */
	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, which counts as no
		// connection.
		return info != null && info.isConnected();
	}
}
