/*
 * Extends the token library's TokenCompleteTextView over CallSession.NamedNumber. getViewForObject
 * draws each recipient as a padded, coloured label showing its name, and defaultObject turns
 * unmatched text into a recipient.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tokenautocomplete.TokenCompleteTextView;

import app.comms.CallSession;

import solredor.VoipBlast.R;

/**
 * Recipient field of the message screen: each chosen contact number becomes a token, and a number
 * typed without picking a suggestion becomes a token of its own.
 */
public class ContactsTextView extends TokenCompleteTextView<CallSession.NamedNumber> {
    public ContactsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(CallSession.NamedNumber recipient) {
        TextView token = new TextView(getContext());
        token.setText(recipient.name);
        token.setTextColor(ContextCompat.getColor(getContext(), R.color.ListTextSelected));
        token.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DropdownlistSelected));
        // Padding is given in raw pixels, not dp, so tokens look smaller on denser screens.
        token.setPadding(12, 4, 12, 4);
        return token;
    }

    // A typed number has no contact name, so the number stands for the name as well.
    @Override
    protected CallSession.NamedNumber defaultObject(String completionText) {
        // The third constructor argument is left null for a typed entry; for example, typing
        // 5551234 gives a token labelled 5551234.
        return new CallSession.NamedNumber(completionText, completionText, null);
    }
}
