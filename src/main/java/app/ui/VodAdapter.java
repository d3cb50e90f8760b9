/*
 * Fills list rows from VodItems with a poster, title, lock icon and new badge. The item carries no
 * poster address: loadPoster builds one from the item's mid and loads it with Glide once the view
 * has been posted, so its size is known. Each row is inflated fresh.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import app.iptv.model.VodItem;

public class VodAdapter extends ArrayAdapter<VodItem> {
    private final Context context;
    private final ArrayList<VodItem> items;

    public VodAdapter(Context context, ArrayList<VodItem> objects) {
        super(context, R.layout.vod_vod_listitem, objects);
        this.context = context;
        this.items = objects;
    }

    /**
     * The address is a fixed CDN path with the mid as folder name and poster.jpg as file. Memory
     * caching is skipped, so each rebind goes to Glide's disk cache or the network. Any exception
     * inside is caught, and the image view is left as it was.
     */
    private void loadPoster(ImageView ivItem, int position) {
        int imgWidth, imgHeight;
        try {
            imgWidth = ivItem.getWidth();
            imgHeight = ivItem.getHeight();
            String posterFileName = items.get(position).getMid();
            String posterUrl = "http://cdn.example/content/files/" + posterFileName + "/poster.jpg";

            Glide.with(context).load(posterUrl)
                    .skipMemoryCache(true).format(DecodeFormat.PREFER_RGB_565)
                    .apply(new RequestOptions().error(R.drawable.no_image)).override(imgWidth, imgHeight)
                    .dontAnimate().dontTransform().into(ivItem);
        } catch (Exception e) { }
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View out = inflater.inflate(R.layout.vod_vod_listitem, parent, false);
        ImageView ivItem = (ImageView) out.findViewById(R.id.icon);
        // Deferred so width and height are read after layout, not the 0 they have right after
        // inflation.
        ivItem.post(() -> loadPoster(ivItem, position));

        TextView tvGenre = (TextView)out.findViewById(R.id.tvVodTitle);
        tvGenre.setText(items.get(position).getTitle());

        ImageView ivLock = (ImageView) out.findViewById(R.id.ivLock);
        // Both the lock and new indicators are set in both directions, so the result does not
        // depend on the layout's default visibility.
        if(items.get(position).isLocked())
            ivLock.setVisibility(View.VISIBLE);
        else
            ivLock.setVisibility(View.GONE);

        if(items.get(position).isNew()) out.findViewById(R.id.ivNew).setVisibility(View.VISIBLE);
        else out.findViewById(R.id.ivNew).setVisibility(View.GONE);

        return out;
    }

}
