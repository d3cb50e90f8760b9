/*
 * Lists DownloadItem titles in vod_letter_item rows for a MainActivity, which it keeps only
 * through a weak reference.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.iptv.model.DownloadItem;

public class LetterAdapter extends ArrayAdapter<DownloadItem> {
    /**
     * Weak, so the adapter does not keep the activity alive; getView reads it to get the layout
     * inflater.
     */
    private WeakReference<MainActivity> activityRef;
    ArrayList<DownloadItem> letters;
    public LetterAdapter(MainActivity activity, ArrayList<DownloadItem> letters) {
        super(activity,R.layout.vod_letter_item,letters);
        activityRef =new WeakReference<>(activity);
        this.letters=letters;
    }
    /**
     * Builds a new row on every call and fills its tvTitle view with the item's title.
     */
    public View getView(int position,View convertView,ViewGroup parent){
        LayoutInflater inflater=(LayoutInflater)activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View result=inflater.inflate(R.layout.vod_letter_item,parent,false);
        DownloadItem letter=letters.get(position);
        TextView tvTitile=result.findViewById(R.id.tvTitle);
        tvTitile.setText(letter.getTitle());
        return result;
    }
}
