/*
 * Wraps native account, verification, feedback, push and phone-number calls behind one lazily
 * created instance, and runs Init on that instance once. Most query wrappers follow one pattern:
 * reset the public m_...OutputArg fields, make the private native call, and, when it returns 0 or
 * true, copy those fields into a caller-supplied holder or return them. A few results instead
 * arrive through public ...Result methods, which store a value or append to a list, so that list
 * must exist before the native call starts. Every wrapper shares the same output fields on the
 * single instance, so a call's results should be read before another wrapper runs. The nested
 * enums translate between Java constants and the integer ids the native methods take.
 */
package GarleLin.UserAccount;

import GarleLin.VCCBException;

import app.log.TraceGuard;

import app.core.CrashReporter;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor is private, so getInstance is the only way to obtain an object of this class.
 */
public class UserAccount {
	
	/**
	 * Created on the first getInstance call and never set back to null in this class.
	 */
	private static UserAccount instance = null;
	
	/**
	 * Holds the last VOIP-in number passed to GetPhoneNrInfoResult. GetPhoneNumberInfo copies it
	 * without clearing it first, so if no callback arrives, the previous value is returned.
	 */
	String voipInNr;
	
	// Empty constructor (not visible)
	private UserAccount() {
	}
	
	/**
	 * Builds the instance lazily and calls Init on it before the first return. Later calls skip
	 * both steps and return the same object.
	 */
	public static UserAccount getInstance() {
		if ( instance == null ) {
			instance = new UserAccount();
			instance.Init();
		}
		return instance;
	}
	
	/** WARNING: this call is synchronous !!!! */
	public native int SetUserAccount( String sUserName, String sPassword );

	/** WARNING: this call is synchronous !!!! */
	public native int SetFacebookSession( String sSessionId, String sAccessToken, String sUserId );

	/** WARNING: this call is synchronous !!!! */
	public native int SetUserAccountWithCountry( String sUserName, String sPassword, int iCountry );
	
	public native void Init();
	
	/**
	 * Read by the public IsContactRegistered wrapper, and only when the native check returns true.
	 */
	public String m_sOutputArgPhoneNumberClean;

	/** WARNING: this call is synchronous !!!! */
	private native int GetUserAccountWithCountry();

	/**
	 * Resets every output field that is read afterwards, so values from an earlier call cannot
	 * leak into details. On a nonzero status, details is left untouched and the status is simply
	 * returned.
	 */
	public int GetUserAccountWithCountry( IUserAccount.UserAccountInfo details )
	{
		m_sOutputArgUserName = null;
		m_sOutputArgPassword = null;
		m_sOutputArgPrefix = null;
		m_sOutputArgPhoneNumberWithoutPrefix = null;
		// -1 equals NO_COUNTRY and is the marker tested below for no country.
		m_iOutputArgCountry = -1;
		m_sOutputArgSIPProviderName = null;
    // SIP fields start at null and 0 here, unlike GetSIPUserAccount, which starts them at empty
    // strings and -1.
    m_sOutputArgProxyHost = null;
    m_sOutputArgRegistrarHost = null;
    m_iOutputArgProxyPort = 0;
    m_iOutputArgRegistrarPort = 0;
		
		int iRet = this.GetUserAccountWithCountry();
    // 0 is the success status; any other value only flows back to the caller.
    if ( iRet == 0  )
    {
      details.sUserName = m_sOutputArgUserName;
      details.sPassword = m_sOutputArgPassword;
      details.SIPProviderName = m_sOutputArgSIPProviderName;
      details.ProxyHost = m_sOutputArgProxyHost;
      details.RegistrarHost = m_sOutputArgRegistrarHost;
      details.ProxyPort = m_iOutputArgProxyPort;
      details.RegistrarPort = m_iOutputArgRegistrarPort;
      // A PhoneNumber is built only when all three parts are present. For example, country 5 with
      // a non-null number but a null prefix leaves mPhoneNumber null.
      if ( m_iOutputArgCountry != -1 && m_sOutputArgPrefix != null && m_sOutputArgPhoneNumberWithoutPrefix != null )
      {
        details.mPhoneNumber = new IUserAccount.PhoneNumber( m_iOutputArgCountry, m_sOutputArgPrefix, m_sOutputArgPhoneNumberWithoutPrefix );
      }
      else
      {
        details.mPhoneNumber = null;
      }
    }
		return iRet;
	}
	
