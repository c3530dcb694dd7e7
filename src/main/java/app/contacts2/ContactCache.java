/*
 * Shared single instance that loads the device contacts once on a background thread and hands
 * results to callers. load acts on the current state: Idle clears the data, switches to Loading,
 * registers the caller and starts a loader; Loading only registers the caller; Loaded returns a
 * copy at once. When the loader finishes, onLoaded stores the result, notifies the waiting callers
 * and forgets them. Both methods hold the global CLock while they touch state and listeners.
 */
package app.contacts2;

import GarleLin.CLock;

import android.content.Context;

import java.util.HashSet;

import data.ContactsLoaderFactory;

public class ContactCache implements CacheListener {
    private static ContactCache instance = null;

    private enum LoadState {
        Idle(0),
        Loading(1),
        Loaded(2);

        private final int code;
        private LoadState(int c) { code = c; }
    }

    LoadState state = LoadState.Idle;
    ContactList data;

    /**
     * Callers waiting for the load in progress; being a set, a listener registered twice is called
     * once, and null entries are skipped on notify.
     */
    private HashSet<CacheListener> listeners = new HashSet();

    private ContactCache()
    {
        this.data = new ContactList();
    }

    public static ContactCache getInstance()
    {
        if (instance == null)
        {
            instance = new ContactCache();
        }
        return instance;
    }

    @Override
    public void onLoaded(ContactList list) {
        CLock.getInstance().myLock();
        this.setState(LoadState.Loaded);
        // Keeps its own copy of the loader's list; the waiting listeners then receive that stored
        // list itself, not separate copies, and the set is cleared so each is called only once.
        this.data = (ContactList) list.clone();
        for (CacheListener listener : this.listeners) {
            if (listener != null)  {
                listener.onLoaded(this.data);
            }
        }
        this.listeners.clear();
        CLock.getInstance().myUnlock();
    }

    public ContactList load(CacheListener listener, Context ctx) {
        CLock.getInstance().myLock();
        ContactList result = null;
        // Returns null unless the contacts are already loaded; otherwise the caller receives them
        // only through its listener.
        switch(this.state)
        {
            case Idle:
                this.data.clear();
                this.setState(LoadState.Loading);

                // The loader thread reports back through onLoaded.
                Thread thread = new Thread(ContactsLoaderFactory.createContactsLoader(this, ctx));
                this.listeners.add(listener);
                thread.start();
                break;

            case Loading:
                this.listeners.add(listener);
                break;

            case Loaded:
                result = (ContactList) this.data.clone();
                break;
        }
        CLock.getInstance().myUnlock();
        return result;
    }


    void setState(LoadState state)
    {
        this.state = state;
    }
}
