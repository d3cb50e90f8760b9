/*
 * Renders one row per download: poster, title, genre, and a size-or-progress cell chosen from the
 * item's expired flag and status code. Progress compares the length of the file at the item's path
 * with the recorded total size, so every getView reads the file system again. setStatus only
 * changes the item in the shared list; a row shows the new state when the list view next asks for
 * it. The activity is held weakly and used for the inflater, Glide and string lookups.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.iptv.model.BannerItem;

public class DownloadAdapter extends ArrayAdapter<BannerItem> {
    // download status values
    private static final int STATUS_NO_SPACE = -2;
    /**
     * A status not listed here, such as 0, falls through to the indeterminate "0 %" branch of
     * getView.
     */
    private static final int STATUS_FAILED = -1;
    private static final int STATUS_STARTED = 1;
    private static final int STATUS_SUCCESSFUL = 2;

    private WeakReference<MainActivity> activityRef;
    ArrayList<BannerItem> downloads;

    /* constructor */
    public DownloadAdapter(MainActivity activity, ArrayList<BannerItem> downloads) {
        super(activity, R.layout.vod_layout_download_item, downloads);
        activityRef = new  WeakReference<MainActivity>(activity);
        this.downloads = downloads;
    }

    /**
     * Passes the ImageView's current size to override, so Glide decodes the poster at that size in
     * RGB_565 without transform or animation. no_image is shown if loading fails.
     */
    private void loadPoster(ImageView ivLogo, int position) {
        int imgWidth, imgHeight;
        imgWidth = ivLogo.getWidth();
        imgHeight = ivLogo.getHeight();

        RequestOptions requestOptions = new RequestOptions()
                .error(R.drawable.no_image)
                .dontTransform()
                .dontAnimate();

        RequestBuilder requestBuilder = Glide.with(activityRef.get()).load(downloads.get(position).getPoster()).format(DecodeFormat.PREFER_RGB_565);
        ((RequestBuilder) requestBuilder.apply(requestOptions).override(imgWidth, imgHeight)).into(ivLogo);
    }

    /**
     * Changes only the model; the caller must trigger a redraw for the row to reflect it.
     */
    public void setStatus(int position, int status) {
        downloads.get(position).setStatus(status);
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View out = inflater.inflate(R.layout.vod_layout_download_item, parent, false);
        ImageView ivLogo = (ImageView)out.findViewById(R.id.ivLogo);

        // Posted instead of called directly so the size is read later on the UI thread, after
        // layout, rather than the 0 a freshly inflated view reports.
        ivLogo.post(() -> loadPoster(ivLogo, position));
        ivLogo.setClipToOutline(true);
        ivLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        TextView tvTitle =  (TextView)out.findViewById(R.id.title);
        tvTitle.setText(downloads.get(position).getTitle());
        // Width 0 with weights 0.2 and 0.4 lets the parent LinearLayout split spare space between
        // title and genre in a 1:2 ratio.
        LinearLayout.LayoutParams ctl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2F);
        tvTitle.setLayoutParams(ctl);

        LinearLayout.LayoutParams gtl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4F);
        TextView tvGenre = (TextView)out.findViewById(R.id.genre);
        tvGenre.setText(downloads.get(position).getGenre());
        tvGenre.setLayoutParams(gtl);
        tvGenre.setVisibility(View.VISIBLE);

        File f = new File(downloads.get(position).getPath());

        String sizeText = "";
        TextView size = (TextView) out.findViewById(R.id.size);
        // Whole megabytes, truncated: a 5,767,168-byte file (5.5 MB) shows as 5MB. A missing file
        // has length 0.
        long mbSize = f.length()/(1024*1024);
        ProgressBar pb = out.findViewById(R.id.status);

        // An expired item shows its size and the expired icon whatever its status, so expiry takes
        // precedence over every status branch below.
        if(downloads.get(position).isExpired()) {
            sizeText = mbSize + "MB";
            out.findViewById(R.id.ivDownloadExpired).setVisibility(View.VISIBLE);
            out.findViewById(R.id.ivDownloadCompleted).setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
        } else {
            out.findViewById(R.id.ivDownloadExpired).setVisibility(View.GONE);
            if (downloads.get(position).getStatus() == STATUS_SUCCESSFUL) {
                sizeText = mbSize + "MB";
                pb.setVisibility(View.GONE);
                out.findViewById(R.id.ivDownloadCompleted).setVisibility(View.VISIBLE);
            } else if (downloads.get(position).getStatus() == STATUS_STARTED) {
                float fVal = 0F, dSize = 0F, libSize = 0F;
                dSize = (float)f.length();
                libSize = (float)downloads.get(position).getTotalSize();
                // Percent of the total already on disk: 52,428,800 of 209,715,200 bytes gives 25.0
                // %.
                fVal = (dSize * 100F) / libSize;
                sizeText = String.format("%.1f", fVal) + " %";

                pb.setIndeterminate(false);
                // Max and progress are both in KiB so byte counts beyond the int range still fit:
                // a 3 GiB total, 3,221,225,472 bytes, becomes 3,145,728.
                pb.setMax((int)(downloads.get(position).getTotalSize()/1024));
                pb.setProgress((int) (f.length()/1024));
                pb.setVisibility(View.VISIBLE);
                out.findViewById(R.id.ivDownloadCompleted).setVisibility(View.GONE);
            } else if (downloads.get(position).getStatus() == STATUS_FAILED) {
                // On failure the bar keeps its space but is hidden (INVISIBLE), and a text message
                // takes the size cell.
                sizeText = activityRef.get().getString(R.string.download_failed);
                pb.setIndeterminate(true);
                pb.setVisibility(View.INVISIBLE);
                out.findViewById(R.id.ivDownloadCompleted).setVisibility(View.GONE);
            } else if (downloads.get(position).getStatus() != STATUS_NO_SPACE) {
                sizeText = "0 %";
                pb.setIndeterminate(true);
                pb.setVisibility(View.VISIBLE);
                out.findViewById(R.id.ivDownloadCompleted).setVisibility(View.GONE);
            } else {
                sizeText = activityRef.get().getString(R.string.download_need_more_space);
                pb.setIndeterminate(true);
                pb.setVisibility(View.INVISIBLE);
                out.findViewById(R.id.ivDownloadCompleted).setVisibility(View.GONE);
            }
        }

        size.setText(sizeText);

        return out;

    }

}