  /**
   * Returned by GetCurrentCountryCode when its native lookup fails; same value as the -1 reset of
   * m_iOutputArgCountry.
   */
  static final public int NO_COUNTRY = -1;
  /**
   * Feature ids 0 to 6, passed as iFeature to IsFeatureEnabled.
   */
  static final public int FEATURE_VOIP = 0;
  static final public int FEATURE_SMS = 1;
  static final public int FEATURE_CALLERID = 2;
  static final public int FEATURE_PHONE2PHONE = 3;
  static final public int FEATURE_LOCALACCESS = 4;
  static final public int FEATURE_FEATURE1 = 5;
  static final public int FEATURE_MOBILETOPUP = 6;
  
  /** WARNING: this call is synchronous !!!! */
  public native boolean IsFeatureEnabled( int iFeature );

  /** WARNING: this call is synchronous !!!! */
  public native int SetSIPUserAccount( String sUserName, String sPassword, String sPrefix, String sPhoneNumberWithoutPrefix, int iCountry, String sProviderName, int iProviderPort );
  
  /**
   * Basic lookup that copies only user name and password. The SIP fields get fixed placeholders,
   * and mPhoneNumber is not touched, even though prefix, number and country are reset here.
   */
  public int GetUserAccount( IUserAccount.UserAccountInfo details )
  {
    m_sOutputArgUserName = null;
    m_sOutputArgPassword = null;
    m_sOutputArgPrefix = null;
    m_sOutputArgPhoneNumberWithoutPrefix = null;
    m_iOutputArgCountry = -1;

    int iRet = this.GetUserAccount();
    if ( iRet == 0  )
    {
      details.sUserName = m_sOutputArgUserName;
      details.sPassword = m_sOutputArgPassword;
      // The placeholders '' and -1 match the starting values GetSIPUserAccount resets its SIP
      // fields to.
      details.SIPProviderName = "";
      details.ProxyHost = "";
      details.RegistrarHost = "";
      details.ProxyPort = -1;
      details.RegistrarPort = -1;
    }
    return iRet;
  }
  
  /**
   * Output fields shared by GetUserAccount, GetUserAccountWithCountry and GetSIPUserAccount; the
   * user name field is also read by GetCurrentUserName.
   */
  public int m_iOutputArgCountry;
  public String m_sOutputArgUserName;
  public String m_sOutputArgPassword;
  public String m_sOutputArgPrefix;
  public String m_sOutputArgPhoneNumberWithoutPrefix;
  /** WARNING: this call is synchronous !!!! */
  private native int GetUserAccount();

  /**
   * Read by GetCurrentCountryCode only after GetCountryCode returns 0.
   */
  public int m_iOutputArgCountryCode;
  private native int GetCountryCode();

  /**
   * Gives the stored code on status 0, otherwise NO_COUNTRY (-1), so callers cannot tell which
   * nonzero status occurred.
   */
  public int GetCurrentCountryCode()
  {
    if ( GetCountryCode() == 0 )
    {
      return m_iOutputArgCountryCode;
    }
    return NO_COUNTRY;
  }

  private native int GetUserName();

  /**
   * Gives m_sOutputArgUserName on status 0 and null on any other status.
   */
  public String GetCurrentUserName()
  {
    if ( GetUserName() == 0 )
    {
      return m_sOutputArgUserName;
    }
    return null;
  }

  // The argument is not used; the result is stored in m_sOutputArgUserName
  public int GetUserName( String sUserName )
  {
    return GetUserName();
  }

  /**
   * Reset by both GetUserAccountWithCountry and GetSIPUserAccount, each with its own defaults.
   */
  public String m_sOutputArgSIPProviderName;
  public String m_sOutputArgProxyHost;
  public String m_sOutputArgRegistrarHost;
  public int m_iOutputArgProxyPort;
  public int m_iOutputArgRegistrarPort;
  /** WARNING: this call is synchronous !!!! */
  private native int GetSIPUserAccount();
  
