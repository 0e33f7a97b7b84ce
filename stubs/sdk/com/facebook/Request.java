// Stand-in for the Facebook SDK's Request: a Graph request for the stand-in FacebookServer.
package com.facebook;

import android.os.Bundle;

public class Request {
    final Session session;
    final String graphPath;
    final Bundle parameters;
    final HttpMethod httpMethod;
    final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }
}
