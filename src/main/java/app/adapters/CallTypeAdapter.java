/*
 * Supplies the rows of a spinner of call types, showing each CallTypeItem as a tinted icon beside
 * its label. One row layout serves both the closed spinner and its dropdown, and both view methods
 * bind it with the same steps from the list kept at construction.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.calls.CallTypeItem;

import solredor.VoipBlast.R;

import java.util.ArrayList;

public class CallTypeAdapter extends ArrayAdapter<CallTypeItem> {
    Context context;
    private ArrayList<CallTypeItem> items;

    /**
     * The same list goes to ArrayAdapter and to items, so the positions the framework passes in
     * index the list that the row methods read.
     */
    public CallTypeAdapter(Context context, int textViewResourceId, ArrayList<CallTypeItem> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    // Is called when the dropdown elements are displayed
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is, and a new one is inflated only when the spinner hands
        // over none. The binding below then overwrites the icon, tint and label.
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.spinner_row_calltype, parent, false);
        }

        if (view != null) {
            CallTypeItem item = items.get(position);

            if (item != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.calltype_action_image);
                TextView textView = (TextView) view.findViewById(R.id.calltype_action_name);

                imageView.setImageDrawable(item.getIcon());
                // The tint is applied on every bind, so icons are drawn in the dropdown icon color
                // whatever colors the drawable itself has.
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.DropdownlistIcon));
                textView.setText(item.getLabel());
            }
        }

        return view;
    }

    // Is called to display the selected item
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Binds the row of the closed spinner with the same steps as the dropdown, so the chosen
        // entry looks like its row in the list.
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.spinner_row_calltype, parent, false);
        }

        if (view != null) {
            CallTypeItem item = items.get(position);

            if (item != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.calltype_action_image);
                TextView textView = (TextView) view.findViewById(R.id.calltype_action_name);

                imageView.setImageDrawable(item.getIcon());
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.DropdownlistIcon));
                textView.setText(item.getLabel());
            }
        }

        return view;
    }
}