  /**
   * Same reset, call and copy sequence as GetUserAccountWithCountry, but mPhoneNumber is left
   * alone and the SIP fields start at '' and -1. A success in which they are not written therefore
   * yields those values.
   */
  public int GetSIPUserAccount( IUserAccount.UserAccountInfo details )
  {
    m_sOutputArgUserName = null;
    m_sOutputArgPassword = null;
    m_sOutputArgPrefix = null;
    m_sOutputArgPhoneNumberWithoutPrefix = null;
    m_iOutputArgCountry = -1;
    m_sOutputArgSIPProviderName = "";
    m_sOutputArgProxyHost = "";
    m_sOutputArgRegistrarHost = "";
    m_iOutputArgProxyPort = -1;
    m_iOutputArgRegistrarPort = -1;

    int iRet = this.GetSIPUserAccount();
    if ( iRet == 0  )
    {
      details.sUserName = m_sOutputArgUserName;
      details.sPassword = m_sOutputArgPassword;
      details.SIPProviderName = m_sOutputArgSIPProviderName;
      details.ProxyHost = m_sOutputArgProxyHost;
      details.RegistrarHost = m_sOutputArgRegistrarHost;
      details.ProxyPort = m_iOutputArgProxyPort;
      details.RegistrarPort = m_iOutputArgRegistrarPort;
    }
    return iRet;
  }

	
	/** WARNING: this call is synchronous !!!! */
	public native int GetState();
	
	/**
	 * Both are arrays, which, unlike a String or byte passed alone, let the callee store values
	 * the caller can read after return.
	 */
	public native int CalculateMyAccountAutoLoginParams( byte[] sAutoLoginSign, String[] sAutoLoginUserName );

	/** WARNING: this call is synchronous !!!! */
	public native void GetBalanceInformationString( float[] Balance, String[] sProductName );
	/** WARNING: this call is synchronous !!!! */
	public native String GetCurrency();
	/** WARNING: this call is synchronous !!!! */
	public native String[] GetSubscriptionInformationStrings();

	/**
	 * Spelled as in the native GetLableName; read only by GetLabelName.
	 */
	public String m_sOutputArgLableName;
	private native boolean GetLableName();
	/**
	 * Returns null unless the native call reports true, in which case it returns the stored label.
	 */
	public String GetLabelName()
	{
		String sLabelName = null;
		if ( this.GetLableName() == true )
		{
			sLabelName = m_sOutputArgLableName;
		}
		return sLabelName;
	}
	
	
	public native void LogOff( );
	
	public native void SetContactList( String[] sNames, String[] sPhoneNumbers, int iLength );
	
	
	/**
	 * Caller-id value: a phone number plus a restricted flag, built only by GetCliResult.
	 */
	public static class Cli {
		public String phoneNr;
		public boolean restricted;

		public Cli( String phoneNr, boolean restricted ) {
			this.phoneNr = phoneNr;
			this.restricted = restricted;
		}
	}

	/**
	 * Set only by GetCliResult and never cleared, so it stays null until that method has run once.
	 */
	Cli callerId;
	
	private native int GetCli(); 
	
	// Result
	public void GetCliResult( String phoneNr, boolean restricted )
	{
		// Each call replaces the stored object, so GetCallerId hands back whichever Cli was stored
		// last.
		callerId = new Cli( phoneNr, restricted );
	}

	/**
	 * Runs the native GetCli and turns any nonzero status into a VCCBException carrying that code.
	 * On 0 it returns the Cli stored by GetCliResult, or null if none was ever stored.
	 */
	public Cli GetCallerId( ) throws VCCBException
	{
		Cli cli = null;
		int iRet = 0;
		iRet = GetCli();
		if ( iRet != 0 ) {
			throw new VCCBException( iRet );
		}
		cli = callerId;
		return cli;
	}

	public native int SetCli( String phoneNr, boolean restricted );
	
	/** WARNING: this call is synchronous !!!! */
	private native boolean IsContactRegistered( String sPhoneNr );
	/**
	 * Returns the native answer boxed. The clean number is copied into mPhoneNumberClean only on
	 * true, so on false the holder keeps whatever it held before.
	 */
	public Boolean IsContactRegistered( String sPhoneNumber, IUserAccount.PhoneNumberClean mPhoneNumberClean )
	{
    boolean bRet = IsContactRegistered( sPhoneNumber );
    if ( bRet == true )
    {
      mPhoneNumberClean.sPhoneNumberClean = m_sOutputArgPhoneNumberClean;
    }
		return Boolean.valueOf( bRet );
	}
	
