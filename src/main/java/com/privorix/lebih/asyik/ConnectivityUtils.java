package com.privorix.lebih.asyik;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks, callable without a context: they ask the running application's
 * ConnectivityManager (ActivityThread.currentApplication()). Needs ACCESS_NETWORK_STATE.
 */
public class ConnectivityUtils
{
	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnected()
	{
		ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the app's cache folder, where the audio cache keeps its files, is there.
	 */
	public static boolean isStorageAvailable()
	{
		return ActivityThread.currentApplication().getCacheDir().isDirectory();
	}
}
