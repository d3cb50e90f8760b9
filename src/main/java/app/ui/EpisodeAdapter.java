/*
 * Builds one row per episode with its name, a lock icon when isPg is true and a new badge when
 * isNew is true. Rows are inflated fresh on every call, so any visibility not set here keeps the
 * layout's default.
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

import app.iptv.model.Episode;

public class EpisodeAdapter extends ArrayAdapter<Episode> {

    // declaring our ArrayList of items
    Context context;
    ArrayList<Episode> episodes;

    /**
     * nameView and lockView are overwritten on each getView and end up referring to the most
     * recently built row.
     */
    public TextView nameView;
    ImageView lockView;

    /* constructor */
    public EpisodeAdapter(Context context, ArrayList<Episode> objects) {
        super(context, R.layout.layout_rows_episode, objects);
        this.context = context;
        this.episodes = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View out = inflater.inflate(R.layout.layout_rows_episode, parent, false);
        nameView = out.findViewById(R.id.genreName);
        lockView = out.findViewById(R.id.ivLock);
        // A position past the list end returns the row unfilled.
        if (position < episodes.size()){
            nameView.setText(episodes.get(position).getName());
            if (episodes.get(position).isPg()) lockView.setVisibility(View.VISIBLE);
            else lockView.setVisibility(View.GONE);
            if (episodes.get(position).isNew()) out.findViewById(R.id.tvNew).setVisibility(View.VISIBLE);
            else out.findViewById(R.id.tvNew).setVisibility(View.GONE);
            // An entry whose mid is __SEARCH__ also shows the icon view. getMid must return
            // non-null here, or equals throws.
            if(episodes.get(position).getMid().equals("__SEARCH__")) {
                out.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            }
        }

        return out;
    }
}
