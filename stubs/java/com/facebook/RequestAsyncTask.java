// Stand-in for Facebook SDK 3's RequestAsyncTask: runs a Request off the main thread and calls its
// callback on the main thread.
package com.facebook;

import android.os.AsyncTask;

import com.facebook.model.GraphUser;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
    private final Request request;

    RequestAsyncTask(Request request) {
        this.request = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return request.execute();
    }

    @Override
    protected void onPostExecute(Response response) {
        request.callback.onCompleted((GraphUser) response.getGraphObject(), response);
    }
}
