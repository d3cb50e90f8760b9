/*
 * Shows CacheEntry genres in vod_genre_item rows, each with the entry's name and a new marker made
 * visible for entries flagged as new.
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

import app.iptv.model.CacheEntry;

public class GenreAdapter2  extends ArrayAdapter<CacheEntry> {
    Context context;
    /**
     * Points at the name view of the row most recently built by getView.
     */
    public TextView genreText;
    ArrayList<CacheEntry> genres;
    public GenreAdapter2(Context context,ArrayList<CacheEntry> genres) {
        super(context,R.layout.vod_genre_item,genres);
        this.context=context;
        this.genres=genres;
    }
    /**
     * Inflates a fresh row on every call; this code only ever sets the marker visible, so the
     * layout's initial state hides it.
     */
    public View getView(int position,View convertView,ViewGroup parent){
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View result=inflater.inflate(R.layout.vod_genre_item,parent,false);
        genreText=result.findViewById(R.id.genreName);
        genreText.setText(genres.get(position).getName());
        if(genres.get(position).isNew()) {result.findViewById(R.id.ivNew).setVisibility(View.VISIBLE);};
        return result;
    }
}
