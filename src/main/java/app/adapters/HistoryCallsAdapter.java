/*
 * Binds call history items to rows showing a contact name, an optional number, and the date and
 * time. When the sort_history permission is enabled, the constructor also scans the calls once. It
 * records in sectionHeaders the positions where the today, yesterday and older groups begin, with
 * labels from the fragment's resources. The fragment must be attached to an activity at
 * construction, since the application object is read through it.
 */
package app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.comms.NetworkMonitor;
import app.comms.PermissionKeys;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class HistoryCallsAdapter extends ArrayAdapter<NetworkMonitor.HistoryItem> {
    private MobileVoipApplication app;
    private int rowLayout;
    private Context context;
    private List<NetworkMonitor.HistoryItem> calls;

    private BaseFragment fragment;
    /**
     * Maps a row position to a group label, with at most one entry each for today, yesterday and
     * older.
     */
    private SparseArray<String> sectionHeaders = new SparseArray<String>();

    public HistoryCallsAdapter(Context context, int rowLayout, List<NetworkMonitor.HistoryItem> calls, BaseFragment fragment) {
        super(context, rowLayout, calls);

        this.rowLayout = rowLayout;
        this.calls = calls;
        this.context = context;
        this.fragment = fragment;
        this.app = ((MobileVoipApplication) this.fragment.getActivity().getApplication());

        if (app.permissionChecker.isEnabled(PermissionKeys.Permission.sort_history)) {
            boolean todayChanged = false;
            int index = 0;
            // Days are compared as year * 10000 + month * 100 + day
            Calendar cal = new GregorianCalendar();
            // Calendar months start at 0, so month index 2 and day 15 give year * 10000 + 215.
            // Each day gets its own key, because month * 100 + day stays below 10000.
            int todayDate = cal.get(Calendar.YEAR)* 10000 + cal.get(Calendar.MONTH)* 100 + cal.get(Calendar.DAY_OF_MONTH);
            // add carries into the month and year, so on the 1st this gives the last day of the
            // previous month.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            int yesterdayDate = cal.get(Calendar.YEAR)* 10000 + cal.get(Calendar.MONTH)* 100 + cal.get(Calendar.DAY_OF_MONTH);
            boolean yesterdayChanged = false;

            // Expects calls ordered newest first. The first today call and the first yesterday
            // call each get a header. The first older call gets one too and ends the scan, so
            // nothing after it is labelled.
            for (NetworkMonitor.HistoryItem h : this.calls) {
                // Null items and items without a date get no header, but index still advances so
                // the keys match row positions.
                if (h != null) {
                    if (h.date != null) {
                        int callDate = h.date.get(Calendar.YEAR) * 10000 + h.date.get(Calendar.MONTH) * 100 + h.date.get(Calendar.DAY_OF_MONTH);
                        if (callDate == todayDate) {
                            if (!todayChanged) {
                                todayChanged = true;
                                sectionHeaders.put(index, this.fragment.getBaseResources().getString(R.string.HistoryActivity_today));
                            }
                        } else if (callDate == yesterdayDate) {
                            if (!yesterdayChanged) {
                                yesterdayChanged = true;
                                sectionHeaders.put(index, this.fragment.getBaseResources().getString(R.string.HistoryActivity_yesterday));
                            }
                        } else {
                            sectionHeaders.put(index, this.fragment.getBaseResources().getString(R.string.HistoryActivity_older));
                            break;
                        }
                    }
                }
                index++;
            }
        }
    }

    @Override
    public NetworkMonitor.HistoryItem getItem(int position) {
        return (calls == null) ? null : calls.get(position);
    }

    @Override
    public int getCount() {
        return (calls == null) ? 0 : calls.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(rowLayout, parent, false);
        }

        final NetworkMonitor.HistoryItem item = getItem(position);
        if (item != null) {

            TextView contactTextView = (TextView) row.findViewById(R.id.history_calls_row_textview_contact);
            TextView numberTextView = null;
            TextView dateTextView = (TextView) row.findViewById(R.id.history_calls_row_textview_date);

            // The number view is resolved by name at run time. getIdentifier returns 0 when no
            // such id exists, and then no number is bound.
            int id_number = this.fragment.getBaseResources().getIdentifier("history_calls_row_textview_number", "id", this.app.getPackageName());
            if (id_number != 0) {
                numberTextView = (TextView) row.findViewById(id_number);
            }

            // A type above 1 is appended in brackets, so a name with type 3 shows as "name (3)".
            if (item.type > 1) {
                contactTextView.setText(String.format(Locale.US, "%s (%d)", item.name, item.type));
            } else
                contactTextView.setText(item.name);

            if (numberTextView != null) {
                numberTextView.setText(item.number);
                // The number text is always set, but the view is visible only when the number
                // differs from the name and the name is not "Private".
                if (item.name.compareTo(item.number) != 0 && item.name.compareTo("Private") != 0) {
                    numberTextView.setVisibility(View.VISIBLE);
                } else {
                    numberTextView.setVisibility(View.GONE);
                }
            }

            // Medium date with short time in the default locale; a missing date gives empty text.
            dateTextView.setText(item.date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(item.date.getTime()));
        }

        return row;
    }
}
