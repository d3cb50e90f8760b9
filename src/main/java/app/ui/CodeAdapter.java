/*
 * Adapts a list of access codes to list rows, showing each code and its expiry date. Dates use the
 * pattern from the activity's app config and the device's default time zone. The activity is held
 * weakly and dereferenced on every getView call, both for the inflater and for the date pattern.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import app.iptv.model.AccessCode;

public class CodeAdapter extends ArrayAdapter<AccessCode> {
    private WeakReference<MainActivity> activityRef;
    ArrayList<AccessCode> codes;

    public CodeAdapter(MainActivity activity, ArrayList<AccessCode> codeList) {
        super(activity, R.layout.layout_code_item, codeList);
        activityRef = new WeakReference<MainActivity>(activity);
        codes = codeList;
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row instead of reusing convertView.
        View out = inflater.inflate(R.layout.layout_code_item, parent, false);

        AccessCode code = codes.get(position);

        TextView tvPin = (TextView)out.findViewById(R.id.code);
        tvPin.setText(code.getCode());

        // A new formatter is built per row because the pattern is read from the activity's config
        // at bind time.
        SimpleDateFormat format = new SimpleDateFormat(activityRef.get().appConfig.getDateFormat());
        format.setTimeZone(TimeZone.getDefault());
        // endDate is in seconds. Casting to long before multiplying keeps the millisecond value
        // from overflowing int: 2,000,000,000 s becomes 2,000,000,000,000 ms, far above the int
        // limit of about 2.1 billion.
        Date expireDate = new Date((long)code.getEndDate() * 1000L);
        TextView tvExpire = (TextView)out.findViewById(R.id.expire);
        tvExpire.setText(format.format(expireDate));

        return out;
    }
}
