/*
 * Binds menu entries, each with an icon resource and a title, to list rows of one layout; getView
 * inflates a new row for every position and fills the icon and title.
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
import com.jaltavan.vodauth.MainActivity;

import java.util.ArrayList;

public class MenuItemAdapter extends ArrayAdapter<app.iptv.model.MenuItem2> {

    ArrayList<app.iptv.model.MenuItem2> items;
    Context context;

    /**
     * The list is stored by reference and also given to ArrayAdapter, so the adapter's count and
     * getView see the same entries.
     */
    public MenuItemAdapter(Context context, ArrayList<app.iptv.model.MenuItem2> items) {
        super(context, R.layout.vod_layout_menu_item_dark, items);
        this.context = context;
        this.items = items;
        MainActivity activity = (MainActivity)context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so no state carries from one row to another.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.vod_layout_menu_item_dark, parent, false);

        ((ImageView)rowView.findViewById(R.id.icon)).setImageResource(items.get(position).getIconRes());
        ((TextView)rowView.findViewById(R.id.menu)).setText(items.get(position).getTitle());

        return rowView;

    }

}
