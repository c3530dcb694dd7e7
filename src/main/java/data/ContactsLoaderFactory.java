/*
 * Returns a contacts-loading task as a plain Runnable, rethrowing any exception from its
 * construction as an IllegalStateException that carries the original as its cause.
 */
package data;

import android.content.Context;

import app.contacts2.CacheListener;

public class ContactsLoaderFactory {

    public static Runnable createContactsLoader(CacheListener callback, Context context) {
        IllegalStateException wrapped;
        try {
            return new ContactsLoadTask(callback, context);
        }
        catch (Exception e) {
            wrapped = new IllegalStateException( e );
            throw wrapped;
        }
    }

}
