/*
 * Binds GroupItem entries to sort-option rows. The row whose position matches the activity's
 * current screen gets its selected icon and the sort_selected_text colour; every other row gets
 * its normal icon and white text. The current row's index comes from asking the MainActivity to
 * map currentScreen through filterModeToIndex.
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

public class SortAdapter extends ArrayAdapter<app.iptv.model.GroupItem> {
    MainActivity activity;
    private final Context context;

    private final ArrayList<app.iptv.model.GroupItem> items;

    public SortAdapter(Context context, ArrayList<app.iptv.model.GroupItem> itemList)
    {
        super(context, R.layout.vod_sort_item, itemList);
        this.context = context;
        this.items = itemList;
        // The context must be a MainActivity or this cast throws.
        this.activity = ((MainActivity)context);
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        view = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vod_sort_item, parent, false);
        TextView textView = (TextView)view.findViewById(R.id.item_title);
        ImageView imageView = (ImageView)view.findViewById(R.id.item_icon);
        // The index is recomputed from activity.currentScreen each time a row is bound, so
        // rebinding the rows after the screen changes moves the highlight.
        if (position == activity.filterModeToIndex(activity.currentScreen)) {
            imageView.setBackgroundResource(this.items.get(position).getSelectedIconRes());
            textView.setTextColor(activity.getColor(R.color.sort_selected_text));
        } else {
            imageView.setBackgroundResource(this.items.get(position).getIconRes());
            textView.setTextColor(activity.getColor(R.color.white));
        }
        textView.setText(this.items.get(position).getTitle());
        return view;
    }
}
