/*
 * Keeps an in-memory list of contact records behind the ContactBook interface and tells registered
 * listeners each time a record is added. addContact appends a new ContactRecord and then calls
 * onBookChanged on every listener, passing this hub. getContacts hands back a snapshot array of
 * the records held at that moment. Each listener is held at most once, since addListener skips one
 * already present.
 */
package app.comms;

import android.content.Context;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class NotificationHub implements ContactBook {
    private Context context;

    public NotificationHub(Context context, MobileApplication app) {
        this.context = context;
    }

    private ArrayList<ContactRecord> events = new ArrayList<>();
    private ArrayList<ContactBookListener> listeners = new ArrayList<>();
    private ContactFilter mode = ContactFilter.All;


    private void notifyListeners() {
        for (ContactBookListener cbl : listeners) cbl.onBookChanged(this);

    }

    @Override
    public void clear() {
        // Listeners are not called here, unlike in addContact, so they only see the emptied list
        // on the next add.
        events.clear();
    }

    @Override
    public ContactRecord[] getContacts() {
        // The array is sized to the list so toArray fills it in place; records added later do not
        // appear in the returned array.
        ContactRecord arr[] = new ContactBook.ContactRecord[events.size()];
        events.toArray(arr);
        return arr;
    }

    @Override
    public void addListener(ContactBookListener cbl) {
        if (!listeners.contains(cbl))
            listeners.add(cbl);
    }

    @Override
    public void removeListener(ContactBookListener cbl) {
        listeners.remove(cbl);
    }

    @Override
    public void addContact(String firstName, String lastName, String middleName, String nickName, int defaultNumberIndex, String[] numberNames, int[] numberTypes) {
        events.add(new ContactRecord(firstName, lastName, middleName, nickName, defaultNumberIndex, numberNames, numberTypes));
        notifyListeners();
    }

}
