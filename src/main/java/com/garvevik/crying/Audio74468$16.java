package com.garvevik.crying;

/**
 * Dismisses dialog 3 and, once track info arrives, fills the info fields and shows dialog 2.
 */
final class Audio74468$16 implements InfoListener {
  final com.garvevik.crying.Audio74468 audio;
  final AudioItem item;
  
  Audio74468$16 (final com.garvevik.crying.Audio74468 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfo (final TrackInfo trackInfo) {
    audio.removeDialog (3);
    com.garvevik.crying.Audio74468.access$4600 (audio);
    // Title and description always come from the item, never from trackInfo.
    audio.infoTitle = item.title;
    
    // With no track info, artist, album and license are blanked so values from an earlier track
    // are not shown.
    if (trackInfo != null) {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoLicense = trackInfo.license;
    }
    else {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoLicense = "";
    }
    
    audio.infoNotes = "";
    audio.infoDescription = item.description;
    com.garvevik.crying.Audio74468.access$4400 (audio);
    audio.infoPending = true;
    com.garvevik.crying.Audio74468.access$4800 (audio);
    audio.showDialog (2);
  }
}
