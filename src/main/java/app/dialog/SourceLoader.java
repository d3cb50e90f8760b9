/*
 * Builds the on-screen playback banner over PlayActivity. It shows the poster, title and story, a
 * seek bar with elapsed and total time, and buttons for play/pause, ten-second skips, audio tracks
 * and help. bind() supplies the title and poster folder and preloads the poster, which the show
 * listener then loads into the view. While shown, a one-second runnable refreshes the seek bar,
 * times and play icon. A second handler dismisses the banner after hideDelayMs unless the story
 * panel is open. Most key presses, seeks and the play/pause and skip buttons restart that
 * countdown, and dismissal stops both runnables.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.AuthManager;
import com.jaltavan.vodauth.PlayActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class SourceLoader extends Dialog {

    /**
     * Held weakly, but every handler calls get() without a null check, so the activity must
     * outlive the shown banner.
     */
    private WeakReference<PlayActivity> activityRef;

    String title;
    String story;

    /**
     * Set by bind(). loadPoster calls startsWith on it, so it must be non-null before loadPoster
     * runs.
     */
    String posterFolder;
    String posterUrl;


    private ImageButton pauseButton;
    private ImageButton rewButton;
    private ImageButton ffwdButton;
    private ImageButton stopButton;

    SeekBar seekBar;

    private Runnable progressUpdater;


    /**
     * A Handler built without a looper uses the constructing thread's looper, so the auto-dismiss
     * runs on that thread.
     */
    final Handler hideHandler = new Handler();
    final Runnable hideRunnable = new Runnable() {
        public void run() {
            if (isShowing()) dismiss();
        }
    };
    boolean use24HourClock = true;
    /**
     * Milliseconds of inactivity before the banner closes itself.
     */
    int hideDelayMs = 5000;

    private Handler progressHandler;

    public SourceLoader(PlayActivity activity, String source, Host host) {
        super(activity, R.style.MyDialog);
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Folder names starting with "xxx" use a separate base path; all others use the general one,
     * and both end in the folder and poster.jpg. The image is preloaded into Glide's caches at
     * banner size, so the show listener's request with the same URL and size can reuse it.
     */
    public void loadPoster() {
        if (posterFolder.startsWith("xxx")) {
            posterUrl = "http://posters.example/api/vod_adult/files/" + posterFolder + "/poster.jpg";

        } else {
            posterUrl = "http://posters.example/api/files/" + posterFolder + "/poster.jpg";

        }

        // Any exception from building or starting the Glide request is caught and ignored, so a
        // failed preload never stops bind().
        try {
            Glide.with(activityRef.get())
                    .load(posterUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_banner_width), activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_banner_height))
                    .preload();
        } catch (Exception e) {
        }
    }

    /**
     * Call this after bind(), which resets the story to an empty string. The text reaches the view
     * only at the next show.
     */
    public void setStory(String story) {
        this.story = story;
    }

    /**
     * Stores the title and poster folder, clears any earlier story, and starts the poster preload.
     * Call this before show().
     */
    public void bind(String title, String posterFolder, String playEpisodeMid) {
        this.story = "";
        this.posterFolder = posterFolder;
        this.title = title;

        loadPoster();
    }


    /**
     * Cancels any pending auto-dismiss first, so at most one is queued, then reposts it only while
     * the story panel is not shown. With the panel open, the banner stays up until the panel is
     * closed.
     */
    private void resetHideTimer() {
        hideHandler.removeCallbacks(hideRunnable);
        if (!findViewById(R.id.layoutStory).isShown()) {
            hideHandler.postDelayed(hideRunnable, hideDelayMs);
        }
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.vod_dialog_vodbanner_dark);


        seekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);

                } else {
                    v.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
                }
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Play/pause acts only when maxLevel (the player type) is 3. For any other value the click just
                // restarts the hide timer.
                if (AuthManager.maxLevel == 3) {
                    if (activityRef.get().exoPlayer.isPlaying()) {
                        // The current position is copied into playerState.savedPosition before
                        // pausing. The icon is switched at once rather than waiting for the
                        // once-a-second updater.
                        activityRef.get().playerState.savedPosition = activityRef.get().getCurrentPosition();
                        activityRef.get().exoPlayer.pause();
                        pauseButton.setImageResource(R.drawable.ic_media_play_10s);
                    } else {

                        activityRef.get().exoPlayer.play();
                        pauseButton.setImageResource(R.drawable.ic_media_pause_10s);

                    }
                }
                resetHideTimer();


            }
        });
        rewButton = (ImageButton) findViewById(R.id.rew);
        rewButton.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
        rewButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);

                } else {
                    v.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
                }
            }
        });
        rewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back 10000 ms, clamped at 0. From 4000 ms the seek goes to 0.
                long pos = activityRef.get().getCurrentPosition() - (10000);
                if (pos < 0) pos = 0;
                activityRef.get().seekTo((int) pos);
                resetHideTimer();
            }
        });
        ffwdButton = (ImageButton) findViewById(R.id.ffwd);
        ffwdButton.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
        ffwdButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);

                } else {
                    v.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
                }
            }
        });
        ffwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward 10000 ms, but if that passes the end it lands 5000 ms before the
                // end instead. With duration 60000 and position 55000, 65000 exceeds 60000, so the
                // seek goes to 55000.
                long pos = activityRef.get().getCurrentPosition() + 10000;
                if (pos > activityRef.get().getDuration()) {
                    pos = activityRef.get().getDuration() - 5000;
                }
                activityRef.get().seekTo((int) pos);
                resetHideTimer();
            }
        });

        stopButton = (ImageButton) findViewById(R.id.stop);
        stopButton.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
        stopButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);

                } else {
                    v.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
                }
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This button opens the activity's audio track helper and does not restart the
                // hide timer.
                activityRef.get().audioTrackHelper.show();


            }
        });


        // Seek bar units are seconds, set by progressUpdater, so user moves are converted back to
        // milliseconds. Programmatic setProgress calls arrive with b false and are ignored, so the
        // updater never triggers a seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int i, boolean b) {
                if (b) {
                    activityRef.get().seekTo(i * 1000);
                    resetHideTimer();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }
        });
        // The clock pattern follows the system 24-hour setting of the activity.
        use24HourClock = DateFormat.is24HourFormat(activityRef.get());
        SimpleDateFormat clockFormat;
        if (use24HourClock) clockFormat = new SimpleDateFormat("EEE, d MMM / HH:mm");
        else clockFormat = new SimpleDateFormat("EEE, d MMM / h:mm aaa");


        progressHandler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public void run() {

                // Duration and position arrive in milliseconds and are truncated to whole seconds
                // for the seek bar and labels.
                int duration = activityRef.get().getDuration() / 1000;
                int currentPosition = activityRef.get().getCurrentPosition() / 1000;

                seekBar.setMax(duration);
                seekBar.setProgress(currentPosition);

                int hrs, mins, secs;
                // Splits seconds into hours, minutes and seconds. 3725 gives 1, 2 and 5 and shows
                // 1:02:05, while 125 gives 0, 2 and 5 and shows 02:05 because hours are dropped
                // when zero.
                hrs = currentPosition / 3600;
                mins = (currentPosition - hrs * 3600) / 60;
                secs = currentPosition - hrs * 3600 - mins * 60;
                if (hrs > 0) {
                    ((TextView) findViewById(R.id.time_current)).setText(String.format("%d:%02d:%02d", hrs, mins, secs));
                } else {
                    ((TextView) findViewById(R.id.time_current)).setText(String.format("%02d:%02d", mins, secs));
                }


                hrs = duration / 3600;
                mins = (duration - hrs * 3600) / 60;
                secs = duration - hrs * 3600 - mins * 60;
                if (hrs > 0) {
                    ((TextView) findViewById(R.id.time)).setText(String.format("%d:%02d:%02d", hrs, mins, secs));
                } else {
                    ((TextView) findViewById(R.id.time)).setText(String.format("%02d:%02d", mins, secs));
                }
                // When maxLevel is not 3, the icon always shows play.
                boolean isPlaying = false;
                if (AuthManager.maxLevel == 3) {
                    isPlaying = activityRef.get().exoPlayer.isPlaying();
                }

                pauseButton.setImageResource(isPlaying ? R.drawable.ic_media_pause_10s : R.drawable.ic_media_play_10s);


                // Removing before posting keeps a single chain of updates even though the show
                // listener also posts this runnable. The chain repeats every second until the
                // dismiss listener removes it.
                progressHandler.removeCallbacks(progressUpdater);
                progressHandler.postDelayed(progressUpdater, 1000);

            }
        };

        findViewById(R.id.helpMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner is dismissed first, which stops both of its timers, before the help
                // dialog is shown.
                dismiss();
                activityRef.get().helpDialog.show();
            }
        });
        findViewById(R.id.helpMenu).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    v.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
                }
            }
        });
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The root layout is drawn at 80% opacity on each show.
                findViewById(R.id.layoutRoot).setAlpha(0.8f);
                // Loads the poster from the URL set by the last bind(), with a fallback image on
                // error. Exceptions are swallowed so the rest of the show setup still runs.
                try {
                    Glide.with(activityRef.get())
                            .load(posterUrl)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .format(DecodeFormat.PREFER_RGB_565)
                            .apply(new RequestOptions().error(R.drawable.no_image))
                            .override(activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_banner_width), activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_banner_height))
                            .into(((ImageView) findViewById(R.id.poster)));
                } catch (Exception e) {
                }


                boolean isPlaying = false;
                if (AuthManager.maxLevel == 3) {
                    isPlaying = activityRef.get().exoPlayer.isPlaying();
                }

                if (isPlaying) {
                    pauseButton.setImageResource(R.drawable.ic_media_pause_10s);
                } else {
                    pauseButton.setImageResource(R.drawable.ic_media_play_10s);
                }
                // Play/pause takes focus on each show.
                pauseButton.requestFocus();

                ((TextView) findViewById(R.id.songTitleView)).setText(title);

                // story is null only after setStory(null). In that case the view keeps whatever
                // text it already had.
                if (story != null) {

                    ((TextView) findViewById(R.id.story)).setText(story);
                }

                long now = System.currentTimeMillis() / 1000;

                // Starts the once-a-second updater and the auto-dismiss countdown.
                progressHandler.post(progressUpdater);
                resetHideTimer();

            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Hiding the story here means each new show starts with the panel closed, so the
                // auto-dismiss countdown can run.
                findViewById(R.id.layoutStory).setVisibility(View.GONE);
                progressHandler.removeCallbacks(progressUpdater);
                hideHandler.removeCallbacks(hideRunnable);


            }
        });


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // INFO toggles the story panel. Showing it cancels the auto-dismiss, and hiding it
        // restarts the countdown. The key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_INFO) {

            boolean isStoryVisible = findViewById(R.id.layoutStory).isShown();
            View storyView = findViewById(R.id.layoutStory);

            if (isStoryVisible) {
                storyView.setVisibility(View.GONE);
                resetHideTimer();

            } else {
                storyView.setVisibility(View.VISIBLE);
                hideHandler.removeCallbacks(hideRunnable);

            }
            return true;

        }
        // Any other key restarts the countdown and then gets the default handling, so the banner
        // stays up while keys are being pressed.
        resetHideTimer();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Declares no methods.
     */
    public interface Host {
    }


}
