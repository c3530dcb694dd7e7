package app.comms;

/**
 * A product change handed to PhoneConfigStorage.onEvent, which ignores it.
 */
public class ProductEvent {
}
