/*
 * The core asks for the wake-up id through a mutable holder. The implementer writes sWakeUpId into
 * the object it is given and returns whether it did so.
 */
package GarleLin.WakeUp;

/**
 * Supplies the identifier under which the device can be woken up (its push token).
 */
public interface IWakeUp
{
    /**
     * Out parameter of IWakeUpGetWakeUpId.
     */
    class WakeUpIdentifier
    {
        public String sWakeUpId;

        @Override
        public String toString()
        {
            // Returns null if sWakeUpId was never set.
            return sWakeUpId;
        }
    }

    /**
     * Fills wakeUpId and returns true when an identifier is known.
     */
    boolean IWakeUpGetWakeUpId( WakeUpIdentifier wakeUpId );
}
