/*
 * Binds a list of ListItem records to poster cards in a RecyclerView and keeps one selected index
 * that remote D-pad keys, taps and focus changes move, so the list can hold focus as a whole while
 * the adapter paints the selected child itself. onAttachedToRecyclerView installs key, focus and
 * scroll listeners on the recycler. These listeners and the item click handlers go through
 * moveSelection or a shared preview-and-open dispatch that calls into the owning MainActivity's
 * dialogs and detail panel. The fields selectedIndex, previousIndex, hasFocus and stopAtEdge are
 * shared by every listener and by onBindViewHolder, which repaints rows from them on rebind. The
 * recycler must be attached before any card is clicked, because the click handlers read the stored
 * recyclerView field.
 */
package com.jaltavan.vodauth;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.iptv.model.ListItem;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * All holders use one layout, chosen by the adapter-wide viewType. Selection is tracked as an
 * index rather than by focusing each card. updateItemFocus paints that index on live children, and
 * updateViewHolderFocus paints it on holders during bind.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.VodViewHolder> {

    /**
     * Kept by reference, not copied, so getItemCount and every handler read the caller's current
     * list. A caller that changes the list must notify the adapter itself.
     */
    private List<ListItem> items;
    /**
     * Held weakly so the adapter does not keep the activity alive. onViewRecycled checks for a
     * cleared or destroyed activity before using it; the bind, key, focus and click paths call
     * get() and use the result directly.
     */
    private WeakReference<MainActivity> activityRef;
    /**
     * Index into items of the highlighted card. It starts at 0 and moveSelection clamps it to
     * 0..size-1. It becomes -1 when the recycler loses focus with stopAtEdge set; without
     * stopAtEdge the focus-loss path ends in resetSelection, which leaves it at 0.
     */
    private int selectedIndex = 0;
    /**
     * Holds the position to come back to when the list regains focus. resetSelection and binding
     * while unfocused without stopAtEdge set it back to 0.
     */
    private int previousIndex = 0;
    /**
     * Optional callback, null-checked before each call. It runs after the focus listener has
     * already updated selectedIndex, previousIndex and hasFocus.
     */
    private FocusListener focusListener;
    /**
     * Optional callback that receives every scroll step, after the grid focus repaint.
     */
    private ScrollListener scrollListener;
    /**
     * Copy of the recycler's focus state, written only by the recycler's focus listener.
     * onBindViewHolder reads it, so rows bound while the list is unfocused are painted unselected
     * even if selectedIndex still holds a value.
     */
    boolean hasFocus = false;
    /**
     * When true, the focused card widens to the vod_item_width_stretch dimension and shows its
     * layoutDetail panels, and bind fills the detail texts. The constructors and configure all
     * store false here, so only a direct write from the same package sets it.
     */
    boolean detailMode = false;
    /**
     * Chooses the card layout and poster size. 0 uses layout_vodvideo_dark_big with poster_width
     * and poster_height, 1 uses the bigmore layout, and any other value uses big2. Values 1 and 2
     * also control the genre label at the end of bind.
     */
    int viewType = 0;
    /**
     * When true, each card shows its 1-based position in rankText, so position 0 shows "1".
     * Unfocusing a card makes rankText visible again.
     */
    boolean showNumbers = false;
    /**
     * When true, a right key on the last grid column or the last item is passed on instead of
     * consumed. Focus changes then neither reset the selection to 0 nor scroll back to the start,
     * so the list reopens where it was left.
     */
    boolean stopAtEdge = false;

    /**
     * Refreshed from the recycler at each key event and passed to moveSelection, so a layout
     * manager swapped after attachment is still used.
     */
    RecyclerView.LayoutManager layoutManager;
    /**
     * Set in onAttachedToRecyclerView. The click and long-click handlers use it for focus requests
     * and child lookups, and to tell which of the activity's lists this adapter serves.
     */
    RecyclerView recyclerView;

    /**
     * Tells the owner whether the recycler as a whole gained or lost focus.
     */
    public interface FocusListener {
        void onFocusChanged(boolean hasFocus);
    }

    /**
     * Replaces any earlier listener; passing null turns the callback off.
     */
    public void setFocusListener(FocusListener FricyclerView) {
        this.focusListener = FricyclerView;
    }

    /**
     * Receives the same scroll deltas, in pixels, that RecyclerView reports to its own scroll
     * listeners.
     */
    public interface ScrollListener {
        void onScrolled(RecyclerView recyclerView, int dx, int dy);
    }

    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    public void setScrollListener(ScrollListener FricyclerView) {
        this.scrollListener = FricyclerView;
    }

    /**
     * Leaves viewType at 0 and showNumbers false, so rows use the default layout and poster size
     * and show no rank.
     */
    public ItemAdapter(MainActivity activity, List<ListItem> items) {
        this.activityRef = new WeakReference<>(activity);
        this.items = items;
    }

    public ItemAdapter(MainActivity activity, List<ListItem> items, boolean detailMode) {
        this.activityRef = new WeakReference<>(activity);
        this.items = items;
        this.detailMode = false;
    }

    /**
     * Sets the layout variant and rank display up front, the same fields configure sets later. The
     * focus and edge flags keep their defaults.
     */
    public ItemAdapter(MainActivity activity, List<ListItem> items, boolean detailMode, int viewType, boolean showNumbers) {
        this.activityRef = new WeakReference<>(activity);
        this.items = items;
        this.detailMode = false;
        this.viewType = viewType;
        this.showNumbers = showNumbers;
    }

    /**
     * Can return -1 while the recycler is unfocused with stopAtEdge set, so callers that index
     * items with it must check the range.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The viewType argument is shadowed by the field, but getItemViewType returns that same field,
     * so the two agree. For example, viewType 1 inflates the bigmore layout, and 2, 3 or -1 all
     * inflate big2. The view is inflated without attaching it to the parent, which RecyclerView
     * requires.
     */
    @NonNull
    @Override
    public VodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout depends on the adapter's viewType
        View view;
        if (this.viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_vodvideo_dark_big, parent, false);
        } else if (this.viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_vodvideo_dark_bigmore, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_vodvideo_dark_big2, parent, false);
        }
        return new VodViewHolder(view);
    }

    /**
     * Returning the adapter-wide value puts every row in one view pool. After configure changes
     * viewType, holders of the old type are not reused for the new one, so a full rebind inflates
     * the new layout.
     */
    @Override
    public int getItemViewType(int position) {
        return viewType; // Same view type for every item
    }

    /**
     * Cancels any pending or shown Glide load on the poster, so a slow image cannot land in a row
     * that now shows another item. Glide will not start or clear requests for a destroyed
     * activity, so the clear is skipped when the activity is gone, destroyed, or the layout has no
     * poster view.
     */
    @Override
    public void onViewRecycled(@NonNull VodViewHolder holder) {
        super.onViewRecycled(holder);

        // Return if activity is no longer valid
        MainActivity activity = activityRef.get();
        if (activity == null || activity.isDestroyed() || holder.poster == null) {
            return; // Skip cleanup if activity is already destroyed
        }

        Glide.with(activity).clear(holder.poster);
    }

    /**
     * Fills one card in a fixed order: poster, scale type, rank, texts and badges for the current
     * mode, focus paint from hasFocus and selectedIndex, resume bar, then genre label. Holders are
     * recycled, so most views get an explicit value on both sides of each test; otherwise they
     * would keep the previous item's state.
     */
    @Override
    public void onBindViewHolder(@NonNull VodViewHolder holder, int position) {
        // Skip positions outside the list
        if (position >= items.size()) return;

        int newWidth;
        int newHeight;

        // Sets the decode size for Glide. viewType 0 uses the poster_width and poster_height
        // dimensions, and every other value uses the _big pair. getDimensionPixelSize rounds the
        // resource to whole pixels.
        if (this.viewType == 0){
            newWidth = activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_width);
            newHeight = activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_height);
        } else {
            newWidth = activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_width_big);
            newHeight = activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_height_big);
        }

            // Rows whose id is "__MORE__" show the bundled more drawable instead of a remote
            // poster. getId must not return null, since equals is called on it.
            if (!items.get(position).getId().equals("__MORE__")) {
                // Remote posters decode as RGB_565 at card size, with no memory cache and full
                // disk caching. RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, so a 200
                // by 300 card takes 120,000 bytes instead of 240,000. Skipping the memory cache
                // keeps those bitmaps out of RAM between scrolls, while the disk cache still
                // avoids a second download. A failed load shows no_image.
                Priority priority = Priority.LOW;
                RequestOptions requestOptions = new RequestOptions()
                        .error(R.drawable.no_image)
                        .dontTransform()
                        ;

                Glide.with(activityRef.get())
                        .load(items.get(position).getPoster())
                        .format(DecodeFormat.PREFER_RGB_565)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(priority)
                        .dontAnimate()
                        .apply(requestOptions)
                        .override(newWidth, newHeight)
                        .into(holder.poster);
            } else {
                // Uses the same size and pixel format as remote posters, so the more card lines up
                // with its neighbours.
                Glide.with(activityRef.get())
                        .load(R.drawable.more)
                        .apply(new RequestOptions().override(newWidth, newHeight).format(DecodeFormat.PREFER_RGB_565))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .override(newWidth, newHeight)
                        .into(holder.poster);
        }

        // Clipping to the outline lets the view's background shape trim the poster's edges. Items
        // of type 5 are fitted whole inside the card with their aspect ratio kept; every other
        // type is stretched to fill it.
        holder.poster.setClipToOutline(true);
        if (items.get(position).getType() != 5) {
            holder.poster.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            holder.poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Some layouts have no rankText, so the field can be null. With numbers on, type 8 rows
        // show a blank rank but keep the view visible, so the space stays. With numbers off, the
        // view is removed.
        if (holder.rankText != null) {
            if (showNumbers) {
                if (items.get(position).getType() != 8) {
                    holder.rankText.setText("" + (position + 1));
                } else {
                    holder.rankText.setText("");
                }
                holder.rankText.setVisibility(View.VISIBLE);
            } else {
                holder.rankText.setText("");
                holder.rankText.setVisibility(View.GONE);
            }
        }

        // Detail mode fills the text panel shown when a card is widened; favIcon is always hidden
        // here.
        if (detailMode) {
            holder.title.setText(items.get(position).getTitle());
            holder.storyText.setText(items.get(position).getStory());
            holder.favIcon.setVisibility(View.GONE);
            // The lock and dub markers follow the item flags, in the same way in both modes.
            if (items.get(position).isLocked())    holder.lockIcon.setVisibility(View.VISIBLE);
            else holder.lockIcon.setVisibility(View.GONE);
            if (items.get(position).isDubbed())    holder.dubText.setVisibility(View.VISIBLE);
            else holder.dubText.setVisibility(View.GONE);
            // The new badge appears only on series or anime flagged as new; every other type hides
            // it. newDetailText exists only in some layouts, hence the null checks.
            if (items.get(position).isSeries() || items.get(position).isAnime()) {
                if (items.get(position).isNew()) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                    if (holder.newDetailText != null) holder.newDetailText.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadge.setVisibility(View.GONE);
                    if (holder.newDetailText != null) holder.newDetailText.setVisibility(View.GONE);
                }
            } else {
                holder.newBadge.setVisibility(View.GONE);
                if (holder.newDetailText != null) holder.newDetailText.setVisibility(View.GONE);
            }
            // An empty rating hides both star panels with INVISIBLE rather than GONE, so the card
            // keeps their space. getRating must not be null. A non-empty rating also fills the
            // detail panel's copy of it.
            if (items.get(position).getRating().equals("")) {
                holder.starText.setText("");
                holder.detailStar.setText("");
                holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.INVISIBLE);
                holder.itemView.findViewById(R.id.detailLayoutStar).setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                holder.starText.setText(items.get(position).getRating());
                holder.detailStar.setText(items.get(position).getRating());
                holder.itemView.findViewById(R.id.detailLayoutStar).setVisibility(View.VISIBLE);
            }
            // Empty director and actor strings still overwrite the text, which clears what a
            // recycled holder showed for an earlier item.
            if (!items.get(position).getDirector().equals("")) {
                holder.directorText.setText(items.get(position).getDirector());
            } else {
                holder.directorText.setText("");
            }
            if (!items.get(position).getActors().equals("")) {
                holder.actorText.setText(items.get(position).getActors());
            } else {
                holder.actorText.setText("");
            }
            // Empty genre and release fields are removed with GONE, so the remaining tags close
            // up.
            if (!items.get(position).getGenre1().equals("")) {
                holder.genre1Text.setText(items.get(position).getGenre1());
                holder.genre1Text.setVisibility(View.VISIBLE);
            } else {
                holder.genre1Text.setVisibility(View.GONE);
            }
            if (!items.get(position).getGenre2().equals("")) {
                holder.genre2Text.setText(items.get(position).getGenre2());
                holder.genre2Text.setVisibility(View.VISIBLE);
            } else {
                holder.genre2Text.setVisibility(View.GONE);
            }
            if (!items.get(position).getGenre3().equals("")) {
                holder.genre3Text.setText(items.get(position).getGenre3());
                holder.genre3Text.setVisibility(View.VISIBLE);
            } else {
                holder.genre3Text.setVisibility(View.GONE);
            }
            if (!items.get(position).getRelease().equals("")) {
                holder.releaseText.setText(items.get(position).getRelease());
                holder.releaseText.setVisibility(View.VISIBLE);
            } else {
                holder.releaseText.setVisibility(View.GONE);
            }
            // Items with an episode show the title and category joined by " / ". For example,
            // title "Alpha" with category "Beta" shows "Alpha / Beta".
            if (items.get(position).hasEpisode()) holder.detailTitle.setText(items.get(position).getTitle() + " / " + items.get(position).getCategory());
            else holder.detailTitle.setText(items.get(position).getTitle());
            // The category label comes from the first matching test, in the order movie, series,
            // anime, ad, live. An item matching several tests gets the earliest label; an item
            // matching none gets an empty label.
            if (items.get(position).isMovie() || items.get(position).isMovieGroup()) holder.detailCategory.setText(activityRef.get().getString(R.string.movhd));
            else if (items.get(position).isSeries() || items.get(position).isSeriesGroup()) holder.detailCategory.setText(activityRef.get().getString(R.string.series));
            else if (items.get(position).isAnime() || items.get(position).isAnimeGroup()) holder.detailCategory.setText(activityRef.get().getString(R.string.animes));
            else if (items.get(position).isAd()) holder.detailCategory.setText(activityRef.get().getString(R.string.ads));
            else if (items.get(position).isLive()) holder.detailCategory.setText(activityRef.get().getString(R.string.iptv));
            else holder.detailCategory.setText("");
        } else {
            // Outside detail mode, an empty rating hides both star panels. A rating shows only
            // layoutStar and fills starText; detailLayoutStar keeps whatever state it had.
            if (items.get(position).getRating().equals("")) {
                holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.INVISIBLE);
                holder.itemView.findViewById(R.id.detailLayoutStar).setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                holder.starText.setText(items.get(position).getRating());
            }
            if (items.get(position).isLocked())    holder.lockIcon.setVisibility(View.VISIBLE);
            else holder.lockIcon.setVisibility(View.GONE);
            if (items.get(position).isDubbed())    holder.dubText.setVisibility(View.VISIBLE);
            else holder.dubText.setVisibility(View.GONE);
            // Same new-badge rule as detail mode, without the detail text.
            if (items.get(position).isSeries() || items.get(position).isAnime()) {
                if (items.get(position).isNew()) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadge.setVisibility(View.GONE);
                }
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }
        }

        // Set selection state based on position
        if (hasFocus) {
            // Only the row at selectedIndex is marked selected; every other row bound here is
            // cleared. This is why a rebind through notifyItemChanged moves the mark.
            holder.itemView.setSelected(selectedIndex == position);

            // Apply focus effect to the currently selected item
            if (selectedIndex == position) {
                // updateViewHolderFocus works on the holder itself, so the widening and detail
                // panels apply even to a row that the layout manager has not yet attached.
                updateViewHolderFocus(holder, true, !items.get(position).getRating().equals(""));
            } else {
                // Remove focus effect
                updateViewHolderFocus(holder, false, !items.get(position).getRating().equals(""));
            }
        } else {
            // adapter out of focus -> no selection
            holder.itemView.setSelected(false);
            // Without stopAtEdge, any bind while the list is unfocused resets the return position to the first item.
            if (!stopAtEdge) previousIndex = 0;
            // An unfocused list paints every bound row in its narrow, unfocused form.
            updateViewHolderFocus(holder, false, !items.get(position).getRating().equals(""));
        }

        //On screen resume progress
        if (items.get(position).getDuration() != 0) {
            // A nonzero duration shows the resume bar with the stored progress measured against
            // it; for example, duration 3600 with progress 900 fills a quarter. ProgressBar clamps
            // progress above max to max. A zero duration hides the bar.
            holder.resumeProgress.setMax(items.get(position).getDuration());
            holder.resumeProgress.setProgress(items.get(position).getProgress());
            holder.resumeProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.RED));
            holder.resumeProgress.setVisibility(View.VISIBLE);
            holder.resumeProgress.invalidate(); // Ensure visual update
        } else {
            holder.resumeProgress.setVisibility(View.GONE);
        }

        // Genre label for the genre layouts
        if (viewType == 1 || (viewType == 2 && (items.get(position).isAnime() || items.get(position).isSeries()))) {
            ((TextView) holder.itemView.findViewById(R.id.genre)).setText(capitalize(items.get(position).getTitle()));
            ((TextView) holder.itemView.findViewById(R.id.genre)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) holder.itemView.findViewById(R.id.genre)).setVisibility(View.GONE);
        }
    }

    /**
     * Stores the recycler and installs its key, focus and scroll listeners. The key listener sits
     * on the recycler itself, so it sees D-pad keys only while the recycler holds focus. The
     * adapter then moves the highlight between children without moving focus into them.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recycler) {
        super.onAttachedToRecyclerView(recycler);
        this.recyclerView = recycler;

        // Remote key events
        recycler.setOnKeyListener((v, keyCode, event) -> {
            layoutManager = recycler.getLayoutManager();
            layoutManager = recycler.getLayoutManager();

            // Only key-down events act. Key-up and other actions fall through to the final return
            // false and are left to default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // In a grid with stopAtEdge set, the column is selectedIndex modulo spanCount.
                // With 4 columns, index 7 is column 3, the last one, so the key returns false and
                // default focus search may leave the list. Index 9 of a 10-item list is also
                // stopped, as the last item. Otherwise the selection moves by one; moveSelection
                // clamps at the end, so a linear list stays on its last item.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // If stopAtEdge is true, prevent scrolling beyond the last column or last item
                    if (layoutManager instanceof GridLayoutManager) {
                        int spanCount = ((androidx.recyclerview.widget.GridLayoutManager) layoutManager).getSpanCount();
                        int currentColumn = selectedIndex % spanCount;

                        if (stopAtEdge) {
                            if (currentColumn == spanCount - 1 || selectedIndex == items.size() - 1) {
                                return false; // Block the event if we're at the edge of the row or the last item
                            }
                        }
                    }
                    // Consumed, so the framework does not also move focus.
                    moveSelection(layoutManager, 1);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Left from the first item hands focus to the activity's channelListView
                    // instead of moving. In a grid, left is a plain step of -1, so with 4 columns
                    // index 4 moves to index 3, the end of the previous row.
                    if (selectedIndex == 0) {
                        activityRef.get().channelListView.requestFocus();
                    } else {
                        moveSelection(layoutManager, -1);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)   {
                    // In a grid, down moves one row by adding spanCount. With 4 columns, index 2
                    // becomes 6, and index 9 of 11 items clamps to 10. The key is returned
                    // unconsumed either way, so default handling also sees it. In a linear list
                    // nothing moves.
                    if ((layoutManager instanceof GridLayoutManager)) {
                        moveSelection(layoutManager, ((androidx.recyclerview.widget.GridLayoutManager) layoutManager).getSpanCount());
                    } else {
                        return false;
                    }
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // Up subtracts spanCount. With 4 columns, index 5 becomes 1, while index 2
                    // would give -2, which moveSelection clamps to 0.
                    if ((layoutManager instanceof GridLayoutManager)) {
                        moveSelection(layoutManager, -((androidx.recyclerview.widget.GridLayoutManager) layoutManager).getSpanCount());
                    } else {
                        return false;
                    }
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter or center opens the selected item. Movies and ads show detailDialog;
                    // series and anime show infoDialog, at their episode when they have one;
                    // groups pass their category and link to authStore before showing it; live
                    // items go to the live view. Every path except live first calls
                    // clearGlideImages. An empty list consumes the key and does nothing, which
                    // keeps items.get away from an empty list.
                    if (items.size() > 0) {
                        if (items.get(selectedIndex).isMovie()) {
                            activityRef.get().clearGlideImages();
                            activityRef.get().detailDialog.show();
                        } else if (items.get(selectedIndex).isSeries()) {
                            activityRef.get().clearGlideImages();

                            // A series without an episode opens infoDialog as is. With an episode,
                            // showAtEpisode receives the episode id and the item's title.
                            if (!items.get(selectedIndex).hasEpisode()) {
                                activityRef.get().infoDialog.show();
                            } else {
                                activityRef.get().infoDialog.showAtEpisode(items.get(selectedIndex).getEpisodeId(), items.get(selectedIndex).getTitle());
                            }
                        } else if (items.get(selectedIndex).isSeriesGroup() || items.get(selectedIndex).isAnimeGroup()|| items.get(selectedIndex).isMovieGroup()) {
                            activityRef.get().clearGlideImages();
                            // Group items hand authStore their category and getLink(-1), then show
                            // it titled with the category.
                            activityRef.get().authStore.setTitleAndUrl(items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1));
                            activityRef.get().authStore.showWithTitle(items.get(selectedIndex).getCategory());
                        } else if (items.get(selectedIndex).isAnime()) {
                            activityRef.get().clearGlideImages();
                            if (!items.get(selectedIndex).hasEpisode()) {
                                activityRef.get().infoDialog.show();
                            } else {
                                activityRef.get().infoDialog.showAtEpisode(items.get(selectedIndex).getEpisodeId(), items.get(selectedIndex).getTitle());
                            }
                        } else if (items.get(selectedIndex).isAd()) {
                            activityRef.get().clearGlideImages();
                            activityRef.get().detailDialog.show();
                        } else if (items.get(selectedIndex).isLive()) {
                            // Remember the channel, then leave for the live view
                            MyApplicationMain.getInstance();
                            // commit writes the preferences synchronously, so lastChId is stored
                            // before clearViews and postLayoutUpdate run. The editor is a static
                            // field read through IptvAuthManager.
                            IptvAuthManager.prefsEditor.putString("lastChId", items.get(selectedIndex).getId());
                            MyApplicationMain.getInstance();
                            IptvAuthManager.prefsEditor.commit();
                            activityRef.get().clearViews(false);
                            activityRef.get().postLayoutUpdate();
                        }
                    }
                    return true;
                }
            }
            return false;
        });

        // Keeps the adapter's selection in step with the recycler's focus, runs the preview for
        // the restored item, then notifies focusListener.
        recycler.setOnFocusChangeListener((v, hasFocus) -> {
            this.hasFocus = hasFocus; // Cache the focus state

            if (!hasFocus) {
                // The index must be saved before it is overwritten, because the unpaint below
                // looks up previousIndex. With stopAtEdge, selectedIndex stays -1 and
                // previousIndex keeps the old value, say 6, for the next focus gain. Without it,
                // resetSelection leaves both at 0.
                previousIndex = selectedIndex;
                selectedIndex = -1;

                // Remove focus effect
                updateItemFocus(recycler.getLayoutManager().findViewByPosition(previousIndex), false, false);

                if (!stopAtEdge) resetSelection();
            } else {
                // Without stopAtEdge, the list jumps back to its start on every focus gain,
                // matching the 0 stored on loss. scrollToPosition applies at the next layout pass,
                // so findViewByPosition below can return null for an off-screen item, which
                // updateItemFocus ignores. That row then gets its selected state and widening when
                // onBindViewHolder binds it, since hasFocus is already true.
                if (!stopAtEdge) recycler.getLayoutManager().scrollToPosition(0);

                if (items.size() > 0) {
                    selectedIndex = previousIndex;
                    // The saved index is kept only if it still fits the list. If it was 8 and the
                    // list now holds 5 items, or if it is -1, selection restarts at 0.
                    if ((selectedIndex < 0) || (selectedIndex >= getItemCount())) selectedIndex = 0;
                    updateItemFocus(recycler.getLayoutManager().findViewByPosition(selectedIndex), true, false);

                    // Preview the selected item
                    if (items.get(selectedIndex).isMovie()) {
                        // In the preview dispatch the first matching type wins, in the order
                        // movie, series, group, anime, ad, live. Movies pass their link for the
                        // activity's currentScreen and their full details. Series and anime open
                        // infoDialog with 1 or 2 and show only id, title and poster. Groups only
                        // set authStore's title and link. Ads pass an empty trailer and backdrop
                        // and link -1. Live items show their description.
                        activityRef.get().detailDialog.showInfo(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getTrailer(), items.get(selectedIndex).getBackdrop(), items.get(selectedIndex).getSrt(), items.get(selectedIndex).isLocked(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(activityRef.get().currentScreen), items.get(selectedIndex).getQuality(), items.get(selectedIndex).getUrlMap());
                        activityRef.get().showDetails(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getPoster(), items.get(selectedIndex).getDescription(), items.get(selectedIndex).getDirector(), items.get(selectedIndex).getActors(), items.get(selectedIndex).getRating(), items.get(selectedIndex).getRelease());
                    } else if (items.get(selectedIndex).isSeries()) {
                        activityRef.get().infoDialog.open(1, items.get(selectedIndex).getId(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1), items.get(selectedIndex).getPoster());
                        activityRef.get().showDetails(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getPoster(), "", "", "", "", "");
                    } else if (items.get(selectedIndex).isSeriesGroup() || items.get(selectedIndex).isAnimeGroup()|| items.get(selectedIndex).isMovieGroup()) {
                        activityRef.get().authStore.setTitleAndUrl(items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1));
                    } else if (items.get(selectedIndex).isAnime()) {
                        activityRef.get().infoDialog.open(2, items.get(selectedIndex).getId(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1), items.get(selectedIndex).getPoster());
                        activityRef.get().showDetails(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getPoster(), "", "", "", "", "");
                    } else if (items.get(selectedIndex).isAd()) {
                        activityRef.get().detailDialog.showInfo(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), "", "", items.get(selectedIndex).getSrt(), items.get(selectedIndex).isLocked(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1), items.get(selectedIndex).getQuality(), items.get(selectedIndex).getUrlMap());
                    } else if (items.get(selectedIndex).isLive()) {
                        activityRef.get().showDetails(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getPoster(), items.get(selectedIndex).getDescription(), "", "", "", "");
                    }
                }
            }

            // Runs after the state above is updated, so the listener can read the new
            // selectedIndex.
            if (focusListener != null) {
                focusListener.onFocusChanged(hasFocus);
            }
        });

        // In grids, the selected child is repainted on each scroll step so its highlight matches
        // the focus state. With selectedIndex at -1 the lookup returns null and nothing changes.
        // Linear managers skip the repaint. Each step is then forwarded to scrollListener.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (recyclerView.getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager) {
                    // recyclerView.hasFocus() is true when the recycler or any descendant holds
                    // focus. The cached hasFocus field, by contrast, changes only through the
                    // recycler's own focus listener.
                    updateItemFocus(recyclerView.getLayoutManager().findViewByPosition(selectedIndex), recyclerView.hasFocus(), false);
                }

                if (scrollListener != null) {
                    scrollListener.onScrolled(recyclerView, dx, dy);
                }
            }
        });
    }

    /**
     * Upper-cases only the first character, using the default locale, and leaves the rest as is:
     * "drama" gives "Drama" and "sCI-FI" gives "SCI-FI". Null and empty strings are returned
     * unchanged. Bind applies it to item titles for the genre label.
     */
    public static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Stores the new layout variant and rank flag, and false for detailMode. It does not notify
     * the adapter, so rows change only when the caller requests a rebind.
     */
    public void configure(boolean detailMode, int viewType, boolean showNumbers) {
        this.detailMode = false;
        this.viewType = viewType;
        this.showNumbers = showNumbers;
    }

    /**
     * Sets both indexes to 0 without repainting or scrolling. Visible rows keep their old
     * highlight until they are rebound, or repainted by a focus change or a move.
     */
    public void resetSelection() {
        selectedIndex = 0;
        previousIndex = 0;
    }

    /**
     * Moves the highlight by a signed step, clamps it, repaints the old and new children, scrolls,
     * then runs the preview dispatch. With 10 items, index 8 plus 4 gives 12 and is stored as 9,
     * and index 1 minus 4 gives 0. It returns false only for an empty list, otherwise true.
     */
    public boolean moveSelection(RecyclerView.LayoutManager layoutManager, int aroundPosition) {
        int position = selectedIndex + aroundPosition;

        if (position < 0) position = 0;
        if (position >= getItemCount()) position = getItemCount() - 1;

        // Reached only with an empty list: the two clamps leave position at -1 when getItemCount
        // is 0.
        if (position < 0 || position >= getItemCount()) return false;

        // The old child is unpainted before the index changes, because the lookup uses
        // selectedIndex. Either lookup returns null for a child that is not on screen, and
        // updateItemFocus then does nothing.
        updateItemFocus(layoutManager.findViewByPosition(selectedIndex), false, false);
        selectedIndex = position;
        // Update focus state
        updateItemFocus(layoutManager.findViewByPosition(selectedIndex), true, false);

        //Auto scroll to item
        int Position = selectedIndex;
        // Forward steps scroll to the new index. For a linear list in detail mode they scroll one
        // past it, which brings the following card into view. Backward steps, and a step of 0,
        // scroll to one before the new index, so index 5 scrolls to 4 while index 0 stays at 0.
        if (aroundPosition > 0) {
            if (!(layoutManager instanceof androidx.recyclerview.widget.GridLayoutManager) && detailMode) Position = selectedIndex + 1;
        } else {
            if (Position - 1 >= 0) Position--;
        }
        layoutManager.scrollToPosition(Position);

        // Preview the selected item
        if (items.size() > 0) {
            // Same preview dispatch as on focus gain, except that ads pass the link for the
            // activity's currentScreen instead of -1.
            if (items.get(selectedIndex).isMovie()) {
                activityRef.get().detailDialog.showInfo(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getTrailer(), items.get(selectedIndex).getBackdrop(), items.get(selectedIndex).getSrt(), items.get(selectedIndex).isLocked(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(activityRef.get().currentScreen), items.get(selectedIndex).getQuality(), items.get(selectedIndex).getUrlMap());
                activityRef.get().showDetails(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getPoster(), items.get(selectedIndex).getDescription(), items.get(selectedIndex).getDirector(), items.get(selectedIndex).getActors(), items.get(selectedIndex).getRating(), items.get(selectedIndex).getRelease());
            } else if (items.get(selectedIndex).isSeries()) {
                activityRef.get().infoDialog.open(1, items.get(selectedIndex).getId(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1), items.get(selectedIndex).getPoster());
                activityRef.get().showDetails(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getPoster(), "", "", "", "", "");
            } else if (items.get(selectedIndex).isSeriesGroup() || items.get(selectedIndex).isAnimeGroup()|| items.get(selectedIndex).isMovieGroup()) {
                activityRef.get().authStore.setTitleAndUrl(items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1));
            } else if (items.get(selectedIndex).isAnime()) {
                activityRef.get().infoDialog.open(2, items.get(selectedIndex).getId(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1), items.get(selectedIndex).getPoster());
                activityRef.get().showDetails(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getPoster(), "", "", "", "", "");
            } else if (items.get(selectedIndex).isAd()) {
                activityRef.get().detailDialog.showInfo(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), "", "", items.get(selectedIndex).getSrt(), items.get(selectedIndex).isLocked(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(activityRef.get().currentScreen), items.get(selectedIndex).getQuality(), items.get(selectedIndex).getUrlMap());
            } else if (items.get(selectedIndex).isLive()) {
                activityRef.get().showDetails(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getPoster(), items.get(selectedIndex).getDescription(), "", "", "", "");
            }
        }

        return true;
    }

    /**
     * Paints a live child view as focused or not; a null view, as returned for an off-screen
     * position, is ignored. In detail mode, focus widens the card and swaps its star, dub and rank
     * markers for the detail panels. The unfocus path always looks up layoutDetail and
     * layoutDetailBackground, so every card layout must contain them.
     */
    void updateItemFocus(View itemView, boolean hasFocus, boolean animate) {
        if (itemView == null) return;

        if (hasFocus) {
            // Apply focus effect
            if (detailMode) {
                int widthInPixels = 400;
                widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInPixels, activityRef.get().getResources().getDisplayMetrics());
                // The width applied is the vod_item_width_stretch dimension in pixels, truncated
                // to int. setLayoutParams then requests a new layout, so neighbouring cards shift.
                widthInPixels = (int) activityRef.get().getResources().getDimension(R.dimen.vod_item_width_stretch);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                params.width = widthInPixels;
                itemView.setLayoutParams(params);
            }

            if (detailMode) {
                itemView.findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.layoutDetailBackground).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.layoutStar).setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.layoutDub).setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.rankText).setVisibility(View.GONE);
            }

            // The focused background is set in both modes; outside detail mode it is the only
            // visible change.
            itemView.setBackground(activityRef.get().getDrawable(R.drawable.white_rectangle_selector));
        } else {
            if (detailMode) {
                int widthInPixels = 120;
                widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInPixels, activityRef.get().getResources().getDisplayMetrics());
                // Unfocused cards go back to the poster_width dimension, the same width used for
                // poster decoding when viewType is 0.
                widthInPixels = (int) activityRef.get().getResources().getDimension(R.dimen.poster_width);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                params.width = widthInPixels;
                itemView.setLayoutParams(params);
            }
            // The detail panels are hidden in both modes, so a card leaving focus never keeps
            // them.
            itemView.findViewById(R.id.layoutDetail).setVisibility(View.GONE);
            itemView.findViewById(R.id.layoutDetailBackground).setVisibility(View.GONE);
            if (detailMode) {
                // The star panel comes back only if tvStar holds text, so unrated items stay
                // without it.
                if (!((TextView) itemView.findViewById(R.id.tvStar)).getText().toString().equals("")) itemView.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.layoutDub).setVisibility(View.VISIBLE);
            }
            itemView.setBackground(activityRef.get().getDrawable(R.drawable.bg_popupmenu));
            // Restores the rank on unfocus when showNumbers is on, undoing the GONE that focus
            // sets in detail mode.
            if (showNumbers) itemView.findViewById(R.id.rankText).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bind-time counterpart of updateItemFocus that works on a holder, so it needs no layout
     * manager lookup. It makes the same width and panel changes but leaves the background alone.
     * Outside detail mode its focused branch changes nothing, and its unfocused branch only hides
     * the detail panels and restores the rank.
     */
    void updateViewHolderFocus(VodViewHolder itemView, boolean hasFocus, boolean animate) {
        if (hasFocus) {
            // Apply focus effect
            if (detailMode) {
                int widthInPixels = 400;
                widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInPixels, activityRef.get().getResources().getDisplayMetrics());
                widthInPixels = (int) activityRef.get().getResources().getDimension(R.dimen.vod_item_width_stretch);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.itemView.getLayoutParams();
                params.width = widthInPixels;
                itemView.itemView.setLayoutParams(params);
            }

            if (detailMode) {
                itemView.itemView.findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
                itemView.itemView.findViewById(R.id.layoutDetailBackground).setVisibility(View.VISIBLE);
                itemView.itemView.findViewById(R.id.layoutStar).setVisibility(View.INVISIBLE);
                // Hides the dub, star and rank markers while the detail panels are shown over the
                // widened card.
                itemView.itemView.findViewById(R.id.layoutDub).setVisibility(View.INVISIBLE);
                itemView.itemView.findViewById(R.id.rankText).setVisibility(View.GONE);
            }
        } else {
            if (detailMode) {
                int widthInPixels = 120;
                widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInPixels, activityRef.get().getResources().getDisplayMetrics());
                widthInPixels = (int) activityRef.get().getResources().getDimension(R.dimen.poster_width);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.itemView.getLayoutParams();
                params.width = widthInPixels;
                itemView.itemView.setLayoutParams(params);
            }
            itemView.itemView.findViewById(R.id.layoutDetail).setVisibility(View.GONE);
            itemView.itemView.findViewById(R.id.layoutDetailBackground).setVisibility(View.GONE);
            if (showNumbers) itemView.itemView.findViewById(R.id.rankText).setVisibility(View.VISIBLE);
            if (detailMode) {
                // In detail mode, bind has just set starText to the rating or to empty, so the
                // holder's cached view decides whether the star panel returns.
                if (!itemView.starText.getText().toString().equals("")) itemView.itemView.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                itemView.itemView.findViewById(R.id.layoutDub).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Read live from items, so the count changes as soon as the caller's list does.
     */
    @Override
    public int getItemCount(){
        return items.size();
    }

    /**
     * Takes effect at the next key or focus event; nothing is repainted or scrolled here.
     */
    public void setStopAtEdge(boolean stopAtEdge) {
        this.stopAtEdge = stopAtEdge;
    }

    /**
     * Inner, non-static holder, so its listeners read and change the enclosing adapter's items,
     * selectedIndex, previousIndex and recyclerView directly. One instance exists for each reused
     * card view.
     */
    public class VodViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView favIcon, poster;
        public ImageView lockIcon;
        TextView dubText, newBadge, starText, storyText, directorText, actorText, genre1Text, genre2Text, genre3Text, releaseText, newDetailText, detailTitle, detailCategory, detailStar, rankText;
        ProgressBar resumeProgress;

        public VodViewHolder(View view) {
            super(view);

            // Each view is looked up once per holder. An id missing from the inflated layout
            // leaves its field null; bind null-checks rankText and newDetailText, and
            // onViewRecycled null-checks poster.
            title = view.findViewById(R.id.title);
            favIcon = view.findViewById(R.id.ivFav);
            poster = view.findViewById(R.id.poster);
            lockIcon = view.findViewById(R.id.ivLock);
            dubText = view.findViewById(R.id.tvDub);
            newBadge = view.findViewById(R.id.ivNew);
            starText = view.findViewById(R.id.tvStar);
            storyText = view.findViewById(R.id.story);
            directorText = view.findViewById(R.id.director);
            actorText = view.findViewById(R.id.actor);
            genre1Text = view.findViewById(R.id.genre1);
            genre2Text = view.findViewById(R.id.genre2);
            genre3Text = view.findViewById(R.id.genre3);
            releaseText = view.findViewById(R.id.tvRelease);
            newDetailText = view.findViewById(R.id.tvNewDetail);
            detailTitle = view.findViewById(R.id.detailTitle);
            detailCategory = view.findViewById(R.id.detailCategory);
            detailStar = view.findViewById(R.id.detailStar);
            rankText = view.findViewById(R.id.rankText);
            resumeProgress = view.findViewById(R.id.resume_progress);

            // Card-level focus paint for when a card view itself takes focus, separate from the
            // adapter's index-based highlight. It sets white_rectangle_selector on gain and the
            // transparent colour on loss.
            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackground(activityRef.get().getDrawable(R.drawable.white_rectangle_selector));
                } else {
                    v.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
                }
            });

            // Taps are ignored for an empty list or for a holder no longer at a valid adapter
            // position. The recycler's focus state is read before requestFocus, so the handler
            // knows whether this tap brought focus in. requestFocus itself runs the recycler's
            // focus listener, which may restore or reset the selection first.
            view.setOnClickListener(click -> {
                if (items.size() > 0) {
                    int position = getAdapterPosition();
                    boolean hasFocus = recyclerView.hasFocus();
                    if (position != RecyclerView.NO_POSITION) {
                        recyclerView.requestFocus();

                        // On the hot list, a tap selects and previews the card, and a second tap
                        // on the same card while the list is focused opens it. On other lists, a
                        // single tap selects, previews and opens.
                        if (activityRef.get().hotList.equals(recyclerView)) {
                            // First tap selects and previews, a tap on the focused selection opens
                            if (position != selectedIndex || !hasFocus) {
                                // Remove focus effect
                                if (previousIndex >= 0) updateItemFocus(recyclerView.getLayoutManager().findViewByPosition(previousIndex), false, false);
                                // Both indexes move to the tapped position after the previously
                                // highlighted child has been unpainted.
                                previousIndex = selectedIndex = position;
                                // Paints the new card immediately; moveSelection then repaints it
                                // again.
                                updateItemFocus(recyclerView.getLayoutManager().findViewByPosition(previousIndex), true, false);
                                // A step of 0 repaints the same card, scrolls to one before it,
                                // and runs moveSelection's own preview dispatch, which also covers
                                // groups and live items. The preview below then runs for movies,
                                // series, anime and ads.
                                moveSelection(recyclerView.getLayoutManager(), 0);

                                // Preview the selected item
                                if (items.get(selectedIndex).isMovie()) {
                                    activityRef.get().detailDialog.showInfo(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getTrailer(), items.get(selectedIndex).getBackdrop(), items.get(selectedIndex).getSrt(), items.get(selectedIndex).isLocked(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(activityRef.get().currentScreen), items.get(selectedIndex).getQuality(), items.get(selectedIndex).getUrlMap());
                                } else if (items.get(selectedIndex).isSeries()) {
                                    activityRef.get().infoDialog.open(1, items.get(selectedIndex).getId(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1), items.get(selectedIndex).getPoster());
                                } else if (items.get(selectedIndex).isAnime()) {
                                    activityRef.get().infoDialog.open(2, items.get(selectedIndex).getId(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1), items.get(selectedIndex).getPoster());
                                } else if (items.get(selectedIndex).isAd()) {
                                    activityRef.get().detailDialog.showInfo(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), "", "", items.get(selectedIndex).getSrt(), items.get(selectedIndex).isLocked(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(activityRef.get().currentScreen), items.get(selectedIndex).getQuality(), items.get(selectedIndex).getUrlMap());
                                }
                            } else {
                                // Opening from the hot list follows the Enter key paths, except
                                // that group items have no case here, so a second tap on a group
                                // does nothing.
                                if (items.get(selectedIndex).isMovie()) {
                                    activityRef.get().clearGlideImages();
                                    activityRef.get().detailDialog.show();
                                } else if (items.get(selectedIndex).isSeries()) {
                                    activityRef.get().clearGlideImages();
                                    if (!items.get(selectedIndex).hasEpisode()) {
                                        activityRef.get().infoDialog.show();
                                    } else {
                                        activityRef.get().infoDialog.showAtEpisode(items.get(selectedIndex).getEpisodeId(), items.get(selectedIndex).getTitle());
                                    }
                                } else if (items.get(selectedIndex).isAnime()) {
                                    activityRef.get().clearGlideImages();
                                    if (!items.get(selectedIndex).hasEpisode()) {
                                        activityRef.get().infoDialog.show();
                                    } else {
                                        activityRef.get().infoDialog.showAtEpisode(items.get(selectedIndex).getEpisodeId(), items.get(selectedIndex).getTitle());
                                    }
                                } else if (items.get(selectedIndex).isAd()) {
                                    activityRef.get().clearGlideImages();
                                    activityRef.get().detailDialog.show();
                                } else if (items.get(selectedIndex).isLive()) {
                                    // Remember the channel, then leave for the live view
                                    MyApplicationMain.getInstance();
                                    IptvAuthManager.prefsEditor.putString("lastChId", items.get(selectedIndex).getId());
                                    MyApplicationMain.getInstance();
                                    IptvAuthManager.prefsEditor.commit();
                                    activityRef.get().clearViews(false);
                                    activityRef.get().postLayoutUpdate();
                                }
                            }
                        } else {
                            // Select the tapped item
                            notifyItemChanged(selectedIndex);
                            // Outside the hot list, the old and new rows are rebound through
                            // notifyItemChanged, so onBindViewHolder repaints them from
                            // selectedIndex. getLayoutPosition gives the position as currently
                            // laid out. previousIndex is not changed here.
                            selectedIndex = getLayoutPosition();
                            notifyItemChanged(selectedIndex);

                            // Preview the selected item
                            if (items.get(selectedIndex).isMovie()) {
                                // The preview runs and then, straight after, the open step for the
                                // same item, so one tap both updates the preview and shows the
                                // dialog or leaves for the live view.
                                activityRef.get().detailDialog.showInfo(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getTrailer(), items.get(selectedIndex).getBackdrop(), items.get(selectedIndex).getSrt(), items.get(selectedIndex).isLocked(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(activityRef.get().currentScreen), items.get(selectedIndex).getQuality(), items.get(selectedIndex).getUrlMap());
                            } else if (items.get(selectedIndex).isSeries()) {
                                activityRef.get().infoDialog.open(1, items.get(selectedIndex).getId(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1), items.get(selectedIndex).getPoster());
                            } else if (items.get(selectedIndex).isSeriesGroup() || items.get(selectedIndex).isAnimeGroup()|| items.get(selectedIndex).isMovieGroup()) {
                                activityRef.get().authStore.setTitleAndUrl(items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1));
                            } else if (items.get(selectedIndex).isAnime()) {
                                activityRef.get().infoDialog.open(2, items.get(selectedIndex).getId(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(-1), items.get(selectedIndex).getPoster());
                            } else if (items.get(selectedIndex).isAd()) {
                                activityRef.get().detailDialog.showInfo(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), "", "", items.get(selectedIndex).getSrt(), items.get(selectedIndex).isLocked(), items.get(selectedIndex).getCategory(), items.get(selectedIndex).getLink(activityRef.get().currentScreen), items.get(selectedIndex).getQuality(), items.get(selectedIndex).getUrlMap());
                            }

                            // Open the selected item
                            if (items.get(selectedIndex).isMovie()) {
                                // Unlike the Enter key, the tap path also pushes movie, series and
                                // anime details to showDetails after opening.
                                activityRef.get().clearGlideImages();
                                activityRef.get().detailDialog.show();
                                activityRef.get().showDetails(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getPoster(), items.get(selectedIndex).getDescription(), items.get(selectedIndex).getDirector(), items.get(selectedIndex).getActors(), items.get(selectedIndex).getRating(), items.get(selectedIndex).getRelease());
                            } else if (items.get(selectedIndex).isSeries()) {
                                activityRef.get().clearGlideImages();
                                if (!items.get(selectedIndex).hasEpisode()) {
                                    activityRef.get().infoDialog.show();
                                } else {
                                    activityRef.get().infoDialog.showAtEpisode(items.get(selectedIndex).getEpisodeId(), items.get(selectedIndex).getTitle());
                                }
                                activityRef.get().showDetails(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getPoster(), "", "", "", "", "");
                            } else if (items.get(selectedIndex).isSeriesGroup() || items.get(selectedIndex).isAnimeGroup()|| items.get(selectedIndex).isMovieGroup()) {
                                // Groups rely on the preview just above having set authStore's
                                // title and link before showWithTitle.
                                activityRef.get().clearGlideImages();
                                activityRef.get().authStore.showWithTitle(items.get(selectedIndex).getCategory());
                            } else if (items.get(selectedIndex).isAnime()) {
                                activityRef.get().clearGlideImages();
                                if (!items.get(selectedIndex).hasEpisode()) {
                                    activityRef.get().infoDialog.show();
                                } else {
                                    activityRef.get().infoDialog.showAtEpisode(items.get(selectedIndex).getEpisodeId(), items.get(selectedIndex).getTitle());
                                }
                                activityRef.get().showDetails(items.get(selectedIndex).getId(), items.get(selectedIndex).getTitle(), items.get(selectedIndex).getPoster(), "", "", "", "", "");
                            } else if (items.get(selectedIndex).isAd()) {
                                activityRef.get().clearGlideImages();
                                activityRef.get().detailDialog.show();
                            } else if (items.get(selectedIndex).isLive()) {
                                // Remember the channel, then leave for the live view
                                MyApplicationMain.getInstance();
                                // Stored with a synchronous commit before the views are cleared,
                                // as in the key handler.
                                IptvAuthManager.prefsEditor.putString("lastChId", items.get(selectedIndex).getId());
                                MyApplicationMain.getInstance();
                                IptvAuthManager.prefsEditor.commit();
                                activityRef.get().clearViews(false);
                                activityRef.get().postLayoutUpdate();
                            }
                        }
                    }
                }
            });

            // Long press acts only on three of the activity's lists, found by comparing
            // recyclerView with channelsRecycler, recyclerView and listMovies. Each one highlights
            // the pressed card and opens a three-button removal dialog.
            view.setOnLongClickListener(click -> {
                int position = getAdapterPosition();
                boolean hasFocus = recyclerView.hasFocus();
                if (position != RecyclerView.NO_POSITION) {
                    recyclerView.requestFocus();

                    if (activityRef.get().channelsRecycler.equals(recyclerView)) {
                        // The old row is rebound only for a non-negative index, so
                        // notifyItemChanged receives a real position. Both indexes then move to
                        // the pressed card.
                        if (previousIndex >= 0) notifyItemChanged(previousIndex);
                        previousIndex = selectedIndex = position;
                        notifyItemChanged(selectedIndex);

                        // Setup alert
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                        // The dialog layout is inflated without a parent and given to the builder;
                        // its title and three buttons are then filled in by id.
                        View dialogView = LayoutInflater.from(activityRef.get()).inflate(R.layout.vod_dialog_custom_alert, null);
                        builder.setView(dialogView);

                        AlertDialog dialog = builder.create();

                        // Init buttons
                        Button btnLeft = dialogView.findViewById(R.id.btnLeft);
                        Button btnCenter = dialogView.findViewById(R.id.btnCenter);
                        Button btnRight = dialogView.findViewById(R.id.btnRight);
                        TextView txtTitle = dialogView.findViewById(R.id.dialogTitle);

                        txtTitle.setText(activityRef.get().getString(R.string.remove_from_list));

                        btnLeft.setText(activityRef.get().getString(R.string.remove_all));
                        // Each button shows textcolor_focus on white_rectangle_selector while
                        // focused, and white text on button_border otherwise.
                        btnLeft.setOnFocusChangeListener((v, hasViewFocus) -> {
                            if (hasViewFocus) {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.textcolor_focus));
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            } else {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.white));
                                v.setBackgroundResource(R.drawable.button_border);
                            }
                        });
                        btnCenter.setText(activityRef.get().getString(R.string.remove));
                        btnCenter.setOnFocusChangeListener((v, hasViewFocus) -> {
                            if (hasViewFocus) {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.textcolor_focus));
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            } else {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.white));
                                v.setBackgroundResource(R.drawable.button_border);
                            }
                        });
                        btnRight.setText(activityRef.get().getString(R.string.no));
                        btnRight.setOnFocusChangeListener((v, hasViewFocus) -> {
                            if (hasViewFocus) {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.textcolor_focus));
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            } else {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.white));
                                v.setBackgroundResource(R.drawable.button_border);
                            }
                        });

                        // Remove all history items
                        btnLeft.setOnClickListener(v -> {
                            // The left button passes "__ALL__" to deleteHistory, and the dialog
                            // closes after that call returns.
                            activityRef.get().deleteHistory("__ALL__");
                            dialog.dismiss();
                        });

                        btnCenter.setOnClickListener(v -> {
                            // The item id is read when the button is pressed, using selectedIndex
                            // at that moment, which the long press set to the pressed card.
                            String uuid = items.get(selectedIndex).getId();
                            activityRef.get().deleteHistory(uuid);
                            dialog.dismiss();
                        });

                        // No action, dismiss dialog
                        btnRight.setOnClickListener(v -> {
                            dialog.dismiss();
                        });

                        dialog.show();
                    } else if (activityRef.get().recyclerView.equals(recyclerView)) {
                        // Same dialog as above for the activity's recyclerView, but wired to
                        // deleteFavorite.
                        if (previousIndex >= 0) notifyItemChanged(previousIndex);
                        previousIndex = selectedIndex = position;
                        notifyItemChanged(selectedIndex);

                        // Setup alert
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                        View dialogView = LayoutInflater.from(activityRef.get()).inflate(R.layout.vod_dialog_custom_alert, null);
                        builder.setView(dialogView);

                        AlertDialog dialog = builder.create();

                        // Init buttons
                        Button btnLeft = dialogView.findViewById(R.id.btnLeft);
                        Button btnCenter = dialogView.findViewById(R.id.btnCenter);
                        Button btnRight = dialogView.findViewById(R.id.btnRight);
                        TextView txtTitle = dialogView.findViewById(R.id.dialogTitle);

                        txtTitle.setText(activityRef.get().getString(R.string.remove_from_list));

                        btnLeft.setText(activityRef.get().getString(R.string.remove_all));
                        btnLeft.setOnFocusChangeListener((v, hasViewFocus) -> {
                            if (hasViewFocus) {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.textcolor_focus));
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            } else {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.white));
                                v.setBackgroundResource(R.drawable.button_border);
                            }
                        });
                        btnCenter.setText(activityRef.get().getString(R.string.remove));
                        btnCenter.setOnFocusChangeListener((v, hasViewFocus) -> {
                            if (hasViewFocus) {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.textcolor_focus));
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            } else {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.white));
                                v.setBackgroundResource(R.drawable.button_border);
                            }
                        });
                        btnRight.setText(activityRef.get().getString(R.string.no));
                        btnRight.setOnFocusChangeListener((v, hasViewFocus) -> {
                            if (hasViewFocus) {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.textcolor_focus));
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            } else {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.white));
                                v.setBackgroundResource(R.drawable.button_border);
                            }
                        });

                        // Remove all favorites
                        btnLeft.setOnClickListener(v -> {
                            activityRef.get().deleteFavorite("__ALL__", "");
                            dialog.dismiss();
                        });

                        btnCenter.setOnClickListener(v -> {
                            String uuid = items.get(selectedIndex).getId();
                            // A favorite is removed by its id together with the item's category,
                            // passed as the second argument.
                            String token = items.get(selectedIndex).getCategory();
                            activityRef.get().deleteFavorite(uuid, token);
                            dialog.dismiss();
                        });

                        // No action, dismiss dialog
                        btnRight.setOnClickListener(v -> {
                            dialog.dismiss();
                        });

                        dialog.show();
                    } else if (activityRef.get().listMovies.equals(recyclerView)) {
                        // Same dialog again for listMovies, using the two-argument deleteHistory
                        // with -1.
                        if (previousIndex >= 0) notifyItemChanged(previousIndex);
                        previousIndex = selectedIndex = position;
                        notifyItemChanged(selectedIndex);

                        // Setup alert
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                        View dialogView = LayoutInflater.from(activityRef.get()).inflate(R.layout.vod_dialog_custom_alert, null);
                        builder.setView(dialogView);

                        AlertDialog dialog = builder.create();

                        // Init buttons
                        Button btnLeft = dialogView.findViewById(R.id.btnLeft);
                        Button btnCenter = dialogView.findViewById(R.id.btnCenter);
                        Button btnRight = dialogView.findViewById(R.id.btnRight);
                        TextView txtTitle = dialogView.findViewById(R.id.dialogTitle);

                        txtTitle.setText(activityRef.get().getString(R.string.remove_from_list));

                        btnLeft.setText(activityRef.get().getString(R.string.remove_all));
                        btnLeft.setOnFocusChangeListener((v, hasViewFocus) -> {
                            if (hasViewFocus) {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.textcolor_focus));
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            } else {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.white));
                                v.setBackgroundResource(R.drawable.button_border);
                            }
                        });
                        btnCenter.setText(activityRef.get().getString(R.string.remove));
                        btnCenter.setOnFocusChangeListener((v, hasViewFocus) -> {
                            if (hasViewFocus) {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.textcolor_focus));
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            } else {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.white));
                                v.setBackgroundResource(R.drawable.button_border);
                            }
                        });
                        btnRight.setText(activityRef.get().getString(R.string.no));
                        btnRight.setOnFocusChangeListener((v, hasViewFocus) -> {
                            if (hasViewFocus) {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.textcolor_focus));
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            } else {
                                ((Button) v).setTextColor(activityRef.get().getColor(R.color.white));
                                v.setBackgroundResource(R.drawable.button_border);
                            }
                        });

                        // Remove all movies
                        btnLeft.setOnClickListener(v -> {
                            activityRef.get().deleteHistory("__ALL__", -1);
                            dialog.dismiss();
                        });

                        btnCenter.setOnClickListener(v -> {
                            String uuid = items.get(selectedIndex).getId();
                            String token = items.get(selectedIndex).getCategory();
                            activityRef.get().deleteHistory(uuid, -1);
                            dialog.dismiss();
                        });

                        // No action, dismiss dialog
                        btnRight.setOnClickListener(v -> {
                            dialog.dismiss();
                        });

                        dialog.show();
                    } else {
                        // Lists other than these three leave the long press unconsumed.
                        return false;
                    }
                    // Consumed once a dialog has been shown.
                    return true;
                }
                // A holder that no longer has an adapter position leaves the long press
                // unconsumed.
                return false;
            });
        }
    }
}
