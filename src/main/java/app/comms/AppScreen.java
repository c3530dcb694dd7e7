/*
 * Three screen constants with no fields or methods; only their names and order tell them apart.
 */
package app.comms;

public enum AppScreen {
    LoginScreen,
    FullApp,
    NotifyingInFullApp,
}
