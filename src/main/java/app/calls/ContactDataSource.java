/*
 * Declares the contact data operations the app uses and hands out one shared implementation.
 * getInstance returns the Android-backed source created when the class loads.
 */
package app.calls;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

public abstract class ContactDataSource {
    /**
     * Created eagerly at class load, so getInstance always returns this same
     * AndroidContactDataSource.
     */
    private static ContactDataSource instance = new AndroidContactDataSource();

    /**
     * Always true here unless a subclass overrides it.
     */
    public boolean isEnabled() {
        return true;
    }

    public abstract void setContext(Context context);
    public abstract void registerContactObserver(ContentObserver observer);
    public abstract Uri getPhoneContentUri();
    public abstract String getNumberColumn();
    public abstract String getTypeColumn();
    public abstract String getLabelColumn();
    public abstract String getContactIdColumn();
    public abstract String getDisplayNameColumn();
    public abstract String getStarredColumn();
    public abstract String getPhoneTypeLabel(int type, Context context);
    public abstract boolean isPrimaryType(int type);
    public abstract Bitmap loadDisplayPhoto(String contactId);
    public abstract Bitmap loadContactPhoto(String contactId);

    public static ContactDataSource getInstance() {
        return instance;
    }
}
