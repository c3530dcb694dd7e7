/*
 * Supplies contact data from the Android contacts provider: column names, the phone content URI,
 * phone type labels, contact photos and change observers. It uses two contexts. The static
 * appContext is only set when getPhoneTypeLabel runs, and it backs the display photo stream and
 * the permission check. The instance context comes from setContext and backs the thumbnail photo
 * and observer registration. Photo loaders swallow failures and return null, so callers must
 * handle a missing bitmap.
 */
package app.calls;

import GarleLin.CLock;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import app.log.TraceGuard;
import app.log.TraceLog;

import solredor.VoipBlast.R;

import java.io.IOException;
import java.io.InputStream;

public class AndroidContactDataSource  extends ContactDataSource{
    /**
     * This static field is shared by all instances and assigned only in getPhoneTypeLabel. Until
     * that has run once, loadDisplayPhoto yields null and registerContactObserver refuses to
     * register.
     */
    private static Context appContext;
    /**
     * Must be set through setContext before loadContactPhoto or registerContactObserver is called.
     * Otherwise they dereference null.
     */
    private Context context;

    // Computes a bitmap from an image file and a contact identifier
    private Bitmap openContactPhoto(ContentResolver contentResolver, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        // Returns null when the contact has no photo, which this method passes straight through as
        // a null bitmap.
        InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri);
        if (photoDataStream == null) {
            return null;
        } else {
            try {
                return BitmapFactory.decodeStream(photoDataStream);
            } finally {
                try {
                    photoDataStream.close();
                } catch (IOException e) {
                    // Does nothing
                }
            }
        }
    }


    private InputStream openDisplayPhotoStream(long contactId) {
        InputStream photoDataStream = null;
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        // Points at the contact's display photo, the larger image, rather than the thumbnail read
        // by openContactPhoto.
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        try {
            // appContext is set by getPhoneTypeLabel
            Context ctx = appContext;
            if (ctx != null) {
                // A contact without a display photo makes this throw FileNotFoundException, an
                // IOException. It is caught below, so the method returns null.
                AssetFileDescriptor fd = ctx.getContentResolver().openAssetFileDescriptor(photoUri, "r");
                if (fd != null) {
                    photoDataStream = fd.createInputStream();
                }
            }
        }
        catch (IOException e) {
            // Does nothing
        }
        return photoDataStream;
    }


    public String getPhoneTypeLabel(int type, Context context)
    {
        String result = null;
        appContext = context;

        try {
            // An empty string is passed as the custom label. For the custom type the label then
            // falls back to that empty text rather than a stored one.
            result = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
        }
        catch (Throwable ex)
        {
            // The failure is logged under the shared CLock, and the finally block releases the
            // lock even if logging throws.
            CLock.getInstance().myLock();
            try
            {
                TraceGuard.logFormatted(this, "%s", ex);
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }

            TraceLog.debugWithCause("MobileVoip", "", ex);
            // Falls back to the localized unspecified-type string. appContext was set from the
            // same context argument a few lines above.
            result = appContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
        }

        return result;
    }

    public Uri getPhoneContentUri() {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    }

    public Bitmap loadContactPhoto(String contactId)
    {
        // contactId may be null or empty
        if (contactId != null && !contactId.isEmpty())
        {
            try
            {
                // A non-numeric id makes parseLong throw NumberFormatException. The Throwable
                // catch logs it and the method returns null. For example, "abc" gives null and
                // "42" opens contact 42.
                long contactID = Long.parseLong(contactId);
                return openContactPhoto(context.getContentResolver(), contactID);
            }
            catch (Throwable ex)
            {
                TraceLog.debugWithCause("mobilevoip", "", ex);
            }
        }

        return null;
    }

    public Bitmap loadDisplayPhoto(String contactId)
    {
        Bitmap displayPhoto = null;

        try {
            // Long.valueOf throws NumberFormatException for null, empty or non-numeric ids. The
            // catch below turns that into a null result.
            long contactID = Long.valueOf(contactId);
            InputStream photoStream = openDisplayPhotoStream(contactID);

            if (photoStream != null) {
                // Scales to a fixed 256 by 256 square without filtering, whatever the source
                // aspect ratio. A photo that fails to decode makes createScaledBitmap throw, which
                // is caught.
                displayPhoto = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(photoStream), 256, 256, false);
            }
            photoStream.close();
        }
        catch (Exception e) {
            // Does nothing if there is no valid photo
        }

        return displayPhoto;
    }

    public void registerContactObserver(ContentObserver observer) {
        boolean okToProceed = true;

        // Runtime permission checks only apply from API 23 on. Older versions register without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null appContext counts as not granted, because there is no context to check the
            // permission against.
            if (appContext == null || ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                TraceLog.debug("PERMISSION", "[" + getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
                okToProceed = false;
            }
        }

        if (okToProceed) {
            // Passing true also reports changes to URIs below RawContacts, such as individual raw
            // contacts.
            context.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Starred and display name come from the Contacts table, while the id, number, type and label
     * columns come from the Phone data kind.
     */
    public String getStarredColumn() {
        return ContactsContract.Contacts.STARRED;
    }

    public String getContactIdColumn() {
        return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    }

    public String getDisplayNameColumn() {
        return ContactsContract.Contacts.DISPLAY_NAME;
    }

    public String getNumberColumn() {
        return ContactsContract.CommonDataKinds.Phone.NUMBER;
    }

    public String getTypeColumn() {
        return ContactsContract.CommonDataKinds.Phone.TYPE;
    }

    public String getLabelColumn() {
        return ContactsContract.CommonDataKinds.Phone.LABEL;
    }

    public boolean isPrimaryType(int type) {
        // Returns true only for the custom phone type constant. Every other type gives false.
        return type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
    }

}
