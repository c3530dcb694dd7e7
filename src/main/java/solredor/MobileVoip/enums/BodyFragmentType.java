/*
 * Each kind carries no code of its own, so only its name and ordinal tell it apart.
 */
package solredor.MobileVoip.enums;

/**
 * Kinds of fragment shown in the body of a tab.
 */
public enum BodyFragmentType {
    Unknown,
    Contacts,
    Dialer,
    EventList,
    History,
    Message,
    MobileTopUp,
    Overview
}
