/*
 * Turns a JSONArray of feed entries into RecyclerView cards of three kinds: a question card with
 * its top answer, a lecture video card, and a progress row for any other entry. getItemViewType
 * reads each entry's "type" string, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it and wires clicks that open activities, log analytics events or change
 * votes. Vote clicks edit the counts inside the list's own JSONObjects, redraw the arrows and
 * total, then send the new vote to the server. A scroll listener installed by the constructor asks
 * the OnLoadMoreListener for more entries near the end and then stays quiet until setLoaded is
 * called. setList must run before the adapter is measured, since getItemCount reads the array
 * directly.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.PostActivity;
import com.privitia.lecturecapturelib.activities.ProfileActivity;
import com.privitia.lecturecapturelib.activities.QuestionActivity;
import com.privitia.lecturecapturelib.activities.TopicDetailsActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.enums.PostType;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.utils.ConstantMap;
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
 * The adapter keeps the caller's JSONArray by reference, writes vote fields into its objects, and
 * calls no notify method itself, so whoever changes or extends the array must notify the
 * RecyclerView.
 */
public class GenericFeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "GenericFeedsAdapter";
    /**
     * View type codes returned by getItemViewType. 0 is also the fallback for any entry that is
     * neither a question nor a video card, so such entries render as a spinner.
     */
    private final int VIEW_PROGRESS = 0;
    private final int VIEW_DISCO = 1;
    private final int VIEW_VIDEO = 2;
    /**
     * Assigned on every onCreateViewHolder call and read only when a click fires, so each listener
     * logs through the instance most recently fetched.
     */
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Server base address. It is refreshed from shared preferences on each bind and prefixed to
     * every image path loaded with Glide.
     */
    String ip;
    private JSONArray list;
    /**
     * Compared with the top answer author's userId: when they are equal, tapping the author row
     * opens no profile. It stays 0 until setUserPostKey runs.
     */
    private int userPostKey = 0;

    /**
     * Number of rows from the end that triggers a load. With 20 items and a threshold of 1, the
     * request fires once the last visible position reaches 19.
     */
    private int visibleThreshold = 1;
    /**
     * Last values seen by the scroll listener. They are only written and read inside onScrolled.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * True from the moment a load is requested until setLoaded runs. It blocks repeated requests
     * while scrolling continues near the end.
     */
    private boolean loading;

    private OnLoadMoreListener onLoadMoreListener;

    /**
     * The RecyclerView must already have its layout manager when this runs. The scroll listener is
     * attached only for a LinearLayoutManager, which includes GridLayoutManager because that class
     * extends it. Any other manager, or none, leaves the feed without paging.
     */
    public GenericFeedsAdapter(RecyclerView recyclerView) {
        try {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Runs on every scroll step. Example: itemCount 20, last visible 19 and
                        // threshold 1 give 20 <= 20, so a load is requested. At last visible 18
                        // the test is 20 <= 19 and nothing happens.
                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                        if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            // The flag is set even when no listener is registered. A listener
                            // attached later therefore stays silent until setLoaded clears it.
                            loading = true;
                        }
                    }
                });
            }
        } catch (IndexOutOfBoundsException e) {
            // Only logged. The adapter still works, but without the scroll listener.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Stores the reference without copying it. Later vote clicks write into these same objects,
     * and the caller must notify the adapter after replacing or extending the array.
     */
    public void setList(JSONArray list) {
        this.list = list;
    }

    /**
     * Sets the id that suppresses profile navigation for a top answer's author; see the author row
     * click handler in onBindViewHolder.
     */
    public void setUserPostKey(int userPostKey) {
        this.userPostKey = userPostKey;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps "disco" to the question card and "video" to the lecture card. Any other string, a
        // missing "type" key, or a position with no value throws or falls through and yields the
        // progress row, so every entry without a known type is shown as a spinner.
        try {
            switch (((JSONObject) list.get(position)).getString("type")) {
                case "disco": {
                    return VIEW_DISCO;
                }
                case "video": {
                    return VIEW_VIDEO;
                }
            }
        } catch (JSONException e) {
            //Do nothing
        }
        return VIEW_PROGRESS;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Refreshed here rather than once in the constructor. The click listeners bound later read
        // this field when they fire.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        // Each branch inflates with attachToRoot set to false, because RecyclerView attaches the
        // returned view itself.
        if (viewType == VIEW_DISCO) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_disco_feed, parent, false);
            viewHolder = new DiscoViewHolder(view);
        } else if (viewType == VIEW_VIDEO) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_video_feed, parent, false);
            viewHolder = new VideoViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progressbar_item, parent, false);
            viewHolder = new ProgressViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The whole bind sits in one try block. The first missing key or wrong type logs a
        // JSONException and stops the bind there, so later fields of this holder keep whatever
        // they showed from their previous use.
        try {
            if (holder instanceof DiscoViewHolder) {
                final DiscoViewHolder discoViewHolder = (DiscoViewHolder) holder;
                // The vote handlers below do not reuse this object: they reread list.get(position)
                // with the position captured here. They therefore edit whatever entry sits at that
                // index when clicked.
                final JSONObject thisItem = (JSONObject) list.get(position);
                final Context context = discoViewHolder.cv.getContext();
                // Refreshed on every bind, so image URLs pick up a changed server address.
                ip = SharedPrefsUtils.getIP(context);
                // The question object must carry an integer id. Without it the bind ends here
                // through the outer catch.
                final int qId = thisItem.getJSONObject("question").getInt("id");
                final String feedId = thisItem.getString("feedId");
                discoViewHolder.feedId.setText(feedId);

                // A card tap reports the click to the server with feedId and then logs a
                // PostViewed event with institute, user type and question id. It then opens
                // QuestionActivity with the id under the "postID" extra.
                discoViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both the success and error callbacks are empty, so a failed report is
                        // neither retried nor shown.
                        NetworkUtils.getInstance().feedClicked(feedId, new VolleyResponseHandler() {
                            @Override
                            public void onError(VolleyError error) {

                            }

                            @Override
                            public void onSuccess(String response) {

                            }
                        });
                        Bundle bundle = new Bundle();
                        bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                        bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                        bundle.putString("PostId", String.valueOf(qId));
                        bundle.putString("From", "Feeds");
                        mFirebaseAnalytics.logEvent("PostViewed", bundle);
                        // The activity starts right after the request is queued and does not wait
                        // for the feedClicked response.
                        Intent intent = new Intent(context, QuestionActivity.class);
                        intent.putExtra("postID", qId);
                        context.startActivity(intent);
                    }
                });

                // The write-answer tap logs a postViewed event with the same bundle fields, then
                // opens PostActivity in WRITEANSWER mode with the question id under the "postId"
                // extra.
                discoViewHolder.writeAnswer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                        bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                        bundle.putString("PostId", String.valueOf(qId));
                        bundle.putString("From", "Feeds");
                        mFirebaseAnalytics.logEvent("postViewed", bundle);
                        Intent intent = new Intent(context, PostActivity.class);
                        intent.putExtra("postType", PostType.WRITEANSWER);
                        intent.putExtra("postId", qId);
                        context.startActivity(intent);
                    }
                });

                // Question upvote moves userVote between three states. 0 becomes 1 with upvotes+1;
                // -1 becomes 1 with upvotes+1 and downvotes-1; 1 becomes 0 with upvotes-1.
                // Example: up 5, down 2, userVote -1 gives up 6, down 1, userVote 1, for a net of
                // +5. Any other userVote value changes nothing but is still redrawn and sent.
                discoViewHolder.qUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Edits the object inside list in place, so a later rebind of this
                            // position shows the changed counts without refetching.
                            JSONObject thisItem = (JSONObject) list.get(position);
                            if (thisItem.getJSONObject("question").getInt("userVote") == 0) {
                                thisItem.getJSONObject("question").getJSONObject("votes")
                                        .getJSONObject("upvotes").put("count",
                                        thisItem.getJSONObject("question").getJSONObject("votes")
                                                .getJSONObject("upvotes").getInt("count") + 1);
                                thisItem.getJSONObject("question").put("userVote", 1);
                            } else if (thisItem.getJSONObject("question").getInt("userVote") == -1) {
                                thisItem.getJSONObject("question").getJSONObject("votes")
                                        .getJSONObject("upvotes").put("count",
                                        thisItem.getJSONObject("question").getJSONObject("votes")
                                                .getJSONObject("upvotes").getInt("count") + 1);
                                thisItem.getJSONObject("question").getJSONObject("votes")
                                        .getJSONObject("downvotes").put("count",
                                        thisItem.getJSONObject("question").getJSONObject("votes")
                                                .getJSONObject("downvotes").getInt("count") - 1);
                                thisItem.getJSONObject("question").put("userVote", 1);
                            } else if (thisItem.getJSONObject("question").getInt("userVote") == 1) {
                                thisItem.getJSONObject("question").getJSONObject("votes")
                                        .getJSONObject("upvotes").put("count",
                                        thisItem.getJSONObject("question").getJSONObject("votes")
                                                .getJSONObject("upvotes").getInt("count") - 1);
                                thisItem.getJSONObject("question").put("userVote", 0);

                            }
                            // The redraw comes before the network call, so the screen shows the
                            // new state at once. postVote then sends the resulting userVote, where
                            // 0 means the vote was withdrawn.
                            drawQuestionVotes(context, discoViewHolder, thisItem);
                            postVote(qId, thisItem.getJSONObject("question").getInt("userVote"));

                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

                // Mirrors the upvote handler. 0 becomes -1 with downvotes+1; 1 becomes -1 with
                // upvotes-1 and downvotes+1; -1 becomes 0 with downvotes-1. Example: up 3, down 3,
                // userVote 1 gives up 2, down 4, for a net of -2, drawn as 2 in red.
                discoViewHolder.qDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject thisItem = (JSONObject) list.get(position);
                            if (thisItem.getJSONObject("question").getInt("userVote") == 0) {
                                thisItem.getJSONObject("question").getJSONObject("votes")
                                        .getJSONObject("downvotes").put("count",
                                        thisItem.getJSONObject("question").getJSONObject("votes")
                                                .getJSONObject("downvotes").getInt("count") + 1);
                                thisItem.getJSONObject("question").put("userVote", -1);
                            } else if (thisItem.getJSONObject("question").getInt("userVote") == 1) {
                                thisItem.getJSONObject("question").getJSONObject("votes")
                                        .getJSONObject("upvotes").put("count",
                                        thisItem.getJSONObject("question").getJSONObject("votes")
                                                .getJSONObject("upvotes").getInt("count") - 1);
                                thisItem.getJSONObject("question").getJSONObject("votes")
                                        .getJSONObject("downvotes").put("count",
                                        thisItem.getJSONObject("question").getJSONObject("votes")
                                                .getJSONObject("downvotes").getInt("count") + 1);
                                thisItem.getJSONObject("question").put("userVote", -1);
                            } else if (thisItem.getJSONObject("question").getInt("userVote") == -1) {
                                thisItem.getJSONObject("question").getJSONObject("votes")
                                        .getJSONObject("downvotes").put("count",
                                        thisItem.getJSONObject("question").getJSONObject("votes")
                                                .getJSONObject("downvotes").getInt("count") - 1);
                                thisItem.getJSONObject("question").put("userVote", 0);
                            }
                            drawQuestionVotes(context, discoViewHolder, thisItem);
                            postVote(qId, thisItem.getJSONObject("question").getInt("userVote"));

                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

                // Applies the same three-state rules as the question upvote, but to the
                // "topanswer" object, and redraws through drawAnswerVotes.
                discoViewHolder.aUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject thisItem = (JSONObject) list.get(position);
                            if (thisItem.getJSONObject("topanswer").getInt("userVote") == 0) {
                                thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                        .getJSONObject("upvotes").put("count",
                                        thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                                .getJSONObject("upvotes").getInt("count") + 1);
                                thisItem.getJSONObject("topanswer").put("userVote", 1);
                            } else if (thisItem.getJSONObject("topanswer").getInt("userVote") == -1) {
                                thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                        .getJSONObject("upvotes").put("count",
                                        thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                                .getJSONObject("upvotes").getInt("count") + 1);
                                thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                        .getJSONObject("downvotes").put("count",
                                        thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                                .getJSONObject("downvotes").getInt("count") - 1);
                                thisItem.getJSONObject("topanswer").put("userVote", 1);
                            } else if (thisItem.getJSONObject("topanswer").getInt("userVote") == 1) {
                                thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                        .getJSONObject("upvotes").put("count",
                                        thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                                .getJSONObject("upvotes").getInt("count") - 1);
                                thisItem.getJSONObject("topanswer").put("userVote", 0);

                            }
                            drawAnswerVotes(context, discoViewHolder, thisItem);
                            // Answer votes go out under the answer's own id, read from "topanswer"
                            // after the counts change, rather than under the question id.
                            postVote(thisItem.getJSONObject("topanswer").getInt("id"),
                                    thisItem.getJSONObject("topanswer").getInt("userVote"));

                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

                // Answer downvote, following the question downvote rules on the "topanswer"
                // object, then sent under the answer id.
                discoViewHolder.aDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject thisItem = (JSONObject) list.get(position);
                            if (thisItem.getJSONObject("topanswer").getInt("userVote") == 0) {
                                thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                        .getJSONObject("downvotes").put("count",
                                        thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                                .getJSONObject("downvotes").getInt("count") + 1);
                                thisItem.getJSONObject("topanswer").put("userVote", -1);
                            } else if (thisItem.getJSONObject("topanswer").getInt("userVote") == 1) {
                                thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                        .getJSONObject("upvotes").put("count",
                                        thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                                .getJSONObject("upvotes").getInt("count") - 1);
                                thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                        .getJSONObject("downvotes").put("count",
                                        thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                                .getJSONObject("downvotes").getInt("count") + 1);
                                thisItem.getJSONObject("topanswer").put("userVote", -1);
                            } else if (thisItem.getJSONObject("topanswer").getInt("userVote") == -1) {
                                thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                        .getJSONObject("downvotes").put("count",
                                        thisItem.getJSONObject("topanswer").getJSONObject("votes")
                                                .getJSONObject("downvotes").getInt("count") - 1);
                                thisItem.getJSONObject("topanswer").put("userVote", 0);
                            }
                            drawAnswerVotes(context, discoViewHolder, thisItem);
                            postVote(thisItem.getJSONObject("topanswer").getInt("id"),
                                    thisItem.getJSONObject("topanswer").getInt("userVote"));

                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

                // The count and the views string are joined with one space; for example, 12
                // becomes "12 " followed by the views string.
                discoViewHolder.qViews.setText(thisItem.
                        getJSONObject("question").getInt("views") + " " + context.getString(R.string.views));

                // Rebuilds the topic chips from scratch on every bind; see addTagsToScrollView.
                addTagsToScrollView(context, discoViewHolder.topicsLinearLayout,
                        thisItem.getJSONObject("question").getJSONArray("topics"));

                // Draws the stored counts and arrow colours before any click happens.
                drawQuestionVotes(context, discoViewHolder, thisItem);

                discoViewHolder.qTitle.setText(thisItem.getJSONObject("question").getString("title"));

                // Zero answers clears the text explicitly, so a recycled holder does not keep
                // another question's count.
                if (thisItem.getJSONObject("question").getInt("nAnswers") > 0)
                    discoViewHolder.nAnswers.setText(thisItem.getJSONObject("question").getInt("nAnswers")
                            + " " + context.getString(R.string.answers));
                else
                    discoViewHolder.nAnswers.setText("");

                // relatedEntityType decides the lecture block. "tt" and "fc" show it, with a
                // thumbnail that plays the lecture's videoId. "subject" and every other value hide
                // it.
                if (thisItem.getJSONObject("question").getString("relatedEntityType").equals("tt")) {
                    discoViewHolder.relativeLayoutLectureInfo.setVisibility(View.VISIBLE);
                    // A seqNo above 0 builds the lecture string, a space, the number (for example
                    // 4), " - " and the topic. A seqNo of 0 or less shows the topic alone.
                    if (thisItem.getJSONObject("question").getJSONObject("relatedInfo").getJSONObject("lecture").getInt("seqNo") > 0) {
                        discoViewHolder.lectureTopic.setText(context.getString(R.string.lecture) + " " +
                                thisItem.getJSONObject("question").getJSONObject("relatedInfo").getJSONObject("lecture")
                                        .getInt("seqNo") + " - " + thisItem.getJSONObject("question").getJSONObject("relatedInfo")
                                .getJSONObject("lecture").getString("topic"));
                    } else
                        discoViewHolder.lectureTopic.setText(thisItem.getJSONObject("question").getJSONObject("relatedInfo")
                                .getJSONObject("lecture").getString("topic"));
                    discoViewHolder.lectureSubject.setText(thisItem.getJSONObject("question").getJSONObject("relatedInfo").getJSONObject("lecture").getString("subjectName"));
                    discoViewHolder.lectureProfessor.setText(thisItem.getJSONObject("question").getJSONObject("relatedInfo").getJSONObject("lecture").getString("professorName"));

                    // For "tt" items the path is ip + "/download1/embedded/thumbnails/" + ttid +
                    // ".jpg"; for example, ttid 42 ends in "/42.jpg". The memory cache is skipped
                    // while the disk cache keeps every variant.
                    Glide.with(context).load(ip + "/download1/embedded/thumbnails/"
                            + thisItem.getJSONObject("question").getJSONObject("relatedInfo").getJSONObject("lecture").getInt("ttid") + ".jpg")
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(discoViewHolder.thumbnail);
                    // The listener reads videoId from thisItem at tap time, so the bind succeeds
                    // even if that key is missing; the error is logged only on tap.
                    discoViewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Passes the lecture's videoId with 0 as the last argument, as
                                // every VideoUtils.startActivity call in this adapter does.
                                VideoUtils.startActivity(context, thisItem.getJSONObject("question").getJSONObject("relatedInfo").getJSONObject("lecture").getLong("videoId"), 0);
                            } catch (JSONException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    });
                } else if (thisItem.getJSONObject("question").getString("relatedEntityType").equals("fc")) {
                    discoViewHolder.relativeLayoutLectureInfo.setVisibility(View.VISIBLE);
                    // Unlike the "tt" branch, the "fc" branch shows the topic without a lecture
                    // number prefix.
                    discoViewHolder.lectureTopic.setText(
                            thisItem.getJSONObject("question").getJSONObject("relatedInfo").getJSONObject("lecture").getString("topic"));
                    discoViewHolder.lectureSubject.setText(thisItem.getJSONObject("question").getJSONObject("relatedInfo").getJSONObject("lecture").getString("subjectName"));
                    discoViewHolder.lectureProfessor.setText(thisItem.getJSONObject("question").getJSONObject("relatedInfo").getJSONObject("lecture").getString("professorName"));

                    // fc thumbnails put "fc" before the fcid; for example, fcid 7 ends in
                    // "/fc7.jpg".
                    Glide.with(context).load(ip + "/download1/embedded/thumbnails/" + "fc"
                            + thisItem.getJSONObject("question").getJSONObject("relatedInfo").getJSONObject("lecture").getInt("fcid") + ".jpg")
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(discoViewHolder.thumbnail);
                    discoViewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                VideoUtils.startActivity(context, thisItem.getJSONObject("question").getJSONObject("relatedInfo").getJSONObject("lecture").getLong("videoId"), 0);
                            } catch (JSONException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    });
                } else if (thisItem.getJSONObject("question").getString("relatedEntityType").equals("subject")) {
                    // Both "subject" and any unmatched value hide the whole lecture block.
                    discoViewHolder.relativeLayoutLectureInfo.setVisibility(View.GONE);
                } else {
                    discoViewHolder.relativeLayoutLectureInfo.setVisibility(View.GONE);
                }

                // The item must have a "topanswer" object, or the bind ends here through the outer
                // catch. The object may be empty, and the answer block is shown only when it has
                // an "id".
                if (thisItem.getJSONObject("topanswer").has("id")) {
                    discoViewHolder.relativeLayoutAnswerInfo.setVisibility(View.VISIBLE);
                    drawAnswerVotes(context, discoViewHolder, thisItem);
                    // The author row shows only when anonymous equals 0 and createdBy carries a
                    // userId. Otherwise the row is hidden.
                    if (thisItem.getJSONObject("topanswer").getInt("anonymous") == 0
                            && thisItem.getJSONObject("topanswer").getJSONObject("createdBy").has("userId")) {
                        discoViewHolder.relativeLayoutUserInfo.setVisibility(View.VISIBLE);
                        discoViewHolder.relativeLayoutUserInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // The id is read at click time from the same object the bind
                                    // used.
                                    int userId = thisItem.getJSONObject("topanswer").getJSONObject("createdBy").getInt("userId");
                                    // When the author id equals userPostKey nothing opens. Any
                                    // other id opens ProfileActivity with that id under "userId".
                                    if (userId != userPostKey) {
                                        Intent intent = new Intent(context, ProfileActivity.class);
                                        intent.putExtra("userId", userId);
                                        context.startActivity(intent);
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        });
                        discoViewHolder.topAnswerName.setText(
                                thisItem.getJSONObject("topanswer").getJSONObject("createdBy").getString("fullname"));

                        // The ternary's false branch is the whole concatenation. A userType equal
                        // to ConstantMap.PROF gets only the professor string. Any other type gets
                        // the student string, a space, the "in" string, a space and
                        // departmentName.
                        discoViewHolder.topAnswerSummary.setText(
                                thisItem.getJSONObject("topanswer").getJSONObject("createdBy").getInt("userType") == ConstantMap.PROF ?
                                        context.getString(R.string.professor) : context.getString(R.string.student) + " " + context.getString(R.string.in) + " "
                                        + thisItem.getJSONObject("topanswer").getJSONObject("createdBy").getString("departmentName"));
                        // The pic value from createdBy is appended directly to ip, with no
                        // separator added here.
                        Glide.with(context).load(ip + thisItem.getJSONObject("topanswer").getJSONObject("createdBy").getString("pic"))
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(discoViewHolder.topAnswerProfilePic);
                    } else {
                        discoViewHolder.relativeLayoutUserInfo.setVisibility(View.GONE);
                    }
                    // The body is set whenever the answer block shows, including when the author
                    // row is hidden for an anonymous answer.
                    discoViewHolder.topAnswerBody.setText(
                            thisItem.getJSONObject("topanswer").getString("body"));
                } else {
                    // An empty or id-less top answer hides the whole answer block, including its
                    // vote arrows.
                    discoViewHolder.relativeLayoutAnswerInfo.setVisibility(View.GONE);
                }

            } else if (holder instanceof VideoViewHolder) {
                // Video cards need "feedId" and a "lecture" object. A tap anywhere on the card
                // plays the lecture's videoId.
                final VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                final JSONObject thisItem = (JSONObject) list.get(position);
                final Context context = videoViewHolder.cv.getContext();
                ip = SharedPrefsUtils.getIP(context);
                videoViewHolder.feedId.setText(thisItem.getString("feedId"));

                // Declared final so the card click can read videoId from it later.
                final JSONObject lectureDetails = thisItem.getJSONObject("lecture");
                // topic, the by string and professorName are joined with no spaces added here.
                videoViewHolder.lectureDetails.setText(lectureDetails.getString("topic") + context.getString(R.string.by) +
                        lectureDetails.getString("professorName"));

                // Lecture type chooses the thumbnail. Type 0 uses ttid, type 3 uses "fc" plus
                // fcid, and any other type falls back to "0.jpg" in the same folder. Example: type
                // 3 with fcid 9 gives ip + "/download1/embedded/thumbnails/fc9.jpg".
                String thumbnailUrl = lectureDetails.getInt("type") == 0 ?
                        ip + "/download1/embedded/thumbnails/" + lectureDetails.getInt("ttid") + ".jpg" :
                        lectureDetails.getInt("type") == 3 ?
                                ip + "/download1/embedded/thumbnails/" + "fc" + lectureDetails.getInt("fcid") + ".jpg" :
                                ip + "/download1/embedded/thumbnails/" + "0.jpg";

                // Uses the same cache settings as the question card thumbnails: no memory cache,
                // full disk cache.
                Glide.with(context).load(thumbnailUrl)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(videoViewHolder.thumbnail);

                videoViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // videoId is read only on tap, so a lecture without it still binds and
                            // logs the JSONException when clicked.
                            VideoUtils.startActivity(context,
                                    lectureDetails.getLong("videoId"), 0);
                        } catch (JSONException je) {
                            Log.e(TAG, je.toString());
                        }
                    }
                });

            } else {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        } catch (JSONException e) {
            // Errors from any branch are only logged. The holder keeps whatever it showed before,
            // partly updated up to the failing key.
            Log.e(TAG, e.toString());
        } catch (IndexOutOfBoundsException idx) {
            // Handled like the JSON errors: logged, with the holder left partly bound.
            Log.e(TAG, idx.toString());
        }
    }

    /**
     * Shows the net score as an absolute value and uses colour for its sign. For example, up 1 and
     * down 4 give -3, drawn as "3" in red_color; zero or above uses colorAccent. The arrow
     * matching userVote turns blue and the other turns gray; 0 or any other value leaves both
     * gray. Called on bind and after every question vote click.
     */
    private void drawQuestionVotes(Context context, DiscoViewHolder discoViewHolder, JSONObject thisItem) {
        try {
            int qVotes = thisItem.getJSONObject("question").getJSONObject("votes")
                    .getJSONObject("upvotes").getInt("count") - thisItem.getJSONObject("question").getJSONObject("votes")
                    .getJSONObject("downvotes").getInt("count");
            // Math.abs drops the sign; the text colour set next carries it instead.
            discoViewHolder.qVotesAbs.setText(String.valueOf(Math.abs(qVotes)));
            if (qVotes < 0)
                discoViewHolder.qVotesAbs.setTextColor(context.getResources().getColor(R.color.red_color));
            else
                discoViewHolder.qVotesAbs.setTextColor(context.getResources().getColor(R.color.colorAccent));

            if (thisItem.getJSONObject("question").getInt("userVote") == -1) {
                discoViewHolder.qDown.setImageResource(R.drawable.ic_keyboard_arrow_down_blue);
                discoViewHolder.qUp.setImageResource(R.drawable.ic_keyboard_arrow_up_gray);
            } else if (thisItem.getJSONObject("question").getInt("userVote") == 1) {
                discoViewHolder.qUp.setImageResource(R.drawable.ic_keyboard_arrow_up_blue);
                discoViewHolder.qDown.setImageResource(R.drawable.ic_keyboard_arrow_down_gray);
            } else {
                discoViewHolder.qUp.setImageResource(R.drawable.ic_keyboard_arrow_up_gray);
                discoViewHolder.qDown.setImageResource(R.drawable.ic_keyboard_arrow_down_gray);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Does the same drawing as drawQuestionVotes, but for the "topanswer" object and the answer
     * arrows. It has its own try block, so a malformed answer skips only this redraw.
     */
    private void drawAnswerVotes(Context context, DiscoViewHolder discoViewHolder, JSONObject thisItem) {
        try {
            int aVotes = thisItem.getJSONObject("topanswer").getJSONObject("votes")
                    .getJSONObject("upvotes").getInt("count") - thisItem.getJSONObject("topanswer").getJSONObject("votes")
                    .getJSONObject("downvotes").getInt("count");
            discoViewHolder.aVotesAbs.setText(String.valueOf(Math.abs(aVotes)));
            if (aVotes < 0)
                discoViewHolder.aVotesAbs.setTextColor(context.getResources().getColor(R.color.red_color));
            else
                discoViewHolder.aVotesAbs.setTextColor(context.getResources().getColor(R.color.colorAccent));

            if (thisItem.getJSONObject("topanswer").getInt("userVote") == -1) {
                discoViewHolder.aDown.setImageResource(R.drawable.ic_keyboard_arrow_down_blue);
                discoViewHolder.aUp.setImageResource(R.drawable.ic_keyboard_arrow_up_gray);
            } else if (thisItem.getJSONObject("topanswer").getInt("userVote") == 1) {
                discoViewHolder.aUp.setImageResource(R.drawable.ic_keyboard_arrow_up_blue);
                discoViewHolder.aDown.setImageResource(R.drawable.ic_keyboard_arrow_down_gray);
            } else {
                discoViewHolder.aUp.setImageResource(R.drawable.ic_keyboard_arrow_up_gray);
                discoViewHolder.aDown.setImageResource(R.drawable.ic_keyboard_arrow_down_gray);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Sends the vote, which NetworkUtils.vote logs as an analytics action. The id may be a
     * question id or an answer id. Both server callbacks are empty, so a failed vote leaves the
     * local counts as already changed.
     */
    private void postVote(int qId, int userVote) {
        NetworkUtils.getInstance().vote(qId, userVote, new JSONObjectResponseHandler() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(JSONObject response) {

            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {

            }
        });
    }

    /**
     * Clears the layout first because holders are recycled; without removeAllViews, chips from
     * earlier questions would pile up. All chips share one LayoutParams object with a 10-pixel
     * right margin.
     */
    private void addTagsToScrollView(final Context context, LinearLayout linearLayout, JSONArray topicsList) {
        linearLayout.removeAllViews();
        LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tagLayoutParams.setMargins(0, 0, 10, 0);

        try {
            // An empty topics array leaves the row empty. A JSONException on any entry stops the
            // loop and keeps the chips already added.
            for (int i = 0; i < topicsList.length(); i++) {
                JSONObject jsonObject = (JSONObject) topicsList.get(i);
                PrivitiaTextView textView = new PrivitiaTextView(context);
                textView.setBackground(context.getResources().getDrawable(R.drawable.topics_shape));
                // Padding is in raw pixels: 16 left and right, 4 top and bottom. setTextSize(12)
                // uses scaled pixels, the TextView default unit.
                textView.setPadding(16, 4, 16, 4);
                textView.setTextColor(context.getResources().getColor(R.color.light));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setLayoutParams(tagLayoutParams);
                // The label goes through StringUtils.toCamelCase, while the click uses the numeric
                // topicId.
                textView.setText(StringUtils.toCamelCase(jsonObject.getString("topic")));
                textView.setTextSize(12);
                linearLayout.addView(textView);
                // Copied to a final local so each chip's listener opens TopicDetailsActivity with
                // its own topic.
                final int topicId = jsonObject.getInt("topicId");
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, TopicDetailsActivity.class);
                        intent.putExtra("topicId", topicId);
                        context.startActivity(intent);
                    }
                });
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Re-arms the scroll trigger. Call it once the requested entries are in the list; until then,
     * no further onLoadMore is requested.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * May be set or replaced at any time, because the scroll listener reads it each time the
     * trigger fires.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Counts every array element, including those shown as progress rows. setList must have been
     * called first.
     */
    @Override
    public int getItemCount() {
        return list.length();
    }

    /**
     * Implemented by the adapter's owner and called from onScrolled on the main thread when the
     * end of the list comes near.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Holds the lecture video card's views, looked up once when the holder is created.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView feedId;
        PrivitiaTextView lectureDetails;
        ImageView thumbnail;

        VideoViewHolder(View itemView) {
            super(itemView);
            // The casts assume the view types declared in cardview_video_feed; a different type
            // under one of these ids throws ClassCastException here.
            cv = (CardView) itemView.findViewById(R.id.card_view);
            feedId = (PrivitiaTextView) itemView.findViewById(R.id.feedId);
            lectureDetails = (PrivitiaTextView) itemView.findViewById(R.id.LectureDetails);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        }
    }

    /**
     * Holds every view of the question card, so bind and vote redraws avoid repeated findViewById
     * lookups.
     */
    public static class DiscoViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView feedId;
        PrivitiaTextView qVotesAbs;
        PrivitiaTextView aVotesAbs;
        PrivitiaTextView qTitle;
        PrivitiaTextView qViews;
        PrivitiaTextView nAnswers;
        PrivitiaTextView topAnswerName;
        PrivitiaTextView topAnswerSummary;
        PrivitiaTextView writeAnswer;
        PrivitiaTextView topAnswerBody;
        PrivitiaTextView lectureTopic;
        PrivitiaTextView lectureSubject;
        PrivitiaTextView lectureProfessor;
        CircleImageView topAnswerProfilePic;
        ImageView thumbnail;
        ImageView qUp;
        ImageView qDown;
        ImageView aUp;
        ImageView aDown;
        RelativeLayout relativeLayoutAnswerInfo;
        RelativeLayout relativeLayoutLectureInfo;
        RelativeLayout relativeLayoutUserInfo;
        LinearLayout topicsLinearLayout;
        HorizontalScrollView topicsScrollView;

        DiscoViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card_view);
            feedId = (PrivitiaTextView) itemView.findViewById(R.id.feedId);
            qVotesAbs = (PrivitiaTextView) itemView.findViewById(R.id.QuestionVotesAbs);
            aVotesAbs = (PrivitiaTextView) itemView.findViewById(R.id.AnswerVotesAbs);
            qTitle = (PrivitiaTextView) itemView.findViewById(R.id.QuestionTitle);
            qViews = (PrivitiaTextView) itemView.findViewById(R.id.num_Views);
            nAnswers = (PrivitiaTextView) itemView.findViewById(R.id.num_Answers);
            topAnswerName = (PrivitiaTextView) itemView.findViewById(R.id.profileName);
            topAnswerSummary = (PrivitiaTextView) itemView.findViewById(R.id.profileSummary);
            writeAnswer = (PrivitiaTextView) itemView.findViewById(R.id.write_your_answer);
            topAnswerBody = (PrivitiaTextView) itemView.findViewById(R.id.answerBody);
            lectureTopic = (PrivitiaTextView) itemView.findViewById(R.id.LectureTopic);
            lectureSubject = (PrivitiaTextView) itemView.findViewById(R.id.LectureSubject);
            lectureProfessor = (PrivitiaTextView) itemView.findViewById(R.id.LectureProfessor);
            topAnswerProfilePic = (CircleImageView) itemView.findViewById(R.id.profilePic);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            qUp = (ImageView) itemView.findViewById(R.id.QuestionUpArrow);
            qDown = (ImageView) itemView.findViewById(R.id.QuestionDownArrow);
            aUp = (ImageView) itemView.findViewById(R.id.AnswerUpArrow);
            aDown = (ImageView) itemView.findViewById(R.id.AnswerDownArrow);
            relativeLayoutAnswerInfo = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutAnswerInfo);
            relativeLayoutLectureInfo = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutLectureInfo);
            relativeLayoutUserInfo = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutUserInfo);
            topicsLinearLayout = (LinearLayout) itemView.findViewById(R.id.topicsLinearLayout);
            topicsScrollView = (HorizontalScrollView) itemView.findViewById(R.id.topicsScrollView);
        }
    }

    /**
     * Holds the spinner shown for entries of unknown type; binding only sets it to indeterminate.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;


        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }
}
