/*
 * Shows a string array in the platform select_dialog_item layout, recoloring each row's text to
 * the app's dark default text color.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;

public class StringArrayAdapter extends ArrayAdapter<String> {
	Context context;
	private String[] items;

	/* constructor */
	public StringArrayAdapter(Context context, String[] objects) {
		super(context, android.R.layout.select_dialog_item, objects);
		this.context = context;
		this.items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView reuses convertView when one is given and already fills text1. The text is
		// set again from items, and the color is applied on every row, reused ones included.
		View v = super.getView(position, convertView, parent);
		TextView textView = (TextView) v.findViewById(android.R.id.text1);
		textView.setText(items[position]);
		textView.setTextColor(context.getColor(R.color.default_text_dark));
		return v;
	}

}
