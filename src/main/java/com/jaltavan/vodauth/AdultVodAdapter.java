/*
 * Shows adult VOD items as poster cells in a RecyclerView and keeps one highlighted selection in
 * step with D-pad keys, page keys and clicks. The key, click and focus listeners all change
 * currentPosition, redraw the old and new cells through notifyItemChanged, and load the selected
 * item into the activity's detail dialog, which is then marked adult. While the list is unfocused,
 * lastPosition holds the selection so that regaining focus restores it. The activity is held
 * through a WeakReference. onAttachedToRecyclerView must run before any click, since it sets
 * recyclerView and installs the listeners.
 */
package com.jaltavan.vodauth;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavan.iptvauth.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.iptv.model.VodItem;

public class AdultVodAdapter extends RecyclerView.Adapter<AdultVodAdapter.AdultVodViewHolder> {

    /**
     * Backing list held by reference as passed in; getItemCount and every lookup read it directly,
     * so any change to it needs a matching notify call.
     */
    private final ArrayList<VodItem> items;
    /**
     * Index of the highlighted cell, or -1 while the list is unfocused or after resetSelection.
     */
    private int currentPosition = 0;
    /**
     * Selection parked here when focus leaves; the focus listener restores it when focus returns.
     */
    private int lastPosition = 0;
    /**
     * Mirrors the RecyclerView's focus; onBindViewHolder marks a cell selected only while this is
     * true.
     */
    boolean hasFocus = false;
    private WeakReference<MainActivity> activityRef;
    RecyclerView recyclerView;
    /**
     * Set by moveSelection: true when the selection moved to a lower row, false when it moved to a
     * higher row, unchanged within a row.
     */
    boolean scrollingUp = false;
    public AdultVodAdapter(MainActivity activity, ArrayList<VodItem> items) {
        activityRef = new WeakReference<>(activity);
        this.items = items;
    }

