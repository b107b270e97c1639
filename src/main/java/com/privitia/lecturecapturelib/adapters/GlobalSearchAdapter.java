/*
 * Displays global-search results held in a JSONArray and asks for more as the user scrolls.
 * getItemViewType reads each entry's "type" value: a non-empty value gives a result card, and
 * anything else gives a progress-spinner row. onBindViewHolder fills the card's text lines,
 * sub-lines, icon and one of two images according to that type. It also wires a click that reports
 * the selection through NetworkUtils, logs a Firebase Analytics event for seven of the ten types,
 * and then opens the matching screen. Paging is a handshake with the owner: the scroll listener
 * calls OnLoadMoreListener once and sets a loading flag, and that flag stays set until setLoaded
 * is called.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.CourseDetailsActivity;
import com.privitia.lecturecapturelib.activities.ProfileActivity;
import com.privitia.lecturecapturelib.activities.QuestionActivity;
import com.privitia.lecturecapturelib.activities.TopicDetailsActivity;
import com.privitia.lecturecapturelib.activities.YoutubePlayerActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.utils.ConstantMap;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.StringUtils;
import com.privitia.lecturecapturelib.utils.VideoUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list drives both the rows and their view types, so setList must be called before the
 * RecyclerView asks for a count, because getItemCount reads the list directly.
 */
