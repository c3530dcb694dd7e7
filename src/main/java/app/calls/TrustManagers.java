/*
 * Builds X.509 trust managers that decide whether a server certificate chain is accepted during an
 * SSL handshake, and picks which set a connection uses. The static initializer creates four
 * manager sets, parses the embedded PEM roots into trustedCertificates and makes the strict set
 * the default in trustManagers. Chain checks go through verifiesAgainstTrusted, which walks the
 * server chain looking for a link signed by, or equal to, a pinned root; hash checks go through
 * isHashValid, which reduces a certificate's key, common name and DNS names to a long via
 * HashAccumulator and accepts it when that value divides by one million. selectTrustManagers
 * forces the strict set for two fixed host names and otherwise returns what the caller passed in.
 */
package app.calls;

import app.log.TraceLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustManagers {
    /**
     * Shared by every instance; each constructor call overwrites it.
     */
    private static String host;
    public static final TrustManager[] trustAllManagers;
    public static final TrustManager[] chainTrustManagers;
    public static final TrustManager[] hashTrustManagers;
    public static final TrustManager[] strictTrustManagers;
    /** The managers SSL connections are opened with: the pinned roots or a valid certificate hash. */
    public static TrustManager[] trustManagers;
    /**
     * PEM text of the pinned roots, parsed once into trustedCertificates during class
     * initialization.
     */
    private static final String[] pemCertificates;
    /**
     * Holds only the certificates that parsed before any failure; verifiesAgainstTrusted iterates
     * this array.
     */
    private static final X509Certificate[] trustedCertificates;

    static {
        trustAllManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {}

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {}
        }};

        // Accepts a server chain only when verifiesAgainstTrusted finds it anchored in a pinned
        // root; an empty chain or auth type raises IllegalArgumentException rather than
        // CertificateException.
        chainTrustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                if (certs == null || certs.length == 0)
                    throw new IllegalArgumentException("null or zero-length certificate chain");
                if (authType == null || authType.length() == 0)
                    throw new IllegalArgumentException("null or zero-length authentication type");

                if (!verifiesAgainstTrusted(certs))
                    throw new CertificateException( "Certificate not trusted.");
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType){}
        }};

        // Accepts a server chain when at least one certificate in it passes isHashValid, whoever
        // signed it.
        hashTrustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                if (certs == null || certs.length == 0)
                    throw new IllegalArgumentException("null or zero-length certificate chain");
                if (authType == null || authType.length() == 0)
                    throw new IllegalArgumentException("null or zero-length authentication type");

                if (!hasHashValidCertificate(certs))
                    throw new CertificateException( "Certificate not trusted.");
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType){}
        }};

        // Accepts a chain if either the pinned-root check or the hash check passes; the pinned
        // check runs first, so hashes are computed only when it fails.
        strictTrustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                if (certs == null || certs.length == 0)
                    throw new IllegalArgumentException("null or zero-length certificate chain");
                if (authType == null || authType.length() == 0)
                    throw new IllegalArgumentException("null or zero-length authentication type");

                if (!(verifiesAgainstTrusted(certs) || hasHashValidCertificate(certs)))
                    throw new CertificateException( "Certificate not trusted.");
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType){}
        }};

        pemCertificates = new String[]{"-----BEGIN CERTIFICATE-----\n" +
                "MIIFUTCCAzmgAwIBAgIUGj+MkcXY8f3D4/BUccDvLTBphXUwDQYJKoZIhvcNAQEL\n" +
                "BQAwNzELMAkGA1UEBhMCQ0gxCjAIBgNVBAgMASAxCjAIBgNVBAoMASAxEDAOBgNV\n" +
                "BAMMB0NBIHJvb3QwIBcNMjExMjE0MTQwNzU3WhgPMjA3MTEyMDIxNDA3NTdaMDcx\n" +
                "CzAJBgNVBAYTAkNIMQowCAYDVQQIDAEgMQowCAYDVQQKDAEgMRAwDgYDVQQDDAdD\n" +
                "QSByb290MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA0GbB497ldPYe\n" +
                "kow5o3P7lbdgaQwJRvepm33Xc1IELGKftNT/4A6Z2ZY7Vnvy/VGbyBfivArhwE9o\n" +
                "vJAfK2dhLP0UqP4/nNMB2sL9/6SHcHnsS4TaCtXIZvK/rcBYzw6dtxxQ+J7Ps1u1\n" +
                "gCvdWXJNADMwK/MBOvi5Ork6cStZthLvgsKeaNbvrJZqbn8gDLbHZDgB8I7P8448\n" +
                "vAF4CWltEMbjdfnmSx6fmCC0ZIb+xXZ5uSI76L2MMSp/ubSxICSb9BClz4sxFtaq\n" +
                "AsJCAB/gxnfE5FpqwVWFSswLBspRlXkivPxd0iNgksA6v7x/U7j7EApLPwQ308bn\n" +
                "q/tPH20JNag7L6qt9jrje5nlhrk9pVw0C3Vvku4RVfqDtp48SZRGE9NPkwlq5S/j\n" +
                "YNWC+nYqd8VIeUm8MvMt5wGbZeQyIgvrv0oOj9jOeOUtgJvakTWsI8Dlw52wTXZb\n" +
                "bq8TtQlr99Qw+x3s6utxS2Z5QBr6l8mE5k/MCnFR+6+j1XaUGyxTZLgwaAkCKKRc\n" +
                "DITT2id9DkdXU6vl0M0X4Mv4LKsjqxrf60Uxa121CPalgpKLuIlGyM3zb+KX+wCg\n" +
                "V/bxSpcm66poeDBN9gQZHFZMTNP8mcSoft/ySiaEYxM8Z3Gq50i/BsMKiARYRRJA\n" +
                "QVygVBRiN4q6gsPHKHnJBa/Bk8jg8JECAwEAAaNTMFEwHQYDVR0OBBYEFBej4cGh\n" +
                "7FyCeM2/Ly7b9NTk4q0wMB8GA1UdIwQYMBaAFBej4cGh7FyCeM2/Ly7b9NTk4q0w\n" +
                "MA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggIBAIxg/zVNqZqKIeUn\n" +
                "UHrl/jEl5VR3jusi9Z+abC9F4sviwfvAT/j+1fznlRbak7ivj3Gvz5UV22ktY+Cj\n" +
                "7ZihSVhLS4GxnQIsfJgQBC65fPKfm/eBNsx/CvWguR7yyalQZDCJCJV24nJr9YFX\n" +
                "+Z+DIykZbU0ZTv1z5x0Q9vulBfsmejW5Qb5V1vn1OloHF4Mg0+Ld03iVZ9303y36\n" +
                "OBs3JGBa6vFV8yxeGS8sPizvuqd+Opt0VO6zb89zhDc3Ayv6GK+ufOC3ZQF9LqmO\n" +
                "Y/ZGtomls0ORxSGChg0yDbHwA7eQf0cTNnjbTeAqvPVQeH9guLyUjWmouP4KHfLp\n" +
                "X9+z4GQl/2kOLlbjj96ZTv3c5qT8ao+Z9W9ZjOx31bltHRwDFgpV9oFozPA+9/mG\n" +
                "YYwk605dQakhy17gs3Ub95Fd2lsMO7fwTjfgcqv0gWDwu9IZ1vdv9DDGS/kv+LHQ\n" +
                "EEeh50GndHKjxS8+yJLchLKBX3eLX9tZF195cRwJi7IQODbrmzPEZPbGENWseO73\n" +
                "LnRtqh06YQVG5BkReu7Kuj6QFLWpACozkePlsVY81kHEczO5DCLPUmIuwyRYBsUC\n" +
                "ouGnC2Cp0ySe2hDsVKgH4/0tdkJ6sdqlNwIFLMpK0EV7z1gcmqmbYUHFTJTwXXqu\n" +
                "cXypDIBMMxOOEuknJmnuFeqfC//H\n" +
                "-----END CERTIFICATE-----","-----BEGIN CERTIFICATE-----\n" +
                "MIIFVzCCAz+gAwIBAgIUW2emDYANrP9IS7jpR5L4wWVzkNkwDQYJKoZIhvcNAQEL\n" +
                "BQAwOjELMAkGA1UEBhMCREUxCjAIBgNVBAgMASAxCjAIBgNVBAoMASAxEzARBgNV\n" +
                "BAMMClRoZXRhIFJvb3QwIBcNMjExMjE3MDkwNDAwWhgPMjA3MTEyMDUwOTA0MDBa\n" +
                "MDoxCzAJBgNVBAYTAkRFMQowCAYDVQQIDAEgMQowCAYDVQQKDAEgMRMwEQYDVQQD\n" +
                "DApUaGV0YSBSb290MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAvvUc\n" +
                "ymS/+QhQqWFg3lhAPXHCgZqh39ocTDhdVVH0cVXA53j66W2lCpkNkC77ODdTV9VE\n" +
                "y5jnXJMbgzFJHp/62pIg8xvzsaMyiEaT/7B/ORCZXM1QJymx7U+4D8NTSEFe9CUw\n" +
                "5mQUngvU7l3uV2ZPJAXCpks/nyWX3kMs4M6eclIJc0NlmOEe9JzdFZAo/warcBnd\n" +
                "6TrRyejCWiTUg07bc0i+Da6EwB1TwgDzHJ5FwxpRVS4GW5P/iE/XnTex0QSYIkvC\n" +
                "Ne1v1/EX+5sJsJUAJGV01rDCODp5N4WGTkRXr/vpr9eEeQz9x0bxoBORqcngaLu+\n" +
                "BgsggYCiBKyuSBnQ3zTBLioWhKQTVU9kuAfBiBsArQfbt1T3W52IjWSFuDbxJOzh\n" +
                "MUdBF3wUKYYXXPLn+LQsbK+J0v4h2rdDW6cVgYI07JwmQMFfbMkUCyUKZmo1X2+5\n" +
                "uEO1Bcv1bwmWmxLqVLCvnHBv6Kww2gCTiEBIg2CHSXgzIqHQDq9X3UaTc7Bx+bXX\n" +
                "wfVHVghHsMpRADeXn89jbQV+Xqgqd6BIHmxMyDgm32Aw/rNNxBg0LblfpzGMu/kq\n" +
                "l7z7l26j4wtSd8Ntldlihd2vCVLoXZaeYWfi+zM8qlSKJObtYvIuYlr8wK8OZjEX\n" +
                "zLN/NnFn501APR4aU1z0c46cffQ/ZpPglznAAiUCAwEAAaNTMFEwHQYDVR0OBBYE\n" +
                "FJT7KU9uyapxwEOa97m/BE4CZxieMB8GA1UdIwQYMBaAFJT7KU9uyapxwEOa97m/\n" +
                "BE4CZxieMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggIBAJ1cuEBN\n" +
                "8x+/LMjGUuLZxCOIdU+PAUUo8cIMbnItmFonIbmPsxXtbmIF30OWHHt3YboVINp3\n" +
                "zn1e55VBqEQUcMYhZrXd8GSVqZnwUJhao2vmV6VRNZjDhWSvFdEf1/UAtEo2PKj3\n" +
                "2kATMbNm5d9VTVxZhDlaXmQSACoIpYhe9BxjJEuEII/QAjxWWRYga+I5cVVitYA5\n" +
                "BHiYS6OzcTc/vwlsA//ompNfCd2ozxO0yuAUl9ISS2PKJ2A56JbrX6/xkdWn9Q2P\n" +
                "onGhjc3bnIyZuYleXjD8GhwpYPG+ZhoN7KOMj6Z8cHPzvdcf07w/flSSjKzkjpSv\n" +
                "fPPIFkMY19CXwm0B2oR7fKP6zJ/1FNfJds0ird/psJLpPgLZJx7DM/JpRjMHONw1\n" +
                "UnB82LgQAsWD2nAUZkSHoc7/Cp64IwmUqaEretSMPZH59MhBVo90cJr+99Z5OkfZ\n" +
                "pp6RmMiw8A2E6S+FFBq50MCMUp3IZEsfgDantE0sUB6jwx8RzwN0d6VRjyd3RX/B\n" +
                "l0wvej9gxyggXG3FPEm/drvgMzg3UXDbwlioNYRluZ002oUWGDfAEFlgU1QAa4cY\n" +
                "ofPxtmpEhA4EdBzWuC3mkB+BOIyMQhX8fd0sEOMcHxqtZEXxnIufeRmWrGtvlFkC\n" +
                "zn+jm4YWJQQCTQpsqrDPzpMP1PsS/rZ0J745\n" +
                "-----END CERTIFICATE-----\n"};

        // Runs after pemCertificates is assigned; the manager callbacks above read
        // trustedCertificates only during later handshakes, after this initializer has finished.
        trustedCertificates = parseCertificates(pemCertificates);
        // Public and non-final, so other code may replace this default.
        trustManagers = strictTrustManagers;
    }

    /**
     * Writes h into the static host field, so the last constructed instance's value is the one
     * every instance sees.
     */
    public TrustManagers(String h) {
        host=h;
    }

    /**
     * The parameter trustManagers shadows the static field of the same name, so a non-matching
     * host returns the caller's array, not the class default.
     */
    public static TrustManager[] selectTrustManagers(URL url, TrustManager[] trustManagers){

        // Host labels are lower-cased, split on dots and then reversed so index 0 is the last
        // label: a.b.c becomes [c, b, a].
        String [] hostParts = url.getHost().toLowerCase().split("\\.");
        // Arrays.asList is a view backed by hostParts, so reversing the list reverses the array
        // itself.
        Collections.reverse(Arrays.asList(hostParts));

        // Matches when the last label is "example" and the one before it is one of the two listed
        // labels; deeper subdomains of those also match because only two labels are compared.
        if(hostParts.length>=2 && hostParts[0].equals("example"))
            switch (hostParts[1]){
                case "voipalpha":
                case "voipbeta":
                    return strictTrustManagers;
            }

        return trustManagers;
    }

    /**
     * Hash input is the encoded public key, then the subject common name, then the certificate's
     * DNS alternative names joined with commas, the text parts as US-ASCII. Any exception yields
     * 1, which isHashValid rejects because 1 % 1000000 is 1.
     */
    private static long computeCertificateHash(X509Certificate cert) {
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            buffer.write(cert.getPublicKey().getEncoded());
            final String subjectDN = cert.getSubjectDN().toString();
            String commonName = "";
            // The common name runs from after CN= to the next comma or the end: for "CN=host,
            // O=org" cnBegin is 0 and cnEnd is 7, giving substring(3, 7) = "host"; without CN= it
            // stays empty.
            int cnBegin = subjectDN.indexOf("CN=");
            if(cnBegin >= 0) {
                final int cnEnd = subjectDN.indexOf(",", cnBegin);
                if(cnEnd > cnBegin) {
                    commonName = subjectDN.substring(cnBegin + 3, cnEnd).trim();
                }else {
                    commonName = subjectDN.substring(cnBegin + 3).trim();
                }
            }
            buffer.write(commonName.getBytes("US-ASCII"));
            final String[] hostNames = getHostNames(cert);
            String all = "";
            for(String host : hostNames) {
                if(!all.isEmpty()) {
                    all += ",";
                }
                all += host;
            }
            buffer.write(all.getBytes("US-ASCII"));
            String x="";
            final HashAccumulator hashAccumulator = new HashAccumulator();
            final byte[] data = buffer.toByteArray();
            for(int i=0;i<data.length;i++){
                x+=String.format("%02X ",data[i]);
            }
            hashAccumulator.update(data, 0, data.length);
            return hashAccumulator.digest();
        }catch(Exception e) {
            return 1;
        }
    }

    /**
     * CertificateFactory parses the PEM text, BEGIN and END lines included, and throws
     * CertificateException on input it cannot read.
     */
    private static X509Certificate parseCertificate(String encoded) throws CertificateException {
        final byte[] data = encoded.getBytes();
        final ByteArrayInputStream in = new ByteArrayInputStream(data);
        final CertificateFactory factory = CertificateFactory.getInstance("X509");
        return (X509Certificate)factory.generateCertificate(in);
    }

    /**
     * Parses in order and stops at the first failure, returning what was parsed before it; a
     * failure on the first entry leaves the array empty, and then no chain passes
     * verifiesAgainstTrusted.
     */
    private static X509Certificate[] parseCertificates(String[] encodings) {
        final ArrayList<X509Certificate> certificates = new ArrayList<>();
        try{
            for(String encoding : encodings) {
                certificates.add(parseCertificate(encoding));
            }
        }
        catch (Exception e) {
        }
        return certificates.toArray(new X509Certificate[0]);
    }

    /**
     * True as soon as any certificate in the chain, leaf or issuer, has a valid hash; an empty
     * array gives false.
     */
    private static boolean hasHashValidCertificate(X509Certificate[] certs) {
        for(X509Certificate cert : certs) {
            if (isHashValid(cert)) return true;
        }
        return false;
    }

    /**
     * For each pinned root within its validity period, walks the chain from index 0: a certificate
     * equal to the root must itself be within validity, any other must have a signature that
     * verifies with the root's key, and either success returns true. Otherwise the walk continues
     * only while certs[i] verifies with the key of certs[i + 1]. Example: for [leaf, intermediate]
     * where a root signed the intermediate, the leaf fails against the root, verifies with the
     * intermediate's key, and then the intermediate verifies with the root.
     */
    private static boolean verifiesAgainstTrusted(X509Certificate[] certs) {
        boolean isTrusted = false;
        for(X509Certificate trusted : trustedCertificates) {
            try {
                // An expired or not yet valid root throws here, and the outer catch moves on to
                // the next root.
                trusted.checkValidity();
                for(int i = 0; i < certs.length; i++) {
                    final X509Certificate cert = certs[i];
                    try {
                        if(cert.equals(trusted)) {
                            cert.checkValidity();
                        }else {
                            cert.verify(trusted.getPublicKey());
                        }
                        isTrusted = true;
                    }catch(Exception e) {
                    }
                    if(isTrusted) break;
                    // The last certificate has no issuer in the array to check against, so the
                    // walk for this root ends.
                    if(i + 1 >= certs.length) break;
                    try {
                        cert.verify(certs[i + 1].getPublicKey());
                    }catch(Exception e) {
                        break;
                    }
                }
                if(isTrusted) break;
            }catch(Exception e) {
            }
        }
        return isTrusted;
    }

    private static boolean isHashValid(X509Certificate cert) {

        // Accepts only exact multiples of one million: 3000000 and -2000000 pass, 3000001 fails.
        // Every call logs the verdict under the TRUSTMANAGER tag.
        boolean result = computeCertificateHash(cert) % 1000000 == 0;

        TraceLog.verbose("TRUSTMANAGER"," HASH valid: "+(result?"YES":"NO"));

        return result;
    }

    /**
     * Collects DNS names from the subject alternative names, where each entry is a list of
     * GeneralName type then value, and type 2 is dNSName. Entries that are not lists, have fewer
     * than two elements or carry non-String values are skipped; if parsing throws, the error is
     * printed and the names gathered so far are returned.
     */
    private static String[] getHostNames(X509Certificate cert) {
        List<String> hostNames = new ArrayList<>();
        try {
            final Collection<?> list = cert.getSubjectAlternativeNames();
            if(list != null) {
                for(Object item : list) {
                    if(!(item instanceof List<?>)) {
                        continue;
                    }
                    final List<?> entry = (List<?>)item;
                    if(entry.size() < 2) {
                        continue;
                    }
                    Integer type = (Integer)entry.get(0);
                    if (type != 2) {
                        continue;
                    }
                    Object hostname = entry.get(1);
                    if(hostname instanceof String) {
                        hostNames.add((String)hostname);
                    }
                }
            }
        } catch(Exception e) {
            System.err.println("Can't parse hostNames from this cert.");
            e.printStackTrace();
        }
        return hostNames.toArray(new String[hostNames.size()]);
    }
}
