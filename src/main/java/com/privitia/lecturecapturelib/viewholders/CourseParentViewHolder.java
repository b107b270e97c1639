/*
 * Holds the title text and expand-arrow button of one course header row in an expandable list,
 * found once by id in the constructor so a binder can set them directly.
 */
package com.privitia.lecturecapturelib.viewholders;

import android.view.View;
import android.widget.ImageButton;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;

// Class for Parent ViewHolder(Course)
public class CourseParentViewHolder extends ParentViewHolder {

    public PrivitiaTextView mTitleTextView;
    public ImageButton mParentDropDownArrow;

    public CourseParentViewHolder(View itemView) {
        super(itemView);
        mTitleTextView =
                (PrivitiaTextView) itemView.findViewById(R.id.parent_list_item_course_name);
        mParentDropDownArrow =
                (ImageButton) itemView.findViewById(R.id.parent_list_item_expand_arrow);
    }

}
