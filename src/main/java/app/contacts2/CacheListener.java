/*
 * Callback through which a finished contact load delivers its ContactList.
 */
package app.contacts2;

public interface CacheListener
{
    void onLoaded(ContactList result);
}
