package com.ralsator.sourateyasinmustaphalahouni;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the small text files the app keeps or fetches (playlists, caches, status pages). */
final class Streams {
    private Streams() {
    }

    /** The rest of the stream as UTF-8 text; the caller closes the stream. */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
