package com.ralsator.sourateyasinmustaphalahouni;

import android.content.Context;

/**
 * One entry of the download cache (AudioCacheMap), kept per item URL: its state, whether its
 * file is downloaded, the file's name in the cache directory and the saved play position.
 */
public class CacheItem {

    /** What the cache knows of an item; the episode screen shows the label. */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file belongs to the cache. */
    public boolean downloaded;
    /**
     * The file's name in the cache directory, "" before a download is asked for;
     * AudioCacheService.getCachedFilePath makes it a path.
     */
    public String filePath = "";
    /** The saved play position in milliseconds. */
    public int progress;

    /** A fresh entry for an item the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
