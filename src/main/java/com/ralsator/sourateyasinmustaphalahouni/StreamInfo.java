package com.ralsator.sourateyasinmustaphalahouni;

/** What is known of a track beyond its playlist entry: a live stream's status, or its tags. */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    /** 0 while the stream is down, 1 while it is up. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;
    String streamTitle = "";

    /** Stands for "nothing found"; callers compare it by reference. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing on a stream, or a file's title tag; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
