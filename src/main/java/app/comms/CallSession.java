/*
 * Defines the call-session contract by combining six GarleLin interfaces with four call-control
 * methods of its own. It also bundles the value types that go with a session: integer-coded enums
 * for call type, phase and state, and plain data holders for destinations, named numbers, call
 * counters and an integer range. Of the three enums, only CallPhase can turn a code back into a
 * constant.
 */
package app.comms;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;

import java.io.Serializable;
import java.security.InvalidParameterException;

public interface CallSession extends ICallControl, IP2P, ICharge, IPhone2PhoneControl, ISms, ILocalAccess {
    void resetP2P();

    void setCallBlocked(boolean blocked);

    void hangUp();

    void setCurrentContact(String sPhoneNumber, String sContactName);

    enum CallType {
        P2PIncoming(0),
        P2POutgoing(1),
        VoIPOut(2),
        None(3);

        private final int code;

        CallType(int i) {
            code = i;
        }

        public int getCode() {
            return this.code;
        }
    }

    enum CallPhase {
        Idle(0),
        Dialing(1),
        Ringing(2),
        Connected(3),
        Ended(4);

        /**
         * Maps a stored code back to its phase. Any code outside 0 to 4, such as 7, throws
         * InvalidParameterException instead of returning a default.
         */
        public static CallPhase fromCode(int code) {
            switch (code) {
                case 0:
                    return CallPhase.Idle;
                case 1:
                    return CallPhase.Dialing;
                case 2:
                    return CallPhase.Ringing;
                case 3:
                    return CallPhase.Connected;
                case 4:
                    return CallPhase.Ended;
                default:
                    throw new InvalidParameterException();
            }
        }

        private final int code;

        private CallPhase(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * These codes are numbered separately from CallPhase: dialing is 3 here but 1 there, and
     * connected is 2 here but 3 there, so codes from the two enums must not be mixed.
     */
    enum CallState {
        idle(0),
        incomming(1),
        connected(2),
        dialing(3),
        wakingupdevice(4),
        ringing(5);

        private final int code;

        CallState(int i) {
            code = i;
        }

        public int getCode() {
            return this.code;
        }
    }

    class Destination2 {

        public String id;

        public String title;

        public String detail;
    }

    /**
     * Serializable, so it can be passed or stored as a whole. All three fields are public and are
     * set only by the constructor shown.
     */
    class NamedNumber implements Serializable {
        public String name;
        public String number;
        public String label;

        public NamedNumber(String name, String number, String label) {
            this.name = name;
            this.number = number;
            this.label = label;
        }
    }

    /**
     * The counters start at zero as plain int fields, and callers change them directly.
     */
    class CallStats {
        public int dialCount;
        public int answerCount;
        public int missedCount;
        public int failCount;
    }

    public interface RangeBounds {

        /**
         * Returns the lower bound.
         *
         * @return The lower bound.
         */
        int getLower();

        /**
         * Returns the upper bound.
         *
         * @return The upper bound.
         */
        int getUpper();
    }
}
