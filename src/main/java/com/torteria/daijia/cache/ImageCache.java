/*
 * Holds bitmaps by URL through soft references, so the collector may clear one and get then
 * returns null though the key stays; every method locks the class.
 */
package com.torteria.daijia.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache{
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	
	public static final synchronized void add(String url, Bitmap bitmap) {
		cache.put(url, new SoftReference<Bitmap>(bitmap));
	}
	
	public static final synchronized Bitmap get(String url) {
		SoftReference<Bitmap> sr = cache.get(url);
		return sr != null ? sr.get() : null;
	}
	
	public static final synchronized void delete(String url) {
		Bitmap bitmap = get(url);
		if (bitmap != null) {
			// A recycled bitmap can no longer be drawn by anyone still holding it.
			bitmap.recycle();
		}
		cache.remove(url);
	}
	
	public static final synchronized void clear() {
		cache.clear();
	}
}
