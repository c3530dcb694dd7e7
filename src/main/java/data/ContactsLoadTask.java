/*
 * Reads phone rows from the contacts provider in display-name order and folds consecutive rows
 * with the same contact id into one entry that collects all its non-empty numbers. run loads the
 * list and then hands it to the callback on whatever thread runs this Runnable. The result list is
 * a single field that each load clears and refills, so repeated runs pass the same list object to
 * the callback.
 */
package data;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import app.contacts2.CacheListener;
import app.contacts2.ContactList;

public class ContactsLoadTask implements Runnable {

    private CacheListener callback;

    Context context;

    private ContactList result = new ContactList();

    public ContactsLoadTask(CacheListener callback_, Context c) {
        callback = callback_;
        context = c;
    }

    void loadContacts() {
        result.clear();

        // Passing null for projection and selection asks for every column of every phone row.
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "display_name ASC");

        // contact id of the entry currently being filled
        String lookupKey = null;

        // Stays null until the first row with a usable number, so a provider with no numbers
        // yields an empty list.
        ContactList.ContactEntry entry = null;
        if (phones != null) {
            while (phones.moveToNext()) {
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String contactId = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                // Null or empty numbers are skipped entirely and never start an entry.
                if (!(phoneNumber == null || phoneNumber.compareTo("") == 0) ) {
                    // A new entry starts whenever the contact id differs from the last kept row:
                    // ids 5, 5, 7 give two entries, the first holding two numbers.
                    if (lookupKey == null || 0 != contactId.compareTo(lookupKey)) {
                        if ( null != entry ) {
                            result.contacts.add( entry );
                        }
                        entry = result.newEntry();
                        entry.lookupKey = contactId;
                        entry.displayName = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        entry.photoUri = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                        lookupKey = contactId;
                    }
                    entry.phoneNumbers.add( phoneNumber );
                }
            }
        }
        // Entries are only stored when the id changes, so the last one is added here after the
        // loop.
        if ( null != entry ) {
            result.contacts.add(entry);
        }

        if (phones != null) {
            phones.close();
        }

    }

    @Override
    public void run() {
        loadContacts();
        // Receives the same result instance that the next load will clear.
        callback.onLoaded(result);
    }

}