	/**
	 * Copied into a WxxProduct by GetWxxProductNr(WxxProduct) only when the native call reports
	 * true.
	 */
	public int m_iOutputArgWxxProductNr;
	/** WARNING: this call is synchronous !!!! */
	private native boolean GetWxxProductNr();
	/** WARNING: this call is synchronous !!!! */
	public Integer GetWxxProductNumber( )
	{
		// A fresh holder is built per call. The result is the stored product number on success and
		// 0 on failure.
		IUserAccount.WxxProduct mWxxProduct = new IUserAccount.WxxProduct();
		if ( this.GetWxxProductNr( mWxxProduct ) == true )
		{
			return mWxxProduct.wxxProductNr;
		}
		else
		{
			return 0;
		}
	}
	/**
	 * The output field is not reset before the native call; on false the holder's wxxProductNr is
	 * left as it was.
	 */
	public Boolean GetWxxProductNr( IUserAccount.WxxProduct mWxxProduct )
	{
    boolean bRet = GetWxxProductNr();
    if ( bRet== true )
    {
      mWxxProduct.wxxProductNr = m_iOutputArgWxxProductNr;
    }
		return Boolean.valueOf( bRet );
	}

	/** WARNING: this call is synchronous !!!! */
	public native int CreateNewUserAccountCountry( String sUserName, String sPassword, int iCountry );
	
	/** WARNING: this call is synchronous !!!! */
	private native int SendFeedback( int[] requestSystemReference, String sPhoneNr, String sEmail, int eIssueType, String sFreeText );

	
  /**
   * Issue categories with fixed ids 0 to 7. getId gives the int that SendFeedback takes, and parse
   * does the reverse.
   */
  public enum EIssueType {
  	issueTypeAudio (0), 
  	issueTypeConnectivity (1), 
  	issueTypeStability (2), 
  	issueTypeUserInterface (3), 
  	issueTypeAccount (4), 
  	issueTypeSuggestion (5), 
  	issueTypeNotListed (6),
  	issueTypeForgotPassword (7);

  	private final int issueTypeId;
  	EIssueType(int id) { issueTypeId = id; }
  	public int getId() { return issueTypeId; }

  	public static EIssueType parse(int id) {
  		EIssueType issueType = null; // Default
  		switch(id) {
  		case 0:
  			issueType = EIssueType.issueTypeAudio;
  			break;
  		case 1:
  			issueType = EIssueType.issueTypeConnectivity;
  			break;
  		case 2:
  			issueType = EIssueType.issueTypeStability;
  			break;
  		case 3:
  			issueType = EIssueType.issueTypeUserInterface;
  			break;
  		case 4:
  			issueType = EIssueType.issueTypeAccount;
  			break;
  		case 5:
  			issueType = EIssueType.issueTypeSuggestion;
  			break;
  		case 6:
  			issueType = EIssueType.issueTypeNotListed;
  			break;
  		case 7:
  			issueType = EIssueType.issueTypeForgotPassword;
  			break;
  		// Any other id, for example 8 or -1, throws InvalidParameterException instead of returning
  		// null.
  		default:
  			// No other issue type
  			throw new InvalidParameterException();
  		}
  		return issueType;
  	}
  }
  /**
   * Converts the enum to its id (issueTypeSuggestion gives 5) and forwards every other argument
   * unchanged. issueType must be non-null, since getId is called on it.
   */
  public int SendFeedBack( int[] requestSystemReference, String sPhoneNr, String sEmail, EIssueType issueType, String sFreeText )
  {
    return SendFeedback( requestSystemReference, sPhoneNr, sEmail, issueType.getId(), sFreeText );
  }
  
  /**
   * Takes the reference as a plain int, whereas SendFeedback takes it as int[].
   */
  public native void CancelSendFeedback( int requestSystemReference );
	
  public native int StartLogin( String hashNumber );
	public native int VerifyPhoneNr( int eVerificationType, String phoneNr, int serverRegion );
	public native int VerifyPhoneNrCode( int eVerificationType, String phoneNr, String code );
	public native int RequestNewVerificationCode();
	public native int CheckVerificationCode( String code );

	// Output arguments filled by the native layer
	public String m_sOutputArgVerifyPhoneNumber;
	public int m_iOutputArgVerifyPhoneNrType;
	public boolean m_bOutputArgVerifyVerified;
	public boolean m_bOutputArgVerifyRestricted;
	
