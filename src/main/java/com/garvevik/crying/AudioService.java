package com.garvevik.crying;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the playlist that it is given with MediaPlayer, one sound after the other as the repeat
 * mode says, and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    private static final String EXTRA_TRACK_INDEX = "com.garvevik.crying.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.garvevik.crying.extra.PLAYER_TYPE";

    /**
     * The running services, for the static methods; the playlist manager calls them from its
     * worker thread.
     */
    private static final List<AudioService> sServices = new ArrayList<>();

    public int playbackMode;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager mBroadcastManager;
    private Playlist mPlaylist;
    private boolean mAutoPlay;
    private MediaPlayer mPlayer;
    private State mState = State.STOPPED;
    private int mPlayerType;
    /** Whether the loaded track plays from the network, not from a file. */
    private boolean mStreaming;
    /** The app's audio cache, bound while the service runs. */
    private AudioCacheApi mAudioCache;

    /**
     * The play that waits for its playlist to be loaded; null when none waits.
     */
    private String mPendingPlaylistId;
    private int mPendingIndex = -1;
    /** The load that the waiting play sent, kept to be sent once more after an expand. */
    private PendingIntent mPendingLoadIntent;

    private final ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAudioCache = (AudioCacheApi) ((ServiceBinder) service).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAudioCache = null;
        }
    };

    // tells the screens the position once a second while playing
    private final Runnable mPositionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                Intent intent = broadcast("com.garvevik.crying.broadcast.POSITION_CHANGED");
                intent.putExtra("com.garvevik.crying.extra.SEEK_POSITION", getCurrentPosition());
                mBroadcastManager.sendBroadcast(intent);
                mHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Hands a loaded playlist to the services whose pending play waits for it.
     */
    static void playlistLoaded(Playlist playlist) {
        tellServices(playlist, true);
    }

    /**
     * A pending play that waits for the expanded playlist sends its load again: the manager
     * handles it after the expand's save, and playlistLoaded then plays the track.
     */
    static void playlistExpanded(Playlist playlist) {
        tellServices(playlist, false);
    }

    private static void tellServices(final Playlist playlist, final boolean loaded) {
        synchronized (sServices) {
            for (final AudioService service : sServices) {
                service.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded) {
                            service.takeLoadedPlaylist(playlist);
                        }
                        else {
                            service.reloadPendingPlaylist(playlist);
                        }
                    }
                });
            }
        }
    }

    /**
     * Whether a running service holds a playlist matching this one and is playing its track at
     * that index.
     */
    static boolean isPlayingTrack(Playlist playlist, int index) {
        synchronized (sServices) {
            for (AudioService service : sServices) {
                if (service.mPlaylist != null && service.mPlaylist.matches(playlist) &&
                        service.isPlaying() && service.getCurrentIndex() == index) {
                    return true;
                }
            }
        }
        return false;
    }

    protected String getActionPrefix() {
        return "com.garvevik.crying.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPrevAction() {
        return getActionPrefix() + "PREV";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public Playlist getPlaylist() {
        return mPlaylist;
    }

    /**
     * Takes the playlist without stopping what plays; with autoplay on, its current track starts.
     */
    public void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
        if (mAutoPlay) {
            play();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public boolean isPlaying() {
        return mState == State.PLAYING;
    }

    public boolean isPaused() {
        return mState == State.PAUSED;
    }

    public boolean isStopped() {
        return mState == State.STOPPED;
    }

    public boolean isStreaming() {
        return hasTrack() && mStreaming;
    }

    /**
     * Whether a track is loaded: playing or paused.
     */
    public boolean hasTrack() {
        return mState == State.PLAYING || mState == State.PAUSED;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return mPlaylist != null ? mPlaylist.currentItem() : null;
    }

    public int getCurrentIndex() {
        return mPlaylist != null ? mPlaylist.currentIndex() : -1;
    }

    /**
     * The position in ms of the loaded track, -1 with none.
     */
    public int getCurrentPosition() {
        return hasTrack() ? mPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? mPlayer.getDuration() : 0;
    }

    /**
     * The repeat mode is the playlist's, as Playlist.advance follows it.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return mPlaylist != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return mPlaylist != null ? mPlaylist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Drops the play that waits for a playlist load.
     */
    public void clearQueue() {
        mPendingPlaylistId = null;
        mPendingIndex = -1;
        mPendingLoadIntent = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        synchronized (sServices) {
            sServices.add(this);
        }
        bindService(new Intent("com.garvevik.crying.AudioCache.action.START", null, this,
                AudioCacheService.class), mCacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        synchronized (sServices) {
            sServices.remove(this);
        }
        stop();
        mHandler.removeCallbacksAndMessages(null);
        unbindService(mCacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            mPlayerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, mPlayerType);
            String playlistId = intent.getStringExtra("com.garvevik.crying.extra.PLAYLIST_ID");
            if (playlistId != null && (mPlaylist == null || !playlistId.equals(mPlaylist.playlistId))) {
                // the playlist is loaded first; playlistLoaded then plays the track
                mPendingPlaylistId = playlistId;
                mPendingIndex = index;
                mPendingLoadIntent =
                        intent.getParcelableExtra("com.garvevik.crying.extra.PLAYLIST_LOAD_INTENT");
                sendLoad(mPendingLoadIntent);
            }
            else if (isPaused() && index == getCurrentIndex()) {
                mPlayer.start();
                setState(State.PLAYING);
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            if (isPlaying()) {
                mPlayer.pause();
                setState(State.PAUSED);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPrevAction().equals(action)) {
            if (mPlaylist != null && mPlaylist.previous()) {
                play();
            }
        }
        else if (getNextAction().equals(action)) {
            if (mPlaylist != null && mPlaylist.advance(Playlist.Advance.MANUAL)) {
                play();
            }
        }
        return START_NOT_STICKY;
    }

    private void sendLoad(PendingIntent loadIntent) {
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearQueue();
        }
    }

    /**
     * Sends the waiting play's load once more, so a load that found no saved playlist does not
     * leave the play waiting for ever.
     */
    private void reloadPendingPlaylist(Playlist playlist) {
        if (mPendingLoadIntent != null && mPendingPlaylistId.equals(playlist.playlistId)) {
            PendingIntent loadIntent = mPendingLoadIntent;
            mPendingLoadIntent = null;
            sendLoad(loadIntent);
        }
    }

    private void takeLoadedPlaylist(Playlist playlist) {
        if (mPendingPlaylistId != null && mPendingPlaylistId.equals(playlist.playlistId)) {
            int index = mPendingIndex;
            clearQueue();
            setPlaylist(playlist);
            play(index);
        }
    }

    /**
     * Plays the track at that index, or the current one if the index is not valid.
     */
    private void play(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        play();
    }

    /**
     * Plays the playlist's current track from its start: an asset (in the playlist's folder),
     * or a file or address.
     */
    private void play() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        release();
        boolean cached = item.isDownloadable() && mAudioCache != null && mAudioCache.isCached(item.uri);
        mStreaming = item.isDownloadable() && !cached;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if (mPlaylist.folder != null && mPlaylist.folder.length() > 0) {
                    path = mPlaylist.folder + "/" + path;
                }
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else {
                // a web sound that the cache holds plays from its downloaded file
                mPlayer.setDataSource(cached ? mAudioCache.getItemPath(item.uri) : item.uri);
            }
            mPlayer.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        setState(State.PREPARING);
        mBroadcastManager.sendBroadcast(broadcast("com.garvevik.crying.broadcast.TRACK_CHANGED"));
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        setState(State.PLAYING);
    }

    /**
     * At a track's end the repeat mode decides: the same track again, the next one, or stop.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (mPlaylist.advance(Playlist.Advance.AUTO)) {
            play();
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Stops and tells the screens that the current track could not be played.
     */
    private void fail() {
        stop();
        Intent intent = broadcast("com.garvevik.crying.broadcast.ERROR");
        intent.putExtra("com.garvevik.crying.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, getTrackTitle()));
        mBroadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        if (mPlayer != null) {
            release();
            setState(State.STOPPED);
        }
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void setState(State state) {
        mState = state;
        Intent intent = broadcast("com.garvevik.crying.broadcast.STATE_CHANGED");
        intent.putExtra("com.garvevik.crying.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, mPlayerType);
        mBroadcastManager.sendBroadcast(intent);
        if (state == State.PLAYING) {
            mHandler.removeCallbacks(mPositionUpdater);
            mHandler.post(mPositionUpdater);
        }
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
