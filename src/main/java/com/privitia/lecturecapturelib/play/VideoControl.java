/*
 * Combines the media player, full-screen and rating controls with stop, URI loading and play/pause
 * button updates.
 */
package com.privitia.lecturecapturelib.play;

import android.net.Uri;
import android.widget.MediaController;

public interface VideoControl extends MediaController.MediaPlayerControl,
    VideoFullScreenControl,
    VideoRatingControl {

  void stop();

  void setVideoURI(Uri uri);

  void updatePlayPause();
}
