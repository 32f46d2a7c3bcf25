/*
 * Stores itself in a static field when the process starts; the field is null until onCreate has
 * run.
 */
package com.privorix.lebih.asyik;

import android.app.Application;

/**
 * The app. It keeps itself for the helpers that are called without a context (ConnectivityUtils,
 * AudioCacheMap.getDirectory).
 */
public class AudioApplication extends Application
{
	static Application instance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}
}
