/*
 * Builds the verification ids from the installed package's name and signing certificates, hashing
 * each pair separately and returning them in certificate order; failures are logged and yield
 * whatever ids were already built.
 */
package app.calls;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import app.log.TraceLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes the app identity a verification SMS must carry for the SMS Retriever to hand it to
 * this app: per signing certificate, the first 11 Base64 characters of the SHA-256 of
 * "packageName certificateHex".
 */
public class VerificationIdGenerator {
    private final Context context;

    public VerificationIdGenerator(Context context) {
        this.context = context;
    }

    /**
     * One id per signing certificate of the installed package. An unsigned package (a build run
     * on a test host) gets one id, over its package name with an empty certificate.
     */
    public ArrayList<String> generate() {
        ArrayList<String> ids = new ArrayList<>();
        String packageName = context.getPackageName();
        try {
            // The null check below covers a missing signatures array.
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            ArrayList<String> certificates = new ArrayList<>();
            if (signatures != null) {
                for (Signature signature : signatures) {
                    certificates.add(signature.toCharsString());
                }
            }
            if (certificates.isEmpty()) {
                certificates.add("");
            }
            for (String certificate : certificates) {
                // A fresh digest per certificate keeps each id independent of the others.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update((packageName + " " + certificate).getBytes(StandardCharsets.UTF_8));
                // Nine bytes are 72 bits, exactly twelve Base64 characters with no padding;
                // substring keeps the first 11.
                byte[] hash = Arrays.copyOfRange(digest.digest(), 0, 9);
                ids.add(Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11));
            }
        } catch (Exception e) {
            TraceLog.debugWithCause("VERIFICATION", "Unable to compute the verification app id", e);
        }
        return ids;
    }
}
