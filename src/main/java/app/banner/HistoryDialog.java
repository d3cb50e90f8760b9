/*
 * Shows recently watched channels as a list and lets the user switch to one or remove one. show()
 * rebuilds items from activity.history each time. It keeps only entries whose mid matches a row in
 * the iptvlist table for the current lang category, and only then calls the base show. onCreate
 * wires the list to an adapter over that same items list, so the adapter picks up the refilled
 * data when onShow calls notifyDataSetChanged. A click plays the channel through the PlayActivity,
 * behind a PinDialog when the entry reports enabled. A long click removes an entry from both the
 * history store and items after confirmation.
 */
package app.banner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import app.ui2.ChannelListAdapter;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.vodauth.PinDialog;
import com.jaltavan.iptvauth.PlayActivity;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.widget.MyListView;

import java.util.ArrayList;

import app.iptv.ChannelEntry;

public class HistoryDialog extends Dialog {

	final String tag = HistoryDialog.class.getSimpleName();
    /**
     * Filled by show() and shared by reference with the adapter, so list positions map directly to
     * indexes here.
     */
    public ArrayList<ChannelEntry> items = new ArrayList<ChannelEntry>();
    MyListView historyList;
	ChannelListAdapter adapter;
	Context context;
	PlayActivity activity;
	
