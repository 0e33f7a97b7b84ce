// Stand-in for the Volley Request bundled in the lanrania SDK: a GET of a URL whose answer is
// parsed on the worker thread and delivered on the main thread.
package com.lanrania.sdk.volley;

public abstract class Request<T> {

	public interface Method {
		int GET = 0;
	}

	private final String url;
	private final Response.ErrorListener errorListener;
	private Object tag;

	protected Request(String url, Response.ErrorListener errorListener) {
		this.url = url;
		this.errorListener = errorListener;
	}

	public String getUrl() {
		return url;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	protected abstract T parseNetworkResponse(byte[] data) throws Exception;

	protected abstract void deliverResponse(T response);

	protected void deliverError(VolleyError error) {
		if (errorListener != null) {
			errorListener.onErrorResponse(error);
		}
	}
}
