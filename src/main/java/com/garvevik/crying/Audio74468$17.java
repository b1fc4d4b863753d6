package com.garvevik.crying;

/**
 * Opens the info dialog with only the item's title and description, blanking every other field.
 */
final class Audio74468$17 implements Runnable {
  final com.garvevik.crying.Audio74468 audio;
  final AudioItem item;
  
  Audio74468$17 (final com.garvevik.crying.Audio74468 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run () {
    audio.removeDialog (3);
    com.garvevik.crying.Audio74468.access$4600 (audio);
    com.garvevik.crying.Audio74468.access$4800 (audio);
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoLicense = "";
    audio.infoNotes = "";
    audio.infoDescription = item.description;
    com.garvevik.crying.Audio74468.access$4400 (audio);
    audio.infoPending = true;
    audio.showDialog (2);
  }
}