	public native int SetPhoneNrInfo( int iPhoneNrType, int[] iSystemReference, String[] sPhoneNr );
	
	/**
	 * Invitation channels with ids 75 and 76; parse throws InvalidParameterException for any other
	 * id, for example 74.
	 */
	public enum InvitationType {
		invitationTypeEmail (75), 
		invitationTypeSms (76);

		private final int invitationTypeId;
		InvitationType(int id) { invitationTypeId = id; }
		public int getId() { return invitationTypeId; }

		public static InvitationType parse(int id) {
			InvitationType invitationType = null; // Default
			switch(id) {
			case 75:
				invitationType = InvitationType.invitationTypeEmail;
				break;
			case 76:
				invitationType = InvitationType.invitationTypeSms;
				break;
			default:
				// No other invitation type
				throw new InvalidParameterException();
			}
			return invitationType;
		}
	}

	private native void SendInvitation( int eInvitationType, String sInvitationDestination, String sMessage );
	/**
	 * Converts the enum to its id and calls the private native overload; invitationType must be
	 * non-null.
	 */
	public void SendInvitation( InvitationType invitationType, String sInvitationDestination, String sMessage )
	{
		SendInvitation( invitationType.getId(), sInvitationDestination, sMessage );
	}
	
	/**
	 * Phone number paired with its type. It implements Comparable so that lists of these sort in a
	 * repeatable order.
	 */
	public static class PhoneInfo implements Comparable<PhoneInfo> {
		public PhoneNumberType phoneNrType;
		public String phoneNr;

		public PhoneInfo( PhoneNumberType phoneNrType, String phoneNr ) {
			this.phoneNrType = phoneNrType;
			this.phoneNr = phoneNr;
		}

		/**
		 * NOT BUSINESS-RELATED NATURAL COMPARATOR OF PHONE-INFO-OBJECTS.
		 * <p>
		 * The natural comparator is used to make sure that phone-info-objects are sorted in a unique and reproducible manner.
		 */
		@Override
		public int compareTo( PhoneInfo another ) {
			// The comparison runs another against this, so sorting is descending: first by type
			// ordinal, then by number string. For example, Mobile (ordinal 3) sorts before Home
			// (ordinal 1). phoneNrType and phoneNr must be non-null on both objects.
			int result = 0; // Default
			if ( another == null ) {
				result = 1; // *This* is greater than null
			}
			else {
				// Order-by phone-number-type
				int resultPhoneNrType = another.phoneNrType.compareTo( phoneNrType );
				if ( resultPhoneNrType != 0 ) {
					result = resultPhoneNrType;
				}
				else {
					// Order-by phone-number
					result = another.phoneNr.compareTo( phoneNr );
				}
			}
			return result;
		}
	}

	/**
	 * One entry per GetPhoneNrInfoResult call, pairing a PhoneInfo with its verified flag.
	 */
	public static class PhoneVerifyInfo {
		public PhoneInfo phoneInfo;
		public boolean verified;

		public PhoneVerifyInfo( PhoneInfo phoneInfo, boolean verified ) {
			this.phoneInfo = phoneInfo;
			this.verified = verified;
		}
	}
	
	/**
	 * Ids 0 to 3 and 99; getId gives the int the native side reports as phoneNrTypeId.
	 */
	public enum PhoneNumberType {
		Unspecified (0), 
		Home (1), 
		Office (2), 
		Mobile (3), 
		VOIPIn(99);

		private final int phoneNumberTypeId;
		PhoneNumberType(int id) { phoneNumberTypeId = id; }
		public int getId() { return phoneNumberTypeId; }
		
		/**
		 * Unknown ids, for example 4, fall back to Unspecified instead of throwing, unlike
		 * EIssueType.parse.
		 */
		public static PhoneNumberType parse( int id ) {
			PhoneNumberType phoneNumberType = Unspecified; // Default
			switch ( id ) {
				case 0:
					phoneNumberType = Unspecified;
					break;
				case 1:
					phoneNumberType = Home;
					break;
				case 2:
					phoneNumberType = Office;
					break;
				case 3:
					phoneNumberType = Mobile;
					break;
				case 99:
					phoneNumberType = VOIPIn;
					break;
			}
			return phoneNumberType;
		}
	}
	
