/*
 * Defines the data types and callback contract for account handling: logon, verification, phone
 * numbers, location, contacts, feedback, banners and provider lists. Plain holder classes carry
 * account, number and location data. Int-coded enums translate states and types to and from
 * integers through parse and getId. The interface methods are mostly callbacks keyed by request or
 * system reference ids, plus queries that return device identifier, connection type, network type
 * and product number. The parse methods treat unknown codes differently: most throw
 * InvalidParameterException, while OutboxStatus falls back to Unknown.
 */
package GarleLin.UserAccount;

import java.security.InvalidParameterException;
import java.util.Locale;

public interface IUserAccount {

    /**
     * Account credentials, phone number and SIP connection details. Fields start as null or zero
     * and are filled by direct assignment, since the constructor sets nothing.
     */
    public class UserAccountInfo {
        public String sUserName;
        public String sPassword;
        public PhoneNumber mPhoneNumber;

        public String SIPProviderName;

        public String ProxyHost;
        public int ProxyPort;
        public String RegistrarHost;
        public int RegistrarPort;


        public UserAccountInfo() {
        }

        /**
         * Returns true only when both hosts are non-empty and neither port is -1, so a port of 0
         * passes. ProxyHost and RegistrarHost must be assigned first, because contentEquals is
         * called on them directly.
         */
        public boolean hasSIPDetails() {
            return !this.ProxyHost.contentEquals("") && !this.RegistrarHost.contentEquals("") && this.ProxyPort != -1 && this.RegistrarPort != -1;

        }

        /**
         * SIPProviderName must be assigned before this call for the same reason; an empty name
         * means no provider.
         */
        public boolean hasSIPProvider() {
            return !this.SIPProviderName.contentEquals("");
        }

        /**
         * Leaves out the password and SIP fields; the phone number is rendered through
         * PhoneNumber.toString, or as "null" when unset.
         */
        @Override
        public String toString() {
            return String.format(Locale.US, "sUserName={%s}, mPhoneNumber={%s}",
                    this.sUserName, mPhoneNumber);
        }
    }

    /**
     * A number split into a country code, a prefix and the remaining digits, each stored as
     * passed.
     */
    public class PhoneNumber {
        public int mCountry;
        public String mPrefix;
        public String mPhoneNumberWithoutPrefix;

