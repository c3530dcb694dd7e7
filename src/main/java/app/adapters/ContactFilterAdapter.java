/*
 * Shows call type options in a spinner-style control. The closed view and the drop-down rows are
 * drawn by one shared binder, so both look the same. Each row shows the option's title and uses
 * the selected or normal colours according to the option's own selected flag, which
 * setSelectedIndex sets.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.calls.CallTypeOption;

import solredor.VoipBlast.R;

import java.util.ArrayList;

public class ContactFilterAdapter extends ArrayAdapter<CallTypeOption> {
    private ArrayList<CallTypeOption> filters;
    Context context;

    /**
     * The resource id only goes to the superclass; rows are always inflated from
     * R.layout.action_contact_filter.
     */
    public ContactFilterAdapter(Context context, int textViewResourceId, ArrayList<CallTypeOption> filters ){
        super(context, textViewResourceId, filters);
        this.filters = filters;
        this.context = context;
    }

    private View getRowView(final int position, View convertView, ViewGroup parent){
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.action_contact_filter, parent, false);
        }

        if (row != null){
            final CallTypeOption currentItem = filters.get(position);
            if (currentItem != null){
                TextView label = row.findViewById(R.id.action_filter_name);
                label.setText(currentItem.getTitle());
                // Both branches set the selection state and both colours, since a recycled row may
                // carry the other state.
                if (currentItem.isSelected()) {
                    row.setSelected(true);
                    row.setBackgroundColor(ContextCompat.getColor(this.context, R.color.DropdownlistSelected));
                    label.setTextColor(ContextCompat.getColor(this.context, R.color.ListTextSelected));
                } else {
                    row.setSelected(false);
                    row.setBackgroundColor(ContextCompat.getColor(this.context, R.color.DropdownlistBackground));
                    label.setTextColor(ContextCompat.getColor(this.context, R.color.ListText));
                }
            }
        }

        return row;
    }

    /**
     * Marks the option at indexSelected and clears all the others; an index outside the list
     * clears every option. Rows show the change when they are next bound, because nothing here
     * asks the view to redraw.
     */
    public void setSelectedIndex(int indexSelected){
        int index = 0;

        for (CallTypeOption option : filters) {
            if (index == indexSelected) {
                option.setSelected(true);
            } else {
                option.setSelected(false);
            }

            index++;
        }
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        return this.getRowView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return this.getRowView(position, convertView, parent);
    }
}
