/*
 * Each call to refresh filters the entries of the application's configStorage by a
 * case-insensitive prefix of the typed text and installs a fresh CountryCodeAdapter over the
 * matches. refreshCountries is the same call under another name. Chosen entries are shown as
 * tokens labelled with their key.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tokenautocomplete.TokenCompleteTextView;

import app.adapters.CountryCodeAdapter;
import app.comms.ConfigStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.MobileApplication;
import solredor.VoipBlast.R;

/**
 * Country field of the registration and caller-ID screens. It suggests the countries of the
 * application's country list (name, ISO code, dial prefix) whose name starts with the typed text,
 * and holds the chosen country as a token.
 */
public class CountryTextView extends TokenCompleteTextView<ConfigStore.StoredEntry> {
    public CountryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds the suggestions for the text typed so far; the screens call it on every change of
     * the field (COUNTRY_CHANGED broadcast).
     */
    public void refresh() {
        // Both sides are lower-cased with Locale.US, so matching does not change with the device
        // language. For example, typing " Ger" becomes ger, which matches a key such as Germany
        // but not Algeria.
        String typed = currentCompletionText().trim().toLowerCase(Locale.US);
        List<ConfigStore.StoredEntry> matches = new ArrayList<>();
        for (ConfigStore.StoredEntry country : MobileApplication.instance.configStorage.getAllEntries()) {
            if (country.key.toLowerCase(Locale.US).startsWith(typed)) {
                matches.add(country);
            }
        }
        // A new adapter is built on every call instead of filtering the old one, so the list
        // always follows the current entries.
        setAdapter(new CountryCodeAdapter(getContext(), R.layout.listview_row_country_item, matches));
    }

    public void refreshCountries() {
        refresh();
    }

    @Override
    protected View getViewForObject(ConfigStore.StoredEntry country) {
        // The token shows the entry's key, the same text the prefix match above compares against.
        TextView token = new TextView(getContext());
        token.setText(country.key);
        token.setTextColor(ContextCompat.getColor(getContext(), R.color.ListTextSelected));
        token.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DropdownlistSelected));
        token.setPadding(12, 4, 12, 4);
        return token;
    }

    // Only a country from the list can be a token: text that names none is not turned into one.
    @Override
    protected ConfigStore.StoredEntry defaultObject(String completionText) {
        return null;
    }
}
