/*
 * Binds call log entries to list rows. Each row shows an icon for the call type, the entry's date
 * and time, and optionally its number. getView inflates a row only when no recycled view is passed
 * in, looks up the row's child views and fills them from getItem. getItem and getCount read the
 * constructor's list directly, so a null list shows as an empty list.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.calllog.CallLogManager;

import solredor.VoipBlast.R;

import java.text.DateFormat;
import java.util.List;

public class CallDetailsAdapter extends ArrayAdapter<CallLogManager.CallLogEntry> {
    /**
     * Row child views are stored in fields but found again on every getView, so each field refers
     * only to the most recently bound row.
     */
    private TextView phoneNumberView;
    private TextView dateView;

    private List<CallLogManager.CallLogEntry> entries;
    /**
     * When false, every row's number view is hidden, whatever the entry holds.
     */
    private boolean showPhoneNumber;
    private int rowLayout;
    private Context context;
    private ImageView typeIcon;

    public CallDetailsAdapter(Context context, int rowLayout, List<CallLogManager.CallLogEntry> calls, boolean showPhoneNumber) {
        super(context, rowLayout, calls);

        this.rowLayout = rowLayout;
        this.entries = calls;
        this.showPhoneNumber = showPhoneNumber;
        this.context = context;
    }

    @Override
    public CallLogManager.CallLogEntry getItem(int position) {
        return (entries == null) ? null : entries.get(position);
    }

    @Override
    public int getCount() {
        return (entries == null) ? 0 : entries.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(rowLayout, parent, false);
        }

        final CallLogManager.CallLogEntry item = getItem(position);
        if (item != null) {
            phoneNumberView = (TextView) row.findViewById(R.id.history_calls_row_textview_phonenumber);
            dateView = (TextView) row.findViewById(R.id.history_calls_row_textview_date);
            typeIcon = (ImageView) row.findViewById(R.id.history_details_calls_row_imageview_type);

            // Types 1, 2 and 3 pick the incoming, outgoing and missed icons; any other value
            // leaves the icon view unchanged.
            switch (item.type) {
                case 1:
                    typeIcon.setImageResource(R.drawable.ic_call_ingoing_color_24dp);
                    break;
                case 2:
                    typeIcon.setImageResource(R.drawable.ic_call_outgoing_color_24dp);
                    break;
                case 3:
                    typeIcon.setImageResource(R.drawable.ic_call_missed_color_24dp);
                    break;
            }

            // A number is shown only when enabled and non-empty. Both hide paths set GONE
            // explicitly, because a recycled row may still be VISIBLE from an earlier entry.
            if (phoneNumberView != null) {
                if (showPhoneNumber) {
                    if (item.number == null || item.number.isEmpty()) {
                        phoneNumberView.setVisibility(View.GONE);
                    } else {
                        phoneNumberView.setVisibility(View.VISIBLE);
                        phoneNumberView.setText(item.number);
                    }
                } else {
                    phoneNumberView.setVisibility(View.GONE);
                }
            }

            // Medium date with medium time, in the device's default locale.
            dateView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(item.date.getTime()));
        }

        return row;
    }
}
