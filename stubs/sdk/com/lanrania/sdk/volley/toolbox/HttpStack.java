// Stand-in for the Volley HttpStack bundled in the lanrania SDK: fetches a request's body.
package com.lanrania.sdk.volley.toolbox;

import com.lanrania.sdk.volley.Request;

import java.io.IOException;

public interface HttpStack {
	byte[] performRequest(Request<?> request) throws IOException;
}
