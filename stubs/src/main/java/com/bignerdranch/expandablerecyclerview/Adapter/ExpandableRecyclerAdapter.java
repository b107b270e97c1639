// Stand-in for expandablerecyclerview 1.x (com.bignerdranch.expandablerecyclerview) on androidx RecyclerView, with only the members this app calls.
package com.bignerdranch.expandablerecyclerview.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows parents and, below each expanded parent, its children. Tapping a parent (or its custom
 * animation view, an expand arrow) inserts its children after it, tapping again removes them; the
 * arrow turns 180 degrees while expanded.
 */
public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;
    private static final long DEFAULT_ROTATE_DURATION_MS = 200;

    protected Context mContext;
    protected List<ParentObject> mParentItemList;
    /** The rows shown: each parent, followed by its children while it is expanded. */
    private final List<Item> mItemList = new ArrayList<>();
    private int mCustomParentAnimationViewId = 0;
    private long mAnimationDuration = 0;
    private boolean mParentAndIconClickable = false;

    private static class Item {
        final Object object;
        final boolean isParent;
        boolean expanded;

        Item(Object object, boolean isParent) {
            this.object = object;
            this.isParent = isParent;
        }
    }

    public ExpandableRecyclerAdapter(Context context, List<ParentObject> parentItemList) {
        mContext = context;
        mParentItemList = parentItemList;
        for (ParentObject parent : parentItemList) {
            Item item = new Item(parent, true);
            mItemList.add(item);
            // Only an override makes this true; the 1.x ParentObject interface has no such method,
            // so there every parent starts collapsed.
            if (parent.isInitiallyExpanded()) {
                item.expanded = true;
                for (Object child : children(parent)) {
                    mItemList.add(new Item(child, false));
                }
            }
        }
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, int position, Object parentObject);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int position, Object childObject);

    /** The view in the parent row that turns when the parent expands or collapses. */
    public void setCustomParentAnimationViewId(int customParentAnimationViewId) {
        mCustomParentAnimationViewId = customParentAnimationViewId;
    }

    public void setParentClickableViewAnimationDefaultDuration() {
        mAnimationDuration = DEFAULT_ROTATE_DURATION_MS;
    }

    /** true: the whole parent row and its icon expand on click; false: only the icon, if one is set. */
    public void setParentAndIconExpandOnClick(boolean parentAndIconClickable) {
        mParentAndIconClickable = parentAndIconClickable;
    }

    @Override
    public int getItemViewType(int position) {
        return mItemList.get(position).isParent ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PARENT) {
            return onCreateParentViewHolder(viewGroup);
        }
        return onCreateChildViewHolder(viewGroup);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Item item = mItemList.get(position);
        if (!item.isParent) {
            onBindChildViewHolder((CVH) holder, position, item.object);
            return;
        }
        final PVH parentHolder = (PVH) holder;
        onBindParentViewHolder(parentHolder, position, item.object);
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = parentHolder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    toggleParent(parentHolder, pos);
                }
            }
        };
        View icon = animationView(parentHolder);
        if (icon != null) {
            icon.setRotation(item.expanded ? 180f : 0f);
            icon.setOnClickListener(toggle);
        }
        parentHolder.itemView.setOnClickListener(mParentAndIconClickable || icon == null ? toggle : null);
    }

    private void toggleParent(PVH parentHolder, int position) {
        Item item = mItemList.get(position);
        List<?> children = children((ParentObject) item.object);
        if (item.expanded) {
            item.expanded = false;
            mItemList.subList(position + 1, position + 1 + children.size()).clear();
            notifyItemRangeRemoved(position + 1, children.size());
        } else {
            item.expanded = true;
            List<Item> childItems = new ArrayList<>();
            for (Object child : children) {
                childItems.add(new Item(child, false));
            }
            mItemList.addAll(position + 1, childItems);
            notifyItemRangeInserted(position + 1, childItems.size());
        }
        View icon = animationView(parentHolder);
        if (icon != null) {
            icon.animate().rotation(item.expanded ? 180f : 0f).setDuration(mAnimationDuration).start();
        }
    }

    private View animationView(PVH parentHolder) {
        if (mCustomParentAnimationViewId == 0) {
            return null;
        }
        return parentHolder.itemView.findViewById(mCustomParentAnimationViewId);
    }

    private static List<?> children(ParentObject parent) {
        List<?> children = parent.getChildObjectList();
        return children != null ? children : new ArrayList<>();
    }
}
