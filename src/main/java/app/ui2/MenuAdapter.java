/*
 * Fills a menu list with one dark-themed row per entry, setting the row's icon from getIconRes()
 * and its text from getLabel(). A new row is inflated on every call and convertView is not reused.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltavan.iptvauth.PlayActivity;
import com.jaltavan.iptvauth.R;

import java.util.ArrayList;

import app.iptv.MenuEntry;

public class MenuAdapter extends ArrayAdapter<MenuEntry> {
    public MenuAdapter(Context context, ArrayList<MenuEntry> objects) {
        super(context, R.layout.layout_menu_item_dark, objects);
        this.context = context;
        this.items = objects;
        // The cast throws ClassCastException if the context is not a PlayActivity.
        PlayActivity activity = (PlayActivity)context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //get the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layout_menu_item_dark, parent, false);

        ((ImageView) rowView.findViewById(R.id.icon)).setImageResource(items.get(position).getIconRes());
        {
            String m = items.get(position).getLabel();
            ((TextView) rowView.findViewById(R.id.menu)).setText(m);
        }
        return rowView;
    }
    Context context;
    ArrayList<MenuEntry> items;
}
