// Stand-in for expandablerecyclerview 1.x (com.bignerdranch.expandablerecyclerview) on androidx RecyclerView, with only the members this app calls.
package com.bignerdranch.expandablerecyclerview.Model;

import java.util.List;

/** A parent row whose children are shown below it while it is expanded. */
public interface ParentObject {
    List<?> getChildObjectList();

    void setChildObjectList(List<?> childObjectList);

    default boolean isInitiallyExpanded() {
        return false;
    }
}