        public PhoneNumber(int aCountry, String aPrefix, String aPhoneNumberWithoutPrefix) {
            mCountry = aCountry;
            mPrefix = aPrefix;
            mPhoneNumberWithoutPrefix = aPhoneNumberWithoutPrefix;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "mCountry=%d, mPrefix='%s', mPhoneNumberWithoutPrefix='%s'",
                    this.mCountry, this.mPrefix, this.mPhoneNumberWithoutPrefix);
        }
    }

    public class PhoneNumberClean {
        public String sPhoneNumberClean;
    }

    public class WxxProduct {
        public int wxxProductNr;
    }

    class RegistrationResult {
        public boolean mSuccess;
        public boolean mCreating;
    }

    enum ConnectionType {
        TCP(0),
        VTP(1),
        ;

        private final int value;

        ConnectionType(int ID)
        {
            value = ID;
        }

        /**
         * Only 0 and 1 are valid; any other code throws InvalidParameterException.
         */
        public static ConnectionType parse(int ID)
        {
            switch (ID) {
                case 0: return TCP;
                case 1: return VTP;
                default: throw new InvalidParameterException();
            }
        }
        public int getId()
        {
            return value;
        }
    }

    public enum UserState {
        Unknown(-1),
        Connecting(0),
        Disconnected(1),
        LoggedOff(2),
        LoggingOn(3),
        LogonRequest(4),
        LoggedOn(5),
        LoggedOnFailed(6),
        StartCalibrating(7),
        ReadyCalibrating(8),
        NoInternet(9),
        LoggedOffByUser(10),
        Connected(11),
        ;

        private final int value;

        UserState(int ID)
        {
            value = ID;
        }

        /**
         * Accepts -1 to 11, with -1 mapping to Unknown, so Connecting sits at 0 and not at the
         * start of the list; any other code throws InvalidParameterException.
         */
        public static UserState parse(int ID)
        {
            switch (ID) {
                case 0: return Connecting;
                case 1: return Disconnected;
                case 2: return LoggedOff;
                case 3: return LoggingOn;
                case 4: return LogonRequest;
                case 5: return LoggedOn;
                case 6: return LoggedOnFailed;
                case 7: return StartCalibrating;
                case 8: return ReadyCalibrating;
                case 9: return NoInternet;
                case 10: return LoggedOffByUser;
                case 11: return Connected;
                case -1: return Unknown;
                default: throw new InvalidParameterException();
            }

        }
        public int getId()
        {
            return value;
        }

        /**
         * Maps the stored code to display text; for example LoggingOn, code 3, gives "Logging
         * on...".
         */
        public String toUserFriendlyString()
        {
            switch (value) {
                case 0: return "Connecting...";
                case 1: return "Disconnected...";
                case 2: return "Logged off";
                case 3: return "Logging on...";
                case 4: return "Logon request";
                case 5: return "Logged on";
                case 6: return "Logged on Failed";
                case 7: return "Start calibrating...";
                case 8: return "Ready calibrating";
                case 9: return "No internet";
                case 10: return "Logged off by user";
                case 11: return "Connected";
                case -1: return "Unknown...";
            }

            return "";
        }
    }

    enum InternetConnectionType {
        connectionTypeUnknown(0),
        connectionTypeWiFi(1),
        connectionType3G(2),
        connectionTypeNoInternet(3),
        connectionType2G(4),
        connectionType4G(5),
        ;

        private final int value;

        InternetConnectionType(int ID)
        {
            value = ID;
        }

        /**
         * Codes 0 to 5 are valid and others throw. The numbering does not follow network
         * generation: 3 means no internet, while 4 and 5 are 2G and 4G.
         */
        public static InternetConnectionType parse(int ID)
        {
            switch (ID) {
                case 0: return connectionTypeUnknown;
                case 1: return connectionTypeWiFi;
                case 2: return connectionType3G;
                case 3: return connectionTypeNoInternet;
                case 4: return  connectionType2G;
                case 5: return connectionType4G;
                default: throw new java.security.InvalidParameterException();
            }
        }
        public int getId()
        {
            return value;
        }
    }

    enum OutboxStatus {
        Unknown(-1),
        New(0),
        Unread(1),
        Read(2),
        Removed(3),
        Opened(4);

        private final int value;

        OutboxStatus(int ID)
        {
            value = ID;
        }

        /**
         * An explicit -1 and every unlisted code both return Unknown, so this parse never throws.
         */
        public static OutboxStatus parse(int ID)
        {
            switch (ID) {
                case -1: return Unknown;
                case 0: return New;
                case 1: return Unread;
                case 2: return Read;
                case 3: return Removed;
                case 4: return Opened;
                default: return Unknown;
            }
        }
        public int getId()
        {
            return value;
        }
    }

    /**
     * Carries the answer to a location request: coordinates plus a Result code telling how the
     * provider responded.
     */
    public class LocationResult {
        public enum Result {
            locationSuccess(0),
            locationNoProvider(1),
            locationProviderDisabled(2),
            locationProviderTemporarlyUnavailable(3),
            locationProviderOutOfService(4),
            locationNotImplemented(5);

            private final int value;

            Result(int ID)
            {
                value = ID;
            }

            /**
             * Codes 0 to 5 are valid; any other code throws InvalidParameterException.
             */
            public static Result parse(int ID)
            {
                switch (ID) {
                    case 0: return locationSuccess;
                    case 1: return locationNoProvider;
                    case 2: return locationProviderDisabled;
                    case 3: return locationProviderTemporarlyUnavailable;
                    case 4: return locationProviderOutOfService;
                    case 5: return locationNotImplemented;
                    default: throw new java.security.InvalidParameterException();
                }
            }

            public int getId()
            {
                return value;
            }
        }

        public double latitude;
        public double longitude;
        public Result result;
    }


    void IValidateVerificationCode(int iSystemReference);
    void IUserAccountCreateAccountResult(ConnectionType connectionType, boolean success, int iSystemReference, int errorId);
    void IUserAccountValidateVerificationCodeResult(ConnectionType connectionType, boolean success, int iSystemReference, int errorId);
    void IUserAccountSendFeedbackOk(int requestId);
    void IUserAccountSendFeedbackError(int requestId, int errorId);
    void IUserAccountPhoneNumberListUpdated();
    void IUserAccountUserLogonResult(ConnectionType connectionType, UserState userState, int boolSuccess, String textForFailed);
    int IUserAccountGetConnectionType();
    void IUserAccountUserBalanceInformationString(float balance, String currency, String result);
    void IUserAccountNotificationConfirmation(String[] messages);
    void IUserAccountProviderListResult(int iSystemReference, int result, int[] wxxProdctNrs, int[] countries, int[] exampleLengthPrefix, String[] exampleLengthNumber);
    void IUserAccountValidatePhoneNrVerificationCode(int result, int iSystemReference, String localNumber);
    void IUserAccountValidatePhoneNrVerificationCodeResult(int result, String msg, boolean validLocalNumber, int iSystemReference, String localNumber);
    void IUserAccountGetAutoLoginUrlResult(int result, int iSystemReference, String url);
    void IUserAccountValidatePhoneNrVerificationError(int requestId, String localNumber, int result, String msg);
    void IUserAccountNewVerificationCodeResult(int result, int iSystemReference, int requestId);

    String IUserAccountGetDeviceIdentifier();

    String IUserAccountGetNativeCellularNetworkType();

    /**
     * Receives a LocationResult to fill and returns a boolean; the same requestId is the one
     * IUserAccountCancelGetLocation takes.
     */
    boolean IUserAccountGetLocation(int requestId, LocationResult location);
    void IUserAccountCancelGetLocation(int requestId);

    void IUserAccountCallRegistrationUrl(String url);

    void IUserAccountGetPushToken();

    void IUserAccountGetContactList();
    void IUserAccountVoipClientContact(String contactId, String displayName, String firstName, String lastName, int contactIndex, String[] phoneNumbers, int[] phoneNumberTypes);

    void IUserAccountSIPProviderListResult(int iSystemReference, String[] providers);



    int IUserAccountGetWxxProductNumber();


    /**
     * From here most callbacks come in Success and Failed pairs that share a requestId, with the
     * failed half carrying an error code.
     */
    void IUserAccountVerificationValidationRequestSuccess(int requestId);

    void IUserAccountVerificationValidationRequestFailed(int requestId, int errorCode);

    void IUserAccountAutoVerificationRequestSuccess(int requestId, String verificationId);

    void IUserAccountAutoVerificationRequestFailed(int requestId, int errorCode);

    void IUserAccountSmsVerificationRequestSuccess(int requestId, String verificationId);
    void IUserAccountSmsVerificationRequestFailed(int requestId, String phoneNumber, int errorCode);

    void IUserAccountGetAllowedVerificationTypesRequestFailed(int requestId, int errorCode);

    void IUserAccountGetAllowedVerificationTypesRequestSuccess(int requestId, int customerFlags, VerificationType[] types);

    void IUserAccountCancelAutoVerificationRequestFailed(int requestId, int errorCode);

    void IUserAccountCancelAutoVerificationRequestSuccess(int requestId);

    void IUserAccountNarratorVerificationRequestSuccess(int requestId);
    void IUserAccountNarratorVerificationRequestFailed(int requestId, String phoneNumber, int errorCode);

    void IUserAccountRegistrationFailed(int requestId, int errorCode);

    void IUserAccountCallEndAutoVerificationRequestSuccess(int requestId, String callId);
    void IUserAccountCallEndAutoVerificationRequestFailed(int requestId, String callId, int errorCode);

    void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int requestId, boolean allowed);
    void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int requestId, int errorCode);

    void IUserAccountBannerHide();

    void IUserAccountBannerShowContent(String headerText, String text);

    void IUserAccountBannerThirdParty(String[] titles, String[] urls);




}
