package com.garvevik.crying;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: to be written. */
public class AudioService extends Service {
    public int playbackMode;

    static void playlistLoaded(Playlist playlist) { }
    static void playlistExpanded(Playlist playlist) { }
    static boolean isPlayingTrack(Playlist playlist, int index) { return false; }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setAutoPlay(boolean autoPlay) { }
    public String getPlayAction() { return ""; }
    public String getPauseAction() { return ""; }
    public String getStopAction() { return ""; }
    public String getPrevAction() { return ""; }
    public String getNextAction() { return ""; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean hasTrack() { return false; }
    public String getTrackTitle() { return null; }
    public AudioItem getCurrentItem() { return null; }
    public int getCurrentIndex() { return -1; }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return 0; }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void clearQueue() { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
