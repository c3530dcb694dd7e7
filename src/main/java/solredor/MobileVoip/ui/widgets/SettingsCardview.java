/*
 * Adds one public mutable field to CardView and nothing else; the two-argument constructor is the
 * one layout inflation calls, so the card can be declared in XML.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * Card of the settings grid. It carries the layout id of the screen it opens, which the grid's
 * click listener reads back from the clicked card.
 */
public class SettingsCardview extends CardView {
    /**
     * Stays 0 until something assigns it; the class itself never sets or checks it.
     */
    public int layoutId;

    public SettingsCardview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
