// Stand-in for the Facebook SDK's FacebookRequestError: the error a Graph request answered.
package com.facebook;

import java.util.Collections;

import org.json.JSONObject;

public final class FacebookRequestError {
    private final JSONObject requestResult;

    FacebookRequestError(String message) {
        requestResult = new JSONObject(Collections.singletonMap("error",
                Collections.singletonMap("message", message)));
    }

    public JSONObject getRequestResult() {
        return requestResult;
    }
}
