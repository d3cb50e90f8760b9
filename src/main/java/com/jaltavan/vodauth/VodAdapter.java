/*
 * Presents the general VOD catalogue as a grid of poster cells and keeps one highlighted selection
 * in step with D-pad keys, page keys and clicks. Each key or click that changes the selection goes
 * through moveSelection, which redraws the affected cells, scrolls, updates the activity title and
 * loads the item into the detail dialog with the item's own lock flag. The focus listener parks
 * the selection in lastPosition while the list is unfocused and restores it when focus returns.
 * Focus leaves the grid to categoryList at the left edge, and to letterList at the right edge when
 * groupList has entries. onAttachedToRecyclerView must run before clicks, since it sets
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

public class VodAdapter extends RecyclerView.Adapter<VodAdapter.VodViewHolder> {

    /**
     * Backing list held by reference as passed in; every index lookup and getItemCount read it
     * directly.
     */
    private final ArrayList<VodItem> items;
    /**
     * Index of the highlighted cell, or -1 while the list is unfocused or after resetSelection.
     */
    private int currentPosition = 0;
    /**
     * Holds the selection while focus is elsewhere; the focus listener copies it back into
     * currentPosition.
     */
    private int lastPosition = 0;
    /**
     * True only while the RecyclerView has focus; binding draws a highlight only then.
     */
    boolean hasFocus = false;
    private WeakReference<MainActivity> activityRef;
    RecyclerView recyclerView;
    /**
     * Row direction of the last row change: true when the selection moved to a lower row, false
     * when it moved to a higher one.
     */
    boolean scrollingUp = false;
    public VodAdapter(MainActivity activity, ArrayList<VodItem> items) {
        activityRef = new WeakReference<>(activity);
        this.items = items;
    }

    /**
     * Shifts the selection by delta and clamps it to the list. With itemsPerPage 5 and 8 items,
     * moving from 6 with delta -10 gives -4; row 1 to row 0 sets scrollingUp true, then -4 is
     * clamped to 0. An empty list clamps to -1, leaves everything unchanged and returns false.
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
            // The old cell is redrawn first so its highlight disappears when it rebinds.
            notifyItemChanged(currentPosition);
            currentPosition = newPos;
            notifyItemChanged(currentPosition);
            layoutManager.scrollToPosition(currentPosition);
            // Title and dialog are both refreshed from the new index; unlike the adult list, the
            // lock flag comes from the item itself.
            activityRef.get().updateTitle(currentPosition);
            activityRef.get().detailDialog.showInfo(items.get(currentPosition).getId(), items.get(currentPosition).getTitle(),
                    items.get(currentPosition).getUrl(), items.get(currentPosition).getGenre(), items.get(currentPosition).getSrt(), items.get(currentPosition).isLocked(),
                    items.get(currentPosition).getGenre(), "", "", items.get(currentPosition).getUrlMap());
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the highlighted item; when currentPosition is -1, ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public VodItem getCurrentItem() {
        return items.get(currentPosition);
    }

    @Override
    public void onBindViewHolder(@NonNull  VodViewHolder holder, int position) {

        // Ignores a position beyond the list end.
        if(position >= items.size()) return;

        holder.titleView.setText(items.get(position).getTitle());
        try {
            // Poster address comes from the item id; Glide loads it off the main thread into
            // posterView.
            String poster_url = "http://vod.example/api/files/" + items.get(position).getId() + "/poster.jpg";
            // RGB_565 halves memory per pixel compared with ARGB_8888, override sizes the decoded
            // bitmap to the poster dimensions, and no_image is shown on a failed load.
            Glide.with(activityRef.get())
                    .load(poster_url)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override((int) activityRef.get().getResources().getDimension(R.dimen.voditem_poster_width), (int) activityRef.get().getResources().getDimension(R.dimen.voditem_poster_height))
                    .apply(new RequestOptions().error(R.drawable.no_image))
                    .dontAnimate()
                    .into((holder.posterView));
        }catch(Exception ex) {
            // poster loading failures are ignored
        }
        holder.posterView.setClipToOutline(true);


        // Only a focused list shows a highlight, and only on the cell at currentPosition.
        if(hasFocus) holder.itemView.setSelected(currentPosition == position);
        else holder.itemView.setSelected(false);

        // Badge visibility is reset both ways because a reused holder may keep the previous item's
        // state.
        if(items.get(position).isLocked() == true)
            holder.lockView.setVisibility(View.VISIBLE);
        else
            holder.lockView.setVisibility(View.GONE);

        if(items.get(position).isNew() == true)
            holder.newView.setVisibility(View.VISIBLE);
        else
            holder.newView.setVisibility(View.GONE);

        // An empty rating hides the whole star layout; otherwise its text is shown.
        if(!items.get(position).getRating().equals("")) {
            holder.starView.setText(items.get(position).getRating());
            holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
        }else
            holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.GONE);


    }

    @NonNull
    @Override
    public VodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vod_layout_voditem, parent, false);
        return new VodViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewRecycled(@NonNull VodViewHolder holder) {
        super.onViewRecycled(holder);
        // Returns early if the activity is gone or destroyed, since Glide rejects a destroyed
        // activity.
        if (activityRef.get() == null || activityRef.get().isDestroyed()) return;
        if (holder.posterView == null) return;

        // Cancels the pending request so a recycled cell does not later get a stale poster.
        Glide.with(activityRef.get()).clear(holder.posterView);
    }

    /**
     * Both positions become -1; the next focus gain then starts at item 0.
     */
    public void resetSelection() {
        lastPosition = -1;
        currentPosition = -1;
        scrollingUp = true;
    }

    public class VodViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView posterView;
        public ImageView lockView;
        public TextView newView;
        TextView starView;

        public VodViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            posterView = itemView.findViewById(R.id.poster);
            lockView = itemView.findViewById(R.id.ivLock);
            newView = itemView.findViewById(R.id.ivNew);
            starView = itemView.findViewById(R.id.tvStar);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // NO_POSITION during removal or rebinding, which the check below skips.
                    int position = getAdapterPosition();
                    // Read before requestFocus because that call can fire the focus listener and
                    // restore currentPosition from lastPosition. A click on an unfocused list
                    // therefore only selects the cell.
                    boolean isFocused = recyclerView.hasFocus();
                    recyclerView.requestFocus();

                    // Clears pending state in the activity when its filter is ready, before the
                    // click is acted on.
                    if(activityRef.get().isFilterReady()) {
                        activityRef.get().clearPendingState();
                        activityRef.get().setCancelRequested(false);
                    }
                    if (position != RecyclerView.NO_POSITION) {
                        // Clicking the already selected cell of a focused list opens the detail
                        // dialog.
                        if (currentPosition == position && isFocused) {
                            {
                                activityRef.get().clearGlideImages();
                                activityRef.get().detailDialog.show();
                            }

                        }

                        else{
                            // Refreshes the previously selected cell so its highlight is
                            // dropped.
                            if(currentPosition >= 0)
                                notifyItemChanged(currentPosition);
                            // Both positions take the clicked index so a later focus loss and
                            // regain return here; moveSelection with delta 0 then scrolls,
                            // retitles and loads the dialog.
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

                // Only key-down is handled; held keys repeat as ACTION_DOWN, so they keep moving
                // the selection.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) return false;

                // Up and down jump itemsPerPage items, one grid row in moveSelection's row
                // arithmetic.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    moveSelection(layoutManager, MainActivity.itemsPerPage);

                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    {
                        moveSelection(layoutManager, -MainActivity.itemsPerPage);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

                    {
                        // Column within the row. At column 0 focus goes to categoryList. With
                        // currentPosition -1 the remainder is -1, so moveSelection runs and clamps
                        // the selection to 0.
                        int row = currentPosition % MainActivity.itemsPerPage;
                        if (row == 0) {
                            activityRef.get().categoryList.requestFocus();
                        }
                        else {
                            moveSelection(layoutManager, -1);
                        }
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // With itemsPerPage 5 and 12 items, column 4 or the last item (11) hands
                        // focus to letterList when groupList has entries. Otherwise moveSelection
                        // goes on, wrapping to the next row or clamping at the end.
                        int row = currentPosition % MainActivity.itemsPerPage;
                        if (activityRef.get().groupList.size() > 0) {
                            if (row == MainActivity.itemsPerPage-1 ||
                                    currentPosition == items.size()-1) {
                                activityRef.get().letterList.requestFocus();
                                return true;
                            }
                        }
                        moveSelection(layoutManager, +1);
                    return true;
                } else if(keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                    // Page keys jump two rows, clamped at either end of the list.
                    moveSelection(layoutManager, MainActivity.itemsPerPage*2);
                    return true;
                } else if(keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                    moveSelection(layoutManager, -MainActivity.itemsPerPage*2);
                    return true;
                } else if((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {

                        // Opens the dialog showing whatever item was last loaded into it.
                        activityRef.get().clearGlideImages();
                        activityRef.get().detailDialog.show();

                    return true;
                } else if(keyCode == KeyEvent.KEYCODE_INFO) {
                    activityRef.get().descriptionView.requestFocus();
                    return true;
                }

                // Unhandled keys return false so default handling continues.
                return false;
            }
        });

        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Stored so later binds know whether to draw a highlight.
                VodAdapter.this.hasFocus = hasFocus;
                if(!hasFocus) {
                    // On focus loss the selection is parked and currentPosition becomes -1, so the
                    // redrawn old cell binds without a highlight.
                    lastPosition = currentPosition;
                    currentPosition = -1;
                    notifyItemChanged(lastPosition);
                }else{
                    // On focus gain a non-empty list restores lastPosition, falling back to 0 if
                    // it is -1 or now past the end, then refreshes the title and dialog for that
                    // item.
                    if(items.size() > 0) {
                        currentPosition = lastPosition;
                        if (currentPosition < 0 || currentPosition >= getItemCount())
                            currentPosition = 0;
                        notifyItemChanged(currentPosition);
                        activityRef.get().updateTitle(currentPosition);
                        activityRef.get().detailDialog.showInfo(items.get(currentPosition).getId(), items.get(currentPosition).getTitle(),
                                items.get(currentPosition).getUrl(), items.get(currentPosition).getGenre(), items.get(currentPosition).getSrt(), items.get(currentPosition).isLocked(),
                                items.get(currentPosition).getGenre(), "", "", items.get(currentPosition).getUrlMap());
                    }
                }
            }
        });
    }
}
