package com.garvevik.crying;

/**
 * Load listener that hands the stream's loaded info back to the activity for this item.
 */
final class RemoteLoadListener implements RemoteInfoTask.LoadListener {
  final com.garvevik.crying.Audio74468 audio;
  final AudioItem item;
  
  RemoteLoadListener (final com.garvevik.crying.Audio74468 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded (final ShoutcastInfo info) {
    audio.showTrackInfo (item, info);
  }
  
  @Override
  public final void onError (final String address, final int code) {
    // Only codes -3 and -1 record the address; other codes are ignored.
    if (code == -3 || code == -1) {
      audio.mLastBad7Html = address;
    }
  }
}
