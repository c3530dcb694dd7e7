/*
 * Binds stored key and value pairs to the rows of a spinner-style list, showing the key as the
 * name and the value after a plus sign. The closed view and the drop-down rows run identical code
 * on the same row layout, so both look alike.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.comms.ConfigStore;

import solredor.VoipBlast.R;

import java.util.List;

public class CountryCodeAdapter extends ArrayAdapter<ConfigStore.StoredEntry> {
    /**
     * Found again on every bind, so these refer only to the most recently bound row.
     */
    private TextView countryNameView;
    private TextView countryAbbrevView;

    /**
     * getItem and getCount read this list with no null check, so it must be non-null.
     */
    private List<ConfigStore.StoredEntry> countries;

    public CountryCodeAdapter(Context context, int rowLayout, List<ConfigStore.StoredEntry> objects) {
        super(context, rowLayout, objects);
        this.countries = objects;
    }

    @Override
    public ConfigStore.StoredEntry getItem(int position) {
        return countries.get(position);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listview_row_country_item, parent, false);
        }

        ConfigStore.StoredEntry entry = getItem(position);

        countryNameView = (TextView)v.findViewById(R.id.country_name);
        countryAbbrevView = (TextView)v.findViewById(R.id.country_abbrev);

        // Example: a value of "31" shows as "+31". A null entry clears both texts, so a recycled
        // row keeps no old values.
        if (entry != null) {
            countryNameView.setText(entry.key);
            countryAbbrevView.setText("+" + entry.value);
        } else {
            countryNameView.setText("");
            countryAbbrevView.setText("");
        }

        return v;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listview_row_country_item, parent, false);
        }

        ConfigStore.StoredEntry entry = getItem(position);

        countryNameView = (TextView)v.findViewById(R.id.country_name);
        countryAbbrevView = (TextView)v.findViewById(R.id.country_abbrev);

        if (entry != null) {
            countryNameView.setText(entry.key);
            countryAbbrevView.setText("+" + entry.value);
        } else {
            countryNameView.setText("");
            countryAbbrevView.setText("");
        }

        return v;
    }

}
