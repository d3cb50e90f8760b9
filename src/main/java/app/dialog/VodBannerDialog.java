/*
 * Shows a translucent playback banner over a PlayActivity with transport buttons, a seek bar,
 * elapsed and total time, a title, a poster and a story panel that can be toggled. Each control
 * reads or drives the activity through a weak reference, using exoPlayer when AuthManager.maxLevel
 * is 3 and mediaPlayer when it is 1. Callers run setMediaInfo and then setStory before showing,
 * because setMediaInfo clears the story. On show, a one-second loop refreshes progress and times,
 * and a hide timer dismisses the banner unless the story panel is open. Buttons, keys and seeks
 * restart that timer, and dismissal stops both.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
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
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class VodBannerDialog extends Dialog {
    /**
     * Weak reference to the owning activity; every player call, seek and colour lookup goes
     * through get().
     */
    private WeakReference<PlayActivity> activityRef;

    private ImageButton rewButton;
    private ImageButton pauseButton;
    private ImageButton ffwdButton;
    private ImageButton stopButton;
    /**
     * Uses a 0–1000 scale: progress is per mille of the duration, and updateBuffering may lower
     * the max to the buffered share.
     */
    SeekBar progressBar;


    String posterPath;
    String story;
    String songTitle;

    boolean is24Hour = true;

    private Handler progressHandler;
    private Runnable progressUpdater;

    /* Auto-hide mechanism */
    final Handler hideHandler = new Handler();
    /**
     * Posted by resetHideTimer; it dismisses only if the dialog is still showing, so a late run
     * after dismissal does nothing.
     */
    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowing())
                dismiss();
        }
    };
    /**
     * Delay used by resetHideTimer; it stays 5000 ms until showWithTimeout replaces it.
     */
    int hideDelayMs = 5000;
    /**
     * Shows the dialog, then sets the auto-hide delay and arms the timer, so the banner closes
     * timeoutMs after the last interaction.
     */
    public void showWithTimeout(int timeoutMs) {
        // call Dialog.show()
        super.show();
        hideDelayMs = timeoutMs;
        resetHideTimer();
    }
    /**
     * Cancels any pending hide and arms it again, unless the story panel is visible; then the
     * banner stays until the panel closes. It reads the layout, so it only works once onCreate has
     * run.
     */
    private void resetHideTimer() {
        hideHandler.removeCallbacks(hideRunnable);
        if (!this.findViewById(R.id.layoutStory).isShown())
            hideHandler.postDelayed(hideRunnable, hideDelayMs);
    }

    public interface PlaybackHost {
    }

    /**
     * Keeps only a weak reference to the activity; the other arguments are not stored.
     */
    public VodBannerDialog(PlayActivity con, String _name, PlaybackHost host) {
        super(con, R.style.MyDialog);
        activityRef = new WeakReference<PlayActivity>(con);
    }

    /**
     * Updates the buffering percentage label and how much of the seek bar is usable, but only
     * while the activity's connection state is 3 or 17. In any other state the label is hidden.
     */
    public void updateBuffering(
            int bufferPercent,
            int bufferTail,
            long numBuffered,
            long numBytes)
    {
        TextView bText = (TextView) findViewById(R.id.torrentBuffering);
        if (activityRef.get().playerState.getConnectionState() == 3 ||
                activityRef.get().playerState.getConnectionState() == 17) {

            // show buffer percentage
            bText.setText(bufferPercent + "%");
            bText.setVisibility(View.VISIBLE);

            // Below 3% the slider is disabled and its max is left unchanged.
            if (bufferPercent < 3) {
                progressBar.setEnabled(false);  // keep it gray
            }
            else if (bufferPercent != 100)
            {
                if (numBytes != 0 && numBuffered != 0)
                {
                    // Recomputes the buffered byte count from the percentage less two points, then
                    // turns it into a per-mille max: 50% of 2,000,000 bytes gives 960,000 bytes
                    // and a max of 480.
                    numBuffered = (bufferPercent-2) * numBytes / 100;
                    progressBar.setEnabled(true);
                    progressBar.setMax((int) ((1000 * numBuffered) / numBytes));
                    // Gap between the buffered end and the current progress, as a percent of max,
                    // sets the label colour. With max 480 and progress 470 the gap is 100*10/480 =
                    // 2, so the label turns yellow; below 2 it turns red.
                    int pctDone = 100 * (progressBar.getMax() - progressBar.getProgress()) / progressBar.getMax();
                    if (pctDone < 2)
                        bText.setTextColor(Color.RED);
                    else if (pctDone < 5)
                        bText.setTextColor(Color.YELLOW);
                    else
                        bText.setTextColor(Color.WHITE);
                }
            }
            else
            {
                // Fully buffered: the whole 0–1000 range can be sought.
                progressBar.setEnabled(true);
                progressBar.setMax(1000);
                bText.setText("100%");
                bText.setTextColor(Color.WHITE);
            }

            // In state 17 with sslReady set, this overrides whichever branch ran above: the full
            // slider is enabled and the percentage is hidden.
            if (AuthManager.sslReady && activityRef.get().playerState.getConnectionState() == 17) {
                // enable the full slider and hide the percentage
                progressBar.setEnabled(true);
                progressBar.setMax(1000);
                bText.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // hide buffer percentage
            bText.setVisibility(View.GONE);
        }
    }

    /**
     * Call after setMediaInfo, which clears the story.
     */
    public void setStory(String _story) {
        story = _story;
    }

    /**
     * Stores the title and poster path that onShow reads, and resets the story to empty.
     */
    public void setMediaInfo(String _name, String _posterPath, String num) {
        story = "";
        posterPath = _posterPath;
        songTitle = _name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_vodbanner_dark);

        // Max 1000 matches the per-mille progress written by progressUpdater and read by the seek
        // listener.
        progressBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        progressBar.setMax(1000);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                else
                    v.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Player choice follows AuthManager.maxLevel: 3 toggles exoPlayer and 1 toggles
                // mediaPlayer. Any other level leaves playback unchanged but still restarts the
                // hide timer.
                if (AuthManager.maxLevel == 3)
                {
                    if (!activityRef.get().exoPlayer.isPlaying()) {
                        activityRef.get().exoPlayer.play();
                        pauseButton.setImageResource(R.drawable.ic_media_pause_10s);
                    }
                    else
                    {
                        // The position is saved before pause() is called, so it reflects where
                        // playback stopped.
                        activityRef.get().playerState.savedPosition = activityRef.get().getCurrentPosition();
                        activityRef.get().exoPlayer.pause();
                        pauseButton.setImageResource(R.drawable.ic_media_play_10s);
                    }
                }
                else if (AuthManager.maxLevel == 1)
                {
                    if (!activityRef.get().mediaPlayer.isPlaying()) {
                        activityRef.get().mediaPlayer.start();
                        pauseButton.setImageResource(R.drawable.ic_media_pause_10s);
                    }
                    else
                    {
                        activityRef.get().playerState.savedPosition = activityRef.get().getCurrentPosition();
                       activityRef.get().mediaPlayer.pause();
                        pauseButton.setImageResource(R.drawable.ic_media_play_10s);
                    }
                }
                resetHideTimer();
            }
        });
        rewButton = (ImageButton) findViewById(R.id.rew);
        // Rewind, fast-forward and stop start with a transparent background; focus swaps in the
        // white selector, and losing focus restores transparency.
        rewButton.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
        rewButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                else
                    v.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
            }
        });
        rewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                long currentPos;
                long newPos;

                currentPos = activityRef.get().getCurrentPosition();
                // Jumps back 10 s in milliseconds, clamped at 0, so from 6,000 it lands on 0.
                newPos = currentPos - 10000;
                if (newPos < 0)
                    newPos = 0;

                activityRef.get().seekTo((int) newPos);

                resetHideTimer();
            }
        });
        ffwdButton = (ImageButton) findViewById(R.id.ffwd);
        ffwdButton.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
        ffwdButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                else
                    v.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
            }
        });
        ffwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                long currentPos;
                long newPos;

                currentPos = activityRef.get().getCurrentPosition();
                newPos = currentPos + 10000;
                // getDurationSeconds is compared here in the same milliseconds as the position.
                // Past the end, the target becomes 5 s before the end: at 112,000 with a duration
                // of 120,000, 122,000 is too far, so it seeks to 115,000.
                if (newPos > activityRef.get().getDurationSeconds()) {
                    newPos = activityRef.get().getDurationSeconds() - 5000;
                }

                activityRef.get().seekTo((int) newPos);

                resetHideTimer();
            }
        });
        stopButton = (ImageButton) findViewById(R.id.stop);
        stopButton.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
        stopButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                else
                    v.setBackgroundColor(activityRef.get().getColor(R.color.transparent));
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Stop does not dismiss the banner itself; it hands exit handling to the
                // activity's confirmExit.
                activityRef.get().confirmExit();
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                // Only user drags seek; the setProgress calls from progressUpdater also fire this
                // listener but are ignored.
                if (fromuser) {
                    // The cast to long before multiplying keeps a long duration times 1000 from
                    // overflowing int: 7,200,000 ms at progress 500 seeks to 3,600,000.
                    long newPos = (long) activityRef.get().getDurationSeconds() * progress / 1000;
                    activityRef.get().seekTo((int) newPos);
                    resetHideTimer();
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Picks the date pattern from the system 12/24-hour setting.
        is24Hour = DateFormat.is24HourFormat(activityRef.get());
        SimpleDateFormat tf;
        if (is24Hour)
        {
            tf = new SimpleDateFormat("EEE, d MMM / HH:mm");
        }
        else
        {
            tf = new SimpleDateFormat("EEE, d MMM / h:mm aaa");
        }

        progressHandler = new Handler();

        // Runs once a second while the dialog is shown, refreshing progress, elapsed and total
        // time, and the play/pause icon.
        progressUpdater = new Runnable()
        {
            @Override
            public void run() {
                long progress;
                long durationSeconds;
                long currentPostion;

                // Both values are turned into whole seconds, so a duration under one second is zero
                // and leaves the bar at the start.
                durationSeconds = activityRef.get().getDurationSeconds() / 1000;
                currentPostion  = activityRef.get().getCurrentPosition() / 1000;

                // For example, a duration of 5,430,000 ms is 5430 s and a position of 1,234,567 ms
                // is 1234 s, giving 1,234,000 / 5430 = 227 per mille.
                progress = 1000 * currentPostion;
                progress = durationSeconds > 0 ? progress / durationSeconds : 0;
                progressBar.setProgress((int) progress);

                // Splits seconds into h:mm:ss and drops hours when they are zero: 1234 s shows as
                // 20:34 and 5430 s as 1:30:30.
                int hours = (int) currentPostion / 3600;
                int remainder = (int) currentPostion - hours * 3600;
                int mins = remainder / 60;
                remainder = remainder - mins * 60;
                int secs = remainder;

                if (hours > 0)
                {
                    TextView _time = findViewById(R.id.time_current);
                    _time.setText(String.format("%d:%02d:%02d", hours, mins, secs));
                }
                else
                {
                    TextView _time = findViewById(R.id.time_current);
                    _time.setText(String.format("%02d:%02d", mins, secs));
                }

                hours = (int) durationSeconds / 3600;
                remainder = (int) durationSeconds - hours * 3600;
                mins = remainder / 60;
                remainder = remainder - mins * 60;
                secs = remainder;

                if (hours > 0)
                {
                    TextView _time = findViewById(R.id.time);
                    _time.setText(String.format("%d:%02d:%02d", hours, mins, secs));
                }
                else
                {
                    TextView _time = findViewById(R.id.time);
                    _time.setText(String.format("%02d:%02d", mins, secs));
                }

                boolean isPlaying = false;
                if (AuthManager.maxLevel == 3)
                {
                    isPlaying = activityRef.get().exoPlayer.isPlaying();
                }
                else if (AuthManager.maxLevel == 1)
                {
                    isPlaying = activityRef.get().mediaPlayer.isPlaying();
                }

                // Keeps the icon in step with playback changes made outside this dialog.
                pauseButton.setImageResource(isPlaying ? R.drawable.ic_media_pause_10s : R.drawable.ic_media_play_10s);

                // Removing before reposting leaves a single pending run, even when a later onShow
                // posts the loop again.
                progressHandler.removeCallbacks(progressUpdater);
                progressHandler.postDelayed(progressUpdater, 1000);
            }
        };

        findViewById(R.id.helpMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first stops the progress loop and the hide timer before the options
                // menu opens.
                dismiss();
                activityRef.get().optionsMenu.show();
            }
        });

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The main layout is drawn at 80% opacity so the video stays visible behind it.
                findViewById(R.id.layoutMain).setAlpha((float) 0.8);

                ImageView posterImageView = (ImageView) findViewById(R.id.poster);
                // Posted so the view is laid out first and loadPoster reads its real width and
                // height.
                posterImageView.post(() -> loadPoster(posterImageView));

                if (story != null)
                {
                    TextView tv = (TextView) findViewById(R.id.story);
                    tv.setText(story);
                }

                boolean hasFocus = false;
                if (AuthManager.maxLevel == 3)
                {
                    hasFocus = activityRef.get().exoPlayer.isPlaying();
                }
                else if (AuthManager.maxLevel == 1)
                {
                    hasFocus = activityRef.get().mediaPlayer.isPlaying();
                }
                pauseButton.setImageResource(hasFocus ? R.drawable.ic_media_pause_10s : R.drawable.ic_media_play_10s);
                // Pause/play takes initial focus so remote-control navigation starts there.
                pauseButton.requestFocus();

                TextView songTitleView = (TextView) findViewById(R.id.songTitleView);
                songTitleView.setText(songTitle);

                TextView storyView = (TextView) findViewById(R.id.story);
                storyView.setText(story);

                // For any path other than the empty string, including null, a temporary poster
                // file is deleted; failures are ignored.
                if (!"".equals(posterPath))
                {
                    {
                        songTitleView = (TextView) findViewById(R.id.songTitleView);
                        songTitleView.setText(songTitle);
                        try {
                            File file = new File("/data/picons/tmp_vodposter.JPG");
                            file.delete();
                        } catch (Exception e) {
                        }

                    }
                }

                long timeMillis = System.currentTimeMillis();
                long timeSeconds = timeMillis / 1000;

                // Starts the once-a-second refresh at once; dismissal removes it.
                progressHandler.post(progressUpdater);

                resetHideTimer();

            }

            // Loads the poster through Glide at the view's measured size, decoded as RGB_565,
            // without the memory cache, animation or transforms, and with a fallback image on
            // error. Paths starting with "xxx" use a separate directory on the same server. Any
            // exception, such as one from a null path, is swallowed and leaves the view unchanged.
            private void loadPoster(ImageView posterImageView)
            {
                int w = posterImageView.getWidth();
                int h = posterImageView.getHeight();

                RequestOptions requestOptions = new RequestOptions()
                        .error(R.drawable.no_image)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(w, h)
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .dontTransform();

                try
                {
                    if (posterPath.startsWith("xxx"))
                    {
                        Glide.with(activityRef.get())
                                .load("http://media-updates.example/VodAPI/vod_adult/files/" + posterPath + "/poster.jpg")
                                .apply(requestOptions)
                                .into((ImageView) VodBannerDialog.this.findViewById(R.id.poster));
                    }
                    else
                    {
                        Glide.with(activityRef.get())
                                .load("http://media-updates.example/VodAPI/files/" + posterPath + "/poster.jpg")
                                .apply(requestOptions)
                                .into((ImageView) VodBannerDialog.this.findViewById(R.id.poster));
                    }
                }
                catch (Exception ignore)
                {}
            }


        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Hiding the story panel here means the next show starts with it closed, so
                // resetHideTimer arms the timer again.
                findViewById(R.id.layoutStory).setVisibility(View.GONE);
                progressHandler.removeCallbacks(progressUpdater);
                hideHandler.removeCallbacks(hideRunnable);
            }
        });
    }

    /**
     * INFO toggles the story panel and is consumed: opening the panel cancels auto-hide, and
     * closing it arms the timer again. Any other key restarts the hide timer and falls through to
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_INFO) {
            if (findViewById(R.id.layoutStory).isShown()) {
                findViewById(R.id.layoutStory).setVisibility(View.GONE);
                resetHideTimer();
            }
            else
            {
                findViewById(R.id.layoutStory).setVisibility(View.VISIBLE);
                hideHandler.removeCallbacks(hideRunnable);
            }
            return true;
        }
        resetHideTimer();
        return super.onKeyDown(keyCode, keyEvent);
    }
}