	/**
	 * Returned by GetPhoneNumberInfo. Its list starts empty but is replaced there by the shared
	 * mPhoneVerifyInfoList.
	 */
	public static class PhoneNumberInfo {
		public String VoipInNr;
		public List<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<PhoneVerifyInfo>();
	}

	/**
	 * Target list of GetPhoneNrInfoResult. It is null until GetPhoneNumberInfo first runs, so that
	 * callback needs the list to have been created there.
	 */
	public List<PhoneVerifyInfo> mPhoneVerifyInfoList = null; // Result

	private native void GetPhoneNrInfo();

	/**
	 * Installs a new list and shares it with the returned object, then runs the native query.
	 * Entries appended by GetPhoneNrInfoResult land in the returned object's list, and the last
	 * reported voipInNr is copied at the end.
	 */
	public PhoneNumberInfo GetPhoneNumberInfo()
	{
		PhoneNumberInfo phoneNumberInfo = null;
		// Clear result
		mPhoneVerifyInfoList = new ArrayList<UserAccount.PhoneVerifyInfo>(); // *Before* GetPhoneNrInfo returns back result
		phoneNumberInfo = new PhoneNumberInfo();
		phoneNumberInfo.phoneVerifyInfoList = mPhoneVerifyInfoList;
		GetPhoneNrInfo();
		phoneNumberInfo.VoipInNr = voipInNr;
		return phoneNumberInfo;
	}

	// Result
	public void GetPhoneNrInfoResult( String voipInNr, boolean verified, String phoneNr, int phoneNrTypeId ) {
		// Each call appends one entry and overwrites voipInNr, so the last call's value wins. A
		// type id of 99 becomes VOIPIn, and an unknown id becomes Unspecified.
		this.voipInNr = voipInNr;
		mPhoneVerifyInfoList.add( new PhoneVerifyInfo( new PhoneInfo( PhoneNumberType.parse( phoneNrTypeId ), phoneNr ), verified ) );
	}




	/**
	 * These take the request reference as a plain int, whereas GetAutoLoginUrl, GetProviderList
	 * and GetSIPProviderList take int[].
	 */
	public native void CancelGetUrl(int iRequestSystemReference);
	public native void CancelGetProviderList(int iRequestSystemReference);
	public native void CancelGetSIPProviderList(int iRequestSystemReference);


	// Result
	public void GetLocationResult( int requestSystemReference, IUserAccount.LocationResult.Result eResult, double dLatitude, double dLongitude ) {
		// Translates the result enum to its id before the native call; eResult must be non-null.
		getLocationResult( requestSystemReference, eResult.getId(), dLatitude, dLongitude );
	}

	private native void getLocationResult( int requestSystemReference, int eResult, double dLatitude, double dLongitude );

	public void updateOutboxStatus( int iMessageStatusID, long iMessageStatusCreatedTimestamp, IUserAccount.OutboxStatus eStatus ) {
		// Traces the call, then sends the status enum as its id.
		TraceGuard.logFormatted( this, "updateOutboxStatus - iMessageStatusID=%d, iMessageStatusCreatedTimestamp=%ld, eStatus=%d",
				iMessageStatusID, iMessageStatusCreatedTimestamp, eStatus );
		UpdateOutboxStatus( iMessageStatusID, iMessageStatusCreatedTimestamp, eStatus.getId() );
	}

	private native void UpdateOutboxStatus( int iMessageStatusID, long iMessageStatusCreatedTimestamp, int eStatus );

	/*
	 
	 Push   Meldingen:
	 ============================================================	

	 */

	/**
	 * Ophalen van een lijst van push-messages
	 * @param sApplicationID      : Application-identifier van applicatie
	 * @param iLastDateModified   : Tijdsmarkering van laatste modificatie
	 */
	public void getNewPushMessages( String sApplicationID, long iLastDateModified ) {
		// Traces, then forwards both arguments unchanged to the native call.
		TraceGuard.logFormatted( this, "getNewPushMessages - sApplicationID=%s, timestamp=%ld", sApplicationID, iLastDateModified );
		GetNewPushMessages( sApplicationID, iLastDateModified );
	}

	private native void GetNewPushMessages( String sApplicationID, long iLastDateModified );
	
	public native void SetPushToken( String sApplicationID, String sPushToken, int ePlatformID );


