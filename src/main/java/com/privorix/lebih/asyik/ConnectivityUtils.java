/*
 * Static checks that reach system services through AudioApplication.instance instead of a passed
 * Context, so they only work once that instance is set.
 */
package com.privorix.lebih.asyik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks, callable without a context: they ask the running application's
 * ConnectivityManager (AudioApplication). Needs ACCESS_NETWORK_STATE.
 */
public class ConnectivityUtils
{
	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnected()
	{
		ConnectivityManager manager = (ConnectivityManager) AudioApplication.instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, and that case reads
		// as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * True when the app's cache folder, where the audio cache keeps its files, is there.
	 */
	public static boolean isStorageAvailable()
	{
		return AudioApplication.instance.getCacheDir().isDirectory();
	}
}
