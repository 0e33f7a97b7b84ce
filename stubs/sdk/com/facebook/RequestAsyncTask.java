// Stand-in for the Facebook SDK's RequestAsyncTask: sends the request to the stand-in
// FacebookServer on a background thread and hands the answer to its callback on the main thread.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
    private final Request request;

    public RequestAsyncTask(Request request) {
        this.request = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return FacebookServer.answer(request);
    }

    @Override
    protected void onPostExecute(Response response) {
        request.callback.onCompleted(response);
    }
}
