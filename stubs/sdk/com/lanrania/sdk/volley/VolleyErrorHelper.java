// Stand-in for the lanrania SDK's VolleyErrorHelper: the text reported for a failed request.
package com.lanrania.sdk.volley;

public class VolleyErrorHelper {

	public static String getMessage(VolleyError error) {
		return error.getMessage();
	}
}
