package com.garvevik.crying;

/**
 * The audio service that the soundboard screen binds, with its own action names.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        return "com.garvevik.crying.soundboard.action.";
    }
}
