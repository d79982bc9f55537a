package com.ralsator.sourateyasinmustaphalahouni;

import android.os.AsyncTask;

/**
 * Loads a track's StreamInfo off the main thread and hands it to the callback. Load failures give
 * StreamInfo.empty(), so the callback always learns the fetch is over.
 */
public abstract class InfoLoaderTask<P> extends AsyncTask<P, Void, StreamInfo> {

    private final InfoLoaderCallback callback;

    protected InfoLoaderTask(InfoLoaderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (callback != null)
            callback.onInfoLoadComplete(info);
    }
}
