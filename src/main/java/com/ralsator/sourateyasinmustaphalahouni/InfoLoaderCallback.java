package com.ralsator.sourateyasinmustaphalahouni;

/** Told on the main thread when an InfoLoaderTask has finished; not told when it is cancelled. */
public interface InfoLoaderCallback {
    void onInfoLoadComplete(StreamInfo info);
}
