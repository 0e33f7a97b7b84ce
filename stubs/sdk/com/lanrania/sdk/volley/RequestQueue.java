// Stand-in for the Volley RequestQueue bundled in the lanrania SDK: each request runs on its own
// worker thread; its answer is delivered on the main thread unless it was cancelled meanwhile.
package com.lanrania.sdk.volley;

import android.os.Handler;
import android.os.Looper;

import com.lanrania.sdk.volley.toolbox.HttpStack;

import java.util.HashSet;
import java.util.Set;

public class RequestQueue {

	private final HttpStack stack;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// Touched on the main thread only.
	private final Set<Request<?>> pending = new HashSet<Request<?>>();

	public RequestQueue(HttpStack stack) {
		this.stack = stack;
	}

	public <T> Request<T> add(final Request<T> request) {
		pending.add(request);
		new Thread(() -> {
			Runnable delivery = perform(request);
			mainHandler.post(() -> {
				if (pending.remove(request)) {
					delivery.run();
				}
			});
		}).start();
		return request;
	}

	public void cancelAll(Object tag) {
		pending.removeIf(request -> request.getTag() == tag);
	}

	// Nothing to end here: a request's worker thread ends with its request, and there is no
	// dispatcher thread to stop.
	public void stop() {
	}

	private <T> Runnable perform(final Request<T> request) {
		try {
			final T response = request.parseNetworkResponse(stack.performRequest(request));
			return () -> request.deliverResponse(response);
		} catch (Exception e) {
			return () -> request.deliverError(new VolleyError(e));
		}
	}
}
