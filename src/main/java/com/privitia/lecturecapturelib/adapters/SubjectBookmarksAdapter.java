/*
 * Lists a subject's video bookmarks from a JSONArray as cards showing the bookmark name, lecture
 * topic, date, duration and a thumbnail. The adapter's shared context field is written by each
 * ViewHolder constructor and then used while binding and on click. Tapping a card logs an
 * analytics view event and opens the video at the bookmark's start position.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.VideoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectBookmarksAdapter extends RecyclerView.Adapter<SubjectBookmarksAdapter.ViewHolder> {
	/**
	 * Each element is a JSONObject with bookmarkName, topic, startTime, startPos, endPos, ttid and
	 * videoId; the array must not be null because getItemCount reads its length.
	 */
	private JSONArray videoBookmarks;
	int subjectId;
	int sessionId;
	/**
	 * Filled in by the inner ViewHolder constructor, so it is set before any row is bound.
	 */
	Context context;
	private static final String TAG = "SubjectBookmarksAdapter";
	FirebaseAnalytics mFirebaseAnalytics;
	
	public SubjectBookmarksAdapter(JSONArray videoBookmarks) {
		this.videoBookmarks = videoBookmarks;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
	}
	
	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}
	
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	
	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_subject_bookmark, parent, false);
		return new ViewHolder(view);
	}
	
	@Override
	public int getItemCount() {
		return videoBookmarks.length();
	}
	
	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
		try {
			final JSONObject thisBookmark = ((JSONObject) videoBookmarks.get(i));
			
			// An empty name hides the label; the VISIBLE branch restores it on a holder that an
			// earlier empty-name row had hidden.
			if (thisBookmark.getString("bookmarkName").isEmpty()) {
				holder.bookmark_name.setVisibility(View.GONE);
			} else {
				holder.bookmark_name.setVisibility(View.VISIBLE);
				holder.bookmark_name.setText(thisBookmark.getString("bookmarkName"));
			}
			holder.lecture_name.setText(thisBookmark.getString("topic"));
			holder.lecture_date.setText(DateUtils.parseDate(thisBookmark.getString("startTime")));
			// startPos and endPos are in seconds, so startPos 30 and endPos 95 give 65, shown from
			// 65000 ms.
			Long duration = thisBookmark.getLong("endPos") - thisBookmark.getLong("startPos");
			holder.bookmark_duration.setText(DateUtils.millisToHHMMSS(duration * 1000));
			
			int ttid = thisBookmark.getInt("ttid");
			String filename;
			// A ttid of zero or below uses the shared 0.jpg thumbnail instead of a per-lecture
			// one.
			if(ttid > 0){
				filename = "/download1/embedded/thumbnails/"+ ttid + ".jpg";
			}else{
				filename = "/download1/embedded/thumbnails/0.jpg";
			}
			
			ImageView imageView = holder.thumbnail;
			
			String ip = SharedPrefsUtils.getIP(AppController.getInstance());
			
			// Skips the memory cache but keeps all disk caching, so a changed server image is read
			// again from the disk cache rather than memory.
			Glide.with(context).load(ip+filename).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).into(
					imageView);
			
			
			
			holder.cv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// onClick runs after binding has finished, outside the outer try, so it needs
					// its own JSONException handling.
					try {
						Bundle bundle = new Bundle();
						bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
						bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, thisBookmark.getString("videoId"));
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, thisBookmark.getString("topic"));
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
						bundle.putString("From", "Subject-Bookmarks");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
						// startPos is read as an int here, although it was read as a long for the
						// duration.
						VideoUtils.startActivity(context, thisBookmark.getLong("videoId"), thisBookmark.getInt("startPos"));
					} catch (JSONException e) {
						Log.e(TAG,e.getMessage());
					}
				}
			});
		} catch (JSONException e) {
			// A bad bookmark leaves the row partly bound and logs the error.
			Log.e(TAG,e.getMessage());
		}
	}
	
	/**
	 * Declared non-static so its constructor can write the enclosing adapter's context field.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		CardView cv;
		PrivitiaTextView bookmark_name, lecture_name, lecture_date, bookmark_duration;
		ImageView thumbnail;
		
		public ViewHolder(View itemView) {
			super(itemView);
			cv = itemView.findViewById(R.id.card_view);
			bookmark_name = itemView.findViewById(R.id.bookmark_name);
			lecture_name = itemView.findViewById(R.id.lecture_name);
			lecture_date = itemView.findViewById(R.id.lecture_date);
			bookmark_duration = itemView.findViewById(R.id.bookmark_duration);
			thumbnail = itemView.findViewById(R.id.thumbnail);
			context = cv.getContext();
		}
	}
}
