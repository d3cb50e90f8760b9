/*
 * Binds a list of ItemHolder entries to popup-list rows. Each row inflates the
 * vod_layout_listpopupwindow_item layout, then fills its text1 view with the entry's title and its
 * icon view with the entry's icon resource.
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

import java.util.ArrayList;

public class PopupItemAdapter extends ArrayAdapter<app.iptv.model.ItemHolder> {
    Context context;

    /**
     * getView reads entries from this list by position; it is the same list handed to the
     * superclass constructor.
     */
    ArrayList<app.iptv.model.ItemHolder> items;

    public PopupItemAdapter(Context context, ArrayList<app.iptv.model.ItemHolder> itemList) {
        super(context, R.layout.vod_layout_listpopupwindow_item, itemList);
        this.context = context;
        this.items = itemList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on every call and the passed-in view is replaced, so each row is
        // rebuilt from the layout.
        view = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vod_layout_listpopupwindow_item, parent, false);
        ((TextView)view.findViewById(R.id.text1)).setText(this.items.get(position).getTitle());
        ((ImageView)view.findViewById(R.id.icon)).setImageResource(this.items.get(position).getIconResId());
        return view;
    }
}