	public HistoryDialog(Context context) {
        super(context,R.style.MyDialog);
        this.context = context;
        // The cast throws ClassCastException unless the dialog is built with a PlayActivity
        // context, and the handlers below rely on activity.
        this.activity = (PlayActivity)context;
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.dialog_history);
		// Turns a transparency percent into an alpha byte in the top 8 bits. The default 60 gives
		// 60*255/100 = 153, and 153<<24 = 0x99000000. Multiplication and division bind tighter
		// than the shift.
		int alpha = IptvAuthManager.appPrefs.getInt("chlist_trans", 60) * 255 / 100 << 24;
        // Takes the RGB of the dialog background colour with its alpha cleared in the dark theme,
        // or white otherwise, so OR-ing with alpha gives one ARGB colour.
        int baseColor = IptvAuthManager.isDarkTheme() ? (activity.getColor(R.color.dialog_background) & 0x00ffffff) : 0x00ffffff;
        View historyView = findViewById(R.id.layoutHistory);
        historyView.setBackgroundColor(alpha | baseColor);
        historyList = (MyListView)findViewById(R.id.historyList);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, final int position,long id) {
            	final ChannelEntry entry =(ChannelEntry)(historyList.getItemAtPosition(position));
            	historyList.setSelectedPos(position);
                // Tapping the channel that is already playing just closes the dialog; the id is
                // compared as the decimal string of the entry number.
                if (activity.currentChannelId.equals(""+entry.getNumber()))
                {
                	dismiss();
                }
                else if ( entry.isEnabled() )
                {
        			// Playback waits for a correct PIN; a wrong PIN leaves the current channel
        			// playing and this dialog open.
        			new PinDialog(activity).setListener(new PinDialog.PinListener() {
        				
        				@Override
        				public void onPinFailed(int count) {
        					// nothing to do on a wrong PIN
        				}
        				
        				@Override
        				public void onPinSuccess() {
        					// Playback is stopped before the new URL starts. currentChannelId is
        					// updated last, so a later tap on this entry takes the dismiss branch.
        					activity.iptvManager.setSelectedGenre(entry.getId());
 	     		       		activity.stopPlayback();
 	     		       		activity.playChannel(entry.resolveUrl(), entry.getName(), entry.getLogoUrl());
 	     		       		activity.currentChannelId = "" + entry.getNumber();
        				}
        			}).show();
                }
                else
                {
 		     	   activity.iptvManager.setSelectedGenre(entry.getId());
					activity.stopPlayback();
  		           	activity.playChannel(entry.resolveUrl(), entry.getName(), entry.getLogoUrl());
  		            activity.currentChannelId = "" + entry.getNumber();
                }
            }
        });
        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View viewClicked, final int position,long id) {
            	// Positions outside items are ignored, so get and remove below always receive a
            	// valid index.
            	if( position < items.size()) {
            		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            		dlgAlert.setMessage(activity.getString(R.string.remove_from_list));
            		dlgAlert.setPositiveButton(activity.getString(R.string.yes),
            		new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			// History is removed by channel name. Then items is trimmed at the
            			// position captured at long-press time, and the adapter is told to redraw.
            			activity.history.remove(items.get(position).getName());
            			items.remove(position);
            			adapter.notifyDataSetChanged();
            			}
            		});
            		dlgAlert.setNegativeButton(activity.getString(R.string.no),
            		new DialogInterface.OnClickListener(){
            		public void onClick(DialogInterface dialog, int which){
            		}
            		});
            		AlertDialog alert = dlgAlert.create();
            		alert.show();
            		// The buttons and the message view exist only after show(), so all styling
            		// comes after it; getButton returns null before then.
            		alert.getWindow().setDimAmount(0);
            		alert.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
            		TextView message = (TextView) alert.findViewById(android.R.id.message);
            		message.setTextColor(activity.getColor(R.color.default_text_dark));
            		
            		Button button;
            		button =alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setTextColor(activity.getColor(R.color.default_text_dark));
                    
            		button =alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            		button.setTextColor(activity.getColor(R.color.default_text_dark));
            		
            		
            		button =alert.getButton(AlertDialog.BUTTON_POSITIVE);
            		button.setBackgroundResource(R.drawable.button_border);
            		button.setAllCaps(false);
                    button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            ((Button) view).setTextColor(hasFocus ? activity.getColor(R.color.textcolor_focus) : activity.getColor(R.color.white));
                            view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
                        }
                    });
            		button =alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            		button.setBackgroundResource(R.drawable.button_border);
            		button.setAllCaps(false);
            		button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            ((Button) view).setTextColor(hasFocus ? activity.getColor(R.color.textcolor_focus) : activity.getColor(R.color.white));
                            view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
                        }
                    });
            		// Focus starts on the negative button, so a stray confirm press keeps the
            		// entry.
            		button.requestFocus();
            		}
            	// Consumes the long press so no click, and so no channel change, follows it.
            	return true;
            }
        });
        adapter = new ChannelListAdapter(context,items);
        historyList.setAdapter(adapter);
        
        this.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				adapter.notifyDataSetChanged();
				// Recomputes the background from the current prefs and theme and applies it again
				// once the list has been laid out.
				historyList.post(() -> {
				        int bgAlpha = IptvAuthManager.appPrefs.getInt("chlist_trans", 60) * 255 / 100 << 24;
				        int bgColor = IptvAuthManager.isDarkTheme() ? (activity.getColor(R.color.dialog_background) & 0x00ffffff) : 0x00ffffff;
				        View layout = findViewById(R.id.layoutHistory);
				        layout.setBackgroundColor(bgAlpha | bgColor);
				});
                historyList.requestFocus();
                historyList.requestFocusFromTouch();
    			// Row 0 is selected only when it exists; an empty history leaves the selection
    			// alone.
    			if( items.size() > 0) {
    				historyList.setSelection(0);
    				historyList.setSelectedPos(0);
    			}

			}
		});
    }

    @Override
	public void show() {
		// Category filter for the lookup; it falls back to "brazil" when no lang is stored.
		String category = IptvAuthManager.appPrefs.getString("lang", "brazil");
		// Rebuilt on every show, so removals and new history entries since the last show are
		// reflected.
		items.clear();
		int count = activity.history.count2();
		for( int i=0 ; i < count ; ++i) {
			String mid = activity.history.getMid(i);
			String name = activity.history.getTitle(i);
			activity.history.getUrl(i);
			String country = activity.history.getGenre(i);
			Cursor chId = null;;
			try {
				// Both values are escaped with sqlEscapeString before concatenation. Columns are
				// read by index: 0 _id, 2 pglock, 3 sc, 4 url, 5 num. The genre column is not
				// read; the history's own genre is used instead.
				chId = IptvAuthManager.prefDb.rawQuery("select _id,genre,pglock,sc,url,num from iptvlist where mid="+DatabaseUtils.sqlEscapeString(mid)+" and category="+DatabaseUtils.sqlEscapeString(category),null);
				// Only the first matching row is used, and a history entry with no row in this
				// category is left out of the list.
				if( chId.getCount()>0 ){
		  		   	chId.moveToFirst();
		  		   	int chid = chId.getInt(0);
					boolean pglock_ = false;
					int pl = chId.getInt(2);
					// Any non-zero pglock value counts as locked.
					if( pl!=0 )
						pglock_ = true;
					String sc_ = chId.getString(3);
					String url1 = chId.getString(4);
					int num = chId.getInt(5);
					ChannelEntry nameId = new ChannelEntry(mid,country,name,pglock_,url1,0,chid,0,"",false,sc_,num);
					items.add(nameId);
				}
			} catch (Exception e) {
			} finally {
				// The cursor is closed whether the lookup matched, found nothing or threw; an
				// entry whose lookup throws is skipped without notice.
				if( chId!=null )
					chId.close();
			}
		}
        // Items are ready before the base show runs onCreate on first use and then the show
        // listener.
        super.show();
	}
}
