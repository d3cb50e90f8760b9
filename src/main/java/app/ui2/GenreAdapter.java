/*
 * Builds one list row per Channel: it picks a dark or light row layout from the app-wide theme
 * flag, fills in the name, and shows an icon for the special search, popular and favorite ids and
 * a lock marker for locked entries.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.R;
import model.Channel;

import java.util.ArrayList;

public class GenreAdapter extends ArrayAdapter<Channel> {

    Context context;
    ArrayList<Channel> genres;
    /**
     * Public and reassigned on every getView call, so it points at the name view of the row built
     * most recently.
     */
    public TextView genreNameView;

    public GenreAdapter(Context context, ArrayList<Channel> genres) {
        super(context, R.layout.layout_rows, genres);
        this.context = context;
        this.genres = genres;
    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            boolean night = IptvAuthManager.isDarkTheme();

            View rowView = null;

            // Each call inflates a fresh row from the layout for the current theme; convertView is
            // not reused.
            if (night) {
                rowView = inflater.inflate(R.layout.layout_rows_dark, parent, false);
            } else {
                rowView = inflater.inflate(R.layout.layout_rows, parent, false);
            }


        genreNameView = (TextView) rowView.findViewById(R.id.genreName);
            genreNameView.setText(genres.get(position).getName());
            // "__SEARCH__" gets its icon made visible with whatever image the layout defines,
            // "__POPULAR__" and "__FAVORITE__" get their own drawable, and any other id leaves the
            // icon as the layout sets it.
            if (!genres.get(position).getId().equals("__SEARCH__")) {
            if (genres.get(position).getId().equals("__POPULAR__")) {
                ( (ImageView) rowView.findViewById(R.id.icon)).setImageResource(R.drawable.icon_popular);
                rowView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            } else if (genres.get(position).getId().equals("__FAVORITE__")) {
                ( (ImageView) rowView.findViewById(R.id.icon)).setImageResource(R.drawable.icon_vod_fav_n);
                rowView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            } } else {
                rowView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            }


            // The lock marker is only ever switched on here, so unlocked rows keep the layout's
            // default visibility.
            if (genres.get(position).isLocked()) {
                rowView.findViewById(R.id.ivLock).setVisibility(View.VISIBLE);
            }
            return rowView;
        }
}
