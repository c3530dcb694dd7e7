package GarleLin.CallControl;

/** This is the interface class for call-back/call-in functions for audio call.<br />
 * Native -> Android (Async Operations)<br />
 * The Android application implements this interface.<br />
 */
public interface ICallControl
{
    /** Provides the call status change from Ringing / Ringback to Connected.<br />
     * Called whenever a call goes from Ringing/Ringback to Connected state.
     * @param callId Id of the call.
     */
    void Connected( int callId );

    /**
     * Provides the call status change from Calling to Ringback.<br />
     * @param callId Id of the call.
     */
    void Ringing( int callId );

    /**
     * Provides the call status change from [Calling|Ringback|Connected] to [Rejected|Ended|Cancelled].<br />
     * @param callId Id of the call.
     * @param detailedError Detailed information about the cause of the failure.
     * @param text detailed error description.
     */
    void End( int callId, int detailedError, String text );

    /** Call-Info.
     * @param callId The callId of the current call.
     * @param callCharge The charge amount.
     */
    void Charge( int callId, long callCharge, long chargePrecision, int chargeZone );

    /**CallCharge.
     * @param callId The callId of the whole call.
     * @param bFinal If it is the final charge for the whole call.
     * @param callCharge The charge amount for the call in UnitOfChargePrecision.
     * @param chargePrecision The unit of charge precision.
     */
    void TotalCharge( int callId, boolean bFinal, long callCharge, int chargePrecision );
}
