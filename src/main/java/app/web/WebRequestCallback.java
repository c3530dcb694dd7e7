/*
 * WebRequests calls this single method once per request, from that request's worker thread, while
 * holding CLock's lock.
 */
package app.web;

/**
 * Receives the outcome of a {@link WebRequests} GET. iErrorCode is the HTTP status (-1 when no
 * response arrived); iError is 0 on success, 1 for a non-2xx status, 2 when the request failed;
 * sCustomErrorResponse describes a failure and is null on success.
 */
public interface WebRequestCallback {
    void onRegistrationResult(int iErrorCode, int iError, byte[] baServerResponse, int iServerResponseLength, String sCustomErrorResponse);
}
