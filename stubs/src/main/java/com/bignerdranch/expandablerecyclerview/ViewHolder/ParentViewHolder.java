// Stand-in for expandablerecyclerview 1.x (com.bignerdranch.expandablerecyclerview) on androidx RecyclerView, with only the members this app calls.
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ParentViewHolder extends RecyclerView.ViewHolder {
    public ParentViewHolder(View itemView) {
        super(itemView);
    }
}
