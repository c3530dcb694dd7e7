/*
 * Defines the result codes for sending an SMS and the callback that reports a send outcome.
 * SmsResult stores an int code per constant, and getId returns it. parse maps an int back, using
 * Unknown for any unlisted code, and toString gives a label. ISmsResult delivers the system
 * reference of the send, its parsed result and an SMS reference string.
 */
package GarleLin.Sms;

public interface ISms {

    public enum SmsResult {
        Unknown(0),
        Success(1),
        ConnectionFail(2),
        OperatorFail(3),
        UnsupportedOperator(4),
        ExtractResultError(5),
        DatabaseError(6),
        NoRoute(7),
        MissingMandatoryParameter(8),
        SystemInMaintenance(9),
        InvalidTimezone(10),
        MaxScheduleTimeExceeded(11),
        CarrierNotSupported(12),
        OperatorDeliveryReportFail(13),
        ServerError(14),
        BalanceTooLow(15),
        ServiceNotAllowdForThisLabel(16),
        ;


        /**
         * The codes run without gaps from 0 to 16, which is the range parse accepts.
         */
        private final int value;

        SmsResult(int ID)
        {
            value = ID;
        }

        /**
         * Codes 0 to 16 map one to one onto the constants; anything else, for example -1 or 17,
         * returns Unknown instead of throwing.
         */
        public static SmsResult parse(int ID)
        {
            switch (ID) {
                case 0: return Unknown;
                case 1: return Success;
                case 2: return ConnectionFail;
                case 3: return OperatorFail;
                case 4: return UnsupportedOperator;
                case 5: return ExtractResultError;
                case 6: return DatabaseError;
                case 7: return NoRoute;
                case 8: return MissingMandatoryParameter;
                case 9: return SystemInMaintenance;
                case 10: return InvalidTimezone;
                case 11: return MaxScheduleTimeExceeded;
                case 12: return CarrierNotSupported;
                case 13: return OperatorDeliveryReportFail;
                case 14: return ServerError;
                case 15: return BalanceTooLow;
                case 16: return ServiceNotAllowdForThisLabel;
                default: return Unknown;
            }
        }
        public int getId()
        {
            return value;
        }

        /**
         * Labels equal the constant names for codes 0 to 14; every other code, including 15 and
         * 16, falls to the default branch and gives "Unspecified".
         */
        @Override
        public String toString()
        {
            switch (value) {
                case 0: return "Unknown";
                case 1: return "Success";
                case 2: return "ConnectionFail";
                case 3: return "OperatorFail";
                case 4: return "UnsupportedOperator";
                case 5: return "ExtractResultError";
                case 6: return "DatabaseError";
                case 7: return "NoRoute";
                case 8: return "MissingMandatoryParameter";
                case 9: return "SystemInMaintenance";
                case 10: return "InvalidTimezone";
                case 11: return "MaxScheduleTimeExceeded";
                case 12: return "CarrierNotSupported";
                case 13: return "OperatorDeliveryReportFail";
                case 14: return "ServerError";
                default: return "Unspecified";
            }
        }

    }

    void ISmsResult(int iSystemReference, SmsResult smsResult, String smsReference);
}
