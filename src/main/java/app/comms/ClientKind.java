/*
 * Three client kinds, None among them, as plain constants carrying no data.
 */
package app.comms;

public enum ClientKind {
    ThirdParty,
    WebClient,
    None;
}
