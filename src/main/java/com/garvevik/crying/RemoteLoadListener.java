package com.garvevik.crying;

/**
 * Load listener that hands loaded playlist data back to the activity for this item.
 */
final class RemoteLoadListener implements RemoteInfoTask.LoadListener {
  final com.garvevik.crying.Audio74468 audio;
  final AudioItem item;
  
  RemoteLoadListener (final com.garvevik.crying.Audio74468 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded (final ShoutcastInfo playlistData) {
    audio.showTrackInfo (item, playlistData);
  }
  
  @Override
  public final void onError (final String message, final int track) {
    // Only track codes -3 and -1 record the message; other codes are ignored.
    if (track == -3 || track == -1) {
      audio.mLastBad7Html = message;
    }
  }
}
