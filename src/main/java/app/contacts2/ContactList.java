/*
 * Holds the loaded contacts as ContactEntry records, flattens them into parallel name and number
 * lists, and makes deep copies. A copy gets new entries whose phone and email lists are new
 * ArrayLists, so adding or removing items in a copy leaves the original unchanged.
 */
package app.contacts2;

import java.util.ArrayList;

public class ContactList implements Cloneable {
    public ArrayList<ContactEntry> contacts = new ArrayList<>();

    public void clear()
    {
        this.contacts.clear();
    }

    public ContactEntry newEntry()
    {
        return new ContactEntry();
    }


    /**
     * Both lists must be non-null; they are cleared, then refilled. Example: entries A with
     * numbers a1 and a2, B with none, C with c1 give names [A, A, C], numbers [a1, a2, c1] and a
     * return of 3; contacts without numbers add nothing.
     */
    public int collectNumbers ( ArrayList<String> names,
                                ArrayList<String> numbers)
    {
        // First count the numbers
        int count = 0;
        for (int index = 0; index < this.contacts.size(); index++) {
            count += this.contacts.get(index).phoneNumbers.size();
        }

        names.clear();
        numbers.clear();

        // One name entry per number, so both lists stay aligned.
        for (int index = 0; index < this.contacts.size(); index++) {
            for(int i = 0; i < this.contacts.get(index).phoneNumbers.size(); i++) {
                names.add(this.contacts.get(index).displayName);
                numbers.add(this.contacts.get(index).phoneNumbers.get(i));
            }
        }

        return count;

    }

    /**
     * Clones every entry in order, so the copy has the same size and ordering as this list.
     */
    @Override
    public Object clone()
    {
        ContactList result = new ContactList();
        for (int i = 0; i < contacts.size(); i++)
        {
            result.contacts.add((ContactEntry)this.contacts.get(i).clone());
        }
        return result;
    }

    /**
     * Non-static inner class, so each entry needs an enclosing ContactList; newEntry supplies one.
     */
    public class ContactEntry implements Cloneable {
        /**
         * Every field starts as an empty string or empty list, so a fresh entry has no null
         * fields.
         */
        public String lookupKey = "";
        public String displayName = "";
        public String photoUri = "";
        public ArrayList<String> phoneNumbers = new ArrayList<>();
        public ArrayList<String> emails = new ArrayList<>();

        @Override
        public Object clone()
        {
            ContactEntry result = new ContactEntry();
            result.photoUri = this.photoUri;
            result.lookupKey = this.lookupKey;
            result.displayName = this.displayName;
            for (int i = 0; i < this.phoneNumbers.size(); i++)
            {
                result.phoneNumbers.add(this.phoneNumbers.get(i));
            }
            for (int i = 0; i < this.emails.size(); i++)
            {
                result.emails.add(this.emails.get(i));
            }
            return result;
        }

    }
}
