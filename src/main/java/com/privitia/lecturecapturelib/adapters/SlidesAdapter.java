/*
 * Shows a video's slides as a numbered strip of thumbnails and marks one as selected. When the
 * video has been downloaded and the slide image exists on disk, the local PNG is loaded; otherwise
 * the image is fetched from the server URL with a spinner placeholder. Clicking a thumbnail moves
 * the highlight, redraws the list and reports the index through IOnClickCallback. selectedPosition
 * is shared between setSelectedPosition, the click handler and binding.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.models.Slides;
import com.privitia.lecturecapturelib.models.VideoDownloadInfo;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import java.io.File;
import java.util.List;

public class SlidesAdapter extends RecyclerView.Adapter<SlidesAdapter.ViewHolder> {
    private static final String TAG = "SlidesAdapter";
    private List<Slides> list;
    private VideoDownloadInfo video;
    private long videoId;
    /**
     * -1 means no slide is highlighted.
     */
    int selectedPosition = -1;
    private IOnClickCallback onClickCallback;
    /**
     * Set in onCreateViewHolder, which RecyclerView always calls before binding, and then used by
     * onBindViewHolder for resources and Glide.
     */
    Context context;

    public SlidesAdapter(IOnClickCallback onClickCallback, List<Slides> list, VideoDownloadInfo video, long videoId) {
        this.onClickCallback = onClickCallback;
        this.list = list;
        this.video = video;
        this.videoId = videoId;
    }

    public interface IOnClickCallback {
        void onItemClick(int index);
    }

    /**
     * Only stores the index; the highlight appears after the adapter is notified and rows rebind.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_slide, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        context = view.getContext();

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        String ip = SharedPrefsUtils.getIP(AppController.getInstance());
        if (video != null && video.isDownloaded() == 1) {

            // Takes the local video file's folder and adds slides_<videoId>/img_<embed_id>.png;
            // for example "/d/v.mp4" with videoId 42 and embed id 7 gives
            // "/d/slides_42/img_7.png".
            String filePath = video.getFilepathLocal().substring(0, video.getFilepathLocal().lastIndexOf("/") + 1) + "slides_" + videoId + File.separator + "img_" + list.get(position).getEmbed_id() + ".png";

            if (video.getFilepathLocal().endsWith(".m3u8")) {

                // HLS downloads: drop the video id folder from the path
                filePath = video.getFilepathLocal().substring(0, video.getFilepathLocal().lastIndexOf("/") + 1).replace(videoId + "/", "") + "slides_" + videoId + File.separator + "img_" + list.get(position).getEmbed_id() + ".png";

            }
            File slidesFile = new File(filePath);
            if (slidesFile.exists()) {
                Glide.with(context).load(slidesFile).into(holder.imageView);
            } else {
                // A downloaded video with a missing slide file falls back to the same server URL
                // used for videos that are not downloaded.
                String converted_url = ip + context.getString(R.string.img_directory) + list.get(position).getFileid() + "/img_" + list.get(position).getEmbed_id() + ".png";
                Glide.with(holder.imageView.getContext()).load(converted_url).placeholder(R.drawable.spinner).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imageView);
            }
        } else {
            String converted_url = ip + context.getString(R.string.img_directory) + list.get(position).getFileid() + "/img_" + list.get(position).getEmbed_id() + ".png";
            Glide.with(holder.imageView.getContext()).load(converted_url).placeholder(R.drawable.spinner).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imageView);
        }

        // Both branches set the background and the selected state, so a recycled holder never
        // keeps a stale highlight.
        if (position == selectedPosition) {
            holder.imageView.setSelected(true);
            holder.linearLayout.setBackgroundColor(context.getResources().getColor(R.color.black_12));

        } else {
            holder.linearLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            holder.imageView.setSelected(false);

        }
        // Slide numbers shown to the user start at 1.
        holder.textView.setText(String.valueOf(position + 1));


        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redraws everything only when the selection changes, so the old row loses its
                // highlight; the callback still runs when the same slide is clicked again.
                if (selectedPosition != position) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
                onClickCallback.onItemClick(position);
            }
        });


    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        PrivitiaTextView textView;
        LinearLayout linearLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            textView = itemView.findViewById(R.id.slideNum);
            linearLayout = itemView.findViewById(R.id.linearLayout);
        }
    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor must not be null.
        return list.size();
    }

}
