/*
 * Orders contact names case-insensitively by last name, then by first name.
 */
package app.calls;

public class ContactName implements Comparable<ContactName>{

    public String firstName;
    public String lastName;

    public ContactName(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public int compareTo(ContactName other) {
        if (lastName == null || other.lastName == null) {
            return 1;
        } else if (lastName.toLowerCase().compareTo(other.lastName.toLowerCase()) == 0){
            if (other.firstName == null) {
                return 1;
            } else if (firstName == null) {
                return -1;
            } else {
                return firstName.toLowerCase().compareTo(other.firstName.toLowerCase());
            }
        } else if (other.firstName == null) {
            return lastName.toLowerCase().compareTo(other.lastName.toLowerCase());
        } else {
            return lastName.toLowerCase().compareTo(other.lastName.toLowerCase());
        }
    }
}
