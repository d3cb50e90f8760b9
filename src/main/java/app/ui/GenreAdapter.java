/*
 * Lists season items by name, except that a season number of 0 is shown with the localized all
 * string. nameView is public and reassigned on each getView, so it refers to the latest row built.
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

import app.iptv.model.SeasonItem;

public class GenreAdapter extends ArrayAdapter<SeasonItem> {

    // declaring our ArrayList of items
    Context context;
    ArrayList<SeasonItem> genres;

    public GenreAdapter(Context context, ArrayList<SeasonItem> objects) {
        super(context, R.layout.layout_rows, objects);
        this.context = context;
        this.genres = objects;

    }

    public TextView nameView;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every row is inflated from layout_rows_episode, the layout whose genreName view is
        // filled below.
        View out = inflater.inflate(R.layout.layout_rows_episode, parent, false);
        nameView = out.findViewById(R.id.genreName);
        // A position past the list end yields an empty row.
        if (position < genres.size()){
            // season 0 stands for all entries
            if(genres.get(position).getSeason() == 0)
                nameView.setText(context.getString(R.string.all));
            else
                nameView.setText(genres.get(position).getName());
        }
        return out;
    }
}
