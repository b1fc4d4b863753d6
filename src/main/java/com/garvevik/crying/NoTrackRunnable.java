/*
 * Dismisses dialog 3 on the given activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.garvevik.crying;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
  final com.garvevik.crying.Audio74468 audio;
  
  NoTrackRunnable (final com.garvevik.crying.Audio74468 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run () {
    audio.removeDialog (3);
    Toast.makeText (audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
  }
}
