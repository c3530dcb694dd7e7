/*
 * Gives Java one shared bridge to native call-control routines, created and initialized on first
 * use. Callers start and end calls and check permission through native methods. GetInformation
 * asks native code for a call's details, which come back as a flat argument list through
 * SetCallInformation. That method stores them in a shared field, and GetInformation then returns
 * the field.
 */
package GarleLin.Phone2PhoneControl;

import app.log.TraceGuard;

public class Phone2PhoneControl {

    private static Phone2PhoneControl instance = null;

    private IPhone2PhoneControl.CallInformation callInformation = null;

    private Phone2PhoneControl() {
        super();
    }

    /**
     * The first call constructs the object and runs Init before returning it, so every later
     * caller receives an already initialized instance.
     */
    public static Phone2PhoneControl getInstance() {
        if (instance  == null)
        {
            instance = new Phone2PhoneControl();
            instance.Init();
        }

        return instance;
    }

    public native void Init();
    public native int StartCall(int[] iSystemReference, String aNumber, String bNumber);
    public native int EndCall(int iSystemReference);
    public native boolean IsPhone2PhoneAllowed();
    private native int GetCallInformation(int iSystemReference);


    public IPhone2PhoneControl.CallInformation GetInformation(int iSystemReference) {
        // The native call fills callInformation through SetCallInformation
        int result = GetCallInformation(iSystemReference);
        TraceGuard.logFormatted(this, "GetCallInformation result=%d, iSystemReference=%d", result, iSystemReference);

        // Only a result of 0 counts as success. The field is not reset before the native call, so
        // on success it holds whatever SetCallInformation stored last.
        if (result == 0)
        {
            return this.callInformation;
        }

        return null;
    }


    /**
     * Replaces the shared field with a new CallInformation built from both sides' raw values. An
     * invalid state code throws inside the constructor, so the previous object stays in place.
     */
    public void SetCallInformation(String aNr, int aState, int aConnectedSecs, boolean aHasCharge, long aSetupCharge,
                                   long aTariff, int aInterval, String bNr, int bState, int bConnectedSecs, boolean bHasCharge, long bSetupCharge,
                                   long bTariff, int bInterval)
    {
        TraceGuard.logFormatted(this, "ANr=%s, AState=%d, AConnectedSecs=%d, BNr=%s, BState=%d, BConnectedSecs=%d", aNr, aState, aConnectedSecs, bNr, bState, bConnectedSecs);

        this.callInformation = new IPhone2PhoneControl.CallInformation(aNr, aState, aConnectedSecs, aHasCharge, aSetupCharge, aTariff, aInterval, bNr, bState, bConnectedSecs, bHasCharge, bSetupCharge,
                bTariff, bInterval);
    }

}
