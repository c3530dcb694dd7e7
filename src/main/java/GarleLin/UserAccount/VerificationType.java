/*
 * Holds a verification type as a raw int id plus an allowed flag, and defines VerifyType, which
 * maps ids 0 to 14 to named constants. Both constructors route through SetType, so the no-argument
 * form gives tpUnknown's id 0 with false. The stored id is not range-checked, so passing it to
 * VerifyType.parse throws InvalidParameterException when it lies outside 0 to 14.
 */
package GarleLin.UserAccount;

import java.security.InvalidParameterException;

public class VerificationType {

	public VerificationType( ) {
    SetType( VerifyType.tpUnknown.getId(), false );
	}
	
  // Hulp klasse over het type verificatie incl. status
  public VerificationType( int  eVerificationType, boolean bLocked )
  {
    // The second argument, named bLocked, is stored unchanged as bAllowed.
    SetType( eVerificationType, bLocked );
  }
  /**
   * Overwrites both fields and accepts any int as the type id.
   */
  public void SetType( int eVerificationType, boolean bAllowed )
  {
    this.eVerificationType = eVerificationType;
    this.bAllowed = bAllowed;
  }

	// Gegevens
	public int	   eVerificationType;	// Welk type verificatie
	public boolean bAllowed;						// Wel/niet toestaan
  
  
  /**
   * Ids run without gaps from 0 to 14 in declaration order, so each id equals the constant's
   * ordinal.
   */
  public enum VerifyType {
		tpUnknown (0),
		tpSms (1),
		tpNarrator (2),
    tpEmail (3),
    tpPayPerCall (4),
    tpUAV (5),
    tpWhatsApp (6),
    tpAutoVerify (7),
    tpGDPR (8),
    tpValidate (9),
    tpVerifyInfo (10),
    tpGetAllowedTypes (11),
    tpClearVerifiedNumbers (12), 
    tpBonus (13),
		tpHaveCode (14);

		private final int verifyTypeId;
		VerifyType(int id) { verifyTypeId = id; }
		public int getId() { return verifyTypeId; }

		/**
		 * Any other id, for example 15 or -1, throws InvalidParameterException rather than
		 * returning null.
		 */
		public static VerifyType parse(int id) {
			VerifyType verifyType = null; // Default
			switch (id) {
			case 0:
				verifyType = tpUnknown;
				break;
			case 1:
				verifyType = tpSms;
				break;
			case 2:
				verifyType = tpNarrator;
				break;
			case 3:
	        verifyType = tpEmail;
	        break;
			case 4:
	        verifyType = tpPayPerCall;
	        break;
			case 5:
	        verifyType = tpUAV;
	        break;
      case 6:
          verifyType = tpWhatsApp;
          break;
			case 7:
          verifyType = tpAutoVerify;
          break;
		  case 8:
          verifyType = tpGDPR;
          break;
		  case 9:
			  verifyType = tpValidate;
			  break;
		  case 10:
			  verifyType = tpVerifyInfo;
			  break;
		  case 11:
			  verifyType = tpGetAllowedTypes;
			  break;
		  case 12:
			  verifyType = tpClearVerifiedNumbers;
			  break;
		  case 13:
			  verifyType = tpBonus;
			  break;
		  case 14:
			  verifyType = tpHaveCode;
			  break;
			default:
				// No other verification type
				throw new InvalidParameterException();
			}
			return verifyType;
		}
		
		@Override
		public String toString()
		{
		  // Each branch returns the constant's own name, and tpUnknown shares the default branch,
		  // so the result matches name() for every constant.
		  switch (this)
		  {
		  case tpSms:
		    return "tpSms";
		  case tpNarrator:
		    return "tpNarrator";
	    case tpEmail:
	      return "tpEmail";
	    case tpPayPerCall:
	      return "tpPayPerCall";
	    case tpUAV:
	      return "tpUAV";
      case tpWhatsApp:
          return "tpWhatsApp";
			case tpAutoVerify:
          return "tpAutoVerify";
		  case tpGDPR:
          return "tpGDPR";
		  case tpValidate:
			  return "tpValidate";
		  case tpVerifyInfo:
			  return "tpVerifyInfo";
		  case tpGetAllowedTypes:
			  return "tpGetAllowedTypes";
		  case tpClearVerifiedNumbers:
			  return "tpClearVerifiedNumbers";
		  case tpBonus:
			  return "tpBonus";
		  case tpHaveCode:
			  return "tpHaveCode";
		  case tpUnknown:
		  default:
		    return "tpUnknown";
		  }
		}
	}




}
