/*
 * Defines the callback contract and value types for a call placed between two phone numbers. The
 * types are int-coded enums for call-end causes, end locations and phone states, plus a
 * CallInformation snapshot with per-side number, state, connected seconds and an optional charge.
 * Each enum stores its int code, getId returns it, and parse maps an int back. EndCause and
 * EndLocation fall back to Unknown for any unlisted code, while PhoneState throws. Implementers
 * get progress through IPhone2PhoneControlCallUpdate and the final outcome through
 * IPhone2PhoneControlCallEnd, both keyed by the call's system reference.
 */
package GarleLin.Phone2PhoneControl;

import java.security.InvalidParameterException;

public interface IPhone2PhoneControl {

    public enum EndCause {
        Unknown(0),
        Normal(1),
        Busy(2),
        NoAnswer(3),
        SystemFailure(4),
        ExternalProtocolCause(5),
        /**
         * Code 6 is not assigned, so parse(6) falls into the default branch and yields Unknown.
         */
        BalanceTooLow(7),
        InvalidNumber(8),
        NotFound(9),
        ServiceNotAllowdForThisLabel(10);

        private final int value;

        EndCause(int ID)
        {
            value = ID;
        }

        /**
         * Case 0 shares the default branch, so 0, 6, negative codes and any code above 10 all
         * return Unknown; for example parse(7) gives BalanceTooLow and parse(11) gives Unknown.
         */
        public static EndCause parse(int ID)
        {
            switch (ID) {
                case 0:
                default: return Unknown;
                case 1: return Normal;
                case 2: return Busy;
                case 3: return NoAnswer;
                case 4: return SystemFailure;
                case 5: return ExternalProtocolCause;
                case 7: return BalanceTooLow;
                case 8: return InvalidNumber;
                case 9: return NotFound;
                case 10: return ServiceNotAllowdForThisLabel;
            }
        }
        public int getId()
        {
            return value;
        }

        /**
         * Most causes get spaced, readable words, but NotFound and ServiceNotAllowdForThisLabel
         * return their constant names unchanged.
         */
        @Override
        public String toString() {
            switch (value) {
                case 0:
                default: return "Unknown";
                case 1: return "Normal";
                case 2: return "Busy";
                case 3: return "No answer";
                case 4: return "System failure";
                case 5: return "External protocol cause";
                case 7: return "Balance too low";
                case 8: return "Invalid number";
                case 9: return "NotFound";
                case 10: return "ServiceNotAllowdForThisLabel";
            }
        }
    }

    public enum EndLocation {
        Unknown(0),
        ASideRemoteNetwork(1),
        BSideRemoteNetwork(2),
        Initiator(3),
        ;

        private final int value;

        EndLocation(int ID)
        {
            value = ID;
        }

        /**
         * Uses the same fallback as EndCause.parse: any code other than 1 to 3 gives Unknown.
         */
        public static EndLocation parse(int ID)
        {
            switch (ID) {
                case 0:
                default: return Unknown;
                case 1: return ASideRemoteNetwork;
                case 2: return BSideRemoteNetwork;
                case 3: return Initiator;
            }
        }
        public int getId()
        {
            return value;
        }
    }


    public class CallInformation
    {
        /**
         * Pricing for one side of the call, stored exactly as passed with no unit conversion.
         */
        public static class Charge {
            public long SetupCharge;
            public long Tariff;
            public int Interval;
            public Charge(long setupCharge, long tariff, int interval) {
                SetupCharge = setupCharge;
                Tariff = tariff;
                Interval = interval;
            }
        }

        public enum PhoneState {
            psIdle(0),
            psDialing(1),
            psRinging(2),
            psConnected(3),
            ;

            private final int value;

            PhoneState(int ID)
            {
                value = ID;
            }

            /**
             * Unlike the other parse methods in this interface, an unknown code throws
             * InvalidParameterException instead of mapping to a default.
             */
            public static PhoneState parse(int ID)
            {
                switch (ID) {
                    case 0: return psIdle;
                    case 1: return psDialing;
                    case 2: return psRinging;
                    case 3: return  psConnected;
                    default: throw new java.security.InvalidParameterException();
                }
            }
            public int getId()
            {
                return value;
            }
        }


        public static class SideInfo {
            public String Nr;
            public PhoneState State;
            public int ConnectedSecs;
            public Charge Charge;

            /**
             * The raw int state goes through PhoneState.parse, so a state outside 0 to 3 throws
             * from this constructor. When hasCharge is false the three charge arguments are
             * ignored and Charge stays null, so readers must null-check it before use.
             */
            public SideInfo(String nr, int state, int connectedSecs, boolean hasCharge, long setupCharge,
                            long tariff, int interval) {
                Nr = nr;
                State = PhoneState.parse(state);
                ConnectedSecs = connectedSecs;
                if (hasCharge) {
                    this.Charge = new Charge(setupCharge, tariff, interval);
                } else {
                    this.Charge = null;
                }
            }
        }

        public SideInfo ASideInfo;
        public SideInfo BSideInfo;

        /**
         * Splits the flat argument list into two SideInfo objects, A fields first and then B; an
         * invalid state on either side throws, and no object is produced.
         */
        public CallInformation(String aNr, int aState, int aConnectedSecs, boolean aHasCharge, long aSetupCharge,
                               long aTariff, int aInterval, String bNr, int bState, int bConnectedSecs, boolean bHasCharge, long bSetupCharge,
                               long bTariff, int bInterval) {

            this.ASideInfo = new CallInformation.SideInfo(aNr, aState, aConnectedSecs, aHasCharge, aSetupCharge, aTariff, aInterval);
            this.BSideInfo = new CallInformation.SideInfo(bNr, bState, bConnectedSecs, bHasCharge, bSetupCharge, bTariff, bInterval);

        }
    };

    void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation callInformation);
    void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause endCause, EndLocation endLocation);
}