	/**
	 * Verification methods with ids 0 to 2; parse maps any other id to Unknown. The top-level
	 * VerifyType enum uses ids 0 to 14 and throws on unknown ids instead.
	 */
	public enum VerificationType
	{
		 Unknown( 0 ),
		 Sms( 1 ),
		 Narrator( 2 );

		private final int verificationTypeId;

		 VerificationType( int id )
		 {
			 verificationTypeId = id;
		 }

		 public int getId()
		 {
			 return verificationTypeId;
		 }

		 public static VerificationType parse( int id )
		 {
			 VerificationType type = Unknown;
			 switch ( id ) {
			 case 0:
				 type = Unknown;
				 break;
			 case 1:
				 type = Sms;
				 break;
			 case 2:
				 type = Narrator;
				 break;
			 }
			 return type;
		 }
	}


	/**
	 * Each Start below takes an int[], which, unlike a plain int, lets the callee store a value
	 * the caller reads after return. Each Start is paired with a Cancel that takes a plain int
	 * reference.
	 */
	private native int StartSmsVerificationRequest( int[] requestSystemReference, String sPhoneNr );

	private native void CancelSmsVerificationRequest( int iRequestSystemReference );

	private native int StartNarratorVerificationRequest( int[] requestSystemReference, String sPhoneNr );

	private native void CancelNarratorVerificationRequest( int iRequestSystemReference );

	private native int StartCancelAutoVerificationRequest( int[] requestSystemReference, String sPhoneNr );

	private native void CancelCancelAutoVerificationRequest( int iRequestSystemReference );

	private native int StartValidateVerificationRequest( int[] iRequestSystemReference, String sPhoneNr, String sCode );

	private native void CancelValidateVerificationRequest( int iRequestSystemReference );

	private native int StartCallEndAutoVerificationRequest( int[] iRequestSystemReference, String sPhoneNr );

	private native void CancelCallEndAutoVerificationRequest( int iRequestSystemReference );

	private native int StartAutoVerificationRequest( int[] iRequestSystemReference );

	private native void CancelAutoVerificationRequest( int iRequestSystemReference );

	private native int StartGetAllowedAnonymousCallerIdRequest( int[] iRequestSystemReference );

	private native void CancelGetAllowedAnonymousCallerIdRequest( int iRequestSystemReference );

  
  /**
   * The public wrappers from here on trace their arguments with TraceGuard, then forward them
   * unchanged to the private native method of the same name in upper camel case.
   */
  public int startSmsVerificationRequest( int[] iRequestSystemReference, String sPhoneNr ) {
    TraceGuard.logFormatted( this, "startSmsVerificationRequest - phoneNumber=%s", sPhoneNr );
    return StartSmsVerificationRequest( iRequestSystemReference, sPhoneNr );
  }

  public void cancelSmsVerificationRequest( int iRequestSystemReference ) {
    TraceGuard.logFormatted( this, "CancelSmsVerificationRequest - iSystemReference=%d", iRequestSystemReference );
    CancelSmsVerificationRequest( iRequestSystemReference );
  }

  public int startNarratorVerificationRequest( int[] iRequestSystemReference, String sPhoneNr ) {
    TraceGuard.logFormatted( this, "startNarratorVerificationRequest - phoneNumber=%s", sPhoneNr );
    return StartNarratorVerificationRequest( iRequestSystemReference, sPhoneNr );
  }

  public void cancelNarratorVerificationRequest( int iRequestSystemReference ) {
    TraceGuard.logFormatted( this, "cancelNarratorVerificationRequest - iSystemReference=%d", iRequestSystemReference );
    CancelNarratorVerificationRequest( iRequestSystemReference );
  }

  public int startCancelAutoVerificationRequest( int[] iRequestSystemReference, String sPhoneNr ) {
    TraceGuard.logFormatted( this, "startCancelAutoVerificationRequest> lineNumber: %s", sPhoneNr );
    return StartCancelAutoVerificationRequest( iRequestSystemReference, sPhoneNr );
  }

  public void cancelCancelAutoVerificationRequest( int iRequestSystemReference ) {
    TraceGuard.logFormatted( this, "cancelCancelAutoVerificationRequest - iSystemReference=%d", iRequestSystemReference );
    CancelCancelAutoVerificationRequest( iRequestSystemReference );
  }

