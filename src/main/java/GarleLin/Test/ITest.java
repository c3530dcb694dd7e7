/*
 * Callbacks for a running test under its handle: one per step with its data, then either success
 * or a failure that gives the call direction, the retransmission check result, the numbers and the
 * payload.
 */
package GarleLin.Test;

/**
 * Progress and outcome of a test started with Test.Start, reported under its test reference.
 */
public interface ITest
{
    void ITestTestDataEachStep( int iTestHandle, String sStep, String sData );

    void ITestResultOk( int iTestHandle );

    void ITestResultFailed( int iTestHandle, boolean bIsOutgoingCall, boolean bRetransmissionCheckSuccess,
                            String sPassedNumbers, String sAccessNumbers, String sPayload );
}
