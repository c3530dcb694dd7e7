/*
 * Lists a contact's entries as rows with a title and a label, sorted at construction. When the
 * owning fragment is a ContactDetailsFragment, the row at that fragment's selected index shows a
 * checked radio image. Separately, setSelectedPosition picks one row to draw with the highlight
 * background. The two selections are independent: the first is read from the fragment on every
 * bind, the second is kept here.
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

import app.calls.ContactName;
import app.contactdetails.ContactDetailsFragment;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.Collections;

public class PhoneNumberAdapter extends ArrayAdapter<ContactName> {
    private ArrayList<ContactName> numbers;
    Context context;
    private int rowLayout;
    private BaseFragment fragment;
    private int selectedPosition;

    public PhoneNumberAdapter(Context context, int textViewResourceId, ArrayList<ContactName> numbers, BaseFragment fragment){
        super(context, textViewResourceId, numbers);
        this.numbers = numbers;
        this.context = context;
        // Sorts the caller's list in place. The superclass holds the same list, so it also
        // displays in sorted order.
        Collections.sort(numbers);
        this.rowLayout = textViewResourceId;
        this.fragment = fragment;
        // Resets the fragment's selected index to 0 when the list has fewer entries than that
        // index.
        if (this.fragment.getClass().getName() == ContactDetailsFragment.class.getName()) {
            if (numbers.size() < ((ContactDetailsFragment )this.fragment).getSelectedIndex()) {
                ((ContactDetailsFragment ) this.fragment).setSelectedIndex(0);
            }
        }

        // -1 means no row is highlighted.
        this.selectedPosition = -1;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(rowLayout, parent, false);
        }

        // Reads the list directly, so position must lie within it.
        ContactName currentItem = numbers.get(position);
        if (currentItem != null){
            TextView title = row.findViewById(R.id.phone_row_text);
            TextView label = row.findViewById(R.id.phone_row_text_label);
            // The image id is resolved by name at run time rather than through R.
            int id_image = this.fragment.getBaseResources().getIdentifier("phone_row_image", "id", this.context.getPackageName());
            ImageView selectedImage = row.findViewById(id_image);

            if (title != null) {
                // lastName goes into the label view and firstName into the title view; neither is
                // set unless the title view exists.
                label.setText(currentItem.lastName);
                title.setText(currentItem.firstName);

                if (this.fragment.getClass().getName() == ContactDetailsFragment.class.getName()) {
                    // Only the matching row gets the checked image. Other rows get back the image's
                    // background from the row layout, which is none.
                    if (((ContactDetailsFragment )this.fragment).getSelectedIndex() == position)  {
                        if (selectedImage != null) {
                            selectedImage.setBackgroundResource(R.drawable.btn_radio_checked_24dp);
                        }
                    } else if (selectedImage != null) {
                        selectedImage.setBackground(null);
                    }
                }
            }

            ImageView moreOptions = row.findViewById(R.id.listview_row_contactdetails_detail_show_options);
            if (moreOptions != null){
                moreOptions.setColorFilter(ContextCompat.getColor(this.context, R.color.ContentImage));
            }

            // Both branches set the background, since a recycled row may have been the highlighted
            // one.
            if (this.selectedPosition != -1 && this.selectedPosition == position) {
                row.setBackgroundColor(ContextCompat.getColor(this.context, R.color.DropdownlistBackground));
            } else {
                row.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.transparent));
            }
        }

        return row;
    }
}
