/*
 * Checks connectivity through ConnectivityManager; a missing service or no active network both
 * count as offline.
 */
package com.dx.xtol.uc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class APNUtil {
	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (null == cm ? null : cm.getActiveNetworkInfo());
		return info != null && info.isConnected();
	}
}
