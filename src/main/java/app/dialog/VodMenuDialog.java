/*
 * Shows a popup menu with favorites, search and setting entries and passes the clicked entry's
 * position to a listener as an integer. Back reports -1 instead. Callers open it with
 * showWithMode, which stores the mode before show(). On first show this runs onCreate, and on
 * every show the show listener rebuilds the shared items list. Clicks and back both dismiss the
 * dialog before the listener is called.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.ui.MenuItemAdapter;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.MainActivity;
import com.jaltavan.vodauth.widget.MyListView;
import app.iptv.model.MenuItem2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VodMenuDialog extends Dialog {

    /**
     * Held weakly so the dialog does not keep the activity reachable; get() supplies the context
     * for the adapter and the menu strings.
     */
    private WeakReference<MainActivity> activityRef;
    private MenuActionListener listener;
    MyListView menuList;
    ArrayAdapter<MenuItem2> adapter;
    /**
     * The adapter wraps this same list, so the refill in onShow reaches the screen only after
     * notifyDataSetChanged.
     */
    public ArrayList<MenuItem2> items = new ArrayList<>();
    /**
     * Picks the entry set and the click mapping; only 0 and 1 fill the list, and any other value
     * leaves it empty and makes clicks report -1.
     */
    int mode = 0;

    public VodMenuDialog(MainActivity activity, MenuActionListener listener) {
        super(activity, R.style.MyDialog);
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    public void showWithMode(int mode) {
        // Must be set before show(), because the show listener reads it. For example,
        // showWithMode(1) fills the same three entries as mode 0.
        this.mode = mode;
        super.show();
    }

    @Override
    public void onBackPressed() {
        // Dismisses first, then reports -1, the cancel value the listener interface documents.
        dismiss();
        listener.onResult(-1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_menufunction);

        menuList = findViewById(R.id.menu);
        // Built on the shared items list, which is still empty here; entries arrive when the
        // dialog is shown.
        adapter = new MenuItemAdapter(activityRef.get(), items);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                dismiss();
                // Position maps to the action index; anything else reports -1
                int result = -1;
                if(mode == 0) {
                    switch(i) {
                        case 0:
                            result = 0;
                            break;
                        case 1:
                            result = 1;
                            break;
                        case 2:
                            result = 2;
                            break;
                        case 3:
                            result = -1;
                            break;
                    }
                } else if(mode == 1) {
                    switch(i) {
                        case 0:
                            result = 0;
                            break;
                        case 1:
                            result = 1;
                            break;
                        case 2:
                            result = 2;
                            break;
                        case 3:
                            result = -1;
                            break;
                    }
                }
                listener.onResult(result);
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Clearing first keeps repeated shows from stacking entries; a second show would
                // otherwise list six rows.
                items.clear();
                if(mode == 0) {
                    items.add(new MenuItem2(R.drawable.icon_vod_fav_n, activityRef.get().getString(R.string.favorites)));
                    items.add(new MenuItem2(R.drawable.icon_search_n, activityRef.get().getString(R.string.search)));
                    items.add(new MenuItem2(R.drawable.icon_vod_setting_n, activityRef.get().getString(R.string.setting)));
                    // Resets the highlight to the first entry on each show.
                    menuList.setSelectedPos(0);
                } else if(mode == 1) {
                    items.add(new MenuItem2(R.drawable.icon_vod_fav_n, activityRef.get().getString(R.string.favorites)));
                    items.add(new MenuItem2(R.drawable.icon_search_n, activityRef.get().getString(R.string.search)));
                    items.add(new MenuItem2(R.drawable.icon_vod_setting_n, activityRef.get().getString(R.string.setting)));
                    menuList.setSelectedPos(0);
                }
                adapter.notifyDataSetChanged();
                // Gives the list focus so key navigation starts inside the menu.
                menuList.requestFocus();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public interface MenuActionListener {
        // Receives the chosen action index, or -1 when cancelled
        void onResult(int action);
    }
}
