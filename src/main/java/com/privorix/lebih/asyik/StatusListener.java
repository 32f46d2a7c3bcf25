/*
 * Single-method interface, so a lambda or method reference can implement it.
 */
package com.privorix.lebih.asyik;

/**
 * Told of every state change of an item in an AudioCacheMap; fileName is the item's URL.
 */
public interface StatusListener
{
	void onStatusChanged(String fileName, CacheItem.CacheState status);
}
