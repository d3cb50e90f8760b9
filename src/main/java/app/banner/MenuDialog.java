/*
 * Pops up a list of function menu entries whose rows depend on a menu type, and reports the choice
 * to a MenuSelectListener as a result code. showForType stores the type before showing. The show
 * listener then rebuilds items for that type and refreshes the adapter, and the click listener
 * uses the same type to translate the clicked row back into a code. A back press and any unmapped
 * row report -1. The activity is held through a WeakReference.
 */
package app.banner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.ui2.MenuAdapter;

import com.jaltavan.iptvauth.PlayActivity;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.widget.MyListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.iptv.MenuEntry;

public class MenuDialog extends Dialog {

	public final static int TYPE_NORMAL = 0;
	public final static int TYPE_RESERVATION = 1;
	public final static int TYPE_RESERVATION_LIST = 2;
	
	
	MyListView menuList;
	public ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();
    ArrayAdapter<MenuEntry> adapter;
    /**
     * Read by both the show listener and the click listener; set it through showForType so the
     * rows and the codes stay in step.
     */
    int menuType = TYPE_NORMAL;
	private WeakReference<PlayActivity> activityRef;
	private MenuSelectListener listener;
	
	public MenuDialog(PlayActivity activity, MenuSelectListener listener) {
        super(activity,R.style.MyDialog );
        this.activityRef = new WeakReference<PlayActivity>(activity);
        this.listener = listener;
	}
	
	
	public void showForType(int type)	{
		this.menuType = type;
		// The type must be stored before super.show(), because the show listener builds the rows
		// from it.
		super.show();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the menu and reports -1, the same code an unmapped row gives.
		dismiss();
		listener.onMenuItemSelected(-1);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.dialog_menufunction);
        menuList = (MyListView)findViewById(R.id.menu);
        // The adapter wraps items itself, so the show listener only has to refill that list and
        // notify.
        adapter = new MenuAdapter(activityRef.get(),items);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int i,long id) {
            	dismiss();
            	// result codes: 0 favourite, 1 sort, 2 setting, 3 reservation
            	int user_response = -1;
        		if (menuType == TYPE_NORMAL)
        		{
        			switch(i)
        			{
        				case 0:
        					user_response = 0;
        					break;
        				case 1:	
        					user_response = 1;
        					break;
        				case 2:
        					user_response = 2;
        					break;
        			}
                }
        		else if (menuType == TYPE_RESERVATION)
        		{
        			switch(i)
        			{
        				case 0:
        					user_response = 0;
        					break;
        				case 1:	
        					user_response = 1;
        					break;
        				case 2:
        					// Rows here are favourite, sort, reservation and setting, so row 2
        					// maps to code 3 and row 3 to code 2. This ties each code to its
        					// action rather than to its row.
        					user_response = 3;
        					break;
        				case 3:
        					user_response = 2;
        					break;
        			}
                }
        		else if (menuType == TYPE_RESERVATION_LIST)
        		{
        			// The single setting row gives code 2; any other position keeps -1.
        			if( i==0)
        				user_response = 2;
        		}
        		listener.onMenuItemSelected(user_response);
            }
        });
        
        setOnShowListener(new OnShowListener() {
			public void onShow(DialogInterface dialog) {
				// Cleared on each show so rows from a previous type don't remain.
				items.clear();
        		if (menuType == TYPE_NORMAL)
				{
        			items.add(new MenuEntry(R.drawable.icon_fav_n,activityRef.get().getString(R.string.favorite)));	
        			items.add(new MenuEntry(R.drawable.icon_az_white,activityRef.get().getString(R.string.sort)));	
        			items.add(new MenuEntry(R.drawable.icon_setting,activityRef.get().getString(R.string.setting)));	
        			menuList.setSelectedPos(0);
				}
        		else if (menuType == TYPE_RESERVATION)
        		{
        			items.add(new MenuEntry(R.drawable.icon_fav_n,activityRef.get().getString(R.string.favorite)));	
        			items.add(new MenuEntry(R.drawable.icon_az_white,activityRef.get().getString(R.string.sort)));	
        			items.add(new MenuEntry(R.drawable.icon_play_white,activityRef.get().getString(R.string.reservation)));
        			items.add(new MenuEntry(R.drawable.icon_setting,activityRef.get().getString(R.string.setting)));	
        			menuList.setSelectedPos(0);
        		}
        		else if (menuType == TYPE_RESERVATION_LIST)
        		{
        			items.add(new MenuEntry(R.drawable.icon_setting,activityRef.get().getString(R.string.setting)));	
        			menuList.setSelectedPos(0);
        		}
        		adapter.notifyDataSetChanged();
        		
        		menuList.requestFocus();
			}
		});
		this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	public interface MenuSelectListener
	{
		public void onMenuItemSelected(int menuItem);
	}
	
}
