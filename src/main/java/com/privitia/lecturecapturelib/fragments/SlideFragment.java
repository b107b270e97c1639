/*
 * Shows a lecture's slides two ways at once: a full-size ViewPager and a horizontal thumbnail
 * strip, both built from the same slide list. Tapping a thumbnail pages the pager and passes that
 * slide's timepoint to the host activity, which must implement onHorizontalItemClicked. The host
 * can call setPagerViewPosition during playback to move both views together. Each pager page loads
 * its image from the downloaded slides folder when that file exists, and from the server URL
 * otherwise. Tapping a page slides the thumbnail strip in or out against the measured frame
 * height, and in landscape outside PiP mode asks the host to hide or show its own controls.
 */
package com.privitia.lecturecapturelib.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.SlidesAdapter;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.models.Slides;
import com.privitia.lecturecapturelib.models.VideoDownloadInfo;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SlideFragment extends Fragment {

  private static final String TAG = SlideFragment.class.getSimpleName();

  private ArrayList<Slides> slidesArrayList = new ArrayList<>();
  private GalleryPagerAdapter _adapter;
  ViewPager _pager;
  RecyclerView recyclerView;
  /**
   * Starts at 0, the pager's first page, so a first call to setPagerViewPosition(0) changes
   * nothing.
   */
  int lastPosition;
  onHorizontalItemClicked callback;

  FrameLayout frameLayout;
  /**
   * Measured once after the first layout pass; layoutHeight is the y at which the strip sits just
   * off the bottom, and setLayoutHeight or a landscape page tap can overwrite it.
   */
  int layoutWidth;
  int layoutHeight;

  /**
   * Height passed to the host's show() when the strip reappears in landscape.
   */
  private int stripHeight = 160;
  /**
   * Delay in milliseconds before each posted HIDE message is delivered.
   */
  private static final int defTimeout = 10000;
  private static final int HIDE = 1;
  private Handler handler;
  private boolean isShown = true;
  private boolean isPipMode;
  private PrivitiaTextView noData;
  private long videoId;

  public boolean isPipMode() {
    return isPipMode;
  }

  public void setIsPipMode(boolean isPipMode) {
    this.isPipMode = isPipMode;
  }

  SlidesAdapter slidesAdapter;

  public static SlideFragment newInstance(ArrayList<Slides> slidesArrayList, long videoId) {
    SlideFragment fragment = new SlideFragment();
    fragment.setSlidesArrayList(slidesArrayList);
    fragment.setVideoId(videoId);
    return fragment;
  }

  /**
   * Appends rather than replaces, so a second call duplicates slides; a null list is ignored.
   */
  public void setSlidesArrayList(ArrayList<Slides> slidesArrayList) {
    if (slidesArrayList != null) {
      this.slidesArrayList.addAll(slidesArrayList);
    }
  }

  public void setVideoId(long videoId) {
    this.videoId = videoId;
  }

  /**
   * Only acts when the position changes, keeping page, strip scroll and highlighted thumbnail in
   * step; views not yet created are skipped, but lastPosition is still recorded.
   */
  public void setPagerViewPosition(int position) {
    if (position != lastPosition) {
      lastPosition = position;
      if (_pager != null) {
        _pager.setCurrentItem(position);
      }
      if (recyclerView != null) {
        recyclerView.scrollToPosition(position);
      }
      if (slidesAdapter != null) {
        slidesAdapter.setSelectedPosition(position);
        slidesAdapter.notifyDataSetChanged();
      }
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_slides, container, false);
    _pager = view.findViewById(R.id.pager);
    recyclerView = view.findViewById(R.id.recycleView);
    noData = view.findViewById(R.id.noData);
    frameLayout = view.findViewById(R.id.frameLayout);
    return view;
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The list is checked only here, so the empty view is only made visible at this point.
    if (slidesArrayList.size() == 0) {
      noData.setVisibility(View.VISIBLE);
    }

    LinearLayoutManager linearLayoutManager =
        new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setHasFixedSize(true);

    // The download record is read once for the thumbnail adapter; the pager reads it again for
    // every page it builds.
    DBAdapter dbAdapter = new DBAdapter();
    dbAdapter.createDb();
    VideoDownloadInfo videoDownloadInfo = dbAdapter.getDownloadedVideoInfoByVideoId(videoId);
    dbAdapter.closeDb();

    // callback is assigned in onAttach, so a thumbnail tap reports the slide's timepoint to the
    // host activity.
    slidesAdapter = new SlidesAdapter(new SlidesAdapter.IOnClickCallback() {
      @Override public void onItemClick(int position) {
        _pager.setCurrentItem(position);
        callback.onClick(slidesArrayList.get(position).getTimepoint());
      }
    }, slidesArrayList, videoDownloadInfo, videoId);

    recyclerView.setAdapter(slidesAdapter);

    // Must come before GalleryPagerAdapter is built, because its constructor posts a HIDE message
    // on this handler and would throw NullPointerException if it were still null.
    handler = new MessageHandler(this);

    _adapter = new GalleryPagerAdapter(getActivity());
    _pager.setAdapter(_adapter);
    // Keeps five pages on each side alive, so nearby slides are not inflated and loaded again
    // while swiping.
    _pager.setOffscreenPageLimit(5);

    // The frame's size is only known after layout; the listener removes itself, on the Jelly Bean
    // API or the older one, so the size is recorded once.
    frameLayout.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @SuppressWarnings("deprecation")
          @Override public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
              frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            layoutWidth = frameLayout.getWidth();
            layoutHeight = frameLayout.getHeight();
          }
        });
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast throws ClassCastException unless the host activity implements
    // onHorizontalItemClicked.
    callback = (onHorizontalItemClicked) activity;
  }

  public interface onHorizontalItemClicked {
    void onClick(int timepoint);

    void hide();

    void show(int height);

    void onPagerImageClick();
  }

  /**
   * Pages are built on demand from slidesArrayList; each page root must be a RelativeLayout,
   * because isViewFromObject and destroyItem cast to it.
   */
  class GalleryPagerAdapter extends PagerAdapter {

    Context _context;
    LayoutInflater _inflater;

    public GalleryPagerAdapter(Context context) {
      _context = context;
      _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      handler.sendMessageDelayed(handler.obtainMessage(HIDE), defTimeout);
    }

    @Override public int getCount() {
      return slidesArrayList.size();
    }

    @Override public boolean isViewFromObject(View view, Object object) {
      return view == ((RelativeLayout) object);
    }

    /**
     * Outside PiP a tap toggles the strip, and in landscape it first resets layoutHeight to the
     * full display height so the strip moves to the screen bottom; in PiP mode the tap goes to the
     * host and clears the PiP flag.
     */
    @Override public Object instantiateItem(ViewGroup container, int position) {
      View itemView = _inflater.inflate(R.layout.pager_gallery_item, container, false);
      container.addView(itemView);
      ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          if (!isPipMode) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
              DisplayMetrics displayMetrics = AppController.getInstance().getResources().getDisplayMetrics();
              layoutHeight = displayMetrics.heightPixels;
            }
            toggleShowHide();
          } else {
            callback.onPagerImageClick();
            setIsPipMode(false);
          }
        }
      });

      // Server URL built from the stored server address, the image directory, the file id and the
      // embed id; it is used whenever no local copy is used.
      String imageUrl =
          SharedPrefsUtils.getIP(AppController.getInstance()) + getString(R.string.img_directory)
              + slidesArrayList.get(position).getFileid()
              + "/img_"
              + slidesArrayList.get(position).getEmbed_id()
              + ".png";

      DBAdapter dbAdapter = new DBAdapter();
      dbAdapter.createDb();
      VideoDownloadInfo videoDownloadInfo = dbAdapter.getDownloadedVideoInfoByVideoId(videoId);
      dbAdapter.closeDb();

      // The local copy is tried only when a record exists and isDownloaded() is 1. The path is the
      // video file's folder plus slides_<videoId>/img_<embedId>.png, so /x/v/42/a.mp4 with embed 7
      // gives /x/v/42/slides_42/img_7.png.
      if (videoDownloadInfo != null && videoDownloadInfo.isDownloaded() == 1) {

        String filePath = videoDownloadInfo.getFilepathLocal()
            .substring(0, videoDownloadInfo.getFilepathLocal().lastIndexOf("/") + 1)
            + "slides_" + videoId + File.separator + "img_"
            + slidesArrayList.get(position).getEmbed_id() + ".png";

        // For HLS playlists the "<videoId>/" part is removed from the folder, so
        // /x/v/42/index.m3u8 gives /x/v/slides_42/img_7.png.
        if (videoDownloadInfo.getFilepathLocal().endsWith(".m3u8")) {
          filePath = videoDownloadInfo.getFilepathLocal()
              .substring(0, videoDownloadInfo.getFilepathLocal().lastIndexOf("/") + 1)
              .replace(videoId + "/", "")
              + "slides_" + videoId + File.separator + "img_"
              + slidesArrayList.get(position).getEmbed_id() + ".png";
        }

        File file = new File(filePath);
        // If the expected local file does not exist, the page falls back to the server URL.
        if (file.exists()) {
          Glide.with(getActivity())
              .asBitmap()
              .load(new File(file.getAbsolutePath()))
              .override(1280, 720)
              .into(imageView);
        } else {
          loadImageUsingGlide(imageUrl, imageView);
        }
      } else {
        loadImageUsingGlide(imageUrl, imageView);
      }
      return itemView;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView(((RelativeLayout) object));
    }
  }

  /**
   * Skips the memory cache but keeps source and resized images on disk, scaled to 1280 by 720 like
   * local slides.
   */
  private void loadImageUsingGlide(String imageUrl, ImageView imageView) {
    Glide.with(getContext())
        .load(imageUrl)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .override(1280, 720)
        .into(imageView);
  }

  public void setLayoutHeight(int newHeight) {
    layoutHeight = newHeight;
  }

  /**
   * Both branches cancel any pending HIDE message; only the show branch posts a new one after
   * defTimeout.
   */
  public void toggleShowHide() {
    if (isShown) {
      handler.removeMessages(HIDE);
      hide();
    } else {
      handler.removeMessages(HIDE);
      show();
      handler.sendMessageDelayed(handler.obtainMessage(HIDE), defTimeout);
    }
  }

  /**
   * Moves the strip's top edge to layoutHeight, just below the frame. The isAdded check avoids
   * calling getResources on a detached fragment, and isShown is cleared either way.
   */
  public void hide() {
    if (recyclerView != null) {
      recyclerView.animate().y(layoutHeight).setDuration(200);
    }
    if (isAdded()) {
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        if (!isPipMode) {
          callback.hide();
        }
      }
    }
    isShown = false;
  }

  /**
   * Places the strip so its bottom edge meets layoutHeight: with layoutHeight 1080 and a strip 160
   * high, y becomes 920. Unlike hide, this does not check recyclerView for null, so it needs the
   * view to exist.
   */
  public void show() {
    int defaultHeight = recyclerView.getHeight();
    recyclerView.animate().y(layoutHeight - defaultHeight).setDuration(200);
    if (isAdded()) {
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        if (!isPipMode) {
          callback.show(stripHeight);
        }
      }
    }
    isShown = true;
  }

  /**
   * Holds the fragment through a weak reference so queued messages do not keep it in memory, and
   * returns early once the fragment has been collected.
   */
  private static class MessageHandler extends Handler {

    private final WeakReference<SlideFragment> slideFragmentWeakReference;

    MessageHandler(SlideFragment resourceFragment) {
      slideFragmentWeakReference = new WeakReference<>(resourceFragment);
    }

    @Override public void handleMessage(Message msg) {
      SlideFragment fragment = slideFragmentWeakReference.get();

      if (fragment == null) {
        return;
      }

      // No message type is acted on.
      switch (msg.what) {
        default:
          break;
      }
    }
  }
}
