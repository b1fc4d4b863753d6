/*
 * Runs a soundboard screen that shows a list of sound tracks, plays them through a bound audio
 * service and lets the user set a track as ringtone, notification or alarm sound. onCreate builds
 * the playlist from resource arrays, or asks the playlist manager service to load a saved one and
 * picks up the result in a broadcast receiver. onStart binds the audio and cache services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so the bound
 * service fields are only dependable between those two calls. The activity and the service share
 * one playlist object when the service's playlist matches the shown one. Setting a sound first
 * passes a write-settings check, then a storage permission request, with the pending request kept
 * in two fields until a callback ends the flow.
 */
package com.garvevik.crying;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio74468 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Returned as the analytics activity type and lower-cased by getEventName, which gives
     * "soundboard_event".
     */
    private static final String EVENT_ACTIVITY_TYPE = "Soundboard";

    private static boolean mInitialFlag = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker mParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Position of this class in the activity_000_classes resource array, found once in onCreate;
     * it stays -1 when no entry matches, and is passed to ActivityNames.getActivityName for the
     * fallback share text.
     */
    int mActivityIndex = -1;

    /**
     * The three receivers are non-null only between onStart and onStop; the null checks there keep
     * them from being registered twice.
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private AudioServiceReceiver mAudioServiceReceiver;

    private LocalBroadcastManager mBroadcastManager;
    private AudioCacheApi mAudioCacheApi;
    /**
     * Created anew each time the cache service connects and cancelled in onStop, so background
     * reconciliation does not outlive the visible activity.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * The playlist shown in the list; it is replaced by a resource-built, loaded or expanded
     * playlist, or by the service's own instance when the two match.
     */
    private Playlist mPlaylist;

    /**
     * Auto-play request: mAutoPlayTrack comes from the "AutoPlayTrack" intent extra, -1 meaning
     * none, and takes precedence over mAutoPlayPending, which plays track 0; whichever of the
     * service connection or updatePlaylistView first has both a playlist and a service consumes
     * them.
     */
    private boolean mAutoPlayPending;
    private int mAutoPlayTrack = -1;

    private AudioService mAudioService;
    /**
     * mServiceBound turns true only in onServiceConnected, while mServiceBindRequested turns true
     * as soon as bindService is called; onStart and playTrack check both so the service is bound
     * once, and onStop unbinds if either is set.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBindRequested = false;

    private AudioCacheService mAudioCacheService;
    private boolean mCacheBound;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread;
     * showTrackInfo and the info dialog code use it to move work there.
     */
    private final Handler mHandler = new Handler();
    private SeekBar mSeekBar;
    private TextView mTimeCurrentView;
    private TextView mTitleView;

    /**
     * Flipped on each run of the blink runner; it holds the visibility the next run applies.
     */
    private boolean mBlinkVisible = false;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean mShareActionVisible = false;
    /**
     * Whether the options menu keeps the refresh item; set when a saved playlist exists and kept
     * across recreation in the instance state.
     */
    private boolean mNeedRefreshAction;
    /**
     * Result of Playlist.hasSavedPlaylist; onStop saves the playlist and onRestart reloads or
     * re-expands it only when this is true.
     */
    private boolean mPlaylistExpandable;
    /**
     * A progress request made before the refresh menu item existed; startProgress sets it when
     * there is no item yet, onCreateOptionsMenu replays it, and stopProgress clears it.
     */
    private boolean mProgressWhenReady;
    /**
     * Menu item whose action view is expanded to show progress while the playlist expands; null
     * when the menu is not built or the item was removed.
     */
    private MenuItem mRefreshMenuItem;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Set when the system asks to retain state for a configuration change and reset in onPause;
     * onDestroy and onUserLeaveHint do not stop playback while it is true.
     */
    private boolean mRetainingInstance;
    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a rotation apart
     * from leaving the screen, and it stays -1 if no display was found.
     */
    private int mStartRotation = -1;

    /**
     * The track info layout inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * Last text given to setStatusText, saved in the instance state so it is shown again after
     * recreation.
     */
    private String mStatusText;
    /**
     * One toast reused for repeat-mode messages, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast mToast = null;
    /**
     * Track info dialog contents: filled by applyTrackInfo, shown by onPrepareDialog and saved to
     * and restored from the instance state; applyTrackInfo always blanks artist, album and year,
     * so those rows show only restored values.
     */
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while a fetch is running and saved so a
     * recreated activity fetches again.
     */
    AudioItem mTrackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoTask mInfoTask;
    /**
     * Address compared by isNewHtml; an equal live uri skips the remote fetch. Declared volatile
     * so a write made on another thread is seen by the main thread.
     */
    volatile String mLastBad7Html;
    /**
     * True while the track info dialog is showing; the dialog's OK and cancel listeners clear it,
     * and onCreate restores it.
     */
    boolean mShowingTrackInfo;
    private int mToolbarColor;

    private int mSavedX = -536870913;
    private int mSavedY = -536870913;

    /**
     * Flags that decide both whether onTrackContextMenu adds an entry and whether
     * onContextItemSelected acts on it; share starts disabled.
     */
    private boolean mRingtoneMenuEnabled = true;
    private boolean mNotificationMenuEnabled = true;
    private boolean mAlarmMenuEnabled = true;
    private boolean mShareMenuEnabled = false;

    /**
     * The sound request waiting on a permission: type 1, 2 or 3 for ringtone, notification or
     * alarm, and the track offset; -1 in both means nothing pending, and every callback of the
     * permission flow resets them.
     */
    private int mPendingRequestType = -1;
    private int mPendingTrackIndex = -1;

    /**
     * Runs when the audio service binds: it hands the shown playlist to a service that has none,
     * or adopts the service's playlist when the two match so both sides and the adapter share one
     * object, then serves any pending auto-play.
     */
    private ServiceConnection mAudioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through its service field; the cast requires the
            // bound service to be an AudioService.
            mAudioService = (AudioService) binder.service.get();
            mServiceBound = true;

            // While the playlist is still loading mPlaylist is null and nothing happens here; the
            // playlist receiver later hands the loaded playlist over.
            if (mPlaylist != null && mAudioService != null) {
                Playlist servicePlaylist = mAudioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playbackMode = 1;
                    mAudioService.setAutoPlay(false);
                }
                else {
                    // A service holding a different, non-matching playlist keeps it; the activity
                    // then goes on showing its own copy.
                    if (mPlaylist.matches(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        mAudioService.playbackMode = 1;
                        mAudioService.setAutoPlay(false);
                        TrackListAdapter adapter =
                                (TrackListAdapter)mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track index wins over the generic pending flag, and both are cleared
                // once played so the request fires once.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                }
                else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mAudioService keeps its last value.
            mServiceBound = false;
        }
    };

    /**
     * Runs when the cache service binds: it points the service at the general cache file, queues a
     * merge of this activity's own cache file, then starts reconciling playlist items with the
     * cache.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            mAudioCacheService = (AudioCacheService)binder.service.get();
            mCacheBound = true;

            if ("audio_cache.dat".length() > 0) {
                // Four cases: a service already on the general file is left as it is; one on
                // another named file has that map registered and saved under its name before
                // switching with false; one with no filename switches with true; and one with no
                // map at all switches with false.
                if (mAudioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(mAudioCacheService.cacheFilename)) {
                        if (mAudioCacheService.cacheFilename != null &&
                                mAudioCacheService.cacheFilename.length() > 0) {
                            // keep the contents of the current cache under its own filename
                            // before switching to the general cache
                            AudioCacheService.registerCacheMap(
                                    mAudioCacheService.cacheFilename,
                                    mAudioCacheService.cacheMap);
                            mAudioCacheService.saveCache(mAudioCacheService.cacheFilename);
                            mAudioCacheService.switchCache("audio_cache.dat", false);
                        }
                        else {
                            mAudioCacheService.switchCache("audio_cache.dat", true);
                        }
                    }
                }
                else {
                    mAudioCacheService.switchCache("audio_cache.dat", false);
                }
            }

            String cacheFilename = "Audio74468_cache.dat";

            if (cacheFilename.length() > 0) {
                // Skipped when the cache service has marked this file as not found, and when the
                // service already uses it.
                if (!AudioCacheService.isMarkedNotFound(mAudioCacheService, cacheFilename)) {
                    if (!cacheFilename.equals(mAudioCacheService.cacheFilename)) {
                        // merge the activity's cache into the current one
                        Intent loaderIntent =
                                new Intent(mAudioCacheService, AudioCacheLoader.class);
                        // The loader service is asked to merge this file into the current cache
                        // and then delete it, per the MERGE_AND_DELETE extra.
                        loaderIntent.putExtra("com.garvevik.crying.extra.FILENAME", cacheFilename);
                        loaderIntent.putExtra("com.garvevik.crying.extra.MERGE_AND_DELETE", true);
                        mAudioCacheService.startService(loaderIntent);
                    }
                }
            }

            // The activity reference is set before execute because doInBackground reads the
            // playlist and both services only through it.
            mCacheSyncTask = new CacheSyncTask();
            mCacheSyncTask.activity = Audio74468.this;
            mCacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and mAudioCacheApi are cleared; mAudioCacheService keeps its last
            // value.
            mCacheBound = false;
            mAudioCacheApi = null;
        }
    };

    // toggles the visibility of the current time text on each run
    private BlinkRunner mBlinkRunner = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            if (mTimeCurrentView != null) {
                if (mBlinkVisible) {
                    mTimeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    mTimeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after being applied, so consecutive runs alternate between
                // visible and invisible.
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    // updates the seek bar and time text once a second while playing
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int position = mAudioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar is set to -1 and the
                    // time text shows "0:00".
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        mSeekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The chain reschedules itself only while playing; once playback stops it
                    // ends, and the next STATE_CHANGED broadcast with playback running starts it
                    // again.
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(Audio74468.this.mProgressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as the title followed by the available artist, album and year in
     * parentheses, then the uri when hasName() is true, and wraps it in the listening_to string; a
     * null item wraps an empty string.
     */
    private String getListeningText(AudioItem item) {
        StringBuilder text = new StringBuilder();
        if (item != null) {
            String title = item.title;
            StringBuilder lineText = new StringBuilder();
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistFound = artist != null && artist.length() > 0;
                boolean albumFound = album != null && album.length() > 0;
                boolean yearFound = year != null && year.length() > 0;
                // Parts are joined with ", " and missing ones skipped: title "Rain" with no
                // artist, album "Storms" and no year gives "Rain (Storms)", while a title with
                // none of the three stays bare.
                if (artistFound || albumFound || yearFound) {
                    lineText.append(title);
                    lineText.append(" (");
                    if (artistFound) {
                        lineText.append(artist);
                        if (albumFound) {
                            lineText.append(", ").append(album);
                        }
                        if (yearFound) {
                            lineText.append(", ").append(year);
                        }
                    }
                    else if (albumFound) {
                        lineText.append(album);
                        if (yearFound) {
                            lineText.append(", ").append(year);
                        }
                    }
                    else if (yearFound) {
                        lineText.append(year);
                    }
                    lineText.append(")");
                }
                else {
                    lineText.append(title);
                }
                // When hasName() is true, the uri is appended after a space.
                if (item.hasName()) {
                    if (lineText.length() > 0) {
                        lineText.append(" ");
                    }
                    lineText.append(item.uri);
                }
            }
            else {
                // Without a title, the uri alone is used, and only if non-empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    lineText.append(item.uri);
                }
            }
            text.append(lineText);
        }
        return getString(R.string.listening_to, text.toString());
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE permission, requesting it from user if necessary,
     * and sets the requested sound if write permission is granted. If permission was not
     * previously granted, the requested sound will be set in a subsequent call to
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(final int requestType, final int trackIndex) {
        // The pending fields are set first because the rationale dialog, onActivityResult and
        // onRequestPermissionsResult all read them later.
        mPendingRequestType = requestType;
        mPendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown only when the system says one is due; its OK button
            // requests the permission with the request type as the request code, so
            // onRequestPermissionsResult can map case 1, 2 or 3 back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPendingRequestType = -1;
                                mPendingTrackIndex = -1;
                            }
                        };
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: // deny
                                        mPendingRequestType = -1;
                                        mPendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE: { // grant
                                        ActivityCompat.requestPermissions(Audio74468.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPendingRequestType);
                                        break;
                                    }
                                    default:
                                        mPendingRequestType = -1;
                                        mPendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            }
            else {
                // no explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // request types 1, 2 and 3 stand for ringtone, notification and alarm
            switch (requestType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // With permission already granted the sound is set at once and the pending request is
            // cleared; a request type outside 1 to 3 just clears it.
            mPendingRequestType = -1;
            mPendingTrackIndex = -1;
        }
    }

    /**
     * Starts an action to load the playlist that was last saved, if any, from a file.
     * @param maxAgeMillis The maximum age in milliseconds that will be
     *                     accepted for a previously saved playlist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager service to load Audio74468_playlist.json no older than
        // maxAgeMillis; the receiver registered in onStart handles the loaded and not-loaded
        // broadcasts it filters for.
        Intent loaderIntent = new Intent(
                "com.garvevik.crying.Audio74468.PlaylistManager.action.LOAD",
                null, this, Audio74468_PlaylistManager.class);
        loaderIntent.putExtra("com.garvevik.crying.PlaylistManager.extra.FILENAME",
                "Audio74468_playlist.json");
        loaderIntent.putExtra("com.garvevik.crying.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loaderIntent);
    }

    /**
     * Updates track info fields from the specified metadata and audio item.
     * @param metadata The track info.
     * @param item The audio item.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        // Compared by reference with the shared empty instance, so only real metadata adds the
        // station lines.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            // With a non-empty name, the title becomes the item title, a blank line and the
            // station name; the Shoutcast text then holds five lines: online status, current and
            // unique listeners, peak, maximum and bitrate.
            mTrackInfoTitle = metadata.getName().length() > 0 ?
                    item.title + crlf + crlf + metadata.getName() : item.title;
            mTrackInfoShoutcast = getString(metadata.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    crlf + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    crlf + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + crlf + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        }
        else {
            mTrackInfoTitle = item.title;
            mTrackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows
        // after a fresh fetch.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /**
     * Called when a fetch completes, possibly off the main thread; clearing the task and item
     * first makes the progress dialog's cancel listener a no-op, and the dialog work is posted to
     * the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        mInfoTask = null;
        mTrackInfoItem = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the progress dialog before the info dialog is shown.
                    removeDialog(3);

                    applyTrackInfo(item, metadata);
                    // A fresh fetch starts the description at the top; only a restored instance
                    // keeps a saved scroll offset.
                    mTrackInfoScrollY = 0;

                    mShowingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the shown playlist and stores its name under
     * REPEAT_MODE, where savedRepeatMode reads it back; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.garvevik.crying.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the repeat indicator button shows a toast.
        if (msg != null && msg.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; the
     * cancel listener covers back and outside taps, which press no button.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Static and given the activity so CacheSyncTask can call it from its background thread; false
     * when the cache service is not bound or the path is null or empty, otherwise it checks that
     * the file at the service-resolved path exists.
     */
    static boolean isCachedFile(Audio74468 activity, String filePath) {
        return activity.mAudioCacheService != null &&
                filePath != null && filePath.length() > 0 &&
                new File(activity.mAudioCacheService.getItemPath(filePath)).exists();
    }

    private boolean isNewHtml(String address) {
        // A null address is never new; with mLastBad7Html null every non-null address is new.
        return address != null && !address.equals(mLastBad7Html);
    }

    /**
     * Shows a confirmation dialog whose OK opens the system write-settings screen for this package
     * with request code 50; onActivityResult then checks again and continues through
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        mPendingRequestType = requestType;
        mPendingTrackIndex = trackIndex;
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingRequestType = -1;
                        mPendingTrackIndex = -1;
                    }
                };
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: // deny
                                mPendingRequestType = -1;
                                mPendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: { // grant
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garvevik.crying"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                mPendingRequestType = -1;
                                mPendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Synchronizes the internal and client playlists.
     * @param newPlaylist The client playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; when the service has no playlist
        // the new one is handed over without carrying any state.
        if (mAudioService != null && newPlaylist != null) {
            Playlist internalPlaylist = mAudioService.getPlaylist();
            if (internalPlaylist != null) {
                Playlist.reset();
                boolean samePlaylist;
                // samePlaylist compares the service's playlist with the shown one, field by field.
                // Reference equality short-circuits to true. A null mPlaylist counts as different.
                if (mPlaylist != internalPlaylist) {
                    samePlaylist = mPlaylist != null &&
                            FieldComparator.same(internalPlaylist.source,
                                    mPlaylist.source) &&
                            FieldComparator.same(internalPlaylist.playlistId,
                                    mPlaylist.playlistId) &&
                            FieldComparator.same(internalPlaylist.key,
                                    mPlaylist.key) &&
                            FieldComparator.same(internalPlaylist.folder,
                                    mPlaylist.folder) &&
                            FieldComparator.same(internalPlaylist.shuffleMode,
                                    mPlaylist.shuffleMode) &&
                            FieldComparator.same(internalPlaylist.order,
                                    mPlaylist.order) &&
                            FieldComparator.same(internalPlaylist.repeatMode,
                                    mPlaylist.repeatMode) &&
                            FieldComparator.same(internalPlaylist.stamp,
                                    mPlaylist.stamp) &&
                            FieldComparator.same(internalPlaylist.items,
                                    mPlaylist.items) &&
                            FieldComparator.same(internalPlaylist.owner,
                                    mPlaylist.owner);
                }
                else {
                    samePlaylist = true;
                }
                // When the shown playlist differs from the service's and the new one does not
                // match the service's either, the method returns without handing it over, so the
                // service keeps its playlist.
                if (!samePlaylist) {
                    if (!internalPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // carry the current track of the internal playlist over to the new one
                    int newPlaylistIndex = internalPlaylist.currentIndex();
                    // The current track is located in the new playlist in three steps: the
                    // service's own index if its item is still the current item, then an equals()
                    // search, then a case-insensitive comparison of the uri. The first hit wins, and
                    // -1 means not found.
                    if (newPlaylistIndex == -1 ||
                            !AudioItem.isSameTrack(
                                    internalPlaylist.getItem(newPlaylistIndex),
                                    mAudioService.getCurrentItem())) {
                        newPlaylistIndex = -1;
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null &&
                                    currentItem != null) {
                                for (int i = 0, size = newPlaylist.items.size();
                                     i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        newPlaylistIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (newPlaylistIndex == -1) {
                                String currentUrl = currentItem.uri;
                                if (newPlaylist.items != null && currentUrl != null) {
                                    for (int i = 0, size = newPlaylist.items.size();
                                         i < size; i++) {
                                        if (currentUrl.equalsIgnoreCase(
                                                newPlaylist.items.get(i).uri)) {
                                            newPlaylistIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range values, so an unfound track leaves
                    // the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }
                // The service's current index is stored as the playlist position whether or not
                // the index was carried over.
                newPlaylist.position = mAudioService.getCurrentIndex();
            }
            mAudioService.setPlaylist(newPlaylist);
            mAudioService.playbackMode = 1;
        }
    }

    /**
     * The title view is looked up lazily and cached; playTrack and onStop drop the cached view so
     * the next call looks it up again.
     */
    private void setStatusText(String text) {
        mStatusText = text;
        if (mTitleView == null) {
            mTitleView = findViewById(R.id.track_title);
        }
        if (mTitleView != null) {
            mTitleView.setText(text);
        }
    }

    /**
     * Marks the track current, then asks the service to play it by index; nothing is sent when
     * there is no adapter, the adapter has no item at that offset, or the service is not bound
     * yet.
     */
    private void playTrack(int offset) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(offset);
        }
        TrackListAdapter adapter = (TrackListAdapter) mRecyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(offset) : null;
        if (item != null) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.playbackMode = 1;
                mAudioService.setAutoPlay(false);
                Intent playIntent = new Intent(mAudioService.getPlayAction(),
                        null, Audio74468.this,
                        mAudioService.getClass());
                playIntent.putExtra("com.garvevik.crying.extra.TRACK_INDEX", offset);
                startService(playIntent);
                // Dropped so the next setStatusText looks the view up again.
                mTitleView = null;

                // Binds with the play intent when no connection exists yet; the connection
                // callback then syncs the playlist.
                if (!mServiceBound) {
                    mServiceBindRequested = true;
                    bindService(playIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; both branches are empty, so
     * neither changes anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.crying.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.garvevik.crying.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the audio service's broadcasts, but only while the service holds the shown playlist;
     * broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.garvevik.crying.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garvevik.crying.extra.STATE");
                int playerType = intent.getIntExtra("com.garvevik.crying.extra.PLAYER_TYPE", 0);
                // Any state change redraws the list so per-track play indicators follow the
                // service.
                final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // playback started: the updater follows it until it ends
                if (mSeekBar != null && mAudioService.isPlaying()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // Removing pending callbacks before posting keeps one updater chain, so
                    // repeated state broadcasts do not make the bar update several times a second.
                    mSeekBar.removeCallbacks(mProgressUpdater);
                    mSeekBar.post(mProgressUpdater);
                }
            }
            else
            if ("com.garvevik.crying.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The new position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.garvevik.crying.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else
            if ("com.garvevik.crying.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else
            if ("com.garvevik.crying.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else
            if ("com.garvevik.crying.broadcast.ERROR".equals(action)) {
                // Errors without a message leave the status text unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.garvevik.crying.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: it adopts loaded or expanded playlists, expands
     * when nothing was saved, and ends the refresh progress once expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.crying.Audio74468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the loaded playlist to the service unless it holds a different one
                boolean doPlay = mAudioService != null &&
                        (mAudioService.getPlaylist() == null ||
                                mAudioService.getPlaylist().matches(mPlaylist));

                // The modes are read before the replacement too, so any fallback uses the previous
                // playlist's values.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio74468_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;

                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(mPlaylist);

                    updatePlaylistView();

                    // The loaded playlist is saved back at once; the expanded branch does not,
                    // because its expand request already asked the manager to save after
                    // expanding.
                    saveCurrentPlaylist();

                    if (doPlay) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playbackMode = 1;
                    }
                }
            }
            else
            if ("com.garvevik.crying.Audio74468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if nothing's saved, just expand immediately
                expandPlaylist();
            }
            else
            if ("com.garvevik.crying.Audio74468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean doPlay = mAudioService != null &&
                        (mAudioService.getPlaylist() == null ||
                                mAudioService.getPlaylist().matches(mPlaylist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio74468_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;

                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(mPlaylist);

                    updatePlaylistView();

                    if (doPlay) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playbackMode = 1;
                    }
                }

                // Ends the progress started by expandPlaylist, whether or not a playlist came
                // back.
                stopProgress();
            }
            else
            if ("com.garvevik.crying.Audio74468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else
            if ("com.garvevik.crying.Audio74468.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garvevik.crying.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files on storage
     * and with the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute; every field access goes through it.
         */
        Audio74468 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.mPlaylist != null && activity.mAudioCacheService != null) {
                CacheItem cacheItem;
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount counts as mounted because only file existence is checked here.
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.mAudioService != null) {
                    boolean playlistIsCurrent = activity.mPlaylist.matches(
                            activity.mAudioService.getPlaylist());
                    // When the service holds another playlist the empty item stands in, so no
                    // entry here is treated as current.
                    AudioItem currentItem = playlistIsCurrent ?
                            activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = activity.mPlaylist.size();
                         i < size && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            // Keys are compared after normalizeKey and without regard to case, so
                            // two spellings of the same uri count as one item.
                            boolean isCurrentItem = currentItem != null &&
                                    item.uri != null && currentItem.uri != null &&
                                    AudioItem.normalizeKey(item.uri).equalsIgnoreCase(
                                            AudioItem.normalizeKey(currentItem.uri));
                            if (activity.mAudioCacheService.hasItem(itemKey)) {
                                cacheItem = activity.mAudioCacheService.getItem(itemKey);
                                if (cacheItem.pinned) {
                                    boolean fileExists = mediaMounted &&
                                            isCachedFile(activity, cacheItem.filePath);
                                    if (!fileExists) {
                                        activity.mAudioCacheService.setItemPinned(itemKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = mediaMounted &&
                                            isCachedFile(activity, cacheItem.filePath);
                                    if (fileExists) {
                                        activity.mAudioCacheService.setItemPinned(itemKey, true);
                                    } else {
                                        activity.mAudioCacheService.setItemStatus(itemKey,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status itemStatus = cacheItem.status;
                                // Queued downloads resume only with auto-download on and only for
                                // downloadable, non-live items; PLAYING or STREAMING left on any
                                // item that is not the current one is reset to STOPPED.
                                if (autoDownload && itemStatus == CacheItem.Status.QUEUED) {
                                    // resume queued downloads
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.mAudioCacheService.downloadSilently(
                                                item.uri);
                                    }
                                } else if (itemStatus == CacheItem.Status.PLAYING ||
                                        itemStatus == CacheItem.Status.STREAMING) {
                                    if (!playlistIsCurrent || !isCurrentItem) {
                                        activity.mAudioCacheService.setItemStatus(itemKey,
                                                CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // the current item takes its status from the audio service
                            if (playlistIsCurrent && isCurrentItem) {
                                if (activity.mAudioService.isPlaying()) {
                                    activity.mAudioCacheService.setItemStatus(itemKey,
                                            activity.mAudioService.isStreaming() ?
                                                    CacheItem.Status.STREAMING :
                                                    CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                                else
                                if (activity.mAudioService.isPaused()) {
                                    activity.mAudioCacheService.setItemStatus(itemKey,
                                            CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; playback statuses
                    // stay as they are.
                    for (int i = 0, size = activity.mPlaylist.size();
                         i < size && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (activity.mAudioCacheService.hasItem(itemKey)) {
                                cacheItem = activity.mAudioCacheService.getItem(itemKey);
                                if (cacheItem.pinned) {
                                    boolean fileExists = mediaMounted &&
                                            isCachedFile(activity, cacheItem.filePath);
                                    if (!fileExists) {
                                        activity.mAudioCacheService.setItemPinned(itemKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = mediaMounted &&
                                            isCachedFile(activity, cacheItem.filePath);
                                    if (fileExists) {
                                        activity.mAudioCacheService.setItemPinned(itemKey, true);
                                    } else {
                                        activity.mAudioCacheService.setItemStatus(itemKey,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.mRecyclerView != null) {
                    RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Publishes a playlist shell carrying key, source, modes and owner through the manager's
     * static setter, then asks the manager to fill it from the four track resource arrays and save
     * it to Audio74468_playlist.json; the receiver's EXPANDED and ERROR branches stop the progress
     * started here.
     */
    private void expandPlaylist() {
        Intent loaderIntent = new Intent(
                "com.garvevik.crying.Audio74468.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio74468_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio74468/playlist_0";
        builder.source = Playlist.Source.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.owner = getClass().getName();
        Audio74468_PlaylistManager.setCurrentPlaylist(builder.build());
        loaderIntent.putExtra("com.garvevik.crying.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio74468_track_files);
        loaderIntent.putExtra("com.garvevik.crying.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio74468_track_titles);
        loaderIntent.putExtra("com.garvevik.crying.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio74468_track_descriptions);
        loaderIntent.putExtra("com.garvevik.crying.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio74468_track_types);
        loaderIntent.putExtra("com.garvevik.crying.PlaylistManager.extra.FILENAME",
                "Audio74468_playlist.json");
        loaderIntent.putExtra("com.garvevik.crying.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loaderIntent);

        startProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, then serves a pending auto-play.
     */
    private void updatePlaylistView() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new TrackListAdapter(this, this, this, mPlaylist));
        }
        else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) mRecyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(mPlaylist);
            }
        }

        restoreListPosition();

        if (mPlaylist != null) {
            if (mAudioService != null) {
                if (mAutoPlayTrack >= 0) {
                    boolean playlistIsCurrent = mPlaylist.matches(
                            mAudioService.getPlaylist());
                    // && binds tighter than ||, so this reads stopped, or paused on another
                    // playlist; a service paused on this playlist is not restarted.
                    if (mAudioService.isStopped() ||
                            mAudioService.isPaused() && !playlistIsCurrent) {
                        playTrack(mAutoPlayTrack);
                    }
                    // The request is cleared even when it did not play, so it fires at most once.
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                }
                else
                if (mAutoPlayPending) {
                    boolean playlistIsCurrent = mPlaylist.matches(
                            mAudioService.getPlaylist());
                    if (mAudioService.isStopped() ||
                            mAudioService.isPaused() && !playlistIsCurrent) {
                        playTrack(0);
                    }
                    mAutoPlayPending = false;
                }
            }
        }
    }

    private static String getEventName() {
        return EVENT_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Scrolls to the index saved under "listIndex" in this activity's own preferences, or to 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int previousFirstItem = pref.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(previousFirstItem);
            }
        }
    }

    private void saveListPosition() {
        if (mLayoutManager != null) {
            // The first completely visible row is stored; NO_POSITION, when no row is fully
            // visible, is stored as 0.
            int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks whether the displayed playlist is the one held by the audio service.
     * @return TRUE if the audio service holds the displayed playlist, FALSE otherwise.
     */
    private boolean isPlayingPlaylist() {
        return mAudioService != null && mPlaylist != null && mPlaylist.matches(
                mAudioService.getPlaylist());
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when
     * savedRepeatMode returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            }
            else
            if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The starting value is SEQUENTIAL, so the null branch below does not run and the result
        // is SEQUENTIAL in every case.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            }
            else
            if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the same preferences file and key that setRepeatMode writes, defaulting to OFF when
     * nothing is stored; valueOf throws IllegalArgumentException for a stored name that is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.garvevik.crying.SoundBoardActivity", Context.MODE_PRIVATE);
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same lazy lookup as setStatusText; onStop does not drop this view, so it is looked up once.
     */
    private void setTimeText(String formattedTime) {
        if (mTimeCurrentView == null) {
            mTimeCurrentView = findViewById(R.id.time_current);
        }
        if (mTimeCurrentView != null) {
            mTimeCurrentView.setText(formattedTime);
        }
    }

    /**
     * Expands the refresh item's action view when the menu is built; otherwise it records the
     * request for onCreateOptionsMenu to replay.
     */
    private void startProgress() {
        boolean progressWhenReady = true;
        if (mRefreshMenuItem != null) {
            MenuItemCompat.expandActionView(mRefreshMenuItem);
            progressWhenReady = false;
        }
        mProgressWhenReady = progressWhenReady;
    }

    /**
     * Clearing the pending flag keeps a rebuilt menu from restarting the progress.
     */
    private void stopProgress() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mProgressWhenReady = false;
    }

    /**
     * Publishes mPlaylist through the manager's static setter before starting the service, so the
     * save writes this playlist to Audio74468_playlist.json.
     */
    private void saveCurrentPlaylist() {
        Intent saveIntent = new Intent("com.garvevik.crying.Audio74468.PlaylistManager.action.SAVE",
                null, this, Audio74468_PlaylistManager.class);
        saveIntent.putExtra("com.garvevik.crying.PlaylistManager.extra.FILENAME",
                "Audio74468_playlist.json");

        Audio74468_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(saveIntent);
    }

    /**
     * Checks storage, playlist, index, live type and phone capability in that order, and hands
     * item, playlist folder and sound type to SetRingtoneService; each failed check shows its own
     * toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (mPlaylist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (mPlaylist.isValidIndex(trackIndex)) {
                    item = mPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // set on devices without a phone.
                    if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent =
                                new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.garvevik.crying.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.garvevik.crying.SetRingtoneService.AUDIO_FOLDER",
                                mPlaylist.folder);
                        serviceIntent.putExtra("com.garvevik.crying.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) there is no runtime write-settings permission, so the answer
        // is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means none.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        // Unlike CacheSyncTask, a read-only mount does not count here.
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission; once writing is allowed the
        // flow re-enters setSoundWithPermission, which may still request storage permission, and a
        // refusal drops the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (mPendingRequestType != -1 && mPendingTrackIndex != -1) {
                    setSoundWithPermission(mPendingRequestType, mPendingTrackIndex);
                }
            }
            else {
                mPendingRequestType = -1;
                mPendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the shown playlist to the service and plays its current index, or 0 without a
     * playlist; prev and next go through the service only while it holds this playlist, and
     * otherwise just move the list's current entry.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playbackMode = 1;
                    Intent playIntent = new Intent(mAudioService.getPlayAction(),
                            null, this, mAudioService.getClass());
                    playIntent.putExtra("com.garvevik.crying.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.currentIndex() : 0);
                    // Play requests from this screen pass player type 1, as onStart's bind and the
                    // download-and-play path do.
                    playIntent.putExtra("com.garvevik.crying.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause) {
                if (mAudioService != null) {
                    Intent pauseIntent = new Intent(mAudioService.getPauseAction(),
                            null, this, mAudioService.getClass());
                    startService(pauseIntent);
                }
            }
            else
            if (id == R.id.stop) {
                if (mAudioService != null) {
                    Intent stopIntent = new Intent(mAudioService.getStopAction(),
                            null, this, mAudioService.getClass());
                    startService(stopIntent);
                }
            }
            else
            if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(mAudioService.getPrevAction(),
                            null, this, mAudioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(mAudioService.getNextAction(),
                            null, this, mAudioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (mPlaylist != null) {
                        mPlaylist.advance(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else
            if (id == R.id.indicator_repeat) {
                // loop sequentially through the modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF: // go to ONE_TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: // go to ALL_TRACKS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: // go to OFF
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int offset) {
        // Negative offsets are ignored.
        if (offset < 0) return;
        playTrack(offset);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's id is the track offset, which onContextItemSelected reads back with
     * getItemId, while the group id picks the action.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int offset) {
        if (mPlaylist != null && mPlaylist.isValidIndex(offset)) {
            AudioItem item = mPlaylist.getItem(offset);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // group ids 1 to 4: ringtone, notification sound, alarm sound, share
            if (mRingtoneMenuEnabled && hasPhone()) {
                menu.add(1, offset, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationMenuEnabled) {
                menu.add(2, offset, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmMenuEnabled) {
                menu.add(3, offset, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareMenuEnabled) {
                menu.add(4, offset, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the menu item's group id with the item id as track offset; an id of -1 or an
     * unknown group goes to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int offset = menuItem.getItemId();
        if (offset != -1) {
            int groupId = menuItem.getGroupId();

            // Storing the item and showing dialog 3 starts the fetch, because onPrepareDialog
            // launches the info task for mTrackInfoItem.
            if (groupId == 6) {
                // track info
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(offset);
                    if (item != null) {
                        mTrackInfoItem = item;
                        showDialog(3);
                    }
                }
            }
            else
            if (groupId == 1) {
                // For groups 1 to 3 the group id doubles as the request type; write-settings
                // access is checked before storage permission.
                if (mRingtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, offset);
                    }
                    else {
                        requestWriteSettingsPermission(1, offset);
                    }
                }
            }
            else
            if (groupId == 2) {
                if (mNotificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, offset);
                    }
                    else {
                        requestWriteSettingsPermission(2, offset);
                    }
                }
            }
            else
            if (groupId == 3) {
                if (mAlarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, offset);
                    }
                    else {
                        requestWriteSettingsPermission(3, offset);
                    }
                }
            }
            else
            if (groupId == 4) {
                if (mShareMenuEnabled) {
                    Intent shareIntent = null;
                    if (mPlaylist != null) {
                        AudioItem selectedItem = mPlaylist.getItem(offset);
                        if (selectedItem != null) {
                            String listeningText = getListeningText(selectedItem);
                            // Falls back to naming the activity when the built text is empty.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        ActivityNames.getActivityName(this, mActivityIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            else
            if (groupId == 11) {
                // download the item and play it when the download is done
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(offset);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodeGenerator; the play
                        // intent carries the track index, player type, playlist id, manager
                        // prefix, optional title and a pending intent that loads the saved
                        // playlist file.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist playlist = mPlaylist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.garvevik.crying.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.garvevik.crying.extra.TRACK_INDEX", offset);
                        playIntent.putExtra("com.garvevik.crying.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playIntent.putExtra("com.garvevik.crying.extra.PLAYLIST_ID",
                                    playlist.playlistId);
                        }
                        playIntent.putExtra("com.garvevik.crying.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio74468_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garvevik.crying.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio74468_PlaylistManager.createLoadIntent(this,
                                "Audio74468_playlist.json");
                        playIntent.putExtra("com.garvevik.crying.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with the DOWNLOAD action and the play intent as its auto-play
                        // extra.
                        if (playPendingIntent != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadItem(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.garvevik.crying.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.garvevik.crying.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.garvevik.crying.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.garvevik.crying.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else
            if (groupId == 12) {
                // download the item
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(offset);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Same fallback as group 11, but with auto-play off and no play intent.
                        if (mAudioCacheService == null) {
                            Intent serviceIntent = new Intent("com.garvevik.crying.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.garvevik.crying.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.garvevik.crying.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else {
                            mAudioCacheService.downloadSilently(item.uri);
                        }
                    }
                }
            }
            else
            if (groupId == 13) {
                // cancel a queued or running download
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem item = mPlaylist.getItem(offset);
                    if (item != null) {
                        AudioCacheService cacheService = mAudioCacheService;
                        String url = item.uri;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(url);
                            // Only QUEUED or DOWNLOADING items are cancelled; the request names
                            // the uri, the current time and the cache filename.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.garvevik.crying.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.garvevik.crying.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.garvevik.crying.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.garvevik.crying.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.cacheFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
            }
            else
            if (groupId == 14 || groupId == 15) {
                playTrack(offset);
                getEventName();
                getActivityTitleForAnalytics();
            }
            else
            if (groupId == 16) {
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // offset is playable, so they cannot stop another screen's playback.
                if (mAudioService != null && mPlaylist != null &&
                        mPlaylist.matches(mAudioService.getPlaylist()) &&
                        mPlaylist.isPlayable(offset)) {
                    mAudioService.playbackMode = 1;
                    mAudioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(mAudioService.getPauseAction(),
                            null, Audio74468.this, mAudioService.getClass());
                    startService(pauseIntent);
                }
            }
            else
            if (groupId == 17) {
                if (mAudioService != null && mPlaylist != null &&
                        mPlaylist.matches(mAudioService.getPlaylist()) &&
                        mPlaylist.isPlayable(offset)) {
                    mAudioService.playbackMode = 1;
                    mAudioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(mAudioService.getStopAction(),
                            null, Audio74468.this, mAudioService.getClass());
                    startService(stopIntent);
                }
            }
            else
            if (groupId == 18) {
                if (mAudioService != null && mPlaylist != null) {
                    boolean changed = false;
                    // Clears the service's queue when this playlist is playing that track, and
                    // sets the item's cache priority to 0 whenever the cache service is bound.
                    if (mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isPlayable(offset)) {
                        mAudioService.playbackMode = 1;
                        mAudioService.setAutoPlay(false);
                        mAudioService.clearQueue();
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setItemPriority(mPlaylist.getItemUri(offset), 0);
                        }
                        changed = true;
                    }
                    else if (mAudioCacheService != null) {
                        mAudioCacheService.setItemPriority(mPlaylist.getItemUri(offset), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else
            if (groupId == 19) {
                // delete the cached file
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(offset);
                    if (item != null) {
                        // Without a bound cache service the delete goes through an explicit DELETE
                        // intent instead.
                        if (mAudioCacheService == null) {
                            Intent serviceIntent = new Intent("com.garvevik.crying.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.garvevik.crying.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                        else {
                            mAudioCacheService.deleteItem(item.uri);
                        }
                    }
                }
            }
            else {
                return super.onContextItemSelected(menuItem);
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker, passing the "material" string.
        return mParentChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio74468_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_ACTIVITY_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find mActivityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the list, finds this activity's index, restores saved state and reads the auto-play
     * extra, then either waits for a load already running, starts loading a saved playlist, or
     * builds the playlist from resources and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio74468_activity_title);
        mRecyclerView = findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // find this activity's position in the activity list
        if (mActivityIndex == -1) {
            final String[] parentClassNames =
                    getResources().getStringArray(R.array.activity_000_classes);
            final String className = getClass().getName();
            final String classPrefix = getPackageName() + ".";
            int classIndex = -1;
            for (int i = 0, end = parentClassNames.length; i < end; i++) {
                // Example: with package com.garvevik.crying, an entry "Audio74468" matches this
                // class and its array index is stored.
                if (className.equals(classPrefix + parentClassNames[i])) {
                    classIndex = i;
                    break;
                }
            }
            mActivityIndex = classIndex;
        }

        boolean needTrackInfo = false;
        // Restores the keys written by onSaveInstanceState; a saved in-progress item means the
        // track info is still wanted.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfo = mShowingTrackInfo;

            mLastBad7Html = savedInstanceState.getString("LastBad7Html");

            mTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mTrackInfoItem != null) {
                needTrackInfo = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }

            mProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayPending = false;

        // When the manager is already loading or expanding, no second request is made; the
        // receiver registered in onStart picks up the result.
        if (Audio74468_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.hasSavedPlaylist(this);
                mNeedRefreshAction = mPlaylistExpandable;
            }
            if (Audio74468_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        else {
            boolean downloadingPlaylist = false;
            mPlaylistExpandable = Playlist.hasSavedPlaylist(this);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                long maxAgeMillis;
                // When track info is showing or wanted the maximum age passed is 0 instead of one
                // day, 86,400,000 ms.
                if (mShowingTrackInfo || needTrackInfo) {
                    maxAgeMillis = 0;
                }
                else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAgeMillis);
                downloadingPlaylist = true;
            }
            // With no saved playlist, the playlist is built synchronously from the four track
            // resource arrays and shown right away.
            if (!downloadingPlaylist) {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio74468/playlist_0";
                builder.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources resources = getResources();

                String[] files = resources.getStringArray(R.array.Audio74468_track_files);
                String[] titles = resources.getStringArray(R.array.Audio74468_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio74468_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio74468_track_types);

                builder.setTracks(files, titles, descriptions, types);
                builder.source = Playlist.Source.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.owner = getClass().getName();

                mPlaylist = builder.build();

                updatePlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        // remember the rotation so onPause can tell a rotation from leaving the activity
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mStartRotation = display.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            mToolbarColor = color;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback on destroy unless the instance is being retained for a configuration change,
     * and cancels any info fetch.
     */
    @Override
    public void onDestroy() {
        if (mAudioService != null && !mRetainingInstance && mAudioService.isPlaying()) {
            startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
        }
        if (mInfoTask != null) {
            mInfoTask.cancel(true);
            mInfoTask = null;
        }
        mTrackInfoItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Example: started at ROTATION_0 and paused at ROTATION_90 means a rotation, so playback
        // continues; paused at ROTATION_0 stops it.
        if (mAudioService != null && mAudioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // stop playback unless the activity is pausing for a rotation
                if (mStartRotation == rotation) {
                    startService(new Intent(mAudioService.getStopAction(), null, this,
                            mAudioService.getClass()));
                }
            }
        }
        saveListPosition();
        // Reset on every pause; the retain callback sets it again when the pause is part of a
        // configuration change.
        mRetainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists backed by a saved file are refreshed: EXPANDED status re-expands from
        // resources, SAVED reloads with a one-day age limit, and any other status does nothing.
        if (mPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio74468_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the dialog scroll offset is taken from the scroll view
     * only while the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", mLastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", mProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
    }

    /**
     * Binds the soundboard service and the cache service and registers the three receivers, each
     * only if not already done, so calling it again without onStop in between does not double up.
     */
    @Override
    public void onStart() {
        super.onStart();
        mPlayerType = PodcastPreferences.getPlayerType(this);
        if (!mServiceBound && !mServiceBindRequested) {
            mServiceBindRequested = true;
            // The bind intent carries the START action and player type 1; the result arrives in
            // mAudioConnection.
            Intent serviceIntent = new Intent("com.garvevik.crying.soundboard.action.START", null, this,
                    SoundboardService.class);
            serviceIntent.putExtra("com.garvevik.crying.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheBound) {
            bindService(new Intent("com.garvevik.crying.AudioCache.action.START", null, this,
                    AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }
        mSeekBar = findViewById(R.id.seekbar);
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.crying.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.crying.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.crying.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.crying.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.crying.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so matching broadcasts must carry no
            // category or that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.crying.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.crying.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvevik.crying.Audio74468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.crying.Audio74468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.crying.Audio74468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.crying.Audio74468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.crying.Audio74468.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist when it is file-backed and the manager is idle, cancels the sync task,
     * unbinds, unregisters the receivers, drops cached views and ends any progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mPlaylistExpandable && !Audio74468_PlaylistManager.isBusy(this)) {
            saveCurrentPlaylist();
        }
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // A bind that was requested but not yet connected is still unbound, since bindService
        // already registered the connection.
        if (mServiceBound || mServiceBindRequested) {
            unbindService(mAudioConnection);
            mServiceBound = false;
            mServiceBindRequested = false;
        }
        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
        }
        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        mTitleView = null;
        mSeekBar = null;
        stopProgress();
    }

    /**
     * Items that are not handled, or repeat items without a playlist, fall through to the
     * superclass; refresh saves the scroll position and re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else
        if (itemId == R.id.repeat_mode_off) {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                processed = false;
            }
        }
        else
        if (itemId == R.id.repeat_mode_single) {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                processed = false;
            }
        }
        else
        if (itemId == R.id.repeat_mode_all) {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                processed = false;
            }
        }
        else
        if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        }
        else
        if (itemId == R.id.share) {
            String listeningText = "";
            // The service's track title is used unless it equals the no_track text, and the
            // current item's uri is appended when hasName() is true; without a track the shown
            // playlist's current item is described instead.
            if (mAudioService != null && mAudioService.hasTrack()) {
                String trackTitle = mAudioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = mAudioService.getCurrentItem();
                if (currentItem != null && currentItem.hasName()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += currentItem.uri;
                }
            }
            else {
                if (mPlaylist != null && mPlaylist.currentIndex() != -1) {
                    listeningText = getListeningText(mPlaylist.currentItem());
                }
            }
            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to,
                        ActivityNames.getActivityName(this, mActivityIndex));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
            startActivity(shareIntent);
        }
        else
        if (itemId == R.id.shuffle_mode_on) {
            processed = false;
        }
        else
        if (itemId == R.id.shuffle_mode_off) {
            processed = false;
        }
        else
        if (itemId == R.id.stop) {
            if (mAudioService != null) {
                Intent stopIntent = new Intent(mAudioService.getStopAction(),
                        null, this, mAudioService.getClass());
                startService(stopIntent);
            }
        }
        else {
            processed = false;
        }
        // The superclass is asked only for items not processed here.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (mShareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for file-backed playlists, and a progress request made
        // before the menu existed is replayed now that the item is available.
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mProgressWhenReady) {
                startProgress();
            }
        }
        else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu item of the current mode; any mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // check the item of the current repeat mode
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds dialog 2 for track info and dialog 3 for fetch progress; showDialog reuses a built
     * dialog until removeDialog discards it, and onPrepareDialog refreshes it on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 2) {
            // track info dialog
            mTrackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(mTrackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mShowingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mShowingTrackInfo = false;
                        }
                    });
            dialog = b.create();
        }
        else
        if (id == 3) {
            // progress dialog while the track info is loading
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling acts only while a task runs; it also discards the dialog so the
                    // next request builds it anew.
                    if (mInfoTask != null) {
                        mInfoTask.cancel(true);
                        mInfoTask = null;
                        mTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
        else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections below is shown only when its text is non-empty and hidden with
        // its heading and divider otherwise; the title falls back to track_has_no_title.
        if (id == 2) {
            if (mShowingTrackInfo && mTrackInfoView != null) {

                TextView textView = mTrackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
                            mTrackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View headingView = mTrackInfoView.findViewById(R.id.artist_heading);
                View lineView = mTrackInfoView.findViewById(R.id.artist_line);
                textView = mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = mTrackInfoView.findViewById(R.id.album_heading);
                lineView = mTrackInfoView.findViewById(R.id.album_line);
                textView = mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = mTrackInfoView.findViewById(R.id.year_heading);
                lineView = mTrackInfoView.findViewById(R.id.year_line);
                textView = mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                textView = mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = mTrackInfoView.findViewById(R.id.description_heading);
                lineView = mTrackInfoView.findViewById(R.id.description_line);
                textView = mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore the saved scroll position once the layout is done
                        final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == 3) {
            AudioItem trackInfoItem = mTrackInfoItem;

            if (trackInfoItem != null) {
                String address = trackInfoItem.uri;
                // Live items are fetched remotely unless their uri equals mLastBad7Html, in which
                // case the info dialog opens with empty metadata.
                if (trackInfoItem.type.isLive()) {
                    if (isNewHtml(address)) {
                        mTrackInfoItem = trackInfoItem;
                        RemoteLoadListener loadListener = new RemoteLoadListener(this, trackInfoItem);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(loadListener);
                        mInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{address});
                    }
                    else {
                        showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    mTrackInfoItem = trackInfoItem;
                    TrackInfoListener loadListener = new TrackInfoListener(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(loadListener);
                        mInfoTask = assetInfoTask;
                        try {
                            String filePath = trackInfoItem.uri;
                            String subfolder = mPlaylist != null ? mPlaylist.folder : null;
                            // Example: folder "sounds" and uri "a.mp3" open asset "sounds/a.mp3";
                            // a null or empty folder leaves the uri as it is.
                            if (subfolder != null) {
                                if (!"".equals(subfolder)) {
                                    filePath = subfolder + "/" + filePath;
                                }
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            mInfoTask = null;
                            mTrackInfoItem = null;
                            if (mHandler != null) {
                                mHandler.post(new AssetErrorRunnable(this, trackInfoItem));
                            }
                        }
                    }
                    else {
                        // Items that are neither live nor assets are read from their uri by a
                        // local task.
                        LocalInfoTask localInfoTask = new LocalInfoTask(loadListener);
                        mInfoTask = localInfoTask;
                        localInfoTask.execute(new String[]{address});
                    }
                }
            }
            else {
                if (mHandler != null) {
                    mHandler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the request type from setSoundWithPermission; a denial or empty
        // result sets nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        mPendingRequestType = -1;
        mPendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
        // stop playing when the user leaves the activity, unless it is being recreated
        if (mAudioService != null && !mRetainingInstance) {
            if (mAudioService.isPlaying()) {
                startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
            }
        }
    }

    /**
     * Called by the base activity to supply this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
