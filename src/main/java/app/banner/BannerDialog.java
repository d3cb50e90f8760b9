/*
 * Shows a timed banner over playback with the channel number, title, poster, the current and next
 * guide entries with a progress bar, a live clock and, in one playback mode, a seek bar. Callers
 * pass content through setChannel and then call showFor, or show for a 5 second banner.
 * refreshInfo fills the views once per setChannel, guarded by the lock flag. The show listener
 * styles the background and starts the clock ticker, the hide timer and, in playbackMode 8, a
 * once-per-second seek bar refresh; the dismiss listener cancels all three. Key presses and
 * touches dismiss the banner, and some keys are then passed to the KeyHandler.
 */
package app.banner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.PlayActivity;
import com.jaltavan.iptvauth.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BannerDialog extends Dialog {
    /**
     * The activity is held weakly, and every use goes through get() at the point of use.
     */
    private WeakReference<PlayActivity> activityRef;
    ProgressBar epgProgress;
    TextView deltaView;
    int channelNumber;
    String title;
    String posterId = "-----------UNKNOWN-----------";
    final Handler hideHandler = new Handler();
    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (BannerDialog.this.isShowing()) {
                BannerDialog.this.dismiss();
            }
        }
    };
    /**
     * Kept so the show listener can restart the hide timer with the duration last passed to
     * showFor.
     */
    int hideDelayMs = 5000;
    TextView displayTimeView;
    SimpleDateFormat timeFormat;
    private Handler clockHandler;
    private Runnable clockTicker;
    SeekBar seekBar;

    /**
     * Seekable window in player milliseconds, recomputed on every updateSeekBar tick; seekRange is
     * always seekEnd minus seekStart, which is 30000.
     */
    private long seekStart = 0, seekEnd = 0, seekRange = 0;
    /**
     * The last scheduled delayed seek, kept so the next bar movement can cancel it.
     */
    private Runnable pendingSeekRunnable;
    private final Handler seekHandler = new Handler();
    Handler progressHandler = new Handler();
    /**
     * True while the user drags or steps the bar, so the periodic refresh does not pull the thumb
     * back under them.
     */
    boolean userSeeking = false;

    public interface KeyHandler {
        void onKeyPressed(int keyCode, KeyEvent event);
    }

    private KeyHandler keyListener;

    public BannerDialog(PlayActivity activity, KeyHandler listener) {
        super(activity, R.style.MyDialog);
        this.activityRef = new WeakReference<>(activity);
        this.keyListener = listener;
    }

    /**
     * Binds the seek bar and the delta label; called from onCreate once the layout is set. Bar
     * positions 0 to 100 map linearly onto the seek window.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        seekBar.getThumb().setColorFilter(
                ContextCompat.getColor(activityRef.get(), R.color.scrollview_thumb),
                PorterDuff.Mode.SRC_IN
        );
        seekBar.setMax(100);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Runs after the debounce; it moves the player, pushes the auto-hide out to 10 seconds
            // after the seek and resets the delta label.
            private void applySeek(long pos) {
                if (activityRef.get() != null) {
                    activityRef.get().seekTo(pos);
                    hideHandler.removeCallbacks(hideRunnable);
                    hideHandler.postDelayed(hideRunnable, 10000);
                }
                deltaView.setText("0");
                userSeeking = false;
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) return;

                userSeeking = true;
                // With window 30000..60000 and progress 50: 30000 + 50 * 30000 / 100 = 45000 ms.
                // The int progress is multiplied by a long, so the product is computed in long.
                long pos = seekStart + progress * seekRange / 100;
                // Signed offset from the current play position; for example 45000 - 40000 = 5000
                // ms, shown as "+ 5 s". Integer division truncates toward zero, so offsets under
                // one second show "0".
                long ms = pos - activityRef.get().player.getCurrentPosition();
                long s = ms / 1000;

                if (s > 0) {
                    deltaView.setText("+ " + s + " s");
                } else if (s < 0) {
                    deltaView.setText("- " + (-s) + " s");
                } else {
                    deltaView.setText("0");
                }

                // Debounce: only seek once the user stops moving the bar for 500 ms
                if (pendingSeekRunnable != null) {
                    seekHandler.removeCallbacks(pendingSeekRunnable);
                }
                pendingSeekRunnable = () -> applySeek(pos);
                seekHandler.postDelayed(pendingSeekRunnable, 500);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                userSeeking = false;
            }
        });
        seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only key-down events are examined; key-up events fall through to default
                // handling.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) return false;
                int progress = seekBar.getProgress();
                int max = seekBar.getMax();

                switch (i) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Consuming LEFT at 0 and RIGHT at max keeps the D-pad focus from leaving
                        // the bar at its ends; other presses return false so the SeekBar steps
                        // normally.
                        if (progress == 0) return true;
                        break;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (progress == max) return true;
                        break;
                }

                return false;
            }
        });
        deltaView = findViewById(R.id.tvDelta);
    }

    /**
     * Called each second by progressUpdater, and does anything only if seeking is allowed and
     * playback is running.
     */
    private void updateSeekBar() {
        if (activityRef.get().authManager.seekAllowed && activityRef.get().isPlaying()) {
            long duration = activityRef.get().player.getDuration();
            // A non-positive duration means there is no usable window, so the seek bar row is
            // hidden.
            if (duration <= 0) {
                findViewById(R.id.layoutSeekbar).setVisibility(View.GONE);
                return;
            }
            // Seekable window: the 30 seconds ending 40 seconds before the end of the stream
            seekEnd = duration - 40 * 1000;
            // Example: duration 100000 gives seekEnd 60000 and seekStart 30000. The row is shown
            // only when both are positive, which needs a duration over 70000 ms.
            seekStart = seekEnd - 30 * 1000;
            seekRange = seekEnd - seekStart;

            if (seekEnd > 0 && seekStart > 0) {
                int v = findViewById(R.id.layoutSeekbar).getVisibility();
                findViewById(R.id.layoutSeekbar).setVisibility(View.VISIBLE);
                // Focus is requested only when the row changes to visible, so the once-per-second
                // refresh does not keep moving focus.
                if (v != View.VISIBLE) findViewById(R.id.layoutSeekbar).requestFocus();
            } else {
                findViewById(R.id.layoutSeekbar).setVisibility(View.GONE);
            }

            if (userSeeking) return;

            long pos = activityRef.get().player.getCurrentPosition();
            // Positions before the window pin to 0. Positions past seekEnd give more than 100 and
            // are clamped below; 45000 in the window above gives 15000 * 100 / 30000 = 50.
            if (pos < seekStart) pos = seekStart;

            int progress = (int) (((pos - seekStart) * 100 / seekRange));
            progress = Math.max(0, Math.min(100, progress));

            seekBar.setProgress(progress);
        }
    }

    /**
     * Set true once refreshInfo has filled the views and reset by setChannel, so repeated refresh
     * calls for the same channel do nothing.
     */
    Boolean lock = false;
    public void setChannel(String posterId, String songTitle, int channelNum) {
        this.title = songTitle;
        this.posterId = posterId;
        channelNumber = channelNum;
        synchronized (lock) {
            lock = false;
        }
    }

    /**
     * refreshInfo runs before super.show(), and the show listener calls it again; with the flag,
     * only the first call that finds the views does the work.
     */
    public void showFor(int durationMs) {
        hideDelayMs = durationMs;
        refreshInfo();
        super.show();
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, durationMs);
    }

    boolean is24Hour = true;
    void refreshInfo() {
        synchronized (lock) {
            // If songTitleView is not found, the method returns without taking the flag, so a
            // later call can still fill the views.
            if (lock) return;

            TextView songView = findViewById(R.id.songTitleView);

            if (songView == null) return;

            lock = true;

            songView.setText(this.title);

            ((TextView) findViewById(R.id.chNum)).setText(String.format("%03d", channelNumber));
            // The description panel starts hidden on each refresh; the INFO key toggles it.
            findViewById(R.id.layoutStory).setVisibility(View.GONE);

            // The poster is fetched from one of two base URLs, chosen by useBackupServer, with the
            // cache stamp as the Glide signature so a new stamp causes a fresh load.
            if (!"".equals(this.posterId)) {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.rectangle_selector_transparent)
                        .error(R.drawable.rectangle_selector_transparent)
                        .signature(new MediaStoreSignature("", activityRef.get().getCacheStamp(), 0))
                        .dontTransform();
                if (activityRef.get().authManager.useBackupServer()) {
                    Glide.with(activityRef.get())
                            .load(IptvAuthManager.httpUrl + "/iptv/files/" + this.posterId + ".png")
                            .apply(requestOptions)
                            .into((ImageView) findViewById(R.id.poster));
                } else {
                    Glide.with(activityRef.get())
                            .load(IptvAuthManager.primaryUrl + "/iptv/files/" + this.posterId + ".png")
                            .apply(requestOptions)
                            .into((ImageView) findViewById(R.id.poster));
                }
            }

            // Guide start times are compared in seconds, so the wall clock is reduced from
            // milliseconds.
            long now = System.currentTimeMillis() / 1000;

            Cursor epgNowCursor = null;
            // The query runs only when tryLockData(300) returns true. Otherwise the cursor stays
            // null, the "updating" text is shown and nowStart stays 0, which skips the next-event
            // lookup.
            if (IptvAuthManager.tryLockData(300)) {
                epgNowCursor = activityRef.get().authManager.iptvDb.rawQuery("select start,stop,title,descr from epg where chid=" + DatabaseUtils.sqlEscapeString(this.posterId) + " and type=0 and  start<=" + now + " order by start desc limit 1", null);
                // Runs the query and fills the cursor window while the lock is held.
                epgNowCursor.getCount();
                IptvAuthManager.unlockData();
            }

            // Zero means no current event was found; the next-event and time-row sections check
            // it.
            long nowStart = 0;
            String nowName;

            if (epgNowCursor != null) {
                epgNowCursor.moveToFirst();
                if (epgNowCursor.getCount() > 0) {
                    nowName = epgNowCursor.getString(2);
                    String nowDesc = epgNowCursor.getString(3);
                    // Columns are read by position from the select list: 0 start, 2 title, 3
                    // description.
                    nowStart = Long.parseLong(epgNowCursor.getString(0));

                    ((TextView) findViewById(R.id.epg)).setText(nowName);
                    ((TextView) findViewById(R.id.epgNow)).setText(nowName);
                    ((TextView) findViewById(R.id.story)).setText(nowDesc);
                } else {
                    ((TextView) findViewById(R.id.epg)).setText(activityRef.get().getString(R.string.no_event));
                }
                epgNowCursor.close();
            } else ((TextView) findViewById(R.id.epg)).setText(activityRef.get().getString(R.string.event_updating));

            long nextStart = 0;
            String nextName;
            Cursor epgNextCursor = null;

            // The next event is the earliest one starting after the current one's start, not after
            // now.
            if (nowStart != 0) {
                if (IptvAuthManager.tryLockData(300)) {
                    epgNextCursor = activityRef.get().authManager.iptvDb.rawQuery("select start,stop,title,descr from epg where chid=" + DatabaseUtils.sqlEscapeString(this.posterId) + " and type=0 and start>" + nowStart + "  order by start asc limit 1", null);
                    // Runs the query and fills the cursor window while the lock is held.
                    epgNextCursor.getCount();
                    IptvAuthManager.unlockData();
                }

                if (epgNextCursor != null) {
                    epgNextCursor.moveToFirst();
                    if (epgNextCursor.getCount() > 0) {
                        nextName = epgNextCursor.getString(2);
                        nextStart = Long.parseLong(epgNextCursor.getString(0));
                        ((TextView) findViewById(R.id.epgNext)).setText(nextName);
                    } else ((TextView) findViewById(R.id.epgNext)).setText(activityRef.get().getString(R.string.no_event));

                    epgNextCursor.close();
                } else ((TextView) findViewById(R.id.epgNext)).setText(activityRef.get().getString(R.string.no_event));

                ((TextView) findViewById(R.id.epgNext)).setVisibility(View.VISIBLE);
            }

            // Example: nowStart 1000, nextStart 4600, now 2800 gives max 3600 and progress 1800, a
            // half-full bar. The gap is cast to int, which holds any gap shorter than about 68
            // years.
            if (nowStart != 0 && nextStart != 0) {
                epgProgress.setVisibility(View.VISIBLE);
                epgProgress.setMax((int) (nextStart - nowStart));
                epgProgress.setProgress((int) (now - nowStart));

                SimpleDateFormat time;
                if (is24Hour) {
                    time = new SimpleDateFormat("HH:mm");
                } else {
                    time = new SimpleDateFormat("h:mm aaa");
                }
                // Guide times are in seconds, so they are scaled back to milliseconds for Date.
                Date date = new Date(now * 1000);
                ((TextView) findViewById(R.id.displayTime)).setText(time.format(date));
                date = new Date(nowStart * 1000);
                ((TextView) findViewById(R.id.epgTime)).setText(time.format(date));
                date = new Date(nextStart * 1000);
                ((TextView) findViewById(R.id.epgTimeNext)).setText(time.format(date));
                ((TextView) findViewById(R.id.displayTime)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.epgTime)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.epgTimeNext)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.epgNext)).setVisibility(View.INVISIBLE);
                epgProgress.setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.displayTime)).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.epgTime)).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.epgTimeNext)).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is picked by theme, and every view lookup in this dialog runs against it.
        setContentView(IptvAuthManager.isDarkTheme() ? R.layout.dialog_banner_dark : R.layout.dialog_banner);

        epgProgress = findViewById(R.id.epgProgress);
        epgProgress.setVisibility(View.INVISIBLE);

        setupSeekBar();
        displayTimeView = findViewById(R.id.displayTime);

        // The user's 12 or 24 hour setting is read here and is used by both the clock format and
        // the guide times in refreshInfo.
        is24Hour = DateFormat.is24HourFormat(activityRef.get());
        if (is24Hour) {
            timeFormat = new SimpleDateFormat("EEE, d MMM / HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("EEE, d MMM / h:mm aaa");
        }
        clockHandler = new Handler();

        // Shows the date and time, then re-posts itself. Example: at 42500 ms into a minute, d is
        // 17500, so later ticks land on minute boundaries.
        clockTicker = new Runnable() {
            @Override
            public void run() {
                // The text is set only while the dialog is showing; the ticker keeps its schedule
                // until dismiss removes it.
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowing()) {
                            Date now = new Date();
                            displayTimeView.setText(timeFormat.format(now));
                        }
                    }
                });

                // Reschedule at the start of the next minute
                long d = 60000 - (System.currentTimeMillis() % 60000);

                // Removing before posting keeps a single pending tick, even when onShow has also
                // posted one.
                clockHandler.removeCallbacks(clockTicker);
                clockHandler.postDelayed(clockTicker, d);
            }
        };

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The seek row starts hidden and is revealed by updateSeekBar only if a usable
                // window exists.
                findViewById(R.id.layoutSeekbar).setVisibility(View.GONE);
                deltaView.setText("0");
                refreshInfo();

                int transparency = IptvAuthManager.appPrefs.getInt("chlist_trans", 60);

                // Example: the default 60 gives 60 * 255 / 100 = 153, so the top byte of bg is
                // 0x99.
                int alpha = transparency * 255 / 100;
                int bg = alpha << 24;

                if (IptvAuthManager.isDarkTheme()) {
                    int c = activityRef.get().getColor(R.color.dialog_background);
                    // The dark theme keeps the color resource's RGB under the computed alpha; the
                    // light theme uses black with that alpha.
                    bg |= c & 0x00FFFFFF;
                } else {
                    bg |= 0x00000000;
                }

                findViewById(R.id.layoutMain).setBackgroundColor(bg);

                Drawable background = findViewById(R.id.layoutSeekbar).getBackground();
                if (background != null) {
                    // mutate() gives this view its own drawable state, so the alpha change does
                    // not alter other users of the same drawable.
                    background.mutate().setAlpha(alpha);
                }

                // Mode 0 shows the OK hint and help rows and hides the menu icon; any other mode
                // does the reverse.
                if (activityRef.get().getNavigationMode() == 0) {
                    findViewById(R.id.ivMenu).setVisibility(View.GONE);
                    findViewById(R.id.tvOk).setVisibility(View.VISIBLE);
                    findViewById(R.id.layoutBannerHelp).setVisibility(View.VISIBLE);
                    findViewById(R.id.layoutHistoryHelp).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ivMenu).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvOk).setVisibility(View.GONE);
                    findViewById(R.id.layoutBannerHelp).setVisibility(View.GONE);
                    findViewById(R.id.layoutHistoryHelp).setVisibility(View.GONE);
                }

                clockHandler.post(clockTicker);
                // The hide timer is restarted here with the display time requested by showFor.
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, hideDelayMs);

                // The seek bar refresh runs only in this playback mode, and it starts with
                // userSeeking cleared.
                if (IptvAuthManager.playbackMode == 8) {
                    userSeeking = false;
                    progressHandler.post(progressUpdater);
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Each repeating or delayed callback is removed so none fires after the banner
                // closes.
                clockHandler.removeCallbacks(clockTicker);
                hideHandler.removeCallbacks(hideRunnable);
                progressHandler.removeCallbacks(progressUpdater);
            }
        });
    }

    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateSeekBar();
            // Re-posts itself every second until the dismiss listener removes it.
            progressHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // INFO toggles the description panel without closing the banner. Showing it cancels the
        // auto-hide, and hiding it schedules a fresh 5 second hide.
        if (keyCode == KeyEvent.KEYCODE_INFO) {
            boolean f = findViewById(R.id.layoutStory).isShown();

            View v = findViewById(R.id.layoutStory);
            if (f) {
                v.setVisibility(View.GONE);
                hideHandler.postDelayed(hideRunnable, 5000);
            } else {
                v.setVisibility(View.VISIBLE);
                hideHandler.removeCallbacks(hideRunnable);
            }
            return true;
        }

        // Center, up, down, right and menu count as consumed whenever a listener is set. The
        // banner is dismissed before the listener runs, so the listener sees it already closing.
        boolean consumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                consumed = keyListener != null;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                consumed = keyListener != null;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                consumed = keyListener != null;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                consumed = keyListener != null;
                break;
            case KeyEvent.KEYCODE_MENU:
                consumed = keyListener != null;
                break;
            default:
                break;
        }
        if (consumed) {
            dismiss();
            keyListener.onKeyPressed(keyCode, event);
            return true;
        } else {
            // Every other key also dismisses the banner, and the default handler then processes
            // it.
            dismiss();
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Any touch closes the banner and records the interaction time on the activity.
        dismiss();
        activityRef.get().lastInteractionTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public void show() {
        // Defaults to a 5 second display; showFor sets the time that the show listener reuses.
        showFor(5000);
    }
}
