// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID, not served by any
// registry): the answer of FirebaseInstanceId.getInstanceId(), only the member the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {

    /** The push token of this install. */
    String getToken();
}
