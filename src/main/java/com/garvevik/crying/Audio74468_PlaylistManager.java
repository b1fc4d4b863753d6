/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result through local broadcasts. Every step is also stored as a PlaylistStatus,
 * both in a field and in private SharedPreferences. That lets the static readStatus helpers check
 * progress from any ContextWrapper without binding to the service. The last loaded or expanded
 * playlist sits in a static field: load sets it, expand reads and replaces it, and save writes it
 * out. So expand and save depend on an earlier successful load or a setCurrentPlaylist call.
 * Cancel requests act in onStartCommand on the main thread by flagging the shared loader and
 * expander, which the worker checks after each step.
 */
package com.garvevik.crying;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio74468_PlaylistManager extends IntentService {
  /**
   * Receivers must match these full action strings, each built from this prefix.
   */
  public static final String BROADCAST_PREFIX = "com.garvevik.crying.Audio74468.PlaylistManager.broadcast.";
  public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
  public static final String EXTRA_PREFIX = "com.garvevik.crying.PlaylistManager.extra.";
  /**
   * The four resource-id extras name string arrays that the expand action reads, one entry per
   * track.
   */
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * Given in milliseconds; zero or a negative value turns off the staleness check in loadPlaylist.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  /**
   * Honoured only when the expand intent also carries a non-empty filename to save to.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String ACTION_PREFIX = "com.garvevik.crying.Audio74468.PlaylistManager.action.";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  /**
   * Name of the preferences file where the status is stored under the key "STATUS".
   */
  private static final String PREFERENCES_NAME = "com.garvevik.crying.Audio74468.PlaylistManager";
  /**
   * Static, so it outlives a single service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Once set it stays true for this service instance, so later load and expand requests handled by
   * the same instance report cancellation.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  public Audio74468_PlaylistManager () {
    super ("Audio74468_PlaylistManager");
  }
  
  /**
   * Convenience method for load intents.
   * @param context the context to use when creating the intent.
   * @param filename filename from which to load the playlist.
   * @return an intent which may be used to load a playlist.
   */
  static Intent createLoadIntent (final Context context, final String filename) {
    // Explicit component intent, so it is delivered only to this service.
    final Intent loadIntent = new Intent (ACTION_LOAD, null, context, Audio74468_PlaylistManager.class);
    loadIntent.putExtra (EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the staleness check, so a saved playlist loads however old it
    // is.
    loadIntent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }
  
  /**
   * Loads the playlist from the given filename.
   * @param filename the name of the file from which to load the playlist.
   * @param maxAgeMillisecs the maximum age allowed of the playlist.
   * If the file is older than this the playlist will not be loaded.
   * @return the loaded playlist on success, null on failure.
   */
  private Playlist loadPlaylist (final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    // Stored in the field before loading starts so onStartCommand or onDestroy can cancel it
    // partway through.
    loader = new Playlist.PlaylistLoader ();
    
    if (loader != null) {
      try {
        // The time is taken before loading, so the age measures the file against the moment the
        // request began.
        final long currentTimeMillis = System.currentTimeMillis ();
        loader.load (this, filename);
        
        // On cancellation or failure this returns null without changing the status; the caller
        // then checks for cancellation itself.
        if (loader.isCancelled () || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
          return playlist;
        }
        
        // Age is now minus the saved timestamp, and a negative value means the timestamp lies in
        // the future. Example: a one-day limit of 86,400,000 and a file saved two days ago gives
        // 172,800,000, which is STALE.
        final long expirationMillisecs = currentTimeMillis - loader.timestampMillis;
        
        if (maxAgeMillisecs > 0 && (expirationMillisecs < 0  || expirationMillisecs > maxAgeMillisecs)) {
          setStatus (PlaylistStatus.STALE);
        }
        else {
          playlist = new Playlist (loader, this);
          setStatus (PlaylistStatus.FRESH);
          // AudioService is told about the playlist before the caller sends the loaded broadcast.
          AudioService.playlistLoaded (playlist);
        }
      }
      catch (final FileNotFoundException e) {
        // The status set here reaches receivers through the PLAYLIST_NOT_LOADED broadcast sent by
        // onHandleIntent.
        setStatus (PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        e.printStackTrace ();
        setStatus (PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
    
    if (sharedPreferences != null && sharedPreferences.contains ("STATUS")) {
      // The stored string must be a PlaylistStatus constant name, since valueOf maps it straight
      // back to the enum.
      status = PlaylistStatus.valueOf (sharedPreferences.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
    }
    return status;
  }
  
  static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper) {
    // Each helper reads SharedPreferences again, so it sees whatever the service last committed.
    final PlaylistStatus status = readStatus (contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding (final ContextWrapper contextWrapper) {
    return readStatus (contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * True while a load, expand or save is under way.
   */
  static boolean isBusy (final ContextWrapper contextWrapper) {
    return isLoadingOrExpanding (contextWrapper) || readStatus (contextWrapper) == PlaylistStatus.SAVING;
  }
  
  public static String getActionPrefix () {
    return ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist (final Playlist playlist) {
    // Lets other code supply the playlist that the expand and save actions work on.
    currentPlaylist = playlist;
  }
  
  private void savePlaylist (final Playlist playlist, final String filename) {
    // A null playlist, or a null or empty filename, skips saving and falls through to the
    // ERROR_SAVING path below.
    if (playlist != null && filename != null && !"".equals (filename)) {
      setStatus (PlaylistStatus.SAVING);
      // Kept in the field while saving; onDestroy does not cancel it while the status is SAVING.
      loader = new Playlist.PlaylistLoader (playlist);
      
      if (loader == null) return;
      
      try {
        loader.save (this, filename);
        setStatus (PlaylistStatus.SAVED);
        sendSavedBroadcast (filename);
        // Returning here skips the error status and error broadcast after a successful save.
        return;
      }
      catch (final IOException e) {
        e.printStackTrace ();
      }
    }
    setStatus (PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast (filename, null);
  }
  
  private void setStatus (final PlaylistStatus status) {
    this.status = status;
    // The field and the stored copy change together; commit writes synchronously, so readStatus in
    // another component sees the new value once this returns.
    saveStatus ("STATUS", status);
  }
  
  private void sendSavedBroadcast (final String filename) {
    final Intent broadcastIntent = new Intent ();
    broadcastIntent.setAction (PLAYLIST_SAVED);
    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra (EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast (broadcastIntent);
  }
  
  private void saveStatus (final String valueKey, final PlaylistStatus status) {
    final SharedPreferences sharedPreferences = getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
    
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit ();
      
      if (editor != null) {
        editor.putString (valueKey, status.name ());
        editor.commit ();
      }
    }
  }
  
  private void sendErrorBroadcast (final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent ();
    broadcastIntent.setAction (ERROR_BROADCAST);
    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
    // The broadcast carries the current status name, so callers set the status first and receivers
    // can tell which step failed.
    broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
    if (filename != null) broadcastIntent.putExtra (EXTRA_FILENAME, filename);
    if (playlistId != null) broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast (broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist () {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate () {
    super.onCreate ();
    // Created here because onCreate runs before any intent is handled, and every broadcast needs
    // it.
    broadcastManager = LocalBroadcastManager.getInstance (this);
  }
  
  @Override
  public void onDestroy () {
    // An in-flight load is cancelled on shutdown unless a save is under way, so a running save is
    // left to finish.
    if (status != PlaylistStatus.SAVING && loader != null &&
      (loader.state == Playlist.PlaylistLoader.LoaderState.STARTED ||
      loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)
    ) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    if (expander != null &&
      (expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED ||
      expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
    ) {
      expander.cancel ();
    }
    super.onDestroy ();
  }
  
  @Override
  protected void onHandleIntent (final Intent intent) {
    if (intent == null) return;
    
    final String action = intent.getAction ();
    Playlist playlist;
    
    if (ACTION_LOAD.equals (action)) {
      // LOADING is recorded before the filename is checked, so isBusy reports true as soon as
      // handling starts.
      setStatus (PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra (EXTRA_FILENAME);
      // Defaults to one day when the extra is absent; createLoadIntent always sets 0.
      final long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      
      if (filename == null || "".equals (filename)) {
        setStatus (PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast (filename, null);
        return;
      }
      
      playlist = loadPlaylist (filename, maxAgeMillisecs);
      
      // Loading or expanding was cancelled.
      if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ())) {
        setStatus (PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast (filename, null);
      }
      else if (playlist != null) {
        final Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction (PLAYLIST_LOADED);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced before the broadcast goes out, so receivers calling
        // getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        broadcastIntent.putExtra (EXTRA_FILENAME, filename);
        broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast (broadcastIntent);
      }
      else {
        final Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction (PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
        broadcastIntent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (broadcastIntent);
      }
    }
    else if (ACTION_EXPAND.equals (action)) {
      setStatus (PlaylistStatus.EXPANDING);
      
      // Expanding needs a playlist from an earlier load or a setCurrentPlaylist call.
      if (currentPlaylist == null) {
        setStatus (PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast (null, null);
        return;
      }
      
      // The id is captured so error broadcasts name the playlist that was being expanded.
      String playlistId = currentPlaylist.id;
      // All four ids must name string-array resources, because getStringArray is called on each
      // one below.
      final int filesId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
      final int titlesId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
      final int descriptionsId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra (EXTRA_FILENAME);
      boolean saveAfter = !"".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
      
      if (cancelled) {
        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast (null, currentPlaylist.id);
        playlist = null;
      }
      else if (currentPlaylist == null) {
        playlist = null;
      }
      else {
        final Resources resources = getResources ();
        
        if (resources == null) {
          playlist = null;
        }
        else {
          // Stored in the field so a cancel can reach it while expand runs on the worker thread.
          expander = new Playlist.PlaylistExpander (currentPlaylist.id, currentPlaylist.name);
          
          if (expander == null) {
            playlist = null;
          }
          else {
            final String[] files = resources.getStringArray (filesId);
            final String[] titles = resources.getStringArray (titlesId);
            final String[] descriptions = resources.getStringArray (descriptionsId);
            final String[] trackTypes = resources.getStringArray (trackTypesId);
            // Copying shuffle, position, repeat mode and volume keeps playback settings across
            // expansion.
            expander.shuffle = currentPlaylist.shuffle;
            expander.currentIndex = currentPlaylist.currentIndex;
            expander.repeatMode = currentPlaylist.repeatMode;
            expander.volume = currentPlaylist.volume;
            // expand returns a builder, and build produces the new Playlist that replaces the
            // current one on success.
            playlist = expander.expand (files, titles, descriptions, trackTypes).build ();
          }
        }
      }
      
      // Expanding was cancelled.
      if (expander != null && expander.isCancelled ()) {
        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast (null, playlistId);
      }
      else if (playlist != null) {
        setStatus (PlaylistStatus.EXPANDED);
        // AudioService is notified before the static playlist is replaced and the broadcast is
        // sent.
        AudioService.playlistExpanded (playlist);
        
        final Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction (PLAYLIST_EXPANDED);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast (broadcastIntent);
        
        if (saveAfter) {
          // The save runs after the expanded broadcast and reports its own result through
          // PLAYLIST_SAVED or the error broadcast.
          savePlaylist (playlist, filename);
        }
      }
      else {
        setStatus (PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast (null, playlistId);
      }
    }
    else if (ACTION_SAVE.equals (action)) {
      setStatus (PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra (EXTRA_FILENAME);
      // Saves the static current playlist; if none is set, savePlaylist records ERROR_SAVING.
      savePlaylist (currentPlaylist, filename);
    }
    else if (ACTION_CANCEL.equals (action)) {
      // Cancelling is handled in onStartCommand.
    }
  }
  
  @Override
  public int onStartCommand (final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals (intent.getAction ())) {
        cancelled = true;
        
        if (loader != null) {
          // The loader is cancelled by setting its state directly, while the expander has a cancel
          // method.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null) {
          expander.cancel ();
        }
        
        // Stopping the service leads to onDestroy, which also cancels any loader or expander still
        // running.
        stopSelf ();
      }
    }
    // The cancel intent is still queued by the superclass, but onHandleIntent does nothing with
    // it.
    return super.onStartCommand (intent, flags, startId);
  }
}
