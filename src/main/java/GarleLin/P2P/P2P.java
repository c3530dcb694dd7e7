/*
 * Lazily created singleton around native session control, whose Init runs once when the instance
 * is first created; its Java wrappers adapt typed arguments for the native calls.
 */
package GarleLin.P2P;

public class P2P {
  private static P2P instance = null;
  
  private P2P() { }
  
  public static P2P getInstance() {
    if(instance == null) {
      instance = new P2P();
      instance.Init();
    }
      
    return P2P.instance;
  }  
   
  public int m_iSystemReference;
  
  private native int StartCallSession(String sCaller, String sDestination);
  public  native int Init();
  
  private native int EndSessionWithResult(int iSessionID, int eCallResult, String sParams);

  /**
   * Passes the enum's integer code from getId; a null eCallResult throws NullPointerException
   * before the native call.
   */
  public int EndSession(int iSessionID, IP2P.CallResult eCallResult, String sParams) {
    return EndSessionWithResult(iSessionID, eCallResult.getId(), sParams);
  }
  
  public native int EndSession(int iSessionID, String sParams);
  public native int AcceptSession(int iSessionID, String sParams);
  public native int RejectSession(int iSessionID, String sParams);
  
  
  /**
   * Runs the private native start, then copies this object's public m_iSystemReference into slot 0
   * of the caller's array, so the array must be non-null with length at least one.
   */
  public int StartCallSession(int[] m_iSystemReference, String sCaller, String sDestination) {
    int result = this.StartCallSession(sCaller, sDestination);
    m_iSystemReference[0] = this.m_iSystemReference;
    return result;
  }
}
