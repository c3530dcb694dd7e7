/*
 * Pairs each event list with an int that callers read directly through the public field, with no
 * lookup map back to constants.
 */
package solredor.MobileVoip.enums;

/**
 * Lists the event list screen can show. m_iValue equals the ordinal, because the stored value is
 * read back as an index into values().
 */
public enum EventListType {
    Unknown(0),
    StateChanges(1),
    Events(2);

    public final int m_iValue;

    private EventListType(final int value) {
        this.m_iValue = value;
    }
}
