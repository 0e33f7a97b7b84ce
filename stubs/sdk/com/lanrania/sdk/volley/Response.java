// Stand-in for the Volley Response callbacks bundled in the lanrania SDK.
package com.lanrania.sdk.volley;

public class Response {

	public interface Listener<T> {
		void onResponse(T response);
	}

	public interface ErrorListener {
		void onErrorResponse(VolleyError error);
	}
}
