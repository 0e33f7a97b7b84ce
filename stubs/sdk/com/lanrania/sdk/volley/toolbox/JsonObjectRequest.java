// Stand-in for the Volley JsonObjectRequest bundled in the lanrania SDK: a GET whose body is
// parsed as a JSON object. Method has only GET, and no request body is sent.
package com.lanrania.sdk.volley.toolbox;

import com.lanrania.sdk.volley.Request;
import com.lanrania.sdk.volley.Response;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class JsonObjectRequest extends Request<JSONObject> {

	private final Response.Listener<JSONObject> listener;

	public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(url, errorListener);
		this.listener = listener;
	}

	@Override
	protected JSONObject parseNetworkResponse(byte[] data) throws Exception {
		return new JSONObject(new String(data, StandardCharsets.UTF_8));
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
