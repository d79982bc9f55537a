package com.ralsator.sourateyasinmustaphalahouni;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Info for a remote track from the ICY headers a stream server sends when asked with
 * "Icy-MetaData: 1" (icy-name, icy-br). A plain file server sends none, which gives
 * StreamInfo.empty(). Only the headers are read, never the audio.
 */
public class StreamInfoTask extends InfoLoaderTask<String> {

    public StreamInfoTask(InfoLoaderCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TrackInfoDownloadTask.TIMEOUT_MILLIS);
            connection.setReadTimeout(TrackInfoDownloadTask.TIMEOUT_MILLIS);
            connection.setRequestProperty("Icy-MetaData", "1");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return StreamInfo.empty();
            String name = connection.getHeaderField("icy-name");
            String bitrate = connection.getHeaderField("icy-br");
            if (name == null && bitrate == null)
                return StreamInfo.empty();
            StreamInfo info = new StreamInfo();
            info.streamStatus = 1;
            info.streamTitle = name != null ? name : "";
            if (bitrate != null)
                info.bitrate = Integer.parseInt(bitrate.split(",")[0].trim());
            return info;
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
