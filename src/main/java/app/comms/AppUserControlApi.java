/*
 * Declares the contract for an object that is both an IUserAccount and an IUserAlert, plus the
 * value types, enums and controller interfaces its methods take or return. Callers drive account
 * work by passing an AccountAction to performAction and read account state through the getters.
 * They surface feedback through reportStatus, showDialog and showMessage.
 * requestCallEndVerification returns a VerificationInfo whose method and result are enums that
 * carry int codes, and each of those enums turns a code back into a constant with fromCode. The
 * nested classes are plain public-field holders with no checks of their own.
 */
package app.comms;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public interface AppUserControlApi extends IUserAccount, IUserAlert {
    /**
     * Takes one of the AccountAction constants declared below; what the returned boolean means is
     * left to each implementation.
     */
    boolean performAction( AccountAction action );
    // user id/ account credentials
    void logOut();
    boolean isLoggedIn();
    IUserAccount.UserAccountInfo getAccountInfo();
    ArrayList<String> getAccountNames();
    IUserAccount.UserState getUserState();
    IConfigurationStorage.ApplicationType getApplicationType();
    String getUsername();
    String getOwnNumber();
    void startBuyCredit();


    void reportStatus( String message, int status, int step_code );
    /**
     * Takes the same four values, in the same order, as the DialogRequest constructor, with each
     * button given as a DialogButton.
     */
    void showDialog(String title, String text, DialogRequest.DialogButton positive, DialogRequest.DialogButton negative);
    void showMessage(String title, String message, int flags, int duration);

    PendingRequest getPendingRequest();

    /**
     * The result can be polled with isComplete and isVerified, and getResultCode says why a check
     * failed.
     */
    VerificationInfo requestCallEndVerification( String number );

    /**
     * Plain holder with public, mutable fields. The three-argument constructor takes the token
     * first and then userName and password, which differs from the order the fields are declared
     * in. The no-argument constructor leaves all three null.
     */
    public static class Credentials {
        public String userName;
        public String password;
        public String token;

        public Credentials( String token, String userName, String password ) {
            this.userName = userName;
            this.password = password;
            this.token = token;
        }
        public Credentials() {
        }
    }

    /**
     * Receives a finished or updated VerificationInfo; the interface itself keeps no state.
     */
    public interface ValidationListener {
        void onResult( VerificationInfo verificationInfo );
    }
    public interface VerificationInfo {
        /**
         * Each constant stores an int code. Unspecified uses -1, which fromCode reaches through
         * its default branch, so a round trip through getCode and fromCode gives back the same
         * constant for every value.
         */
        public enum VerificationMethod {
            Unspecified( -1 ),
            Text( 0 ),
            PhoneCall( 1 ),
            Validate( 2 ),
            AutoVerify( 3 ),
            ;

            private final int code;
            VerificationMethod( int code ) { this.code = code; }
            public int getCode() { return( code ); }
            /**
             * Codes 0 to 3 map to their constants and anything else falls back to Unspecified
             * rather than failing; for example, fromCode(7) gives Unspecified.
             */
            public static VerificationMethod fromCode( int code ) {
                switch ( code ) {
                    case 0:
                        return Text;
                    case 1:
                        return PhoneCall;
                    case 2:
                        return Validate;
                    case 3:
                        return AutoVerify;
                    default:
                        return Unspecified;
                }
            }
        }
        /**
         * The codes are spread over separate ranges: 0 to 5 general, 100 to 110 block, 1000 to
         * 1004 narrator, 10000 to 10001 SMS, 20000 to 20011 autoverify and 100000 to 100001
         * validate. Gaps are left between the groups, and 1001 has no constant.
         */
        public enum VerificationResultCode {
            rcUnknown( 0 ),
            rcSuccess( 1 ),
            rcSystemError( 2 ),
            rcAlreadyVerified( 3 ),
            rcNotMobileNumber( 4 ),
            rcThirdPartyError( 5 ),

            // Block results
            rcAccountCliInBlockedPrefixes( 100 ),
            rcAccountCliInBnrFraudBlock( 101 ),
            rcAccountCliInBlockedPRSPrefixes( 102 ),
            rcAccountCliInvalidNumber( 103 ),
            rcAccountCliVelocityExceeded( 104 ),
            rcAccountUsernameVelocityExceeded( 105 ),
            rcAccountLockVelocityExceeded( 106 ),
            rcAccountFraudDetectionByHitList( 107 ),
            rcAccountCliInGmsBlockedPrefixes( 108 ),
            rcAccountCliInvalidByCarrierResult( 109 ),
            rcPhoneVerifyDisabled( 110 ),

            // Narrator results
            rcNarratorFailedToStartCall( 1000 ),
            rcNarratorConnectedNoCodePlayed( 1002 ),
            rcNarratorNoAnswer( 1003 ),
            rcNarratorBusy( 1004 ),

            // SMS-specific results
            rcSmsNotMobileNumber( 10000 ),
            rcSmsFailed( 10001 ),

            // Autoverify-specific results
            rcAutoverifyMaxAttemptsExceeded( 20000 ),
            rcAutoverifyNoFreeLinenumber( 20001 ),
            rcAutoverifyNoFreeCode( 20002 ),
            rcAutoverifyVelocityLockAlreadySet( 20003 ),
            rcAutoverifyNoCallStartFound( 20004 ),
            rcAutoverifyMultipleCallEnds( 20005 ),
            rcAutoverifyUserServerError( 20006 ),
            rcAutoverifyMultipleCallStarts( 20007 ),
            rcAutoverifyCallWithoutAppStart( 20008 ),
            rcAutoverifyStarted( 20009 ),
            rcAutoverifyCallStarted( 20010 ),
            rcAutoverifyCancelled( 20011 ),

            // Validate-specific results
            rcValidateInvalidCode( 100000 ),
            rcValidateCodeNotFound( 100001 ),
            ;

            private final int code;
            VerificationResultCode( int code ) { this.code = code; }
            public int getCode() { return( code ); }
            /**
             * Any number without its own case returns rcUnknown, the same constant as code 0. For
             * example, fromCode(1001) gives rcUnknown, and getCode on that result gives 0, so the
             * original number is not kept.
             */
            public static VerificationResultCode fromCode( int code ) {
                switch ( code ) {
                    case 0:
                        return rcUnknown;
                    case 1:
                        return rcSuccess;
                    case 2:
                        return rcSystemError;
                    case 3:
                        return rcAlreadyVerified;
                    case 4:
                        return rcNotMobileNumber;
                    case 5:
                        return rcThirdPartyError;
                    case 100:
                        return rcAccountCliInBlockedPrefixes;
                    case 101:
                        return rcAccountCliInBnrFraudBlock;
                    case 102:
                        return rcAccountCliInBlockedPRSPrefixes;
                    case 103:
                        return rcAccountCliInvalidNumber;
                    case 104:
                        return rcAccountCliVelocityExceeded;
                    case 105:
                        return rcAccountUsernameVelocityExceeded;
                    case 106:
                        return rcAccountLockVelocityExceeded;
                    case 107:
                        return rcAccountFraudDetectionByHitList;
                    case 108:
                        return rcAccountCliInGmsBlockedPrefixes;
                    case 109:
                        return rcAccountCliInvalidByCarrierResult;
                    case 110:
                        return rcPhoneVerifyDisabled;
                    case 1000:
                        return rcNarratorFailedToStartCall;
                    case 1002:
                        return rcNarratorConnectedNoCodePlayed;
                    case 1003:
                        return rcNarratorNoAnswer;
                    case 1004:
                        return rcNarratorBusy;
                    case 10000:
                        return rcSmsNotMobileNumber;
                    case 10001:
                        return rcSmsFailed;
                    case 20000:
                        return rcAutoverifyMaxAttemptsExceeded;
                    case 20001:
                        return rcAutoverifyNoFreeLinenumber;
                    case 20002:
                        return rcAutoverifyNoFreeCode;
                    case 20003:
                        return rcAutoverifyVelocityLockAlreadySet;
                    case 20004:
                        return rcAutoverifyNoCallStartFound;
                    case 20005:
                        return rcAutoverifyMultipleCallEnds;
                    case 20006:
                        return rcAutoverifyUserServerError;
                    case 20007:
                        return rcAutoverifyMultipleCallStarts;
                    case 20008:
                        return rcAutoverifyCallWithoutAppStart;
                    case 20009:
                        return rcAutoverifyStarted;
                    case 20010:
                        return rcAutoverifyCallStarted;
                    case 20011:
                        return rcAutoverifyCancelled;
                    case 100000:
                        return rcValidateInvalidCode;
                    case 100001:
                        return rcValidateCodeNotFound;
                    default:
                        return rcUnknown;
                }
            }
        }

        public String getNumber();
        public VerificationMethod getMethod();
        public VerificationResultCode getResultCode();
        /**
         * A verification can be complete without being verified; the result code tells those cases
         * apart.
         */
        public boolean isComplete();
        public boolean isVerified();
    }


    /**
     * Entries sort by name alone, ignoring case: "Bob" and "bob" compare as 0, and rank, weight
     * and order are never consulted by compareTo. The equals method is not overridden, so sort
     * order and equality can disagree.
     */
    class ListEntry implements Comparable<ListEntry> {
        public String name;
        public int rank;
        public int weight;
        public int order;

        @Override
        public int compareTo( ListEntry o ) {
            // A null argument counts as smaller than this entry, so nulls sort ahead of real
            // entries.
            if( o == null ) return ( 1 );
            return ( name.compareToIgnoreCase( o.name ) );
        }

        @Override
        public String toString() {
            // Gives only the name, so any code that renders entries through toString shows just
            // that.
            return( name );
        }
    }

    /**
     * Holds the public state of one outstanding request. Progress is a boxed Float, so it can be
     * null when no figure is known. The callback is set through the constructor, but it is also a
     * public field that can be replaced later.
     */
    class PendingRequest {
        /**
         * Declares no methods, so any object implementing it can be passed as the callback.
         */
        public interface StatusCallback {
        }

        public boolean cancelable;
        public Float progress;
        public String message;

        public PendingRequest( StatusCallback callback ) {
            this.callback = callback;
        }

        public StatusCallback callback;
    }

    /**
     * Carries no explicit codes, unlike the other enums here, so its constants are identified only
     * by name and ordinal.
     */
    public enum AccountAction {
        LogIn,
        LogOut,
        ManageCallerId,
        BuyCredit,
        ForgotPassword,
        CreateUser,
        SendMessage,
        CallVoip,
        CallBack,
        LocalAccess,
        ViewVOIPContacts,
        SendInvitations,
        ForgotUsername,
        MobileTopUp,
    }

    /**
     * Bundles the title, text and up to two buttons of one dialog; nothing checks the buttons for
     * null.
     */
    class DialogRequest {

        public String title;
        public String message;
        public DialogButton positiveButton;
        public DialogButton negativeButton;

        public DialogRequest(String title, String message, DialogButton positiveButton, DialogButton negativeButton) {
            this.title = title;
            this.message = message;
            this.positiveButton = positiveButton;
            this.negativeButton = negativeButton;
        }

        /**
         * Pairs a button label with the Android DialogInterface.OnClickListener that runs when
         * that button is clicked.
         */
        public static class DialogButton {
            public String label;
            public android.content.DialogInterface.OnClickListener listener;

            public DialogButton(String label, android.content.DialogInterface.OnClickListener listener) {
                this.label = label;
                this.listener = listener;
            }
        }
    }

    interface Observer {
    }

    /**
     * The codes 0 to 5 match declaration order. Unlike ReceiveState, this enum has no fromCode, so
     * a stored code cannot be turned back into a constant here.
     */
    enum CreationState {
        Idle( 0 ),
        Creating( 1 ),
        Asking_Validate_Code( 2 ),
        Wait_Request_New_Validate_Code_Result( 3 ),
        Validating( 4 ),
        Created( 5 ),
        ;

        private final int code;
        CreationState( int code ) { this.code = code; }
        public int getCode() { return( code ); }
    }

    /**
     * Only declares methods. markNotified and wasNotified form a flag that callers set and test,
     * and the state, that flag and cancel behaviour all come from implementations.
     */
    interface RequestController {
        enum RequestState {
            Idle,
            WaitResponse,
            Submitted,
            Error,
        }
        RequestState getState();
        void markNotified();
        boolean wasNotified();
        void cancel();
    }

    /**
     * Exposes the billing state both as a single enum and through boolean shortcuts. The state
     * values and the answers of isInProgress, isCancelled and isBillingNotPossible come from
     * implementations.
     */
    interface BillingController {
        enum BillingState {
            Idle,
            ResolvingBillingSupported,
            RequestingProductsList,
            SelectProduct,
            InAppBillingNotPossible,
            CheckingProductAllowed,
            RequestingPurchase,
            PurchaseOk,
            PurchaseFailed,
            Error,
            Cancelled,
        }
        BillingState getState();
        void markNotified();
        boolean wasNotified();
        boolean isBillingNotPossible();
        boolean isInProgress();
        String getErrorText();
        boolean isCancelled();
    }

    /**
     * A credit product offered for in-app purchase.
     */
    class Product {
    }

    /**
     * Gets exactly one of two calls: onSuccess with no data, or onError with a message string.
     */
    interface ResultHandler {
        void onSuccess();
        void onError(String errorMsg);
    }

    /**
     * Codes 0 to 2 follow declaration order. Unlike VerificationMethod and VerificationResultCode,
     * its fromCode has no fallback constant.
     */
    enum ReceiveState {
        Idle( 0 ),
        Receiving( 1 ),
        Received( 2 )
        ;


        private final int code;
        ReceiveState( int code ) { this.code = code; }
        public int getCode() { return( code ); }
        /**
         * Codes 0, 1 and 2 return their constants; any other value throws. For example,
         * fromCode(3) throws InvalidParameterException.
         */
        public static ReceiveState fromCode( int code ) {
            switch( code ) {
                case 0:
                    return( Idle );
                case 1:
                    return( Receiving );
                case 2:
                    return( Received );
            }
            // Reached only when no case matched.
            throw( new InvalidParameterException() );
        }
    }
}
