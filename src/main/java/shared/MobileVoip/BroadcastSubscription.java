package shared.MobileVoip;

/**
 * Subscription service to be used by subscribers to register that they wish to receive an event 
 * with a given receiver.
 */
public interface BroadcastSubscription {
    /**
     * Register a receiver
     * 
     * @param eventAction    The intent action of the event the receiver wishes to receive
     * @param receiver       The receiver interface
     */
    void register(String eventAction, BroadcastEvents.IntentReceiver receiver);
}
