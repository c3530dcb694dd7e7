/*
 * Declares the callbacks an implementor receives for peer-to-peer sessions, plus three enums that
 * convert between integer codes and named constants. Each enum keeps its code in a final field,
 * returns it from getId, and maps an int back through a static parse that falls back to a default
 * when no constant matches. P2P.EndSession turns a CallResult into its code with getId before its
 * native call.
 */
package GarleLin.P2P;

public interface IP2P {
  /**
   * Outcome of a call, with codes 0 to 5 in declaration order, so code and ordinal happen to match
   * here.
   */
  public enum CallResult {
    callResultUnknown(0),
    callResultAnswered(1),
    callResultRejected(2),
    callResultMissed(3),
    callResultAnsweredOtherDevice(4),
    callResultBusy(5);
    
    private final int code;
    
    CallResult(int code) {
      this.code = code;
    }
    
    public int getId() {
      return code;
    }
    
    /**
     * Any id outside 0 to 5 leaves the initial value in place, so parse(6) and parse(-1) both
     * yield callResultUnknown, the same as parse(0).
     */
    public static CallResult parse(int id) {
      CallResult result = callResultUnknown; 
      switch(id) {
        case 0: {
          result = callResultUnknown;
          break;
        }
        case 1: {
          result = callResultAnswered;
          break;
        }
        case 2: {
          result = callResultRejected;
          break;
        }
        case 3: {
          result = callResultMissed;
          break;
        }
        case 4: {
          result = callResultAnsweredOtherDevice;
          break;
        }
        case 5: {
          result = callResultBusy;
          break;
        }
      }
      return result;
    }
  }
  
  /**
   * Reason a session ended, with codes 0 to 10; IP2PEndSession and IP2PCallStatistics receive it
   * as a constant, not as an int.
   */
  public enum SessionResult {
    Unspecified(0),
    Busy(1),
    Reject(2),
    NoCodecFound(3),
    AcceptedOtherDevice(4),
    NoProxyData(5),
    ProxyReleased(6),
    UserNotFound(7),
    ConnectionLost(8),
    Missed(9),
    Accepted(10);
    
    private final int code;
    
    SessionResult(int code) {
      this.code = code;
    }
    
    public int getId() {
      return code;
    }
    
    /**
     * An unmatched id such as 11 keeps the initial Unspecified, so it cannot be told apart from a
     * real code 0.
     */
    public static SessionResult parse(int id) {
      SessionResult result = Unspecified; 
      switch(id) {
        case 0: {
          result = Unspecified;
          break;
        }
        case 1: {
          result = Busy;
          break;
        }
        case 2: {
          result = Reject;
          break;
        }
        case 3: {
          result = NoCodecFound;
          break;
        }
        case 4: {
          result = AcceptedOtherDevice;
          break;
        }
        case 5: {
          result = NoProxyData;
          break;
        }
        case 6: {
          result = ProxyReleased;
          break;
        }
        case 7: {
          result = UserNotFound;
          break;
        }
        case 8: {
          result = ConnectionLost;
          break;
        }
        case 9: {
          result = Missed;
          break;
        }
        case 10: {
          result = Accepted;
          break;
        }
      }
      return result;
    }
    
    /**
     * Labels differ from constant names in places, e.g. Reject gives "Rejected" and
     * AcceptedOtherDevice gives "Accepted at another device"; the default branch only keeps result
     * definitely assigned.
     */
    @Override 
    public String toString() {
      String result;
      
      switch(code) {
        case 0: {
          result = "Unspecified";
          break;
        }
        case 1: {
          result = "Busy";
          break;
        }
        case 2: {
          result = "Rejected";
          break;
        }
        case 3: {
          result = "No codec found";
          break;
        }
        case 4: {
          result = "Accepted at another device";
          break;
        }
        case 5: {
          result = "No proxy data";
          break;
        }
        case 6: {
          result = "Proxy released";
          break;
        }
        case 7: {
          result = "User not found";
          break;
        }
        case 8: {
          result = "Connection lost";
          break;
        }
        case 9: {
          result = "Missed";
          break;
        }
        case 10: {
          result = "Accepted";
          break;
        }
        default: {
          result = "Unspecified";
          break;
        }
      }
      return result;
    }
  }
  
  /**
   * Codes start at 1, so there is no constant for 0.
   */
  public enum SessionType {
    sessionTypeCall(1),
    sessionTypeChat(2);
    
    private final int code;
    
    SessionType(int code) {
      this.code = code;
    }
    
    public int getId() {
      return code;
    }
    
    /**
     * The fallback is sessionTypeCall, so parse(0) or parse(3) returns the same constant as
     * parse(1).
     */
    public static SessionType parse(int id) {
      SessionType result=sessionTypeCall; 
      switch(id) {
        case 1: {
          result = sessionTypeCall;
          break;
        }
        case 2: {
          result = sessionTypeChat;
          break;
        }
      }
      return result;
    }
  }
  
  // --- notifications ---
  void IP2PSessionError(int sessionId, SessionType type, String peerId, int errorCode, String errorMessage); 
  void IP2PSessionAlerting(int sessionId, SessionType type, String peerId, String messageText); 
  void IP2PSessionAccepted(int sessionId, SessionType type, String peerId, String messageText); 
  /**
   * endReason arrives as a SessionResult constant, whereas errorCode in IP2PSessionError stays a
   * raw int.
   */
  void IP2PEndSession(int sessionId, SessionType type, String peerId, SessionResult endReason, String messageText); 
  void IP2PIncommingSession(int sessionId, SessionType type, String callerUri, String calleeUri, String messageText); 
  void IP2PSessionServerInformation(int sessionId, SessionType type, String peerId, String messageText);
  
  // session (services) specific notifications 
  void IP2PCallStatistics(SessionType type, String remoteExtension, String callConnectedText, SessionResult reason );
    
}
