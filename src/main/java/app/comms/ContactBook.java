/*
 * Describes a contact book that holds records, notifies listeners when it changes and accepts new
 * contacts built from parallel arrays. It also declares the value types for records, phone
 * numbers, load results and filters. A ContactRecord turns its name parts into a display name or,
 * through the phone keypad letter mapping, into a digit string.
 */
package app.comms;

import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public interface ContactBook {
    void clear();

    ContactRecord[] getContacts();

    void addListener(ContactBookListener contactBookListener);

    void removeListener(ContactBookListener contactBookListener);

    /**
     * numbertypes and numberssettings are parallel arrays, read for their first numbercount
     * entries. The ContactRecord constructor shows how each pair becomes a number.
     */
    void addContact(String id, String firstname, String lastname, String organisation, int numbercount, String[] numbertypes, int[] numberssettings);

    interface ContactBookListener {
        void onBookChanged(ContactBook session);
    }

    class ContactRecord {

        public static class PhoneNumber {

            public String number;
            public NumberType type;

            public PhoneNumber(String number, int numbertype) {
                this.number = number;
                this.type = NumberType.fromCode(numbertype);
            }

            public enum NumberType {
                Unspecified(0),
                Home(1),
                Office(2),
                Mobile(3);

                /**
                 * Unlike the other code lookups here, an unknown code such as 9 falls back to
                 * Unspecified rather than throwing.
                 */
                public static NumberType fromCode(int code) {
                    switch (code) {
                        case 0:
                            return NumberType.Unspecified;
                        case 1:
                            return NumberType.Home;
                        case 2:
                            return NumberType.Office;
                        case 3:
                            return NumberType.Mobile;
                        default:
                            return NumberType.Unspecified;
                    }
                }

                private final int code;

                private NumberType(int code) {
                    this.code = code;
                }
            }
        }

        public String firstName;
        public String lastName;
        public String middleName;
        public String organization;
        public PhoneNumber[] numbers;

        /**
         * Each numbertypes[i] becomes the number text and numberssettings[i] its type code. Both
         * arrays need at least numbercount elements or the loop throws
         * ArrayIndexOutOfBoundsException, and a negative numbercount throws
         * NegativeArraySizeException.
         */
        public ContactRecord(String firstname, String lastname, String middlename, String organisation, int numbercount, String[] numbertypes, int[] numberssettings) {
            this.firstName = firstname;
            this.lastName = lastname;
            this.middleName = middlename;
            this.organization = organisation;

            this.numbers = new PhoneNumber[numbercount];

            for (int i = 0; i < numbercount; i++) {
                this.numbers[i] = new PhoneNumber(numbertypes[i], numberssettings[i]);
            }
        }

        /**
         * Joins first, last and middle name in that order, skipping null or empty parts. A missing
         * first name leaves a leading space, so a last name of Li alone gives " Li", and with no
         * parts at all the result is an empty string.
         */
        public String getDisplayName() {
            String ret = "";

            if (firstName != null && !firstName.isEmpty()) {
                ret += firstName;
            }

            if (lastName != null && !lastName.isEmpty()) {
                ret += " " + lastName;
            }

            if (middleName != null && !middleName.isEmpty()) {
                ret += " " + middleName;
            }

            return ret;
        }

        /**
         * Builds the same joined name as getDisplayName, then maps its letters through the phone
         * keypad and keeps only digits: Bob Li becomes 262 54 and then 26254.
         */
        public String getDialNumber() {
            String ret = "";

            if (firstName != null && !firstName.isEmpty()) {
                ret += firstName;
            }

            if (lastName != null && !lastName.isEmpty()) {
                ret += " " + lastName;
            }

            if (middleName != null && !middleName.isEmpty()) {
                ret += " " + middleName;
            }

            ret = PhoneNumberUtils.convertKeypadLettersToDigits(ret);

            // Replace anything, but digits
            if (ret != null && !ret.isEmpty()) {
                // The null and empty check guards the regex call. A name made only of punctuation
                // ends as an empty string after stripping.
                ret = ret.replaceAll("[^0-9]", "");
            }

            return ret;
        }
    }

    interface ContactsLoadCallback {
        void onContactsLoaded(NamedContact contact, ContactInfo[] contacts);
    }

    enum ContactFilter {
        All(0),
        OnlyLocal(1),
        OnlyLabel(2);

        private final int code;

        ContactFilter(int code) {
            this.code = code;
        }
    }

    interface NamedContact extends Runnable {
        String getName();
    }

    class ContactInfo {

        public String id;
        public String name;
        public String phoneNumber;
        public String label;

        public Bitmap picture;
        public Bitmap thumbnail;

        public ContactInfo(String id, String name, String phoneNumber, String label, Bitmap picture, Bitmap thumbnail) {
            this.id = id;
            this.name = name;
            this.phoneNumber = phoneNumber;
            this.label = label;
            this.picture = picture;
            this.thumbnail = thumbnail;
        }

        /**
         * The label and thumbnail are left out of this text, and the picture prints through the
         * Bitmap's own toString.
         */
        @Override
        public String toString() {
            return String.format(Locale.US, "Id=%s, Name=%s, PhoneNumber=%s, Picture=%s", this.id, this.name, this.phoneNumber, this.picture);
        }
    }
}
