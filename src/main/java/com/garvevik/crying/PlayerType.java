package com.garvevik.crying;

/**
 * How the audio is played: streamed from its address, or from a downloaded file.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
