/*
 * Plain mutable holder with public int fields and no checks; each field is zero until it is set.
 */
package app.comms;

/**
 * The SMS counter of a text as the core counts it: the messages it takes, its characters, the
 * characters one message holds and those still free in the last message.
 */
public class SmsInfo {
    public int messageCount;
    public int characterCount;
    public int charactersPerMessage;
    public int charactersLeft;
}
