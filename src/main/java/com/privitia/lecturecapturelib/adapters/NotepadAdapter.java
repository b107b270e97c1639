/*
 * Lists notes as cards. A note whose end position is zero shows a note icon and one timestamp. Any
 * other note shows a video icon and a start–end range. Each card also shows the author's name and
 * picture, with the picture loaded from the stored server address plus the author's picture path.
 * Tapping a card passes the note's start position to the OnItemClickListener.
 */
package com.privitia.lecturecapturelib.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.models.Notepad;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class NotepadAdapter extends RecyclerView.Adapter<NotepadAdapter.ViewHolder> {

    ArrayList<Notepad> notepads;
    OnItemClickListener itemClickListener;

    public NotepadAdapter(ArrayList<Notepad> notepads,
                          OnItemClickListener itemClickListener) {
        this.notepads = notepads;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Only swaps the list reference. The caller must notify the adapter for the rows to redraw.
     */
    public void setNotepads(ArrayList<Notepad> notepads) {
        this.notepads = notepads;
    }

    @Override
    public int getItemCount() {
        return notepads.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        ImageView imageView;
        PrivitiaTextView startTime;
        PrivitiaTextView seperator;
        PrivitiaTextView endTime;
        PrivitiaTextView description;

        CircleImageView userPic;
        PrivitiaTextView username;

        ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            imageView = itemView.findViewById(R.id.imageView);
            startTime = itemView.findViewById(R.id.startTime);
            seperator = itemView.findViewById(R.id.seperator);
            endTime = itemView.findViewById(R.id.endTime);
            description = itemView.findViewById(R.id.desc);
            userPic = itemView.findViewById(R.id.circleView);
            username = itemView.findViewById(R.id.user_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        View v;

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_notepad, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        Float startPos;
        // "00" pads each part to at least two digits. Hours above 99 still print in full.
        NumberFormat formatter = new DecimalFormat("00");

        // An end position of exactly 0.0 marks a note without a range.
        if (notepads.get(i).getEndPos() == 0.0) {
            startPos = notepads.get(i).getStartPos();
            // Positions are read as seconds and cut to whole numbers. For example, 3725.9 becomes
            // 3725, which gives 1 hour, 125 % 3600 / 60 = 2 minutes and 5 seconds, shown as
            // "01:02:05".
            int hours = (startPos.intValue() / (60 * 60));
            int minutes = (startPos.intValue() % (60 * 60)) / 60;
            int seconds = (startPos.intValue() % (60 * 60)) % 60;
            viewHolder.imageView.setImageResource(R.drawable.ic_note_black_24px);
            viewHolder.description.setText(notepads.get(i).getDescription());
            viewHolder.startTime.setText(formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds));
            // INVISIBLE keeps the layout space. Each branch sets both views because recycled cards
            // may carry the other state.
            viewHolder.endTime.setVisibility(View.INVISIBLE);
            viewHolder.seperator.setVisibility(View.INVISIBLE);
        } else {
            startPos = notepads.get(i).getStartPos();
            int hours = (startPos.intValue() / (60 * 60));
            int minutes = (startPos.intValue() % (60 * 60)) / 60;
            int seconds = (startPos.intValue() % (60 * 60)) % 60;
            // Clip notes get the video icon and the same start-time formatting as point notes.
            viewHolder.imageView.setImageResource(R.drawable.ic_videocam_24dp);
            viewHolder.description.setText(notepads.get(i).getDescription());
            viewHolder.startTime.setText(formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds));

            Float endPos = notepads.get(i).getEndPos();
            hours = (endPos.intValue() / (60 * 60));
            minutes = (endPos.intValue() % (60 * 60)) / 60;
            seconds = (endPos.intValue() % (60 * 60)) % 60;
            viewHolder.seperator.setVisibility(View.VISIBLE);
            viewHolder.endTime.setVisibility(View.VISIBLE);
            viewHolder.endTime.setText(formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds));
        }

        // Without an author, the name is blank and the picture request goes to the server address
        // followed only by "/".
        String profileUrl = "";
        String username = "";

        if (notepads.get(i).getCreatedBy() != null) {
            profileUrl = notepads.get(i).getCreatedBy().getPic();
        }
        if(notepads.get(i).getCreatedBy() != null) {
            username = notepads.get(i).getCreatedBy().getFullname();
        }

        viewHolder.username.setText(username);

        CircleImageView imageView = viewHolder.userPic;
        String ip = SharedPrefsUtils.getIP(AppController.getInstance());

        // The memory cache is skipped on every load, while the disk cache stores both the original
        // and the transformed image.
        Glide.with(viewHolder.cv.getContext())
                .load(ip +"/"+ profileUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);

        viewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startPos is assigned exactly once in either branch, so the listener can capture
                // it. The raw Float seconds are passed on, not the formatted text.
                itemClickListener.onItemClick(startPos);
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Receives the start position, in seconds, of the tapped note.
     */
    public interface OnItemClickListener {
        void onItemClick(Float startPos);
    }
}
