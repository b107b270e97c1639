/*
 * Shows the global search filters as a list of cards, each with an icon and its name followed by a
 * count, and lets the user switch filters on and off. Every bound card shares one array of on/off
 * flags indexed by list position. A tap flips one flag. A long press leaves only the pressed
 * filter on. After either change the flags are joined into a digit string and passed to the
 * hosting GlobalSearchActivity's globalSearch, along with that activity's current query and the
 * value 1. setList must be called before the adapter is asked for its count, because getItemCount
 * reads the list's size.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.GlobalSearchActivity;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;

import java.util.ArrayList;

public class GlobalSearchFiltersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int VIEW_ITEM = 1;
    private static final String TAG = "GSFAdapter";

    /**
     * Holds one flag per filter position: 1 means on (red text) and 0 means off (light text). All
     * ten start on, and the filter at list position i reads and writes modes[i].
     */
    private int[] modes = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};                // Keeps track of filters

    //list to store all the filters
    private ArrayList<GlobalSearchActivity.Filter> list;
    /**
     * The context given at construction is kept so that clicks can reach the hosting activity. A
     * search is only triggered when this context is a GlobalSearchActivity.
     */
    private Context activityContext;

    public GlobalSearchFiltersAdapter(Context mContext) {
        activityContext = mContext;
    }

    public void setList(ArrayList<GlobalSearchActivity.Filter> list) {
        this.list = list;
    }


    /**
     * Joins the flags in position order into one string. For example, flags 1,0,1,1,1,1,1,1,1,1
     * give "1011111111", and that string is the mode sent to globalSearch.
     */
    private String getMode() {
        String str = "";
        for (int i = 0; i < modes.length; ++i) {
            str += String.valueOf(modes[i]);
        }
        return str;
    }


    @Override
    public int getItemViewType(int position) {
        return VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cardview_globalsearch_filter, viewGroup, false);
        return new ItemViewHolder(v);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final GlobalSearchActivity.Filter f = list.get(position);
            final Context context = itemViewHolder.cv.getContext();
            itemViewHolder.icon.setImageResource(f.Icon);
            // The label is the filter's string resource followed by its count in brackets. For
            // example, a name resolving to "Notes" with Number 4 shows "Notes (4)".
            itemViewHolder.name.setText(context.getString(f.Name) + " (" + f.Number + ")");
            // The colour is set in both branches because a recycled holder keeps whatever colour
            // it had for the item it last showed.
            if (modes[position] == 1) {
                itemViewHolder.name.setTextColor(context.getResources().getColor(R.color.red_color));
            } else {
                itemViewHolder.name.setTextColor(context.getResources().getColor(R.color.light));
            }
            itemViewHolder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag and recolours only this card, then reruns the search with the
                    // new mode string.
                    if (modes[position] == 1) {
                        itemViewHolder.name.setTextColor(context.getResources().getColor(R.color.light));
                        modes[position] = 0;
                    } else {
                        itemViewHolder.name.setTextColor(context.getResources().getColor(R.color.red_color));
                        modes[position] = 1;
                    }
                    if (activityContext instanceof GlobalSearchActivity) {
                        ((GlobalSearchActivity) activityContext)
                                .globalSearch(((GlobalSearchActivity) activityContext).getCurrentQuery(), getMode(), 1);
                    }
                }
            });
            itemViewHolder.cv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Makes the pressed filter the only one on. For example, pressing position 2
                    // sets the flags to 0,0,1,0,0,0,0,0,0,0, which gives the mode "0010000000".
                    for (int i = 0; i < modes.length; ++i) {
                        if (position == i) {
                            itemViewHolder.name.setTextColor(context.getResources().getColor(R.color.red_color));
                            modes[i] = 1;
                        } else {
                            itemViewHolder.name.setTextColor(context.getResources().getColor(R.color.light));
                            modes[i] = 0;
                        }
                    }
                    // repaint every filter with its new mode
                    notifyDataSetChanged();
                    if (activityContext instanceof GlobalSearchActivity) {
                        ((GlobalSearchActivity) activityContext)
                                .globalSearch(((GlobalSearchActivity) activityContext).getCurrentQuery(), getMode(), 1);
                    }
                    // Returning true consumes the long press, so the regular click listener does
                    // not also run and flip the flag back.
                    return true;
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    //view holder class to store the data and view objects
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        PrivitiaTextView name;
        ImageView icon;

        ItemViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.card_view);
            name = itemView.findViewById(R.id.name);
            icon = itemView.findViewById(R.id.icon);
        }
    }
}
