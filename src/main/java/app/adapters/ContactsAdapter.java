/*
 * Lists contacts in one of two row styles and supports fast scrolling through SectionIndexer. The
 * alphabetical row has a letter or favourites header; the predictive row has a number and a last
 * call line. The constructor can sort the list, then walks it once. In that walk it records in
 * sectionLabels the positions that start a new first letter, and fills upperCaseSectionLabels,
 * which becomes the array returned by getSections. getView picks the binder by whether the
 * inflated layout has an index letter view. Both binders load missing avatars from
 * ContactDataSource and keep them on the contact. Both maps are keyed by position, so they match
 * the list only as it stood at construction.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.calls.ContactDataSource;
import app.comms.NetworkMonitor;
import app.contacts2.Contact;

import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactsAdapter extends ArrayAdapter<Contact> implements SectionIndexer {
    /**
     * Keyed by row position, with a label only where a group starts: either the favourites string,
     * or a first letter that differs, ignoring case, from the previous letter label. The values
     * keep their original case.
     */
    private HashMap<Integer, String> sectionLabels = new LinkedHashMap<>();
    /**
     * Has an entry for every non-starred contact with a sort name, not only for group starts.
     * Outside Favorites mode it also has one empty entry for the favourites row. Keys are added in
     * ascending position order, and the section lookups rely on that order.
     */
    private HashMap<Integer, String> upperCaseSectionLabels = new LinkedHashMap<>();

    private int rowLayout;
    private List<Contact> contacts;
    private Context context;
    private String[] sectionTitles;
    private NetworkMonitor.HistoryFilter listMode;

    public ContactsAdapter(NetworkMonitor.HistoryFilter listMode, Context context, int rowLayout, List<Contact> contacts, boolean doSort) {
        super(context, rowLayout, contacts);
        this.context = context;
        this.rowLayout = rowLayout;
        this.contacts = contacts;
        this.listMode = listMode;

        // Sorts the caller's list in place. The superclass holds the same list, so the positions
        // recorded below match what is displayed.
        if (doSort)
            Collections.sort(contacts);

        String lastLabel = null;
        String cur_label;
        // Stays true until the first starred contact is seen outside Favorites mode; after that,
        // later starred contacts get no labels.
        boolean hasSwitchedToContacts = true;
        int index = 0;
        for (Contact c : this.contacts) {
            if (!c.getStarred()) {
                // A contact without a sort name gets no label, but index still advances so the
                // keys stay equal to row positions.
                if (c.getSortName() == null) {
                    index++;
                    continue;
                }
                cur_label = c.getSortName().substring(0, 1);
                // Example: sort names "ant", "Axe", "bee" at positions 0 to 2 give sectionLabels
                // {0: "a", 2: "b"} and upperCaseSectionLabels {0: "A", 1: "A", 2: "B"}.
                if (lastLabel == null || lastLabel.compareToIgnoreCase(cur_label) != 0) {
                    sectionLabels.put(index, cur_label);
                    lastLabel = cur_label;
                }
                upperCaseSectionLabels.put(index, cur_label.toUpperCase());
            } else if (hasSwitchedToContacts) {
                // In Favorites mode, starred contacts are grouped by first letter like all others.
                // In any other mode only the first starred contact is labelled, with the
                // favourites string, and lastLabel is left unchanged.
                switch (this.listMode) {
                    case Favorites:
                        if (c.getSortName() != null) {
                            cur_label = c.getSortName().substring(0, 1);
                            if (lastLabel == null || lastLabel.compareToIgnoreCase(cur_label) != 0) {
                                sectionLabels.put(index, cur_label);
                                lastLabel = cur_label;
                            }
                            upperCaseSectionLabels.put(index, cur_label.toUpperCase());
                        }
                        break;
                    default:
                        sectionLabels.put(index, this.getContext().getResources().getString(R.string.MultipleContactsActivity_IndexFavorites));
                        upperCaseSectionLabels.put(index,  "");
                        hasSwitchedToContacts = false;
                        break;
                }

            }
            index++;
        }

        // The array follows the map's insertion order, so section i is the i-th entry of
        // upperCaseSectionLabels.
        sectionTitles = new String[upperCaseSectionLabels.size()];
        upperCaseSectionLabels.values().toArray(sectionTitles);
    }

    /**
     * Binds the alphabetical row. In Favorites mode each group start shows its letter header. In
     * other modes, a group start labelled with the favourites string shows the star image instead
     * of a letter. Rows that start no group hide all header views, which a recycled row may still
     * be showing.
     */
    private void bindContactRow(View row, int position){
        ContactDataSource contactDataSource = ContactDataSource.getInstance();
        TextView title = (TextView) row.findViewById(R.id.TextViewContactName);
        TextView indexLabel = (TextView) row.findViewById(R.id.TextViewContactIndexLetter);
        ImageView iconView = (ImageView) row.findViewById(R.id.ImageContactAvatar);
        View contactLine = row.findViewById(R.id.ContactLine);
        ImageView favoriteImage = (ImageView) row.findViewById(R.id.ImageFavorite);

        final Contact c = getItem(position);
        if (c != null) {
            title.setText(c.getSortName());

            switch (this.listMode) {
                default:
                    // A thumbnail already on the contact is used as is. Otherwise the photo is
                    // loaded and kept, or a tinted placeholder is shown. clearColorFilter removes
                    // the placeholder tint a recycled view may still carry.
                    if (c.hasThumbnail()) {
                        iconView.clearColorFilter();
                        iconView.setImageBitmap(c.getThumbnail());
                    } else {
                        // A photo that was found is cached on the contact with setThumbnail, so later
                        // binds skip the lookup.
                        Bitmap i = contactDataSource.loadContactPhoto(c.getId());
                        if (i != null) {
                            iconView.clearColorFilter();
                            iconView.setImageBitmap(i);
                            c.setThumbnail(i);
                        } else {
                            iconView.setImageResource(R.drawable.ic_contact_acount_white_96dp);
                            iconView.setColorFilter(ContextCompat.getColor(context, R.color.PlaceholderAvatar));
                        }
                    }

                    iconView.setVisibility(View.VISIBLE);
                    if (sectionLabels.containsKey(position) && sectionLabels.get(position) != null) {
                        if (sectionLabels.get(position).contains(this.getContext().getResources().getString(R.string.MultipleContactsActivity_IndexFavorites))) {
                            contactLine.setVisibility(View.GONE);
                            favoriteImage.setVisibility(View.VISIBLE);
                            indexLabel.setVisibility(View.GONE);
                        } else {
                            indexLabel.setVisibility(View.VISIBLE);
                            contactLine.setVisibility(View.VISIBLE);
                            favoriteImage.setVisibility(View.GONE);
                            indexLabel.setText(sectionLabels.get(position).toUpperCase());
                        }
                    } else {
                        indexLabel.setVisibility(View.GONE);
                        contactLine.setVisibility(View.GONE);
                        favoriteImage.setVisibility(View.GONE);
                    }

                    break;
                case Favorites:
                    iconView.setVisibility(View.VISIBLE);

                    if (c.hasThumbnail()) {
                        iconView.clearColorFilter();
                        iconView.setImageBitmap(c.getThumbnail());
                    } else {
                        Bitmap i = contactDataSource.loadContactPhoto(c.getId());
                        if (i != null) {
                            iconView.clearColorFilter();
                            iconView.setImageBitmap(i);
                            c.setThumbnail(i);
                        } else {
                            iconView.setImageResource(R.drawable.ic_contact_acount_white_96dp);
                            iconView.setColorFilter(ContextCompat.getColor(context, R.color.PlaceholderAvatar));
                        }
                    }

                    if (sectionLabels.containsKey(position) && sectionLabels.get(position) != null) {
                        indexLabel.setVisibility(View.VISIBLE);
                        contactLine.setVisibility(View.VISIBLE);
                        indexLabel.setText(sectionLabels.get(position).toUpperCase());
                    } else {
                        indexLabel.setVisibility(View.GONE);
                        contactLine.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Binds the predictive row: name, first number and avatar. Only the predictive contact item
     * layout also gets a last call line.
     */
    private void bindPredictiveRow(View row, int position){
        ContactDataSource contactDataSource = ContactDataSource.getInstance();
        TextView title = (TextView) row.findViewById(R.id.TextViewContactName);
        ImageView iconView = (ImageView) row.findViewById(R.id.ImageContactAvatar);
        TextView email = (TextView) row.findViewById(R.id.TextViewPhoneNumber);
        TextView lastCall = null;

        if (rowLayout == R.layout.listview_row_dialer_predictivecontact_item){
            lastCall = (TextView) row.findViewById(R.id.LastCall);
        }

        final Contact c = getItem(position);
        if (c != null) {
            title.setText(c.getSortName());

            if (email != null){
                ArrayList<String> numbers = c.getNumberStrings();
                if (numbers.size() > 0){
                    email.setText(numbers.get(0));
                }
            }

            if (c.hasThumbnail()) {
                iconView.clearColorFilter();
                iconView.setImageBitmap(c.getThumbnail());
            } else{
                Bitmap i = contactDataSource.loadContactPhoto(c.getId());
                if (i != null) {
                    iconView.clearColorFilter();
                    iconView.setImageBitmap(i);
                    c.setThumbnail(i);
                } else {
                    iconView.setImageResource(R.drawable.ic_contact_acount_white_96dp);
                    iconView.setColorFilter(ContextCompat.getColor(context, R.color.PlaceholderAvatar));
                }
            }

            iconView.setVisibility(View.VISIBLE);

            // The last call line is shown only for starred contacts. When a title exists, tablets
            // show the title and other devices a fixed string. If reading the isTablet flag
            // throws, the fixed string is used.
            if (lastCall != null && c.getStarred()) {
                if (c.getTitle() != null) {
                    try {
                        if (this.getContext().getResources().getBoolean(R.bool.isTablet)) {
                            lastCall.setText(c.getTitle());
                        } else {
                            lastCall.setText(this.getContext().getResources().getString(R.string.PredictiveContact_LastCall));
                        }
                    } catch (Exception x){
                        lastCall.setText(this.getContext().getResources().getString(R.string.PredictiveContact_LastCall));
                    }
                }

                lastCall.setVisibility(View.VISIBLE);
            } else if (lastCall != null) {
                lastCall.setVisibility(View.GONE);
            }
        }
    }

    public NetworkMonitor.HistoryFilter getListMode() {
        return listMode;
    }

    @Override
    public Contact getItem(int position) {
        return (contacts == null) ? null : contacts.get(position);
    }

    @Override
    public int getCount() {
        return (contacts == null) ? 0 : contacts.size();
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    /**
     * Sections map to the row positions that are keys of upperCaseSectionLabels, in the same
     * insertion order as sectionTitles.
     */
    @Override
    public int getPositionForSection(int position) {
        // Returns the position stored as the key of the section-th map entry. A section past the
        // end gives the last key, and an empty map or a negative section gives 0. Example: with
        // keys 0, 1, 3, section 1 gives position 1 and section 5 gives 3.
        int result = 0;
        int i = 0;
        for (Integer key : upperCaseSectionLabels.keySet()) {
            if (i++ > position) break;
            result = key;
        }
        return result;
    }

    @Override
    public int getSectionForPosition(int section) {
        // The parameter holds a row position. Returns the index of the last key not greater than
        // that position, or 0 when there is none. Example: with keys 0, 1, 3, position 2 gives
        // section 1 and position 3 gives 2.
        int result = 0;
        int i = 0;
        for (Integer key : upperCaseSectionLabels.keySet()) {
            if (key > section) break;
            result = i++;
        }
        return result;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // With no items, nothing is inflated or bound and convertView is returned as passed in.
        if (this.getCount() > 0) {
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(rowLayout, parent, false);
            }

            // Only the alphabetical row layout has the index letter view, so its presence decides
            // the binder.
            if (row.findViewById(R.id.TextViewContactIndexLetter) != null){
                this.bindContactRow(row, position);
            } else {
                this.bindPredictiveRow(row, position);
            }
        }

        return row;
    }
}
