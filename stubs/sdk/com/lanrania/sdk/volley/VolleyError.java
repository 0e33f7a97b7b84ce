// Stand-in for the Volley error bundled in the lanrania SDK: wraps what made a request fail.
package com.lanrania.sdk.volley;

public class VolleyError extends Exception {

	public VolleyError(Throwable cause) {
		super(cause);
	}
}
