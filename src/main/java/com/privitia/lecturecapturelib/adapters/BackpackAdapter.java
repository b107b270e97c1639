/*
 * Shows a list of Backpack items as cards, each with a title, a file date or a video timepoint, a
 * file-type icon and a thumbnail. onBindViewHolder chooses one of three card states: downloaded or
 * URL items at full opacity, a pending download with a size-labelled download button, or a running
 * download with a cross icon and a progress bar. Progress values pushed through refreshItem are
 * kept in downloadProgressMap and read back when the row rebinds. A long press stores the row's
 * item in selectedBackpack before the holder's context menu offers a delete entry. Clicks pass the
 * item and its position to OnBackpackClickHandler.
 */
package com.privitia.lecturecapturelib.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.handler.OnBackpackClickHandler;
import com.privitia.lecturecapturelib.models.Backpack;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.StorageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackpackAdapter extends RecyclerView.Adapter<BackpackAdapter.BackpackViewHolder> {

    private static final String TAG = "BackpackAdapter";

    /**
     * Items bound to rows; read again from inside click listeners, so a replaced list is what
     * those listeners see.
     */
    List<Backpack> backpackList;
    OnBackpackClickHandler handler;
    private boolean isVideoBackpack;

    /**
     * Set by a long press on a card, just before the context menu opens, so the menu's delete
     * action can find which item was pressed.
     */
    private Backpack selectedBackpack;

    /**
     * Progress is keyed by adapter position, not by item, so reordering the list in place
     * leaves old progress attached to whatever row now sits at that position.
     */
    private Map<Integer, Integer> downloadProgressMap = new HashMap<>();

    public BackpackAdapter(List<Backpack> backpackList, OnBackpackClickHandler handler){
        this.backpackList = backpackList;
        this.handler = handler;
    }

    /**
     * Old progress entries are cleared because their position keys belong to the previous list. No
     * notify call is made here, so the rows redraw only when a notify method is called.
     */
    public void setBackpackList(List<Backpack> backpackList) {
        this.backpackList = backpackList;
        downloadProgressMap.clear();
    }

    public void setIsVideoBackpack(boolean isVideoBackpack){
        this.isVideoBackpack = isVideoBackpack;
    }

    public Backpack getSelectedBackpack() {
        return selectedBackpack;
    }

    public void setSelectedBackpack(Backpack selectedBackpack) {
        this.selectedBackpack = selectedBackpack;
    }

    /**
     * Stores the value and rebinds that row, where it is read back for the progress bar. For
     * example, refreshItem(3, 40) stores {3: 40}, and row 3 shows 40 if its item has a download id
     * other than -1.
     */
    public void refreshItem(int position, int progress){
        downloadProgressMap.put(position, progress);
        notifyItem(position);
    }

    /**
     * Rebinds only this position; the other rows are left alone.
     */
    public void notifyItem(int position){
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return backpackList.size();
    }

    @Override
    public BackpackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false gives the card the parent's layout
            // params, while RecyclerView attaches it itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_backpack, parent, false);
            return new BackpackViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BackpackViewHolder holder, final int current) {
        Context context =  holder.cv.getContext();

        String thumbnail = this.backpackList.get(current).getThumbnail();
        String description = this.backpackList.get(current).getDescription();
        String fileDate = DateUtils.parseDateNumeric(this.backpackList.get(current).getFileDate());
        final boolean downloaded = this.backpackList.get(current).isDownloaded();
        final long downloadId = this.backpackList.get(current).getDownloadId();
        final String mimetype = this.backpackList.get(current).getMimetype();
        final long fileLength = this.backpackList.get(current).getFileLength();

        // Both branches set the visibility, because a recycled holder may still show the previous
        // row's title; GONE also removes the empty space.
        if(description!=null && !description.isEmpty()) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(description);
        }else{
            holder.title.setVisibility(View.GONE);
        }

        // Document backpacks show the formatted file date; video backpacks reuse the same text
        // view for the timepoint.
        if(!isVideoBackpack) {
            holder.filedate.setText(fileDate);
        }else{
            // getTimepoint is scaled by 1000 before millisToHHMMSS; for example a timepoint of 90
            // becomes 90000 before formatting.
            Double timepoint = Double.valueOf(this.backpackList.get(current).getTimepoint() * 1000.0);
            // longValue drops any fraction, so a timepoint of 90.5 becomes 90500 ms.
            String duration = DateUtils.millisToHHMMSS(timepoint.longValue());
            holder.filedate.setText(duration);
        }

        // Both Word entries share the doc icon, and any type not matched here falls to the
        // default, which is also the doc icon.
        switch (mimetype){
            case "application/pdf":
                holder.docType.setImageResource(R.drawable.icon_pdf);
                break;
            case "application/msword":
            case "vnd.openxmlformats-officedocument.wordprocessingml.document":
                holder.docType.setImageResource(R.drawable.icon_doc);
                break;
            case "application/vnd.ms-excel":
                holder.docType.setImageResource(R.drawable.icon_xlsx);
                break;
            case "application/vnd.ms-powerpoint":
                holder.docType.setImageResource(R.drawable.icon_ppt);
                break;
            case "URL":
                holder.docType.setImageResource(R.drawable.icon_url);
                break;
            case "image/jpeg":
            case "image/png":
                holder.docType.setImageResource(R.drawable.icon_img);
                break;
            case "video/mp4":
                holder.docType.setImageResource(R.drawable.icon_mov);
                break;
            default:
                holder.docType.setImageResource(R.drawable.icon_doc);
                break;
        }


        final ImageView thumb = holder.thumbnail;
        // The server address and the thumbnail path are joined with no separator added.
        String thumbUrl = SharedPrefsUtils.getIP(AppController.getInstance()) +thumbnail;

        // These items need no download, so the button and progress bar are hidden and the
        // thumbnail is shown at full opacity.
        if(downloaded || mimetype.equals("URL")) {
            holder.downloadBtn.setVisibility(View.GONE);
            holder.circularProgressBar.setVisibility(View.GONE);
            thumb.setScaleType(ImageView.ScaleType.FIT_XY);
            thumb.setAlpha(1f);
            Glide.with(thumb.getContext())
                    .load(thumbUrl)
                    .placeholder(R.drawable.spinner)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(thumb);

            // The position is captured at bind time; the listener is replaced on each bind, so it
            // matches the row's latest bind.
            holder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handler.onClick(backpackList.get(current), current);
                }
            });
        }else{

            holder.downloadBtn.setVisibility(View.VISIBLE);

            // A download id of -1 means no download is running; any other id shows the cancel
            // cross and the progress bar.
            if (downloadId != -1) {
                Drawable img = AppController.getInstance().getResources().getDrawable(R.drawable.ic_clear_white_18dp);
                holder.downloadBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                // The background and text are cleared so that only the cross icon shows on the
                // button.
                holder.downloadBtn.setBackground(null);
                holder.downloadBtn.setText("");
                holder.circularProgressBar.setVisibility(View.VISIBLE);
                // Without a stored value, the bar starts from zero.
                if(downloadProgressMap.containsKey(current)){
                    // The bar shows the last value given to refreshItem for this position.
                    holder.circularProgressBar.setProgress(downloadProgressMap.get(current));
                }else{
                    holder.circularProgressBar.setProgress(0);
                }

            }else{
                Drawable img = AppController.getInstance().getResources().getDrawable(R.drawable.ic_file_download_white_24dp);
                holder.downloadBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                holder.downloadBtn.setBackground(AppController.getInstance().getResources().getDrawable(R.drawable.button_style));
                // The button label is the item's file length formatted by StorageUtils.
                holder.downloadBtn.setText(StorageUtils.getProperFileLength(fileLength));
                holder.circularProgressBar.setVisibility(View.GONE);
                // Stored progress for this position is dropped, so a download started later begins
                // again at zero.
                downloadProgressMap.remove(current);
            }

            thumb.setScaleType(ImageView.ScaleType.FIT_XY);
            // The dimmed thumbnail marks an item that has not been downloaded.
            thumb.setAlpha(0.7f);
            Glide.with(thumb.getContext())
                    .load(thumbUrl)
                    .dontAnimate()
                    .placeholder(R.drawable.spinner)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.thumbnail);

            // An empty listener replaces one left by an earlier bind of this holder, so tapping
            // the card does nothing until the item is downloaded.
            holder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        // The button calls the same handler method as the card click, with the same item and
        // position.
        holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.onClick(backpackList.get(current), current);
            }
        });



        holder.cv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setSelectedBackpack(backpackList.get(current));
                // Returning false leaves the long press unconsumed, so Android goes on to show the
                // context menu built by the holder.
                return false;
            }
        });

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class BackpackViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{
        CardView cv;
        ImageView thumbnail;
        ImageView docType;
        PrivitiaTextView title;
        PrivitiaTextView filedate;
        PrivitiaTextView description;
        PrivitiaButton downloadBtn;
        RelativeLayout downloadLayout;
        ProgressBar circularProgressBar;

        BackpackViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.card_view);
            thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
            docType = (ImageView)itemView.findViewById(R.id.docType);
            title = (PrivitiaTextView) itemView.findViewById(R.id.title);
            filedate = (PrivitiaTextView)itemView.findViewById(R.id.date);
            description = (PrivitiaTextView)itemView.findViewById(R.id.description);
            downloadBtn = (PrivitiaButton) itemView.findViewById(R.id.downloadBtn);
            downloadLayout = (RelativeLayout)itemView.findViewById(R.id.downloadLayout);
            circularProgressBar = itemView.findViewById(R.id.circularProgressbar);
            // The holder builds the context menu itself, which is what makes a long press on the
            // card open it.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The only entry has item id 0; by the time it is created, the long-click listener has
            // already set selectedBackpack.
            menu.add(Menu.NONE, 0, Menu.NONE, AppController.getInstance().getString(R.string.dlg_delete));
        }
    }
}
