/*
 * Shows option strings as checkboxes and records which are ticked by editing the caller's
 * selectedOptionsList directly, with no callback. setSelectedOptionList has to run before the
 * RecyclerView asks for the item count or binds rows, since both lists start out null. The caller
 * learns the user's choice by reading its own selected list afterwards.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.utils.PrivitiaCheckBox;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    ArrayList<String> allOptionsList;
    ArrayList<String> selectedOptionsList;
    private Context mContext;

    public FilterAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Both lists are kept by reference, so clicks change the caller's selected list and later
     * changes by the caller show up on the next bind.
     */
    public void setSelectedOptionList(ArrayList<String> allOptionsList, ArrayList<String> selectedOptionsList) {

        this.selectedOptionsList = selectedOptionsList;
        this.allOptionsList = allOptionsList;
    }

    @Override
    public int getItemCount() {

        return allOptionsList.size();
    }


    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_filter, parent, false);
        return new FilterViewHolder(v);
    }


    @Override
    public void onBindViewHolder(FilterViewHolder filterViewHolder, final int position) {

        filterViewHolder.filterItem.setText(allOptionsList.get(position));
        // The custom font is looked up on every bind and applied to each checkbox.
        Typeface typeface = ResourcesCompat.getFont(mContext, R.font.customfont);
        filterViewHolder.filterItem.setTypeface(typeface);

        // Checked state comes only from membership in the selected list, so each bind also clears
        // the state a recycled checkbox kept from another option.
        if (checkIfSelected(allOptionsList.get(position))) {
            filterViewHolder.filterItem.setChecked(true);
        } else {
            filterViewHolder.filterItem.setChecked(false);
        }
        filterViewHolder.filterItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so isChecked reports the new state:
                // ticking appends the option and unticking removes its first occurrence from the
                // selected list.
                if (filterViewHolder.filterItem.isChecked()) {
                    selectedOptionsList.add(allOptionsList.get(position));
                } else if (!filterViewHolder.filterItem.isChecked()) {
                    selectedOptionsList.remove(allOptionsList.get(position));
                }
            }
        });


    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }


    /**
     * Matching uses String equality through contains, so case and spacing must agree exactly.
     */
    private boolean checkIfSelected(String option) {
        return (selectedOptionsList.contains(option));
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        PrivitiaCheckBox filterItem;

        FilterViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.card_view);
            filterItem = view.findViewById(R.id.filter_item);
        }
    }
}
