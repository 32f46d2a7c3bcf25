/*
 * Lets bound clients in the same process reach the service through serviceRef.get(), which they
 * must check for null before use.
 */
package com.privorix.lebih.asyik;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a client may
 * find the reference cleared.
 */
public class ServiceBinder<S extends Service> extends Binder
{
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
