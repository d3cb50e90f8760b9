/*
 * Adapts link items to list rows that show a title, an optional thumbnail and a QR code of the
 * link, and it stores the link as the title view's tag. getView inflates a new row for every
 * position. The activity is held only through a WeakReference and is read for the inflater,
 * resources and Glide. Thumbnails load only in landscape on API levels above N, while the QR code
 * is always attempted at 80 dp.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.zxing.BarcodeFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LinkTreeAdapter extends ArrayAdapter<app.iptv.model.LinkItem> {

    /**
     * Weak so the adapter does not keep the activity alive. getView calls get() directly, so it
     * may only run while the activity exists.
     */
    private WeakReference<MainActivity> activityRef;
    /**
     * The same list is handed to ArrayAdapter, so the adapter's count and getView read one list.
     */
    ArrayList<app.iptv.model.LinkItem> items;

    public LinkTreeAdapter( MainActivity activity, ArrayList<app.iptv.model.LinkItem> items) {
        super(activity, R.layout.dialog_linktree_item, items);
        this.activityRef = new WeakReference<>(activity);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.dialog_linktree_item, parent, false);

        app.iptv.model.LinkItem item = items.get(position);
        ((TextView) rowView.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView)rowView.findViewById(R.id.title)).setTag(item.getLink());

        Resources resources = activityRef.get().getResources();
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Glide runs only in landscape, above API level N, with a non-empty thumbnail URL.
            // dontTransform keeps Glide from scaling or cropping the image to the view.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {

                if (!item.getThumbnailUrl().equals("")) {

                    RequestOptions requestOptions = new RequestOptions().dontTransform();
                    Glide.with(activityRef.get()).load(item.getThumbnailUrl()).apply(requestOptions).into((ImageView) rowView.findViewById(R.id.thumb));

                }
            }
        }

        // The thumb container is made visible even when no image was requested; clipping lets the
        // thumbnail follow the outline of its background.
        rowView.findViewById(R.id.thumb).setClipToOutline(true);
        rowView.findViewById(R.id.layoutThumb).setVisibility(View.VISIBLE);
        Bitmap bitmap = null;


        try {

            // Converts 80 dp to pixels for the screen density, e.g. 240 px at density 3.0. The
            // cast truncates any fraction.
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, resources.getDisplayMetrics());
            // A null link makes createQrCode return null, and any exception is swallowed below. In
            // both cases the qr view keeps its layout default.
            bitmap = CryptoUtils.createQrCode(item.getLink(), BarcodeFormat.QR_CODE, (int)pixels, (int)pixels );

            if( bitmap != null ) {
                ((ImageView) rowView.findViewById(R.id.qr)).setImageBitmap(bitmap);
            }
        }
        catch( Exception e )
        {

        }

        return rowView;
    }

}
