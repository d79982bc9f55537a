package com.ralsator.sourateyasinmustaphalahouni;

/**
 * How an episode is played: streamed, or downloaded to the cache first. The names are stored under
 * the DEFAULT_PLAY_MODE preference, whose entry values must equal them.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