public class GlobalSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "GlobalSearchAdapter";
    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder; VIEW_PROGRESS
     * is also the fallback for any entry whose type cannot be read.
     */
    private final int VIEW_PROGRESS = 0;
    private final int VIEW_ITEM = 1;
    /**
     * Search results, one JSONObject per row, replaced by reference in setList; the adapter only
     * reads it, so adding pages or spinner entries is the owner's job.
     */
    private JSONArray list;
    /**
     * How many rows from the end the last visible row may be before a load starts; with 1, a load
     * starts once the final row is visible.
     */
    private int visibleThreshold = 1;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Refreshed on every scroll callback and read only inside the scroll listener.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Stops repeated onLoadMore calls; the scroll listener sets it to true and only setLoaded
     * clears it.
     */
    private boolean loading;
    String ip;

    /**
     * Assigned on every onCreateViewHolder call and read by the click listeners; a holder is
     * always created before it is bound, so the field is set by the time any card can be clicked.
     */
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Passed to every click report; all three callbacks are empty, so the headers, response or
     * error from that request have no effect on this adapter or on the navigation that follows.
     */
    private JSONObjectResponseHandler dummyJsonObjectResponseHandler = new JSONObjectResponseHandler() {
        @Override
        public void onResponseHeader(Map<String, String> responseHeaders) {

        }

        @Override
        public void onResponse(JSONObject response) {

        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    };

    /**
     * Attaches the paging scroll listener only when the layout manager is a LinearLayoutManager or
     * a subclass of it; with any other manager the rows still display but onLoadMore is never
     * called. The layout manager therefore has to be set on the RecyclerView before this
     * constructor runs.
     */
    public GlobalSearchAdapter(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Worked example: 20 items at positions 0-19 with threshold 1. A last visible
                    // row of 18 gives 20 <= 19, so no load starts; a last visible row of 19 gives
                    // 20 <= 20, so a load starts.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // While loading is set the check is skipped, so fast scrolling near the end
                    // produces one call instead of one per scroll event.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Raised after the callback and whether or not a listener exists; each
                        // crossing of the threshold yields a single onLoadMore until the owner
                        // calls setLoaded.
                        loading = true;
                    }
                }

            });
        }

    }

    /**
     * Replaces the backing array by reference without notifying the RecyclerView; after replacing
     * or extending it, the owner has to call one of the adapter's notify methods so the rows
     * refresh.
     */
    public void setList(JSONArray list) {
        this.list = list;
    }

    @Override
    public int getItemViewType(int position) {
        // An entry becomes a result card only if its "type" key holds a non-empty string. A
        // missing key, or a position with no value, makes org.json throw JSONException, which is
        // swallowed so the row falls back to a spinner. For example, {"type":"feed"} gives
        // VIEW_ITEM, while {} or {"type":""} gives VIEW_PROGRESS.
        JSONObject item = null;
        try {
            item = (JSONObject) list.get(position);
            String type = item.getString("type");
            if (!type.isEmpty()) return VIEW_ITEM;
        } catch (JSONException ignored) {
        }
        return VIEW_PROGRESS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Obtained here with the application context from AppController and stored in the shared
        // field so that every click listener below can log events.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());

        RecyclerView.ViewHolder recyclerViewHolder;
        // Any view type other than VIEW_ITEM gets the spinner layout.
        if (viewType == VIEW_ITEM) {
            // attachToRoot is false because RecyclerView attaches item views itself; parent is
            // still passed so the layout parameters resolve against it.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_globalsearch_result, parent, false);
            recyclerViewHolder = new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            recyclerViewHolder = new ProgressViewHolder(view);
        }
        return recyclerViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Spinner rows need nothing beyond the indeterminate flag set in the else branch.
        if (holder instanceof ItemViewHolder) {
            try {
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // thisItem, itemType and context are final because every click listener captures
                // them; each listener reads its keys from thisItem when clicked, so a key missing
                // at click time fails only that click.
                final JSONObject thisItem = (JSONObject) list.get(position);
                final String itemType = thisItem.getString("type");
                final Context context = itemViewHolder.cv.getContext();
                ip = SharedPrefsUtils.getIP(context);

                // Every branch sets the visibility of every optional view explicitly because
                // holders are recycled across types; without this, a card reused from a timetable
                // row would keep its third line and thumbnail when rebound as a feed result.
                if (itemType.equals("feed")) {
                    itemViewHolder.icon.setImageResource(R.drawable.ic_gs_forum);
                    itemViewHolder.line1.setVisibility(View.VISIBLE);
                    // The title comes from the nested question object; a feed entry without
                    // question.title throws, which ends this bind and is logged by the outer
                    // catch.
                    itemViewHolder.line1.setText(thisItem.getJSONObject("question").getString("title"));
                    itemViewHolder.line2.setVisibility(View.VISIBLE);

                    // The answer preview appears only when topanswer exists and has a body;
                    // otherwise line2 is hidden and the question title stands alone on the card.
                    if (thisItem.has("topanswer") && thisItem.getJSONObject("topanswer").has("body")) {
                        itemViewHolder.line2.setText(thisItem.getJSONObject("topanswer").getString("body"));
                    } else {
                        itemViewHolder.line2.setVisibility(View.GONE);
                    }
                    itemViewHolder.line1sub.setVisibility(View.GONE);
                    itemViewHolder.line2sub.setVisibility(View.GONE);
                    itemViewHolder.line3.setVisibility(View.GONE);
                    itemViewHolder.line3sub.setVisibility(View.GONE);
                    itemViewHolder.circularImage.setVisibility(View.GONE);
                    itemViewHolder.rectangularImage.setVisibility(View.GONE);
                    itemViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Each click first passes searchId, the type and the whole entry
                                // to NetworkUtils.globalSearchResultClicked, then builds the
                                // analytics bundle and starts the activity. A JSONException at any
                                // step skips the rest, so a missing question id means the
                                // selection is reported but no event is logged and no screen
                                // opens.
                                NetworkUtils.getInstance().globalSearchResultClicked(thisItem.getInt("searchId"), itemType, thisItem, dummyJsonObjectResponseHandler);

                                Bundle bundle = new Bundle();
                                bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                                bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                                // The post id is logged as a string but put into the intent as an
                                // int under postID.
                                bundle.putString("PostId", String.valueOf(thisItem.getJSONObject("question").getInt("id")));
                                bundle.putString("From", "Global-Search");
                                mFirebaseAnalytics.logEvent("PostViewed", bundle);

                                Intent intent = new Intent(context, QuestionActivity.class);
                                intent.putExtra("postID", thisItem.getJSONObject("question").getInt("id"));
                                context.startActivity(intent);
                            } catch (JSONException je) {
                                Log.e(TAG, je.getMessage());
                            }
                        }
                    });
                } else if (itemType.equals("youtubereference")) {
                    itemViewHolder.icon.setImageResource(R.drawable.ic_gs_featured_video);
                    itemViewHolder.line1.setVisibility(View.VISIBLE);
                    itemViewHolder.line1.setText(thisItem.getJSONObject("source").getString("title"));
                    itemViewHolder.line2.setVisibility(View.VISIBLE);
                    itemViewHolder.line2.setText(thisItem.getJSONObject("source").getString("description"));
                    itemViewHolder.line1sub.setVisibility(View.GONE);
                    itemViewHolder.line2sub.setVisibility(View.GONE);
                    itemViewHolder.line3.setVisibility(View.GONE);
                    itemViewHolder.line3sub.setVisibility(View.GONE);
                    itemViewHolder.circularImage.setVisibility(View.GONE);
                    itemViewHolder.rectangularImage.setVisibility(View.VISIBLE);
                    // The thumbnail URL is used as given in source.hqthumbnail. skipMemoryCache
                    // together with DiskCacheStrategy.ALL keeps images out of Glide's memory cache
                    // but stores them on disk, so a rebind reloads from disk rather than from the
                    // network.
                    Glide.with(context).load(thisItem.getJSONObject("source").getString("hqthumbnail")).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(itemViewHolder.rectangularImage);
                    itemViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // This type logs no analytics event; the click only reports the
                                // selection and opens the player with the source's video id string
                                // and numeric id.
                                NetworkUtils.getInstance().globalSearchResultClicked(thisItem.getInt("searchId"), itemType, thisItem, dummyJsonObjectResponseHandler);

                                Intent intent = new Intent(context, YoutubePlayerActivity.class);
                                intent.putExtra("videoKey", thisItem.getJSONObject("source").getString("videoId"));
                                intent.putExtra("videoKeyId", thisItem.getJSONObject("source").getInt("id"));
                                context.startActivity(intent);
                            } catch (JSONException je) {
                                Log.e(TAG, je.getMessage());
                            }
                        }
                    });
                } else if (itemType.equals("topic")) {
                    itemViewHolder.icon.setImageResource(R.drawable.ic_gs_group_work);
                    itemViewHolder.line1.setVisibility(View.VISIBLE);
                    // The card shows the topic after StringUtils.toCamelCase, while the analytics
                    // bundle below logs the raw topic string.
                    itemViewHolder.line1.setText(StringUtils.toCamelCase(thisItem.getString("topic")));
                    itemViewHolder.line2.setVisibility(View.VISIBLE);

                    // Example: 3 followers shows "3 " followed by the followers string, while 0 or
                    // a negative count hides line2.
                    if (thisItem.getInt("followers") > 0) {
                        itemViewHolder.line2.setText(thisItem.getInt("followers") + " " + context.getString(R.string.followers));
                    } else {
                        itemViewHolder.line2.setVisibility(View.GONE);
                    }
                    itemViewHolder.line1sub.setVisibility(View.GONE);
                    itemViewHolder.line2sub.setVisibility(View.GONE);
                    itemViewHolder.line3.setVisibility(View.GONE);
                    itemViewHolder.line3sub.setVisibility(View.GONE);
                    itemViewHolder.circularImage.setVisibility(View.GONE);
                    itemViewHolder.rectangularImage.setVisibility(View.GONE);
                    itemViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                NetworkUtils.getInstance().globalSearchResultClicked(thisItem.getInt("searchId"), itemType, thisItem, dummyJsonObjectResponseHandler);

                                Bundle bundle = new Bundle();
                                bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                                bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                                bundle.putString("Topic", thisItem.getString("topic"));
                                // userFollow is read as a boolean and logged as the text "true" or
                                // "false"; if it is missing, the click stops before the event and
                                // the navigation.
                                bundle.putString("Subscribed", String.valueOf(thisItem.getBoolean("userFollow")));
                                mFirebaseAnalytics.logEvent("TopicViewed", bundle);

                                Intent intent = new Intent(context, TopicDetailsActivity.class);
                                // The intent carries the numeric topicId, which is a different key
                                // from the topic name shown on the card.
                                intent.putExtra("topicId", thisItem.getInt("topicId"));
                                context.startActivity(intent);
                            } catch (JSONException je) {
                                Log.e(TAG, je.getMessage());
                            }
                        }
                    });
                } else if (itemType.equals("user")) {
                    itemViewHolder.icon.setImageResource(R.drawable.ic_gs_account_box);
                    // User rows are the only ones that show the circular image; the picture URL is
                    // the server address from SharedPrefsUtils, then "/", then the relative pic
                    // path.
                    itemViewHolder.circularImage.setVisibility(View.VISIBLE);
                    Glide.with(context).load(SharedPrefsUtils.getIP(AppController.getInstance()) + "/" + thisItem.getString("pic")).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemViewHolder.circularImage);
                    itemViewHolder.line1.setVisibility(View.VISIBLE);
                    itemViewHolder.line1.setText(thisItem.getString("fullname"));
                    itemViewHolder.line2.setVisibility(View.VISIBLE);
                    String utype = "";
                    // Only ConstantMap.STUDENT and ConstantMap.PROF get a role label; any other
                    // userType leaves utype empty, so line2 becomes a leading space, the "in"
                    // string and the department name.
                    if (thisItem.getInt("userType") == ConstantMap.STUDENT) {
                        utype = context.getString(R.string.student);
                    } else if (thisItem.getInt("userType") == ConstantMap.PROF) {
                        utype = context.getString(R.string.professor);
                    }
                    itemViewHolder.line2.setText(utype + " " + context.getString(R.string.in) + " " + thisItem.getString("departmentName"));
                    itemViewHolder.line1sub.setVisibility(View.GONE);
                    itemViewHolder.line2sub.setVisibility(View.GONE);
                    itemViewHolder.line3.setVisibility(View.GONE);
                    itemViewHolder.line3sub.setVisibility(View.GONE);
                    itemViewHolder.rectangularImage.setVisibility(View.GONE);
                    itemViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // No analytics event for this type; the click reports the
                                // selection and opens the profile for userId.
                                NetworkUtils.getInstance().globalSearchResultClicked(thisItem.getInt("searchId"), itemType, thisItem, dummyJsonObjectResponseHandler);

                                Intent intent = new Intent(context, ProfileActivity.class);
                                intent.putExtra("userId", thisItem.getInt("userId"));
                                context.startActivity(intent);
                            } catch (JSONException je) {
                                Log.e(TAG, je.getMessage());
                            }
                        }
                    });
                } else if (itemType.equals("subject")) {
                    itemViewHolder.icon.setImageResource(R.drawable.ic_gs_subject);
                    itemViewHolder.rectangularImage.setVisibility(View.VISIBLE);
                    // Subject rows use the rectangular image, built from the stored server
                    // address, "/", and the relative coverpic path.
                    Glide.with(context).load(SharedPrefsUtils.getIP(AppController.getInstance()) + "/" + thisItem.getString("coverpic")).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemViewHolder.rectangularImage);
                    // Example: subjectName "Physics" with subjectCode "PHY101" shows
                    // "Physics(PHY101)" with no space, while an empty code leaves just "Physics".
                    String subjectName = thisItem.getString("subjectName");
                    if (!thisItem.getString("subjectCode").isEmpty()) {
                        subjectName = subjectName + "(" + thisItem.getString("subjectCode") + ")";
                    }
                    itemViewHolder.line1.setVisibility(View.VISIBLE);
                    itemViewHolder.line1.setText(subjectName);
                    itemViewHolder.line2.setVisibility(View.VISIBLE);
                    itemViewHolder.line2.setText(thisItem.getString("department"));
                    itemViewHolder.line1sub.setVisibility(View.GONE);
                    itemViewHolder.line2sub.setVisibility(View.GONE);
                    itemViewHolder.line3.setVisibility(View.GONE);
                    itemViewHolder.line3sub.setVisibility(View.GONE);
                    itemViewHolder.circularImage.setVisibility(View.GONE);
                    itemViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                NetworkUtils.getInstance().globalSearchResultClicked(thisItem.getInt("searchId"), itemType, thisItem, dummyJsonObjectResponseHandler);

                                Intent intent = new Intent(context, CourseDetailsActivity.class);
                                intent.putExtra("subjectId", thisItem.getInt("subjectId"));
                                intent.putExtra("sessionId", thisItem.getInt("sessionId"));
                                // The intent gets the bare subjectName rather than the combined
                                // label shown on line1, along with subjectId and sessionId.
                                intent.putExtra("subjectName", thisItem.getString("subjectName"));
                                context.startActivity(intent);
                            } catch (JSONException je) {
                                Log.e(TAG, je.getMessage());
                            }
                        }
                    });
                } else if (itemType.equals("timetable")) {
                    itemViewHolder.icon.setImageResource(R.drawable.ic_gs_videocam);
                    itemViewHolder.rectangularImage.setVisibility(View.VISIBLE);
                    // Timetable thumbnails are addressed by ttid under the thumbnails path on the
                    // stored server address; for example, ttid 15 gives
                    // .../download1/embedded/thumbnails/15.jpg.
                    Glide.with(context).load(SharedPrefsUtils.getIP(AppController.getInstance()) + "/download1/embedded/thumbnails/" + thisItem.getString("ttid") + ".jpg").skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemViewHolder.rectangularImage);
                    itemViewHolder.line1.setVisibility(View.VISIBLE);
                    itemViewHolder.line1.setText(thisItem.getString("topic"));
                    itemViewHolder.line1sub.setVisibility(View.VISIBLE);
                    itemViewHolder.line1sub.setText(thisItem.getString("subjectName"));
                    itemViewHolder.line2.setVisibility(View.VISIBLE);
                    itemViewHolder.line2.setText(thisItem.getString("professorName"));
                    itemViewHolder.line2sub.setVisibility(View.GONE);
                    itemViewHolder.line3.setVisibility(View.VISIBLE);
                    // Shows the full date and time through DateUtils.parseDate, whereas flipped
                    // rows use parseDateOnly.
                    itemViewHolder.line3.setText(DateUtils.parseDate(thisItem.getString("startTime")));
                    itemViewHolder.line3sub.setVisibility(View.VISIBLE);
                    // actualDuration is in seconds and is scaled to milliseconds in int
                    // arithmetic, so 3725 becomes 3,725,000; the product stays exact only up to
                    // 2,147,483 seconds, the largest value whose millisecond count fits an int.
                    itemViewHolder.line3sub.setText(DateUtils.millisToHHMMSS(thisItem.getInt("actualDuration") * 1000));
                    itemViewHolder.circularImage.setVisibility(View.GONE);
                    itemViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                NetworkUtils.getInstance().globalSearchResultClicked(thisItem.getInt("searchId"), itemType, thisItem, dummyJsonObjectResponseHandler);

                                Bundle bundle = new Bundle();
                                bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                                bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                                // ITEM_ID logs videoId as a string, while the launch below reads
                                // the same key as a number.
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, thisItem.getString("videoId"));
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, thisItem.getString("topic"));
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                                // getDouble accepts a numeric or numeric-string videoId, and
                                // longValue drops any fraction, so 42.0 becomes 42; timetable and
                                // flipped rows always start at position 0.
                                VideoUtils.startActivity(context, Double.valueOf(thisItem.getDouble("videoId")).longValue(), 0);
                            } catch (JSONException je) {
                                Log.e(TAG, je.getMessage());
                            }
                        }
                    });
                } else if (itemType.equals("flipped")) {
                    itemViewHolder.icon.setImageResource(R.drawable.ic_gs_movie);
                    itemViewHolder.rectangularImage.setVisibility(View.VISIBLE);
                    // Flipped-class thumbnails prefix the fcid with "fc", so fcid 7 gives
                    // .../download1/embedded/thumbnails/fc7.jpg in the same folder as timetable
                    // thumbnails.
                    Glide.with(context).load(SharedPrefsUtils.getIP(AppController.getInstance()) + "/download1/embedded/thumbnails/fc" + thisItem.getString("fcid") + ".jpg").skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemViewHolder.rectangularImage);
                    itemViewHolder.line1.setVisibility(View.VISIBLE);
                    itemViewHolder.line1.setText(thisItem.getString("topic"));
                    itemViewHolder.line1sub.setVisibility(View.VISIBLE);
                    itemViewHolder.line1sub.setText(thisItem.getString("subjectName"));
                    itemViewHolder.line2.setVisibility(View.VISIBLE);
                    itemViewHolder.line2.setText(thisItem.getString("professorName"));
                    itemViewHolder.line2sub.setVisibility(View.GONE);
                    itemViewHolder.line3.setVisibility(View.VISIBLE);
                    // Only the date is shown for flipped rows, not the time.
                    itemViewHolder.line3.setText(DateUtils.parseDateOnly(thisItem.getString("startTime")));
                    itemViewHolder.line3sub.setVisibility(View.VISIBLE);
                    itemViewHolder.line3sub.setText(DateUtils.millisToHHMMSS(thisItem.getInt("actualDuration") * 1000));
                    itemViewHolder.circularImage.setVisibility(View.GONE);
                    itemViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                NetworkUtils.getInstance().globalSearchResultClicked(thisItem.getInt("searchId"), itemType, thisItem, dummyJsonObjectResponseHandler);

                                Bundle bundle = new Bundle();
                                bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                                bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, thisItem.getString("videoId"));
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, thisItem.getString("topic"));
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                                // Same launch as timetable rows; these two types differ only in
                                // thumbnail path and date format.
                                VideoUtils.startActivity(context, Double.valueOf(thisItem.getDouble("videoId")).longValue(), 0);
                            } catch (JSONException je) {
                                Log.e(TAG, je.getMessage());
                            }
                        }
                    });
                } else if (itemType.equals("slide")) {
                    itemViewHolder.icon.setImageResource(R.drawable.ic_gs_image);
                    itemViewHolder.rectangularImage.setVisibility(View.VISIBLE);
                    // The slide image path comes from source.slidepath, appended after "/" to the
                    // stored server address.
                    Glide.with(context).load(SharedPrefsUtils.getIP(AppController.getInstance()) + "/" + thisItem.getJSONObject("source").getString("slidepath")).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemViewHolder.rectangularImage);
                    itemViewHolder.line1.setVisibility(View.VISIBLE);
                    itemViewHolder.line1.setText(thisItem.getString("topic"));
                    itemViewHolder.line1sub.setVisibility(View.VISIBLE);
                    itemViewHolder.line1sub.setText(thisItem.getString("subjectName"));
                    itemViewHolder.line2.setVisibility(View.VISIBLE);
                    itemViewHolder.line2.setText(thisItem.getString("professorName"));
                    itemViewHolder.line2sub.setVisibility(View.GONE);
                    itemViewHolder.line3.setVisibility(View.VISIBLE);

                    // A ttid of "0" selects the date-only format, which is the same test bookmark
                    // and note rows use to choose the fc thumbnail; any other ttid selects date
                    // and time.
                    if (thisItem.getString("ttid").equals("0")) {
                        itemViewHolder.line3.setText(DateUtils.parseDateOnly(thisItem.getString("startTime")));
                    } else {
                        itemViewHolder.line3.setText(DateUtils.parseDate(thisItem.getString("startTime")));
                    }
                    itemViewHolder.line3sub.setVisibility(View.VISIBLE);
                    // source.position is in seconds. It is shown as a time offset here and passed
                    // unchanged as the third argument of VideoUtils.startActivity on click,
                    // whereas timetable and flipped rows pass 0.
                    itemViewHolder.line3sub.setText(DateUtils.millisToHHMMSS(thisItem.getJSONObject("source").getInt("position") * 1000));
                    itemViewHolder.circularImage.setVisibility(View.GONE);
                    itemViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                NetworkUtils.getInstance().globalSearchResultClicked(thisItem.getInt("searchId"), itemType, thisItem, dummyJsonObjectResponseHandler);

                                Bundle bundle = new Bundle();
                                bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                                bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, thisItem.getString("videoId"));
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, thisItem.getString("topic"));
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                                // The From value separates slide, bookmark and note launches
                                // within the VIEW_ITEM event; timetable and flipped rows leave it
                                // out.
                                bundle.putString("From", "Global-Search-Slide");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                                VideoUtils.startActivity(context, Double.valueOf(thisItem.getDouble("videoId")).longValue(), thisItem.getJSONObject("source").getInt("position"));
                            } catch (JSONException je) {
                                Log.e(TAG, je.getMessage());
                            }
                        }
                    });
                } else if (itemType.equals("bookmark")) {
                    itemViewHolder.icon.setImageResource(R.drawable.ic_gs_bookmark);
                    itemViewHolder.rectangularImage.setVisibility(View.VISIBLE);
                    // The thumbnail is picked by ttid: "0" means the flipped-class image keyed by
                    // fcid, and any other value means the timetable image keyed by ttid.
                    String thumb = "";

                    // Example: ttid "0" with fcid "7" gives thumbnails/fc7.jpg, while ttid "15"
                    // gives thumbnails/15.jpg and fcid is never read.
                    if(thisItem.getString("ttid").equals("0")) {
                        thumb = SharedPrefsUtils.getIP(AppController.getInstance()) + "/download1/embedded/thumbnails/fc" + thisItem.getString("fcid") + ".jpg";
                    } else {
                        thumb = SharedPrefsUtils.getIP(AppController.getInstance()) + "/download1/embedded/thumbnails/" + thisItem.getString("ttid") + ".jpg";
                    }

                    Glide.with(context).load(thumb).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemViewHolder.rectangularImage);
                    itemViewHolder.line1.setVisibility(View.VISIBLE);
                    // Line1 shows the bookmark's own title from source, and line2 joins topic and
                    // subject as "topic, subjectName".
                    itemViewHolder.line1.setText(thisItem.getJSONObject("source").getString("title"));
                    itemViewHolder.line1sub.setVisibility(View.GONE);
                    itemViewHolder.line2.setVisibility(View.VISIBLE);
                    itemViewHolder.line2.setText(thisItem.getString("topic") + ", " + thisItem.getString("subjectName"));
                    itemViewHolder.line2sub.setVisibility(View.GONE);
                    itemViewHolder.line3.setVisibility(View.VISIBLE);

                    if (thisItem.getString("ttid").equals("0")) {
                        itemViewHolder.line3.setText(DateUtils.parseDateOnly(thisItem.getString("startTime")));
                    } else {
                        itemViewHolder.line3.setText(DateUtils.parseDate(thisItem.getString("startTime")));
                    }
                    itemViewHolder.line3sub.setVisibility(View.VISIBLE);
                    // The bookmarked position in seconds sets both the offset shown here and the
                    // start point passed on click.
                    itemViewHolder.line3sub.setText(DateUtils.millisToHHMMSS(thisItem.getJSONObject("source").getInt("position") * 1000));
                    itemViewHolder.circularImage.setVisibility(View.GONE);
                    itemViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                NetworkUtils.getInstance().globalSearchResultClicked(thisItem.getInt("searchId"), itemType, thisItem, dummyJsonObjectResponseHandler);

                                Bundle bundle = new Bundle();
                                bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                                bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, thisItem.getString("videoId"));
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, thisItem.getString("topic"));
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                                bundle.putString("From", "Global-Search-Bookmark");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                                VideoUtils.startActivity(context, Double.valueOf(thisItem.getDouble("videoId")).longValue(), thisItem.getJSONObject("source").getInt("position"));
                            } catch (JSONException je) {
                                Log.e(TAG, je.getMessage());
                            }
                        }
                    });
                } else if (itemType.equals("note")) {
                    itemViewHolder.icon.setImageResource(R.drawable.ic_gs_speaker_notes);
                    itemViewHolder.rectangularImage.setVisibility(View.VISIBLE);
                    String thumb = "";
                    // Same thumbnail choice as bookmark rows: ttid "0" uses the fcid image, and
                    // any other ttid uses the ttid image.
                    if(thisItem.getString("ttid").equals("0")) {
                        thumb = SharedPrefsUtils.getIP(AppController.getInstance()) + "/download1/embedded/thumbnails/fc" + thisItem.getString("fcid") + ".jpg";
                    } else {
                        thumb = SharedPrefsUtils.getIP(AppController.getInstance()) + "/download1/embedded/thumbnails/" + thisItem.getString("ttid") + ".jpg";
                    }
                    Glide.with(context).load(thumb).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemViewHolder.rectangularImage);
                    itemViewHolder.line1.setVisibility(View.VISIBLE);
                    // Notes show source.text as the headline; the rest of the card follows the
                    // bookmark layout.
                    itemViewHolder.line1.setText(thisItem.getJSONObject("source").getString("text"));
                    itemViewHolder.line1sub.setVisibility(View.GONE);
                    itemViewHolder.line2.setVisibility(View.VISIBLE);
                    itemViewHolder.line2.setText(thisItem.getString("topic") + ", " + thisItem.getString("subjectName"));
                    itemViewHolder.line2sub.setVisibility(View.GONE);
                    itemViewHolder.line3.setVisibility(View.VISIBLE);

                    if (thisItem.getString("ttid").equals("0")) {
                        itemViewHolder.line3.setText(DateUtils.parseDateOnly(thisItem.getString("startTime")));
                    } else {
                        itemViewHolder.line3.setText(DateUtils.parseDate(thisItem.getString("startTime")));
                    }
                    itemViewHolder.line3sub.setVisibility(View.VISIBLE);
                    itemViewHolder.line3sub.setText(DateUtils.millisToHHMMSS(thisItem.getJSONObject("source").getInt("position") * 1000));
                    itemViewHolder.circularImage.setVisibility(View.GONE);
                    itemViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                NetworkUtils.getInstance().globalSearchResultClicked(thisItem.getInt("searchId"), itemType, thisItem, dummyJsonObjectResponseHandler);

                                Bundle bundle = new Bundle();
                                bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                                bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, thisItem.getString("videoId"));
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, thisItem.getString("topic"));
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
                                // Tags the event as coming from a note result, alongside the slide
                                // and bookmark variants.
                                bundle.putString("From", "Global-Search-Note");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                                VideoUtils.startActivity(context, Double.valueOf(thisItem.getDouble("videoId")).longValue(), thisItem.getJSONObject("source").getInt("position"));
                            } catch (JSONException je) {
                                Log.e(TAG, je.getMessage());
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                // A JSONException during binding stops the bind here and is only logged; views
                // changed before the failure keep their new values.
                Log.e(TAG, e.toString());
            }
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * The owner calls this once it has handled a requested page; until then the scroll listener
     * never calls onLoadMore again.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * Can be set or replaced at any time; if it is null when the threshold is crossed, loading is
     * still raised and no callback happens.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Counts every entry, spinner placeholders included; setList must have been called first
     * because list is read directly.
     */
    @Override
    public int getItemCount() {
        return list.length();
    }

    /**
     * Called from onScrolled on the main thread, once per threshold crossing, until setLoaded
     * resets the flag.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Holds the card's views, looked up once per holder so that binding does not repeat
     * findViewById; every id must exist in the cardview_globalsearch_result layout, because the
     * bind code uses these fields without null checks.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        PrivitiaTextView line1, line2, line3, line1sub, line2sub, line3sub;
        CircleImageView circularImage;
        ImageView rectangularImage, icon;

        ItemViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card_view);
            line1 = (PrivitiaTextView) itemView.findViewById(R.id.line1);
            line2 = (PrivitiaTextView) itemView.findViewById(R.id.line2);
            line3 = (PrivitiaTextView) itemView.findViewById(R.id.line3);
            line1sub = (PrivitiaTextView) itemView.findViewById(R.id.line1sub);
            line2sub = (PrivitiaTextView) itemView.findViewById(R.id.line2sub);
            line3sub = (PrivitiaTextView) itemView.findViewById(R.id.line3sub);
            circularImage = (CircleImageView) itemView.findViewById(R.id.circleView);
            rectangularImage = (ImageView) itemView.findViewById(R.id.rectangularImageView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Spinner row inflated from progressbar_item; its bar is made indeterminate each time the row
     * is bound.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

}
