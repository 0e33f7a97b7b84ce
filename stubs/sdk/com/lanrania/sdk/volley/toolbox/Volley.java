// Stand-in for the Volley factory bundled in the lanrania SDK: a new RequestQueue whose requests
// are HTTP GETs through HttpURLConnection unless a stack is given. The boolean flag has no effect
// here.
package com.lanrania.sdk.volley.toolbox;

import android.content.Context;

import com.lanrania.sdk.volley.Request;
import com.lanrania.sdk.volley.RequestQueue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Volley {

	public static RequestQueue newRequestQueue(Context context, boolean flag) {
		return newRequestQueue(context, null, flag);
	}

	public static RequestQueue newRequestQueue(Context context, HttpStack stack, boolean flag) {
		return new RequestQueue(stack != null ? stack : Volley::get);
	}

	private static byte[] get(Request<?> request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " for " + request.getUrl());
			}
			try (InputStream in = connection.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			connection.disconnect();
		}
	}
}