    /**
     * Moves the selection by delta items and clamps it into range. With itemsPerPage 5 and 12
     * items, moving from 9 with delta 5 gives 14; row 1 to row 2 sets scrollingUp false, then 14
     * is clamped to 11. On an empty list newPos clamps to -1, nothing changes and false is
     * returned. A delta of 0 re-applies the current item.
     */
    private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int delta) {
        int newPos = currentPosition + delta;
        // remember the direction whenever the selection changes row
        int nLastRow = currentPosition / MainActivity.itemsPerPage;
        int nCurRow = newPos / MainActivity.itemsPerPage;
        if(nLastRow < nCurRow) {
            scrollingUp = false;
        } else if(nLastRow > nCurRow) {
            scrollingUp = true;
        }
        if (newPos < 0) newPos = 0;
        if (newPos >= getItemCount()) newPos = getItemCount() - 1;
        if (newPos >= 0 && newPos < getItemCount()) {
            // Redraw the old cell before currentPosition moves so its highlight is dropped.
            notifyItemChanged(currentPosition);
            currentPosition = newPos;
            notifyItemChanged(currentPosition);
            layoutManager.scrollToPosition(currentPosition);
            // The lock flag is passed as true for every item here, and the genre fills two
            // argument slots.
            activityRef.get().detailDialog.showInfo(items.get(currentPosition).getId(), items.get(currentPosition).getTitle(),
                    items.get(currentPosition).getUrl(), items.get(currentPosition).getGenre(), items.get(currentPosition).getSrt(), true,
                    items.get(currentPosition).getGenre(), "", "", items.get(currentPosition).getUrlMap());
            activityRef.get().detailDialog.markAdult();
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(@NonNull  AdultVodViewHolder holder, int position) {

        // Skips binding for a position past the end of the list.
        if(position >= items.size()) return;

        holder.titleView.setText(items.get(position).getTitle());
        try{
        // Poster address is built from the item id; Glide fetches it asynchronously into
        // posterView.
        String poster_url = "http://vod.example/api/vod_adult/files/" + items.get(position).getId() + "/poster.jpg";
        // RGB_565 uses two bytes per pixel instead of four, and override decodes the image to the
        // cell's poster size; no_image is shown if the load fails.
        Glide.with(activityRef.get())
                .load(poster_url)
                .format(DecodeFormat.PREFER_RGB_565)
                .override((int) activityRef.get().getResources().getDimension(R.dimen.voditem_poster_width), (int) activityRef.get().getResources().getDimension(R.dimen.voditem_poster_height))
                .apply(new RequestOptions().error(R.drawable.no_image))
                .dontAnimate()

                .into((holder.posterView));
        }catch (Exception ex) {
            // poster loading failures are ignored
        }
        holder.posterView.setClipToOutline(true);


        // A highlight is drawn only while the list has focus, so an unfocused list shows none even
        // if currentPosition matches.
        if(hasFocus) holder.itemView.setSelected(currentPosition == position);
        else holder.itemView.setSelected(false);

        // Lock and new badges are set both ways because holders are reused and may still show the
        // previous item's state.
        if(items.get(position).isLocked() == true)
            holder.lockView.setVisibility(View.VISIBLE);
        else
            holder.lockView.setVisibility(View.GONE);

        if(items.get(position).isNew() == true)
            holder.newView.setVisibility(View.VISIBLE);
        else
            holder.newView.setVisibility(View.GONE);

    }

    @NonNull
    @Override
    public AdultVodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vod_layout_voditem, parent, false);
        return new AdultVodViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewRecycled(@NonNull AdultVodViewHolder holder) {
        super.onViewRecycled(holder);
        // Skipped once the activity is gone or destroyed, since Glide rejects a destroyed
        // activity.
        if (activityRef.get() == null || activityRef.get().isDestroyed()) return;
        if (holder.posterView == null) return;

        // Cancels any pending load so a recycled cell cannot later receive the old item's poster.
        Glide.with(activityRef.get()).clear(holder.posterView);
    }

    /**
     * Clears both positions; on the next focus gain the listener turns -1 into item 0.
     */
    public void resetSelection() {
        lastPosition = -1;
        currentPosition = -1;
        scrollingUp = true;
    }

    public class AdultVodViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView posterView;
        public ImageView lockView;
        public TextView newView;
        public AdultVodViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            posterView = itemView.findViewById(R.id.poster);
            lockView = itemView.findViewById(R.id.ivLock);
            newView = itemView.findViewById(R.id.ivNew);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // NO_POSITION while the holder is being removed or rebound; that case is
                    // skipped below.
                    int position = getAdapterPosition();
                    // Focus is read before requestFocus because that call can run the focus
                    // listener and restore currentPosition. As a result, a click on an unfocused
                    // list only selects and never opens the dialog.
                    boolean isFocused = recyclerView.hasFocus();
                    recyclerView.requestFocus();

                    if(activityRef.get().isFilterReady()) {
                        activityRef.get().clearPendingState();
                        activityRef.get().setCancelRequested(false);
                    }
                    if (position != RecyclerView.NO_POSITION) {
                        // A second click on the already selected cell of a focused list opens the
                        // detail dialog.
                        if (currentPosition == position && isFocused) {
                            {
                                activityRef.get().clearGlideImages();
                                activityRef.get().detailDialog.show();
                            }

                        }

                        else{
                            // Redraw the previously marked cells, then select the clicked one;
                            // moveSelection with delta 0 refreshes it, scrolls to it and loads it
                            // into the dialog.
                            if(lastPosition >= 0)
                                notifyItemChanged(lastPosition);
                            if(currentPosition >= 0 && currentPosition != lastPosition)
                                notifyItemChanged(currentPosition);
                            currentPosition = position;
                            lastPosition = position;
                            moveSelection(recyclerView.getLayoutManager(), 0);
                        }
                    }

                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                RecyclerView.LayoutManager layoutManager =
                        recyclerView.getLayoutManager();

                // Key-up events fall through unhandled; a held key repeats as ACTION_DOWN, so it
                // keeps moving the selection.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) return false;

                // Up and down move by itemsPerPage, which is one grid row because moveSelection
                // treats each itemsPerPage items as a row.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    moveSelection(layoutManager, MainActivity.itemsPerPage);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    moveSelection(layoutManager, -MainActivity.itemsPerPage);

                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

                    {
                        // Column of the selection within its row. At column 0, focus moves to
                        // listView2 instead of wrapping to the previous row. With currentPosition
                        // -1 the remainder is -1, so moveSelection runs and clamps the selection
                        // to 0.
                        int row = currentPosition % MainActivity.itemsPerPage;
                        if (row == 0) {
                            activityRef.get().listView2.requestFocus();
                        }
                        else {
                            moveSelection(layoutManager, -1);
                        }
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Right has no edge check: from a row's last column it moves into the next
                    // row, and at the last item the clamp keeps it in place.
                    moveSelection(layoutManager, +1);
                    return true;
                } else if(keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                    // Page keys move two rows at a time, clamped at either end of the list.
                    moveSelection(layoutManager, MainActivity.itemsPerPage*2);
                    return true;
                } else if(keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                    moveSelection(layoutManager, -MainActivity.itemsPerPage*2);

                    return true;
                } else if((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Opens the dialog with whichever item moveSelection or the focus listener
                    // last loaded into it.
                    activityRef.get().clearGlideImages();
                    activityRef.get().detailDialog.show();
                    return true;
                } else if(keyCode == KeyEvent.KEYCODE_INFO) {
                    activityRef.get().descriptionView.requestFocus();
                    return true;
                }

                // Other keys return false so default handling still applies.
                return false;
            }
        });

        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                AdultVodAdapter.this.hasFocus = hasFocus;
                if(!hasFocus) {
                    // On focus loss the selection is parked in lastPosition and currentPosition is
                    // set to -1, so the redrawn cell binds without a highlight.
                    lastPosition = currentPosition;
                    currentPosition = -1;
                    notifyItemChanged(lastPosition);
                }else{
                    // On focus gain a non-empty list restores lastPosition, falling back to 0 when
                    // it is -1 or past the end (for example after the list shrank), then reloads
                    // the dialog with that item.
                    if(items.size() > 0) {
                        currentPosition = lastPosition;
                        if (currentPosition < 0 || currentPosition >= getItemCount())
                            currentPosition = 0;
                        notifyItemChanged(currentPosition);

                        activityRef.get().detailDialog.showInfo(items.get(currentPosition).getId(), items.get(currentPosition).getTitle(),
                                items.get(currentPosition).getUrl(), items.get(currentPosition).getGenre(), items.get(currentPosition).getSrt(), true,
                                items.get(currentPosition).getGenre(), "", "", items.get(currentPosition).getUrlMap());
                        activityRef.get().detailDialog.markAdult();
                    }
                }
            }
        });
    }
}
