/*
 * Provides one lazily created instance whose native methods run a SIP test and start or cancel a
 * test identified by a reference number.
 */
package GarleLin.Test;

public class Test {

    private static Test instance = null;

    public static Test getInstance() {
        if (instance  == null)
        {
            instance = new Test();
        }

        return instance;
    }

    private Test() {
        super();
    }

    public native void SipTest();
    public native void Start(int iTestReference[], String aWampTestServerConnectionName);
    public native void  Cancel(int iTestReference);

}
