/*
 * Holds an icon and a title for one call-type choice, plus a selection flag that starts false and
 * changes only through setSelected.
 */
package app.calls;

import android.graphics.drawable.Drawable;

public class CallTypeOption {
    private Drawable icon;
    private String title;
    private boolean selected;

    public CallTypeOption(Drawable theIcon, String theTitle) {
        this.icon = theIcon;
        this.title = theTitle;
        this.selected = false;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean theState) {
        this.selected = theState;
    }


}
