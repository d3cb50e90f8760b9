/*
 * Feeds a media player from a local file that is still being filled by the PlayActivity's
 * localDownloader. readAt serves a request straight from the file when both ends of the range are
 * cached. Otherwise it asks the downloader to seek there, shows the header progress bar, and polls
 * every 200 ms until the range arrives or cancelWait ends the wait.
 */
package app.ui;

import android.content.Context;
import android.media.MediaDataSource;
import android.view.View;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.PlayActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

public class FileMediaDataSource extends MediaDataSource {
    Context context;
    PlayActivity activity;
    /**
     * Cleared by cancelWait, possibly from another thread while readAt is polling, hence volatile;
     * once it is false, the wait loop ends and readAt reads whatever the file holds.
     */
    volatile boolean loading=true;
    /**
     * Set on the UI thread when the progress bar is shown, so the next fully cached read hides the
     * bar again.
     */
    boolean showProgress=false;
    String path;
    private long length;
    /**
     * context must be a PlayActivity, since it is cast here; size is reported unchanged by
     * getSize.
     */
    public FileMediaDataSource(Context context,String path,long size) {
        this.context = context;
        activity=(PlayActivity) context;
        this.length=size;
        this.path=path;
    }

    @Override
    public void close() {
    }

    @Override
    public long getSize() {
        return length;
    }

    public void cancelWait(){
        loading=false;
    }

    /** Copies the cached range into bytes; returns the number of bytes read, or -1 at the end of the file. */
    private int readCached(long position, byte[] bytes, int offset, int size) throws IOException {
        byte[] tmpBuffer = new byte[size];
        int read;
        // Opens the file afresh on each call and skips to position, so reads share no stream
        // state.
        try (FileInputStream in = new FileInputStream(path)) {
            in.skip(position);
            read = in.read(tmpBuffer,0,size);
        }
        if (read > 0) {
            System.arraycopy(tmpBuffer, 0, bytes, offset, read);
        }
        return read;
    }

    @Override
    public int readAt(long position, byte[] bytes, int offset, int size) throws IOException {
        {
            if (activity.localDownloader.isChunkCached(position) && activity.localDownloader.isChunkCached(position + size)) {//if the range of data is ready just read
                int read = readCached(position, bytes, offset, size);
                if(showProgress) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                        }
                    });
                }
                return read;

            }else {
                // Asks the downloader to fetch from position before waiting on the range.
                activity.localDownloader.seek(position);
                    if (!activity.localDownloader.isBufferDone()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                                showProgress = true;
                            }
                        });
                    }
            }

            while(loading && !(activity.localDownloader.isChunkCached(position) && activity.localDownloader.isChunkCached(position+size))) { //wait until the range is arrived
                try{
                    Thread.sleep(200);
                }catch (InterruptedException e){
                    // Restores the interrupt flag before turning the interruption into an I/O
                    // error for the player.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            return readCached(position, bytes, offset, size);
        }
    }
}
