/*
 * When run, closes dialog 3 on the Audio74468 screen, drops its pending info task and track item,
 * and loads its track-info fields from the item before opening dialog 2.
 */
package com.garvevik.crying;

/**
 * Opens the info dialog with only the item's title and description, blanking every other field.
 */
final class AssetErrorRunnable implements Runnable {
  final com.garvevik.crying.Audio74468 audio;
  final AudioItem item;
  
  AssetErrorRunnable (final com.garvevik.crying.Audio74468 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run () {
    audio.removeDialog (3);
    audio.mInfoTask = null;
    audio.mTrackInfoItem = null;
    audio.mTrackInfoTitle = item.title;
    audio.mTrackInfoArtist = "";
    audio.mTrackInfoAlbum = "";
    audio.mTrackInfoYear = "";
    audio.mTrackInfoShoutcast = "";
    audio.mTrackInfoDescription = item.description;
    // Reset so the text shown for this item starts at its top.
    audio.mTrackInfoScrollY = 0;
    audio.mShowingTrackInfo = true;
    audio.showDialog (2);
  }
}
