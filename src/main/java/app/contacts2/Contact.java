/*
 * Holds one contact's display data (sort name, phone numbers, organization, title, photo,
 * thumbnail and flags) and formats numbers for the logged-on account. Each added number is stored
 * with a formatted form computed once, at add time, through formatForCurrentAccount. That form is
 * an empty string unless an activity is available and the account is logged on. formatPhoneNumber
 * reads the account's country code and applies the number plan while holding the global CLock.
 * compareTo puts primary contacts first and then orders by sort name, ignoring case.
 */
package app.contacts2;

import GarleLin.CLock;
import GarleLin.NumberPlan.ApplyNumberPlan;
import GarleLin.NumberPlan.NumberPlan;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.graphics.Bitmap;

import app.log.TraceLog;

import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.HashSet;

import shared.MobileVoip.MobileApplication;

public class Contact implements Comparable<Contact> {

    /**
     * A stored number with its label and the form produced by the number plan; it has no equals or
     * hashCode, so sets of it compare entries by identity.
     */
    public static class ContactPhone {
        public String number;
        public String label;
        public String formattedNumber;

        public ContactPhone(String number, String label, String formattedNumber) {
            this.label = label;
            this.number = number;
            this.formattedNumber = formattedNumber;
        }
    }

    public enum PhoneType {
        Unknown(0),
        Phone(1),
        Voip(2);
        private final int code;

        PhoneType(int code) {
            this.code = code;
        }

        /**
         * Any code other than 1 or 2, including 0 and negative values, maps to Unknown.
         */
        public static PhoneType fromCode(int code) {
            switch (code) {
                case 1:
                    return Phone;
                case 2:
                    return Voip;
            }
            return Unknown;
        }

        public int getCode() {
            return code;
        }
    }


    private String sortName;
    /**
     * Identity-based set: adding the same number string twice keeps two entries, and iteration
     * order is unspecified, so getNumbers and listNumbers return numbers in no fixed order.
     */
    private HashSet<ContactPhone> numbers = new HashSet<>();
    private PhoneType phoneType;
    private String title;
    private String organization;
    /**
     * Stays null until the first setHidden call; see setHidden for how later calls combine.
     */
    private Boolean hidden = null;
    private Boolean starred = false;
    private String contactId;
    public boolean primary;
    private Bitmap thumbnail = null;
    private Bitmap photo;

    public void setOrganization(String s) {
        this.organization = s;
    }


    public void setTitle(String s) {
        this.title = s;
    }

    /**
     * Contacts whose primary flags differ are ordered primary first; with equal flags, a contact
     * with a null sort name comes before one with a name, and names are compared after
     * lowercasing, so "bob" and "Bob" compare equal.
     */
    @Override
    public int compareTo(Contact a) {
        if (this.primary == a.primary) {
            if (a.sortName == null)
                return 1;

            if (this.sortName == null)
                return -1;

            return this.sortName.toLowerCase().compareTo(a.sortName.toLowerCase());
        }

        return this.primary ? -1 : 1;
    }

    public PhoneType getPhoneType() {
        return phoneType;
    }

    /**
     * Copies the set into a fresh array of exact size, so callers can change the array without
     * changing the contact.
     */
    public ContactPhone[] getNumbers() {
        ContactPhone[] result = new ContactPhone[this.numbers.size()];
        this.numbers.toArray(result);
        return result;
    }

    public Bitmap getPhoto() {
        return this.photo;
    }

    public String getSortName() {
        return sortName;
    }

    public String getId() {
        return contactId;
    }

    public ArrayList<String> getNumberStrings() {
        return listNumbers(false);
    }

    /**
     * Entries that are null or hold a null number are skipped; with raw false each number is
     * trimmed, so " 555 " becomes "555".
     */
    public ArrayList<String> listNumbers(boolean raw) {
        ArrayList<String> result = new ArrayList<>();
        for (ContactPhone n : numbers) {
            if (n != null && n.number != null) {
                if (raw) {
                    result.add(n.number);
                } else {
                    result.add(n.number.trim());
                }
            }
        }
        return result;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getOrganization() {
        return organization;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasPhoto() {
        return this.photo != null;
    }

    public boolean hasThumbnail() {
        return this.thumbnail != null;
    }

    public boolean isPrimary() {
        return this.primary;
    }

    public Boolean getStarred() {
        return this.starred;
    }

    /**
     * The value is unboxed into a primitive field, so val must not be null.
     */
    public void setPrimary(Boolean val) {
        this.primary = val;
    }

    public void setPhoneType(PhoneType val) {
        this.phoneType = val;
    }

    public void setContactId(String val) {
        this.contactId = val;
    }

    public void setStarred(Boolean val) {
        this.starred = val;
    }

    public void setPhoto(Bitmap bmp) {
        this.photo = bmp;
    }

    public void setSortName(String newName) { this.sortName = newName; }

    /**
     * The label is empty; the formatted form is fixed now and is not recomputed if the account or
     * country changes later.
     */
    public ContactPhone addNumber(String num) {
        ContactPhone added = new ContactPhone(num, "", formatForCurrentAccount(num));
        numbers.add(added);
        return added;
    }

    public ContactPhone addLabeledNumber(String num, String label) {
        ContactPhone added = new ContactPhone(num, label, formatForCurrentAccount(num));
        numbers.add(added);
        return added;
    }

    public void setThumbnail(Bitmap thumbnailBmp) {
        thumbnail = thumbnailBmp;
    }

    /**
     * Once hidden has a value, a later true leaves it unchanged and a later false clears it, so
     * any false call wins: true, true, false ends false, and false, true also ends false.
     */
    public void setHidden(boolean isHidden) {
        if (hidden == null)
            hidden = isHidden;
        else if (!isHidden)
            hidden = false;
    }


    /**
     * Returns an empty string for null or empty input, when the country code is -1, when the
     * number plan yields null, or when anything is thrown, which is logged and not rethrown.
     */
    static public String formatPhoneNumber(String number, boolean getNumOnly) {
        if (number == null || number.isEmpty())
            return "";
        int countryCode;
        String result = "";
        CLock.getInstance().myLock();
        try {
            countryCode = UserAccount.getInstance().GetCurrentCountryCode();
            if (countryCode != -1) {
                int[] countries = null;
                ApplyNumberPlan applyResult = NumberPlan.ApplyNumberPlan(number, countryCode, false, 0, countries, getNumOnly);
                if (applyResult != null) {
                    return applyResult.getPhoneNumber();
                }
            }
        } catch (Throwable t) {
            TraceLog.debug("CONTACTDATA", t.toString());
        } finally {
            // Runs on every path, including the early return from inside the try, so the lock is
            // always released.
            CLock.getInstance().myUnlock();
        }
        return result;
    }

    static public String formatForCurrentAccount(String number) {

        // Prefers the current activity and falls back to the top activity; with neither, the
        // number is not formatted.
        BaseActivity currentActivity = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.topActivity;
        if (currentActivity != null) {
            MobileApplication application = currentActivity.getMobileApplication();
            // Formats only for a logged-on account, so numbers added before logon keep an empty
            // formatted form.
            if (number != null && !number.isEmpty() && application != null && application.userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
                return formatPhoneNumber(number, false);
            }
        }

        return "";
    }
}
