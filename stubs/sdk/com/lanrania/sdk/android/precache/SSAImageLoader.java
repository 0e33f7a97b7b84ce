// Stand-in for the lanrania SDK's precache image loader: one ImageLoader for the app, its images
// kept in memory by URL.
package com.lanrania.sdk.android.precache;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanrania.sdk.volley.RequestQueue;
import com.lanrania.sdk.volley.toolbox.ImageLoader;
import com.lanrania.sdk.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class SSAImageLoader {

	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private static RequestQueue queue;
	private static ImageLoader imageLoader;

	public static ImageLoader getImageLoader(Context context) {
		if (imageLoader == null) {
			queue = Volley.newRequestQueue(context, false);
			imageLoader = new ImageLoader(queue, cache);
		}
		return imageLoader;
	}

	public static void removeCacheKey(String url) {
		cache.remove(url);
	}

	public static void cancelAll() {
		if (queue != null) {
			queue.cancelAll(imageLoader);
		}
	}
}