  public int startValidateVerificationRequest( int[] iRequestSystemReference, String sPhoneNr, String sCode ) {
    TraceGuard.logFormatted( this, "startValidateVerificationRequest - phoneNumber=%s code=%s", sPhoneNr, sCode );
    return StartValidateVerificationRequest( iRequestSystemReference, sPhoneNr, sCode );
  }

  public void cancelValidateVerificationRequest( int iRequestSystemReference ) {
    TraceGuard.logFormatted( this, "cancelValidateVerificationRequest - iSystemReference=%d", iRequestSystemReference );
    CancelValidateVerificationRequest( iRequestSystemReference );
  }

  public int startCallEndAutoVerificationRequest( int[] iRequestSystemReference, String sPhoneNr ) {
    TraceGuard.logFormatted( this, "startCallEndAutoVerificationRequest> lineNumber: %s", sPhoneNr );
    return StartCallEndAutoVerificationRequest( iRequestSystemReference, sPhoneNr );
  }

	public void cancelCallEndAutoVerificationRequest( int iRequestSystemReference ) {
		TraceGuard.logFormatted( this, "cancelCallEndAutoVerificationRequest - iSystemReference=%d", iRequestSystemReference );
		CancelCallEndAutoVerificationRequest( iRequestSystemReference );
	}
  
  public int startAutoVerificationRequest( int[] iRequestSystemReference ) {
    TraceGuard.logFormatted( this, "startAutoVerificationRequest" );
    return StartAutoVerificationRequest( iRequestSystemReference );
  }

  public void cancelAutoVerificationRequest( int iRequestSystemReference ) {
    TraceGuard.logFormatted( this, "cancelAutoVerificationRequest - iSystemReference=%d", iRequestSystemReference );
    CancelAutoVerificationRequest( iRequestSystemReference );
  }

  public int startGetAllowedAnonymousCallerIdRequest( int[] iRequestSystemReference ) {
    TraceGuard.logFormatted( this, "startGetAllowedAnonymousCallerIdRequest" );
    return StartGetAllowedAnonymousCallerIdRequest( iRequestSystemReference );
  }

  public void cancelGetAllowedAnonymousCallerIdRequest( int iRequestSystemReference ) {
    TraceGuard.logFormatted( this, "cancelGetAllowedAnonymousCallerIdRequest - iSystemReference=%d", iRequestSystemReference );
    // The only wrapper here that also logs the reference to CrashReporter besides the trace.
    CrashReporter.log( getClass().getName() + ".cancelGetAllowedAnonymousCallerIdRequest() > iSystemReference: " + iRequestSystemReference );
    CancelGetAllowedAnonymousCallerIdRequest( iRequestSystemReference );
  }

	public void cancelGetAllowedVerificationTypesRequest( int iRequestSystemReference ) {
		TraceGuard.logFormatted( this, "cancelGetAllowedVerificationTypesRequest - iSystemReference=%d", iRequestSystemReference );
		CancelGetAllowedVerificationTypesRequest( iRequestSystemReference );
	}

	/**
	 * Same trace-and-forward pattern; its native pair is declared below the wrapper.
	 */
	public int startGetAllowedVerificationTypesRequest( int[] iRequestSystemReference, String sLineNumber ) {
		TraceGuard.logFormatted( this, "startGetAllowedVerificationTypesRequest> phoneNumber: %s", sLineNumber );
		return StartGetAllowedVerificationTypesRequest( iRequestSystemReference, sLineNumber );
	}

	public native void CreateMVUser( int iCountry, int iCreateGuest, int iUseTemplate, String sUserPin, String sPhoneNr, int eVerificationType, String sVerificationCode, String sMobilePhoneNr );

	private native int StartGetAllowedVerificationTypesRequest( int[] iRequestSystemReference, String sLineNumber );

	private native void CancelGetAllowedVerificationTypesRequest( int iRequestSystemReference );

	public native void ForgotPassword( String sPhoneNr );

	public native void SendAlive();

	public native void RegistrationResult( int eResultCode, byte[] aAutoLoginSign, int iAutoLoginSignLength );

	public native int GetAutoLoginUrl( int[] iRequestSystemReference );

	public native int GetProviderList( int[] iRequestSystemReference );
	public native int GetSIPProviderList( int[] iRequestSystemReference );

	public native int GetMobileTopUpUrl( String sPhoneNumber, int[] iRequestSystemReference );

} // UserAccount
