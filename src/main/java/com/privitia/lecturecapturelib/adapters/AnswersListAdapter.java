/*
 * Renders a JSONArray of answers as cards in a RecyclerView and handles each card's actions:
 * voting, reporting abuse, opening the author's profile and opening comments. setList supplies the
 * array, which onBindViewHolder reads by position and reportAbuse edits in place. Vote changes go
 * to the server through castVote, whose response redraws the counts via initVotes and rewires the
 * buttons via setupVoteButtons. A scroll listener installed in the constructor asks an
 * OnLoadMoreListener for more items near the end. The loading flag blocks repeat requests until
 * the owner calls setLoaded after appending data.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.ProfileActivity;
import com.privitia.lecturecapturelib.activities.QuestionActivity;
import com.privitia.lecturecapturelib.activities.ShowCommentsActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.utils.ConstantMap;
import com.privitia.lecturecapturelib.utils.DiscoPostView;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswersListAdapter extends RecyclerView.Adapter<AnswersListAdapter.DiscoViewHolder> {

    private static final String TAG = "AnswersListAdapter";

    /**
     * Implemented by the owner to fetch the next page; the scroll listener calls it at most once
     * per loading cycle.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Backing data, shared with the caller by reference. setList must run before the adapter is
     * asked for its count, because getItemCount reads the array directly.
     */
    JSONArray list;
    private RecyclerView mRecyclerView;
    /**
     * True from the moment a load is requested until setLoaded, so scrolling near the end does not
     * fire onLoadMore again and again.
     */
    private boolean loading;
    /**
     * How close to the end the last visible item must be before loading starts; with 1, loading
     * begins when the final item is shown.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;
    private Context mContext;
    /**
     * Pool attached to the RecyclerView each time a card view is created.
     */
    private RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();
    public AnswersListAdapter(RecyclerView recyclerView, Context context) {
        mRecyclerView = recyclerView;
        mContext = context;
        try {
            // The load-more listener is installed only for a LinearLayoutManager, since it needs
            // findLastVisibleItemPosition; with any other layout manager onLoadMore is never
            // triggered.
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                        // Example: with 20 items, last visible position 19 gives 20 <= 20 and
                        // triggers a load, while position 18 gives 20 <= 19 and does not.
                        if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            // End has been reached
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            // Set even when no listener is registered, so after one trigger
                            // nothing fires again until setLoaded clears the flag.
                            loading = true;

                        }
                    }
                });
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

    @Override
    public DiscoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_activity_feed, parent, false);
        mRecyclerView.setRecycledViewPool(sharedPool);
        return new DiscoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final DiscoViewHolder holder, final int position) {
        try {
            // A missing required key (html, id, votes, userVote, comments, isCreator) throws
            // JSONException, which is only logged, and the rest of this card's binding is skipped.
            final JSONObject answerObject = list.getJSONObject(position);
            String answer = answerObject.getString("html");
            double userId = 0;
            String profilePic = null;
            // An author block with a userId fills in the name, label and department; otherwise the
            // card shows the anonymous text and hides the department line. Inside that block,
            // userType, departmentName, pic and fullname are required as well.
            if (answerObject.has("createdBy") && answerObject.getJSONObject("createdBy").has("userId")) {
                int userType= answerObject.getJSONObject("createdBy").getInt("userType");
                String deptName= answerObject.getJSONObject("createdBy").getString("departmentName");
                profilePic = answerObject.getJSONObject("createdBy").getString("pic");
                userId= answerObject.getJSONObject("createdBy").getInt("userId");
                holder.userName.setText(answerObject.getJSONObject("createdBy").getString("fullname"));
                // userType 2 gets the professor label and every other value gets student; the
                // label, the "in" string and the department are joined with spaces.
                String userLabel = (userType == ConstantMap.PROF) ?  holder.context.getString(R.string.professor) : holder.context.getString(R.string.student);
                holder.deptName.setVisibility(View.VISIBLE);
                holder.deptName.setText(userLabel + " " + holder.context.getString(R.string.in) + " " + deptName);
            }
            else
            {
                holder.userName.setText(holder.context.getString(R.string.anonymous));
                holder.deptName.setVisibility(View.GONE);
            }
            // The net vote is upvotes minus downvotes, so 7 up and 3 down give 4. userVote is the
            // viewer's own vote as -1, 0 or 1, which is how the switch in initVotes reads it.
            final int answerId = answerObject.getInt("id");
            int num_upvotes = answerObject.getJSONObject("votes").getJSONObject("upvotes").getInt("count");
            int num_downvotes = answerObject.getJSONObject("votes").getJSONObject("downvotes").getInt("count");
            int post_user_vote = answerObject.getInt("userVote");
            holder.answer.setDisplayText(answer);
            // The comment count is the length of the embedded comments array, not a separate count
            // field.
            holder.comments_count.setText(String.valueOf(answerObject.getJSONArray("comments").length()));
            initVotes(num_upvotes - num_downvotes, post_user_vote, holder, holder.context);
            // On the viewer's own answer (isCreator 1), voting and the report menu are hidden. The
            // else branch must show them again, because a recycled view may carry the hidden state
            // from such a card.
            if (answerObject.getInt("isCreator")==1)
            {
                holder.upvoteBtn.setVisibility(View.GONE);
                holder.downvoteBtn.setVisibility(View.GONE);
                holder.more_options.setVisibility(View.GONE);
            }
            else {
                holder.upvoteBtn.setVisibility(View.VISIBLE);
                holder.downvoteBtn.setVisibility(View.VISIBLE);
                holder.more_options.setVisibility(View.VISIBLE);
                holder.more_options.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(holder.context, holder.more_options);
                        popupMenu.getMenuInflater().inflate(R.menu.others_ques_popup, popupMenu.getMenu());
                        popupMenu.show();
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if(item.getItemId()==R.id.report_abuse)
                                {
                                    // Report abuse is the popup's only handled item; every click
                                    // returns true, so the menu treats it as consumed.
                                    reportAbuse(answerId);
                                }
                                return true;
                            }
                        });
                    }
                });

            }
            // Wired after initVotes with the same userVote, so the buttons toggle relative to the
            // vote currently shown.
            setupVoteButtons(holder, post_user_vote, answerId, holder.context);

            CircleImageView profileImage = holder.profileImage;
            String BASE_URL = SharedPrefsUtils.getIP(AppController.getInstance());
            if (profilePic != null) {
                // The picture path is appended to the server address stored in shared prefs.
                // Memory caching is skipped, while disk caching keeps all variants.
                Glide.with(holder.context)
                        .load(BASE_URL + "/" + profilePic)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(profileImage);
            } else {
                // Resetting to the default icon keeps a recycled card from showing the previous
                // author's photo.
                profileImage.setImageResource(R.drawable.ic_account_circle_24dp);
            }
            if(userId > 0) {
                // userId holds the JSON int in a double that starts at 0, meaning no author; it is
                // cast back to int for the profile intent.
                final double id = userId;
                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(holder.context, ProfileActivity.class);
                        intent.putExtra("userId", (int)id);
                        holder.context.startActivity(intent);
                    }
                });
            } else {
                // recycled views must not keep the previous author's profile link
                profileImage.setOnClickListener(null);
            }
            // The comments screen receives the whole answer JSON as a string, plus its id as
            // postID.
            holder.commentsIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent commentsIntent = new Intent(holder.context, ShowCommentsActivity.class);
                    commentsIntent.putExtra("post", answerObject.toString());
                    commentsIntent.putExtra("postID", answerId);
                    holder.context.startActivity(commentsIntent);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Sends the report with null as the second argument. Only on success does it remove the answer
     * locally, finding it by id, so the removal does not depend on the position the card was bound
     * at.
     */
    private void reportAbuse(final int answerId) {
        NetworkUtils.getInstance().reportAbuse(answerId, null, new VolleyResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    for (int index = 0; index < list.length(); index++) {
                        if (list.getJSONObject(index).getInt("id") == answerId) {
                            // Removing and then notifying the same index keeps the adapter and the
                            // array in step. The break stops after the first match, so duplicate
                            // ids leave later copies in place. A QuestionActivity host also has
                            // its answer count lowered.
                            list.remove(index);
                            notifyItemRemoved(index);
                            if(mContext instanceof QuestionActivity)
                                ((QuestionActivity) mContext).reduceAnswersCount();
                            break;
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * The listeners capture post_user_vote as a final value. After each vote, castVote calls this
     * method again with the server's new vote so the buttons toggle from the current state.
     */
    private void setupVoteButtons(final DiscoViewHolder feedsHolder, final int post_user_vote, final int id, final Context context) {

        // wiring up votes
        feedsHolder.upvoteBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int vote = 0;
                // Upvote toggles: from no vote or a downvote it sends 1, and from an existing
                // upvote it sends 0 to clear it.
                if (post_user_vote == -1 || post_user_vote == 0)
                    vote = 1;
                castVote(id, vote, feedsHolder, context);
            }
        });

        feedsHolder.downvoteBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int vote = 0;
                // Downvote toggles the same way: from -1 it sends 0, from 0 or 1 it sends -1, and
                // any other value sends 0.
                if (post_user_vote == -1)
                    vote = 0;
                else if (post_user_vote == 0 || post_user_vote == 1)
                    vote = -1;
                castVote(id, vote, feedsHolder, context);
            }
        });
    }

    /**
     * Posts the new vote for the answer id, stores the server's upvotes, downvotes and userVote in
     * the list, and redraws the holder if it still shows that answer. The error callback does
     * nothing, so on failure the card keeps its previous state.
     */
    private void castVote(final int id, final int vote, final DiscoViewHolder feedsHolder, final Context context) {
        NetworkUtils.getInstance().vote(id, vote, new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int num_upvotes = response.getInt("upvotes");
                    int num_downvotes = response.getInt("downvotes");
                    int post_user_vote = response.getInt("userVote");

                    for (int index = 0; index < list.length(); index++) {
                        JSONObject answerObject = list.getJSONObject(index);
                        if (answerObject.getInt("id") == id) {
                            answerObject.getJSONObject("votes").getJSONObject("upvotes").put("count", num_upvotes);
                            answerObject.getJSONObject("votes").getJSONObject("downvotes").put("count", num_downvotes);
                            answerObject.put("userVote", post_user_vote);
                            if (feedsHolder.getAdapterPosition() == index) {
                                initVotes(num_upvotes - num_downvotes, post_user_vote, feedsHolder, context);
                                setupVoteButtons(feedsHolder, post_user_vote, id, context);
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {

            }
        });
    }

    /**
     * The count shows the absolute net value and the icon shows its sign; for example, a net of -2
     * shows 2 with the downvote icon. Orange icons and accent-coloured button text mark a vote by
     * the viewer, and black icons and dark text mark no vote.
     */
    private void initVotes(int netVotes, int post_user_vote, DiscoViewHolder holder, Context context) {
        holder.totalVotesBtn.setText(String.valueOf(Math.abs(netVotes)));
        // A userVote other than -1, 0 or 1 matches no case, so only the count text changes and the
        // buttons keep their previous labels and colours.
        switch (post_user_vote) {
            case -1:
                holder.downvoteBtn.setText(context.getString(R.string.action_downvoted));
                holder.downvoteBtn.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.upvoteBtn.setText(context.getString(R.string.action_upvote));
                holder.upvoteBtn.setTextColor(context.getResources().getColor(R.color.dark));
            {
                Drawable img;
                // Zero counts as non-negative, so a net of 0 shows the upvote icon.
                if (netVotes < 0) {
                    img = context.getResources().getDrawable(R.drawable.ic_downvote_orange_24px);
                    holder.totalVotesBtn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
                } else {
                    img = context.getResources().getDrawable(R.drawable.ic_upvote_orange_24px);
                    holder.totalVotesBtn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
                }
            }
                break;
            case 0:
                holder.downvoteBtn.setText(context.getString(R.string.action_downvote));
                holder.downvoteBtn.setTextColor(context.getResources().getColor(R.color.dark));
                holder.upvoteBtn.setText(context.getString(R.string.action_upvote));
                holder.upvoteBtn.setTextColor(context.getResources().getColor(R.color.dark));
            {
                Drawable img;
                if (netVotes < 0) {
                    img = context.getResources().getDrawable(R.drawable.ic_downvote_black_24px);
                    holder.totalVotesBtn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
                } else {
                    img = context.getResources().getDrawable(R.drawable.ic_upvote_black_24px);
                    holder.totalVotesBtn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
                }

            }
            break;
            // The last case needs no break, since the switch ends here.
            case 1:
                holder.upvoteBtn.setText(context.getString(R.string.action_upvoted));
                holder.upvoteBtn.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.downvoteBtn.setText(context.getString(R.string.action_downvote));
                holder.downvoteBtn.setTextColor(context.getResources().getColor(R.color.dark));
            {
                Drawable img;
                if (netVotes < 0) {
                    img = context.getResources().getDrawable(R.drawable.ic_downvote_orange_24px);
                    holder.totalVotesBtn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
                } else {
                    img = context.getResources().getDrawable(R.drawable.ic_upvote_orange_24px);
                    holder.totalVotesBtn.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the array, so an item removed by reportAbuse shrinks it at
        // once.
        return list.length();
    }

    /**
     * The owner must call this after a load-more finishes, or the scroll listener never requests
     * another page.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Holds the views of the shared activity-feed card layout. The constructor hides the question
     * title, view count and video parts, which answer cards never fill. It takes its context from
     * the card and uses it for all strings, colours and intents.
     */
    public static class DiscoViewHolder extends RecyclerView.ViewHolder {
        PrivitiaTextView userName, deptName, comments_count;
        DiscoPostView questionTitle;
        PrivitiaTextView num;
        PrivitiaButton totalVotesBtn;
        DiscoPostView answer;
        CircleImageView profileImage;
        PrivitiaButton upvoteBtn;
        PrivitiaButton downvoteBtn;
        CardView cv;
        ImageView video_thumbnail, commentsIv, video_play_icon;
        PrivitiaButton more_options;
        FrameLayout thumbnailLayout;
        RelativeLayout relativeLayout;
        View itemView;
        Context context;
        public DiscoViewHolder(View v) {
            super(v);
            this.cv = (CardView) v.findViewById(R.id.card_view);
            this.userName = (PrivitiaTextView) v.findViewById(R.id.user_name);
            this.deptName = (PrivitiaTextView) v.findViewById(R.id.user_dept);
            this.comments_count = (PrivitiaTextView) v.findViewById(R.id.comments_count);
            this.questionTitle = (DiscoPostView) v.findViewById(R.id.question_title_wv);
            this.num = (PrivitiaTextView) v.findViewById(R.id.num_views);
            this.answer = (DiscoPostView) v.findViewById(R.id.answer);
            this.profileImage = (CircleImageView) v.findViewById(R.id.circleView);
            this.upvoteBtn = (PrivitiaButton) v.findViewById(R.id.upvote);
            this.downvoteBtn = (PrivitiaButton) v.findViewById(R.id.downvote);
            this.totalVotesBtn = (PrivitiaButton) v.findViewById(R.id.totalVotes);
            this.video_thumbnail = (ImageView) v.findViewById(R.id.video_thumbnail);
            this.thumbnailLayout = (FrameLayout) v.findViewById(R.id.thumbnail_frame_layout);
            this.relativeLayout = (RelativeLayout) v.findViewById(R.id.commentLayout);
            this.commentsIv = (ImageView) v.findViewById(R.id.commentsIV);
            this.more_options = (PrivitiaButton) v.findViewById(R.id.more_options);
            this.video_play_icon = (ImageView) v.findViewById(R.id.video_play_icon);
            // more_options starts visible; onBindViewHolder then hides it on the viewer's own
            // answers.
            more_options.setVisibility(View.VISIBLE);
            video_play_icon.setVisibility(View.GONE);
            questionTitle.setVisibility(View.GONE);
            num.setVisibility(View.GONE);
            video_thumbnail.setVisibility(View.GONE);
            thumbnailLayout.setVisibility(View.GONE);
            context=cv.getContext();
        }
    }
}
