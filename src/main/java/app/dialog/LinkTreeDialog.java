/*
 * Shows the saved link entries in a list and opens the tapped entry's link with an ACTION_VIEW
 * intent. Each time the dialog is shown, onShow posts loadRunnable to the handler. The runnable
 * reads every row of the linktree table from the activity's appConfig.linkReadDb into the shared
 * items list and tells the adapter to redraw. Dismissing the dialog cancels any pending load and
 * empties the list, so each showing reloads from the database.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.MainActivity;
import com.jaltavan.vodauth.widget.MyListView;
import app.ui.LinkTreeAdapter;
import app.iptv.model.LinkItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LinkTreeDialog extends Dialog {
    /**
     * Every use calls get() without a null check. Inside the load, a cleared reference throws into
     * the catch, and the list is published empty.
     */
    private WeakReference<MainActivity> activityRef;
    MyListView listView;
    ArrayList<LinkItem> items;
    LinkTreeAdapter adapter;

    public LinkTreeDialog(MainActivity activity, LinkTreeArgs args) {
        super(activity, R.style.MyDialog);
        activityRef = new WeakReference<>(activity);
    }

    public interface LinkTreeArgs {
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the dialog, so
     * loadRunnable runs on that thread.
     */
    Handler handler = new Handler();
    // Reads the link entries from the local database and refreshes the list
    Runnable loadRunnable = new Runnable() {

        // Scratch buffer that belongs to the runnable and is reused across runs. It is cleared
        // before the query and again after its rows are copied into items.
        ArrayList<LinkItem> links = new ArrayList<>();
        public void run() {
            findViewById(R.id.loading).setVisibility(View.GONE);
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
            Cursor c = null;
            try {
                links.clear();
                // Reads the title, thumbnail and url columns of each row, in the order the query
                // returns them, and builds one LinkItem per row.
                c = activityRef.get().appConfig.linkReadDb.rawQuery("select * from linktree", null);
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    String title = c.getString(c.getColumnIndex("title"));
                    String imgurl = c.getString(c.getColumnIndex("thumbnail"));
                    String link = c.getString(c.getColumnIndex("url"));
                    links.add(new LinkItem(title, imgurl, link));
                    c.moveToNext();
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) {
                    c.close();
                }
                // Runs even after an exception, so whatever rows were read are still shown. For
                // example, if reading the third row fails, the list shows the first two.
                items.clear();
                items.addAll(links);
                adapter.notifyDataSetChanged();
                // The first row is selected only when there is one; an empty list is left without
                // a selection.
                if (items.size() > 0) {
                    listView.setSelectedPos(0);
                    listView.setSelection(0);
                }
            }
            links.clear();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_linktree);

        listView = findViewById(R.id.listView);

        items = new ArrayList<>();
        adapter = new LinkTreeAdapter(activityRef.get(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int i, long l) {
                // The row's title view holds a String tag that is parsed as the URI to open. Rows
                // without a tag, and failures starting the intent, do nothing.
                String link = (String) v.findViewById(R.id.title).getTag();
                if (link != null) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        activityRef.get().startActivity(browserIntent);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        setOnShowListener(new OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                // Removing before posting keeps at most one load queued, even if the dialog is
                // shown again quickly.
                handler.removeCallbacks(loadRunnable);
                handler.post(loadRunnable);
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                // Cancels a load that has not run yet and empties the adapter, so the next showing
                // does not briefly display stale rows.
                handler.removeCallbacks(loadRunnable);
                items.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }
}
