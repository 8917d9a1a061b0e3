/*
 * Reads the connectivity service's active network once per call.
 */
package com.bp.customer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {

	/** True when the active network is a mobile network. */
	public static boolean isMobile(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives false, as does Wi-Fi or any type other than mobile.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
