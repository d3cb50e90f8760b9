/*
 * Binds SeasonItem entries to rows of the vod_season_listitem layout, showing "All" for an item
 * whose id is 0 and the item's name otherwise.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;

import java.util.ArrayList;

public class SeasonAdapter extends ArrayAdapter<app.iptv.model.SeasonItem> {
    Context context;

    ArrayList<app.iptv.model.SeasonItem> items;

    /**
     * Holds the text view of the most recently built row; every getView call overwrites it.
     */
    public TextView genreView;

    public SeasonAdapter(Context context, ArrayList<app.iptv.model.SeasonItem> itemList) {
        super(context, R.layout.vod_season_listitem, itemList);
        this.context = context;
        this.items = itemList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        view = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vod_season_listitem, parent, false);

        this.genreView = (TextView)view.findViewById(R.id.genreName);

        // A position past the end of items gets the inflated row with its text left unset.
        if (position < this.items.size())
        {
            // Example: an item with id 0 displays "All" regardless of its name.
            if (this.items.get(position).getId() == 0) {
                genreView.setText("All");
            }
            else
            {
                genreView.setText(this.items.get(position).getName());
            }
        }
        return view;
    }
}
