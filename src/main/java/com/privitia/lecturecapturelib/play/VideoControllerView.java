/*
 * Provides a playback bar that slides in and out and drives a VideoControl through play and pause,
 * full screen and a seek bar. The media duration is split into toggleViews equal segments. The
 * seek bar and the time labels show the position inside the current segment, and the toggle button
 * jumps ahead one segment. When playback crosses into another segment by itself, it is sent back
 * to the start of the previous segment and paused. A weakly bound handler runs a REFRESH loop and
 * a delayed HIDE, and stays idle until videoControl is set.
 */
package com.privitia.lecturecapturelib.play;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.models.EditingCoord;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class VideoControllerView extends LinearLayout {

  /**
   * Message code that runs refresh() and, unless a drag is in progress, queues the next REFRESH at
   * the next whole second.
   */
  private static final int REFRESH = 1;

  /**
   * Message code that hides the bar. It is queued defTimeout after go() or a finished drag, but
   * only when canHide is true.
   */
  private static final int HIDE = 2;

  /**
   * Auto-hide delay in milliseconds.
   */
  private static final int defTimeout = 10000;

  /**
   * Queued messages carry a weak reference to this view, so a pending REFRESH or HIDE does not
   * keep a detached view alive.
   */
  private Handler handler = new MessageHandler(this);
  /**
   * Gates both the automatic HIDE timer and toggleShowHide(). When it is false, the bar never
   * hides itself.
   */
  private boolean canHide;
  /**
   * True from the start to the end of a seek bar touch. While it is set, updateProgress() returns
   * 0 without touching the bar.
   */
  private boolean isDragging;

  /**
   * Index of the segment in which playback was last accepted. Reaching a different segment without
   * the toggle button makes updateProgress() seek back here.
   */
  private int prevView;

  /**
   * Number of equal segments. Zero is changed to 1 before it is used as a divisor, and the toggle
   * button is shown only for values above 1.
   */
  private int toggleViews;

  /**
   * Set only for the updateProgress() call inside doToggle(), so that the jump into the next
   * segment is accepted instead of undone.
   */
  private Boolean togglePressed = false;


  /**
   * Start and end are compared with the seek bar progress, so they are seconds inside the current
   * segment. Both ends are inclusive.
   */
  private ArrayList<EditingCoord> editingCoords;

  /**
   * Remembers that a drag paused playback, so that onStopTrackingTouch() can resume it.
   */
  private boolean wasPlaying;
  private ImageButton toggleBtn;
  private PrivitiaTextView starttime;
  private PrivitiaTextView endtime;
  private SeekBar progress;
  private LinearLayout linearLayout;
  private ImageButton fullScreenBtn;

  private OnControlViewListener listener;

  public VideoControl videoControl;

  /**
   * Millisecond bounds inside a segment. When positive, they clamp a dragged position; endPosition
   * also pauses playback in the REFRESH loop and triggers playNextVideo().
   */
  public int startPosition;
  public int endPosition;

  /**
   * Set the first time a positive segment length is seen. The seek bar max and its listener are
   * installed only at that point, so drags before it do nothing.
   */
  boolean isSeekbarMaxValueSet;

  public VideoControllerView(Context context) {
    super(context);
    init(context, null);
  }

  public VideoControllerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public VideoControllerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  /**
   * The inflated layout must contain every id looked up here, because each view is used later
   * without a null check.
   */
  private void init(Context context, AttributeSet attrs) {
    LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflate.inflate(R.layout.video_controller, this);
    setGravity(Gravity.CENTER);
    toggleBtn = (ImageButton) findViewById(R.id.toggle);
    toggleBtn.setOnClickListener(toggleListener);
    linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
    fullScreenBtn = (ImageButton) findViewById(R.id.fullscreen);
    fullScreenBtn.setOnClickListener(fullScreenListener);
    progress = (SeekBar) findViewById(R.id.videoProgress);
    prevView = 0;
    starttime = (PrivitiaTextView) findViewById(R.id.starttime);
    endtime = (PrivitiaTextView) findViewById(R.id.endtime);
  }

  public void setOnProgressChangedListener(onProgressChangedListener listener){
    this.onProgressChangedListener = listener;
  }

  public void setVideoControl(VideoControl videoControl) {
    this.videoControl = videoControl;
  }

  public void setStartPosition(int startPosition) {
    this.startPosition = startPosition;
  }

  public void setEndPosition(int endPosition) {
    this.endPosition = endPosition;
  }

  public void setToggleViews(int toggleViews) {
    this.toggleViews = toggleViews;
  }

  public void setCanHide(boolean canHide) {
    this.canHide = canHide;
  }

  public void setEdit(ArrayList<EditingCoord> editingCoordinates) {
    this.editingCoords = editingCoordinates;
  }

  /**
   * go() starts the REFRESH loop at once and, with canHide, queues the HIDE timer. Both listeners
   * are told the bar is visible before the animation runs.
   */
  public void show() {
    go();
    if (videoControl != null) {
      videoControl.onVideoControllerVisibilityChanged(true);
    }
    if(onProgressChangedListener != null){
      onProgressChangedListener.show();
    }

    // Sliding from the view's own height to 0 brings the bar up from below. Visibility is set when
    // the animation starts so the bar is visible while it moves.
    TranslateAnimation animate = new TranslateAnimation(
        0,
        0,
        getHeight(),
        0);
    animate.setDuration(200);
    animate.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        setVisibility(VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }
    });
    startAnimation(animate);
  }

  /**
   * Does not cancel queued messages itself. toggleShowHide() clears REFRESH and HIDE first, while
   * a HIDE from the timer simply leaves the REFRESH loop running.
   */
  public void hide() {
    if (videoControl != null) {
      videoControl.onVideoControllerVisibilityChanged(false);
    }
    if(onProgressChangedListener != null){
      onProgressChangedListener.hide();
    }

    TranslateAnimation animate = new TranslateAnimation(
        0,
        0,
        0,
        getHeight());
    animate.setDuration(200);
    animate.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The bar becomes invisible only after the 200 ms slide down has finished.
        setVisibility(INVISIBLE);
      }
    });
    startAnimation(animate);
  }

  /**
   * Returns false and does nothing when canHide is false. Otherwise it clears both pending
   * messages, so hiding stops the refresh loop and show() restarts it.
   */
  public boolean toggleShowHide() {
    if (canHide) {
      if (isShown()) {
        handler.removeMessages(REFRESH);
        handler.removeMessages(HIDE);
        hide();
      } else {
        handler.removeMessages(REFRESH);
        handler.removeMessages(HIDE);
        show();
      }
      return true;
    }
    return false;
  }

  public void go() {
    handler.sendEmptyMessage(REFRESH);
    if (canHide)
      handler.sendMessageDelayed(handler.obtainMessage(HIDE), defTimeout);
  }

  /**
   * Returns the playback position in ms, or 0 while dragging or after a snap-back. MessageHandler
   * uses it to time the next REFRESH.
   */
  private int refresh() {
    videoControl.updatePlayPause();
    updateToggle();
    updateFullScreen();
    return updateProgress();
  }

  private void doPlay() {
    if (videoControl == null) return;
    if (!videoControl.isPlaying()) {
      videoControl.start();
    }
    videoControl.updatePlayPause();
  }

  private void doPause() {
    if (videoControl == null) return;
    if (videoControl.isPlaying()) {
      videoControl.pause();
    }
    videoControl.updatePlayPause();
  }

  private void doTogglePlayPause() {
    if (videoControl == null) return;
    if (videoControl.isPlaying()) {
      videoControl.pause();
    } else {
      videoControl.start();
    }
    videoControl.updatePlayPause();
  }

  /**
   * Steps one segment forward and wraps past the end. With a duration of 600000 and 3 views, the
   * step is 200000, so position 500000 becomes 700000 and then 100000.
   */
  private void doToggle() {
    if (videoControl == null) return;
    int pos = videoControl.getCurrentPosition();
    int duration = videoControl.getDuration();
    int newpos = pos + (duration / toggleViews);
    if (newpos > duration)
      newpos -= duration;
    videoControl.seekTo(newpos);
    togglePressed = true;
    updateProgress();
    togglePressed = false;
  }

  private void doFullScreen() {
    if (videoControl == null) return;
    videoControl.toggleFullScreen(videoControl.getCurrentPosition());
  }

  private void updateToggle() {
    if (toggleViews > 1) {
      toggleBtn.setVisibility(VISIBLE);
    } else {
      toggleBtn.setVisibility(GONE);
    }
  }

  private View.OnClickListener toggleListener = new View.OnClickListener() {
    public void onClick(View v) {
      doToggle();
    }
  };

  public void updateFullScreen() {
    if (videoControl == null) return;
    if (videoControl.isFullScreen()) {
      fullScreenBtn.setImageResource(R.drawable.ic_fullscreen_exit_24dp);
    } else {
      fullScreenBtn.setImageResource(R.drawable.ic_fullscreen_24dp);
    }
  }

  private View.OnClickListener fullScreenListener = new View.OnClickListener() {
    public void onClick(View v) {
      doFullScreen();
    }
  };

  /**
   * Maps the absolute position onto the current segment and updates the seek bar, the buffer bar
   * and both time labels.
   */
  private int updateProgress() {
    int position = 0;
    if (videoControl == null || isDragging) {
      return position;
    }

    position = videoControl.getCurrentPosition();

    if(toggleViews == 0){
      toggleViews = 1;
    }
    // With a duration of 600000 ms and 3 views, each segment is 200000 ms, the seek bar max is 200
    // s, and position 250000 gives segment 1 with progress 50.
    int viewDuration = videoControl.getDuration() / toggleViews;
    int viewPosition;
    if (viewDuration > 0) {
      if(!isSeekbarMaxValueSet){
        progress.setMax(viewDuration / 1000);
        progress.setOnSeekBarChangeListener(progressListener);
        isSeekbarMaxValueSet = true;
      }
      // Clamps the case position == duration, which would otherwise give an index one past the
      // last segment (600000 / 200000 = 3).
      int currentView = Math.min(position / viewDuration, toggleViews - 1);
      // Playback ran into another view without the toggle button: go back and stop.
      if ((currentView != prevView) && (!togglePressed)) {
        videoControl.seekTo(prevView * viewDuration);
        videoControl.pause();
        return 0;
      }
      prevView = currentView;
      viewPosition = position % viewDuration;
      progress.setProgress(Math.round(viewPosition / 1000f));
    }

    int percent = videoControl.getBufferPercentage();
    // Buffer percentage 0 to 100 is scaled to the seek bar max, so it matches the primary progress.
    progress.setSecondaryProgress(percent * progress.getMax() / 100);
    if (viewDuration > 0) {
      starttime.setText(stringForTime(position % viewDuration));
      endtime.setText(stringForTime(viewDuration));
      if (listener != null) {
        // playNextVideo() fires on every refresh while one of these holds: the position equals the
        // segment length or the full duration, or it is at or past a positive endPosition.
        if ((position == viewDuration) ||
            (position == videoControl.getDuration()) ||
            (endPosition > 0 && position >= endPosition)) {
          listener.playNextVideo();
        }
      }
    }

    return position;
  }

  /**
   * Rounds to whole seconds. 65400 ms gives "01:05" and 3725400 ms gives "1:02:05", with the hour
   * field shown only when it is non-zero.
   */
  private String stringForTime(int timeMs) {
    int totalSeconds = Math.round(timeMs / 1000f);
    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    int hours = totalSeconds / 3600;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds).toString();
    } else {
      return String.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
    }
  }

  private String stringForTime(String timeStart, String timeEnd) {
    return String.format(Locale.US, "%s / %s", timeStart, timeEnd);
  }


  private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {

    // Pauses playback for the drag and stops both the refresh loop and the auto-hide timer until
    // onStopTrackingTouch().
    public void onStartTrackingTouch(SeekBar bar) {
      isDragging = true;
      if (videoControl != null && videoControl.isPlaying()) {
        wasPlaying = true;
        doPause();
      }
      handler.removeMessages(REFRESH);
      if (canHide) {
        handler.removeMessages(HIDE);
      }
    }

    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
      int fullPosition = videoControl.getCurrentPosition();
      if(toggleViews == 0) {
        toggleViews = 1;
      }
      int viewDuration = videoControl.getDuration() / toggleViews;
      if (viewDuration == 0) return;
      // The segment comes from the player's current position, not from the bar, so a drag stays
      // inside the segment that is playing.
      int viewNo = Math.min(fullPosition / viewDuration, toggleViews - 1);
      int viewOffset = fullPosition - (viewNo * viewDuration);
      if(onProgressChangedListener != null){
        onProgressChangedListener.onProgress(viewOffset);
      }
      // Progress that does not come from the user is set by updateProgress() in seconds. If it
      // falls in an edited range, playback jumps one second past the range's end in the same
      // segment.
      if (!fromuser) {
        long newposition = progress;
        // Skip over edited-out ranges (in seconds) by seeking past their end.
        if (editingCoords != null && editingCoords.size() != 0) {
          for (int i = 0; i < editingCoords.size(); i++) {
            int startpos = editingCoords.get(i).getStartpos();
            int endpos = editingCoords.get(i).getEndpos();
            if (between((int) newposition, startpos, endpos)) {
              // For example, with range 30..45, progress 40 and segment 1 of 200000 ms, this seeks
              // to 46000 + 200000 = 246000.
              videoControl.seekTo((1 + endpos) * 1000 + viewNo * viewDuration);
            }
          }
        }
      } else {
        // Seconds become ms and are clamped to positive bounds. Progress 5 with startPosition
        // 10000 gives 10000, and the seek lands at that offset inside the current segment.
        long newposition = (1000 * progress);
        if (startPosition > 0) {
          if (newposition <= startPosition)
            newposition = startPosition;
        }
        if (endPosition > 0) {
          if (newposition >= endPosition) {
            newposition = endPosition;
          }
        }
        videoControl.seekTo((int) newposition + viewNo * viewDuration);
        starttime.setText(stringForTime((int) newposition));
        endtime.setText(stringForTime(viewDuration));
      }
    }

    private boolean between(int source, int min, int max) {
      return source >= min && source <= max;
    }

    // The UI is brought up to date first, playback is resumed only if the drag paused it, and the
    // refresh loop and auto-hide timer are then restarted.
    public void onStopTrackingTouch(SeekBar bar) {
      isDragging = false;
      updateProgress();
      if (wasPlaying) {
        wasPlaying = false;
        doPlay();
      }
      handler.sendEmptyMessage(REFRESH);
      if (canHide) {
        handler.sendMessageDelayed(handler.obtainMessage(HIDE), defTimeout);
      }
    }
  };

  /**
   * Stops only the refresh loop. A pending HIDE message still fires.
   */
  public void removeMessages() {
    handler.removeMessages(REFRESH);
  }

  public void setOnControlViewListener(OnControlViewListener listener) {
    this.listener = listener;
  }

  public void setRating(float rating) {

  }


  /**
   * Ignores messages once the view has been collected or while videoControl is unset.
   */
  private static class MessageHandler extends Handler {
    private final WeakReference<VideoControllerView> controlView;

    MessageHandler(VideoControllerView view) {
      controlView = new WeakReference<>(view);
    }

    @Override
    public void handleMessage(Message msg) {
      VideoControllerView videoController = controlView.get();
      if (videoController == null || videoController.videoControl == null) return;

      int pos;
      switch (msg.what) {
        case HIDE:
          videoController.hide();
          break;
        case REFRESH:
          pos = videoController.refresh();
          if (!videoController.isDragging) {
            if (videoController.endPosition > 0 && pos >= videoController.endPosition) {
              videoController.videoControl.pause();
              videoController.videoControl.updatePlayPause();
            }
            msg = obtainMessage(REFRESH);
            // The next refresh lands on the next whole second of playback. Position 2300 waits 700
            // ms, and position 0 waits 1000 ms.
            sendMessageDelayed(msg, 1000 - (pos % 1000));
          }
          break;
      }
    }
  }

  private onProgressChangedListener onProgressChangedListener;
  public interface onProgressChangedListener {
    void onProgress(int position);
    void show();
    void hide();
    void saveContentUsage();
  }

  /**
   * Called from updateProgress() when the end of a segment, the media, or endPosition has been
   * reached.
   */
  public interface OnControlViewListener {
    void playNextVideo();
  }

}
