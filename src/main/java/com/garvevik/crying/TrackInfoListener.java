/*
 * Fills the screen's track info fields with what a metadata read found for one item, or blanks
 * them when it found nothing, then removes dialog 3 and shows dialog 2.
 */
package com.garvevik.crying;

final class TrackInfoListener implements InfoListener {
  final com.garvevik.crying.Audio74468 audio;
  final AudioItem item;
  
  TrackInfoListener (final com.garvevik.crying.Audio74468 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfo (final TrackInfo trackInfo) {
    audio.removeDialog (3);
    // The read has ended, so the screen holds no running task left to cancel.
    audio.mInfoTask = null;
    audio.mTrackInfoTitle = item.title;
    
    // With no track info, artist, album and year are blanked so values from an earlier track
    // are not shown.
    if (trackInfo != null) {
      audio.mTrackInfoArtist = trackInfo.artist;
      audio.mTrackInfoAlbum = trackInfo.album;
      audio.mTrackInfoYear = trackInfo.year;
    }
    else {
      audio.mTrackInfoArtist = "";
      audio.mTrackInfoAlbum = "";
      audio.mTrackInfoYear = "";
    }
    
    // Metadata carries no stream status, so any earlier stream text is cleared.
    audio.mTrackInfoShoutcast = "";
    audio.mTrackInfoDescription = item.description;
    // The new info opens scrolled to its top.
    audio.mTrackInfoScrollY = 0;
    audio.mShowingTrackInfo = true;
    audio.mTrackInfoItem = null;
    audio.showDialog (2);
  }
}
