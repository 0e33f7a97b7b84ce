// Stand-in for the Volley ImageLoader bundled in the lanrania SDK: answers from the memory cache
// at once, else answers at once with no bitmap, then fetches the URL, decodes it with
// BitmapFactory and caches it by URL.
package com.lanrania.sdk.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanrania.sdk.volley.Request;
import com.lanrania.sdk.volley.RequestQueue;
import com.lanrania.sdk.volley.Response;

import java.io.IOException;
import java.util.Map;

public class ImageLoader {

	private final RequestQueue queue;
	private final Map<String, Bitmap> cache;

	public ImageLoader(RequestQueue queue, Map<String, Bitmap> cache) {
		this.queue = queue;
		this.cache = cache;
	}

	public void get(final String url, final ImageListener listener) {
		Bitmap cached = cache.get(url);
		if (cached != null) {
			listener.onResponse(new ImageContainer(cached), true);
			return;
		}
		listener.onResponse(new ImageContainer(null), true);
		Request<Bitmap> request = new Request<Bitmap>(url, listener) {
			@Override
			protected Bitmap parseNetworkResponse(byte[] data) throws IOException {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) {
					throw new IOException("Not an image: " + url);
				}
				return bitmap;
			}

			@Override
			protected void deliverResponse(Bitmap bitmap) {
				cache.put(url, bitmap);
				listener.onResponse(new ImageContainer(bitmap), false);
			}
		};
		request.setTag(this);
		queue.add(request);
	}

	public static class ImageContainer {

		private final Bitmap bitmap;

		private ImageContainer(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}

	public interface ImageListener extends Response.ErrorListener {
		void onResponse(ImageContainer response, boolean isImmediate);
	}
}
