/*
 * Collects a search keyword and passes it on through shared preferences rather than a callback. On
 * show it sets a system property and clears the newSearch flag. A valid submit, from the button or
 * the keyboard action, stores the keyword under a key suffixed with the current lang, sets
 * newSearch to true, commits and dismisses. Code reading the preferences after dismissal can
 * therefore tell whether a new search was entered. Keywords shorter than two characters are
 * refused with a centred toast.
 */
package app.banner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.SystemProps;

public class SearchDialog extends Dialog {
    final String tag = SearchDialog.class.getSimpleName();
    EditText keywordInput;
    Button searchButton;
    Context context;
    IptvAuthManager settings;
    public SearchDialog(Context context) {
        super(context,R.style.PauseDialog );
        this.context = context;
        // Supplies prefsEditor, which every preference write below goes through.
        settings = MyApplicationMain.getIptvService();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean dark = IptvAuthManager.isDarkTheme();
        setContentView(dark?R.layout.dialog_search_dark:R.layout.dialog_search);

        keywordInput = (EditText)findViewById(R.id.searchKeyword);
        searchButton = (Button)findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least two characters are required. With fewer, a centred hint toast appears,
                // the soft keyboard is hidden and the dialog stays open.
                if(keywordInput.getText().toString().length()<2){
                    Toast toast = Toast.makeText(context, context.getString(R.string.search_hint), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(keywordInput.getWindowToken(),0);
                }else{
                    // The key is per language, for example lastSearch.brazil when no lang is
                    // stored.
                    settings.prefsEditor.putString("lastSearch."+IptvAuthManager.appPrefs.getString("lang","brazil"),keywordInput.getText().toString());
                    settings.prefsEditor.putBoolean("newSearch",true);
                    settings.prefsEditor.commit();
                    dismiss();
                }
            }
        });
        searchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The focused button gets the white selector; otherwise it gets the plain border.
                view.setBackgroundResource(hasFocus?R.drawable.white_rectangle_selector:R.drawable.button_border);
            }
        });

        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            	SystemProps.setProperty("persist.sys.mouse","true");
                // Reset on each show, so a dismissal without a valid search leaves newSearch
                // false.
                settings.prefsEditor.putBoolean("newSearch",false);
                settings.prefsEditor.commit();
            }
        });
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// Accepts the IME actions Done, Search and Go, or a hardware Enter key-down. event
            	// can be null for IME actions, hence the null check before reading it.
            	if (actionId == EditorInfo.IME_ACTION_DONE 
            			|| actionId == EditorInfo.IME_ACTION_SEARCH 
            			|| actionId == EditorInfo.IME_ACTION_GO 
            			|| (event!=null && event.getAction()== KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER )
            		) {
            		if(keywordInput.getText().toString().length()<2){
                        Toast toast = Toast.makeText(context, context.getString(R.string.search_hint), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(keywordInput.getWindowToken(),0);
                    }else{
                        settings.prefsEditor.putString("lastSearch."+IptvAuthManager.appPrefs.getString("lang","brazil"),keywordInput.getText().toString());
                        settings.prefsEditor.putBoolean("newSearch",true);
                        settings.prefsEditor.commit();
                        dismiss();
                    }
            	}

            	// Returning false, even after a search, lets the default editor action handling
            	// run as well.
            	return false ;
            }
        });
    }
}
