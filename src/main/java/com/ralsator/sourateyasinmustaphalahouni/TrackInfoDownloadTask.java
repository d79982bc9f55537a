package com.ralsator.sourateyasinmustaphalahouni;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A live stream's status from its server's SHOUTcast-style status page (/7.html on the stream's
 * host): "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE" inside the page's body.
 */
public class TrackInfoDownloadTask extends InfoLoaderTask<String> {

    static final int TIMEOUT_MILLIS = 10000;

    public TrackInfoDownloadTask(InfoLoaderCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            return parse(fetch(new URL(stream, "/7.html")));
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // SHOUTcast servers answer /7.html only to browser user agents.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            return Streams.readText(in);
        } finally {
            connection.disconnect();
        }
    }

    /** The page's text without tags, split on commas; the title may itself hold commas. */
    static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return StreamInfo.empty();
        StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.streamStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.streamTitle = fields[6].trim();
        return info;
    }
}
