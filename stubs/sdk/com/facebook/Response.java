// Stand-in for the Facebook SDK's Response: a Graph request's answer, either JSON or an error.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(final JSONObject result, FacebookRequestError error) {
        this.error = error;
        this.graphObject = result == null ? null : new GraphObject() {
            @Override
            public JSONObject getInnerJSONObject() {
                return result;
            }
        };
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final GraphObject getGraphObject() {
        return graphObject;
    }
}
