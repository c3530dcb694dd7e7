/*
 * Downloads a jar over HTTPS, checks that every non-META-INF entry is signed by a pinned
 * certificate, loads it with a DexClassLoader and runs a fixed test class through reflection, then
 * reports the test's name and version, or an error, to a RunTestListener. startTest builds a query
 * string from device and network details and passes the URL and a fresh UUID session id to
 * TestRunner. TestRunner allows one run at a time through its Idle/Running state and chains a
 * DownloadTask (an AsyncTask) into a RunTestTask (a BackgroundTask thread). Each callback checks
 * that the runner is still Running and that lastStartTime still equals the run's own start stamp,
 * so results from cancelled or replaced runs are dropped. Callbacks to listeners run on the main
 * thread between CLock's myLock and myUnlock.
 */
package dynamictest;

import GarleLin.CLock;

import app.calls.TrustManagers;

import app.log.TraceLog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import shared.MobileVoip.MobileApplication;

public class DynamicTester {
    /**
     * Created on the first getInstance call, from the application context of
     * MobileApplication.instance.
     */
    private static DynamicTester instance;
    /**
     * Gates stack traces and verbose logging. In DownloadTask.onCancelled it also decides whether
     * the CancellationException carries a message.
     */
    static boolean debug = false;
    Context context;
    /**
     * The single TestRunner for this tester. cancel and startDownload delegate to it, so it holds
     * the only run state.
     */
    private TestRunner tester;
    /**
     * Parsed in the constructor into trustedCertificates. These are the default signers accepted
     * when startTest gets null certificates.
     */
    private final String[] pemCertificates = new String[]{"-----BEGIN CERTIFICATE-----\nMIIB3TCCAUagAwIBAgIETOPViTANBgkqhkiG9w0BAQUFADAzMQswCQYDVQQGEwJD\nSDEPMA0GA1UEBxMGTHVnYW5vMRMwEQYDVQQKEwpGaW5hcmVhIFNBMB4XDTEwMTEx\nNzEzMTU1M1oXDTM1MTExMTEzMTU1M1owMzELMAkGA1UEBhMCQ0gxDzANBgNVBAcT\nBkx1Z2FubzETMBEGA1UEChMKRmluYXJlYSBTQTCBnzANBgkqhkiG9w0BAQEFAAOB\njQAwgYkCgYEAjVtjWz7NYiCNfKqyjYS7/9IvzywdYXNN3WQUXJpaHiW2BeK0F9Qy\nZpwqjT3Btb2JQdEzKryeB0Xczl8Eh4XO6g0FyyyqJwcpc9mS4DmXo1Z/fum0gj86\nMzRi3AD7clO1rz7U4SYHs9XZVtM2v3GMjH7H3xTmMREqsalggILgED0CAwEAATAN\nBgkqhkiG9w0BAQUFAAOBgQAwlMISye5U3pzTmhHvMnafGym8VLnZ1zKtPILvxYpj\nxmIY12muLhILreOTsCUxA5ghlwfRIAvYUdsbbmeFhsxPaHljKAUH/YWiw8LRFB/0\n7TcbfFx7lrbuZWj5sqrcEchgfhW/r3RsXeXzhq/QZjigIzPrKxXTNg6NL2pgrDFL\nAA==\n-----END CERTIFICATE-----", "-----BEGIN CERTIFICATE-----\nMIIDBTCCAe2gAwIBAgIEaqBFijANBgkqhkiG9w0BAQsFADAzMQ8wDQYDVQQHEwZM\ndWdhbm8xEzARBgNVBAoTCkZpbmFyZWEgU0ExCzAJBgNVBAYTAkNIMB4XDTE5MDkw\nMTA5MjEzMFoXDTM0MDYxNDA5MjEzMFowMzEPMA0GA1UEBxMGTHVnYW5vMRMwEQYD\nVQQKEwpGaW5hcmVhIFNBMQswCQYDVQQGEwJDSDCCASIwDQYJKoZIhvcNAQEBBQAD\nggEPADCCAQoCggEBAJsKr9fXyZf4+GzRnKfU2MiwcQqqla9dLa1OIZVvQExwejrK\ngCS4h7qFb12le+Ykq86P+tHqhk/mATw+ntQHaWYLh7oo4zBzrpHb0wKlhYcIkg1W\nH8RtKEyqc5rHR2OlOnBzjW+kwAQ7IFjcjHMqY1+6rVRq5FAuw6Ytw3tEHIuYJC21\nGKKR/yMj8cp9jpAEIErPrjwCC3BXhRzlAUrduA4OuzMyuIBou0mTHTitNJDED5cV\nzH70kh0hgU4WmxAquTibgSj3IKXwiSOlSi2nujBFutREcO+fotB+cUoyeC86YGr6\n6PbhwoNLKevb6FhtNjAOGMgLuZrjw/0dkiQm9dMCAwEAAaMhMB8wHQYDVR0OBBYE\nFDRid8YCDL5QJEvCKM/ImS1wZAn9MA0GCSqGSIb3DQEBCwUAA4IBAQCRNXakQhnc\nRToXXkR3axei85MULWmNUWOJ/ISXGxAp+EtABu+eO/JrBCqrDLZU6fz85HfCqw4/\nwY+HIyUU8wZAnWM0OYpVEpKqt5yqGIaxJNjlXMoJX7FBVvnlM765S+9SnA4hES2j\niGcgvEarlxpW5E1Ge4WiyFW1PRTwOBlGcG9v+iLFA7AV6VlH8M9ep0pw4dpiTspj\npPs0ZW1pTJmnMLmnqm6ddgT1Xyy0hD+NRqnW2ErnWp729uU++I3FLdX9NO9LsmMu\nGLMYMC0JquG3VslpC6kGxSoQEQ+7ANDBOHBkkIbzD2r+w9b04tjAT6P5Xc4o53hP\nF0JX3xf5sONf\n-----END CERTIFICATE-----", "-----BEGIN CERTIFICATE-----\nMIIFUTCCAzmgAwIBAgIUGj+MkcXY8f3D4/BUccDvLTBphXUwDQYJKoZIhvcNAQEL\nBQAwNzELMAkGA1UEBhMCQ0gxCjAIBgNVBAgMASAxCjAIBgNVBAoMASAxEDAOBgNV\nBAMMB0NBIHJvb3QwIBcNMjExMjE0MTQwNzU3WhgPMjA3MTEyMDIxNDA3NTdaMDcx\nCzAJBgNVBAYTAkNIMQowCAYDVQQIDAEgMQowCAYDVQQKDAEgMRAwDgYDVQQDDAdD\nQSByb290MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA0GbB497ldPYe\nkow5o3P7lbdgaQwJRvepm33Xc1IELGKftNT/4A6Z2ZY7Vnvy/VGbyBfivArhwE9o\nvJAfK2dhLP0UqP4/nNMB2sL9/6SHcHnsS4TaCtXIZvK/rcBYzw6dtxxQ+J7Ps1u1\ngCvdWXJNADMwK/MBOvi5Ork6cStZthLvgsKeaNbvrJZqbn8gDLbHZDgB8I7P8448\nvAF4CWltEMbjdfnmSx6fmCC0ZIb+xXZ5uSI76L2MMSp/ubSxICSb9BClz4sxFtaq\nAsJCAB/gxnfE5FpqwVWFSswLBspRlXkivPxd0iNgksA6v7x/U7j7EApLPwQ308bn\nq/tPH20JNag7L6qt9jrje5nlhrk9pVw0C3Vvku4RVfqDtp48SZRGE9NPkwlq5S/j\nYNWC+nYqd8VIeUm8MvMt5wGbZeQyIgvrv0oOj9jOeOUtgJvakTWsI8Dlw52wTXZb\nbq8TtQlr99Qw+x3s6utxS2Z5QBr6l8mE5k/MCnFR+6+j1XaUGyxTZLgwaAkCKKRc\nDITT2id9DkdXU6vl0M0X4Mv4LKsjqxrf60Uxa121CPalgpKLuIlGyM3zb+KX+wCg\nV/bxSpcm66poeDBN9gQZHFZMTNP8mcSoft/ySiaEYxM8Z3Gq50i/BsMKiARYRRJA\nQVygVBRiN4q6gsPHKHnJBa/Bk8jg8JECAwEAAaNTMFEwHQYDVR0OBBYEFBej4cGh\n7FyCeM2/Ly7b9NTk4q0wMB8GA1UdIwQYMBaAFBej4cGh7FyCeM2/Ly7b9NTk4q0w\nMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggIBAIxg/zVNqZqKIeUn\nUHrl/jEl5VR3jusi9Z+abC9F4sviwfvAT/j+1fznlRbak7ivj3Gvz5UV22ktY+Cj\n7ZihSVhLS4GxnQIsfJgQBC65fPKfm/eBNsx/CvWguR7yyalQZDCJCJV24nJr9YFX\n+Z+DIykZbU0ZTv1z5x0Q9vulBfsmejW5Qb5V1vn1OloHF4Mg0+Ld03iVZ9303y36\nOBs3JGBa6vFV8yxeGS8sPizvuqd+Opt0VO6zb89zhDc3Ayv6GK+ufOC3ZQF9LqmO\nY/ZGtomls0ORxSGChg0yDbHwA7eQf0cTNnjbTeAqvPVQeH9guLyUjWmouP4KHfLp\nX9+z4GQl/2kOLlbjj96ZTv3c5qT8ao+Z9W9ZjOx31bltHRwDFgpV9oFozPA+9/mG\nYYwk605dQakhy17gs3Ub95Fd2lsMO7fwTjfgcqv0gWDwu9IZ1vdv9DDGS/kv+LHQ\nEEeh50GndHKjxS8+yJLchLKBX3eLX9tZF195cRwJi7IQODbrmzPEZPbGENWseO73\nLnRtqh06YQVG5BkReu7Kuj6QFLWpACozkePlsVY81kHEczO5DCLPUmIuwyRYBsUC\nouGnC2Cp0ySe2hDsVKgH4/0tdkJ6sdqlNwIFLMpK0EV7z1gcmqmbYUHFTJTwXXqu\ncXypDIBMMxOOEuknJmnuFeqfC//H\n-----END CERTIFICATE-----"};
    /**
     * Filled in pemCertificates order. A parse failure stops filling, so the list may be shorter
     * than the array.
     */
    private List<X509Certificate> trustedCertificates;
    /**
     * Millisecond stamp of the latest TestRunner.start. It also serves as a run token: callbacks
     * compare it with their captured startTime to detect a newer run.
     */
    long lastStartTime = 0;

    /**
     * Parses every PEM string into trustedCertificates. The try encloses the whole loop, so one
     * CertificateException ends it: certificates parsed before the failure are kept and later ones
     * are skipped.
     */
    public DynamicTester(Context context) {
        this.context = context;
        this.tester = new TestRunner();
        this.trustedCertificates = new ArrayList();

        try {
            String[] e;
            int count = (e = this.pemCertificates).length;

            for(int i = 0; i < count; ++i) {
                String cert = e[i];
                this.trustedCertificates.add(parseCertificate(cert));
            }
        } catch (java.security.cert.CertificateException ex) {
            if(debug)ex.printStackTrace();
        }

    }

    /**
     * Strips the PEM header (with its trailing newline) and the footer, Base64-decodes the rest to
     * DER and has an X.509 CertificateFactory build the certificate. Null or blank input returns
     * null rather than throwing, and factory errors surface as CertificateException.
     */
    public static X509Certificate parseCertificate(String pemCertificate) throws CertificateException {
        X509Certificate pubKeyCert = null;

        try {
            if (pemCertificate != null && !pemCertificate.trim().isEmpty()) {
                String certificate = pemCertificate.replace("-----BEGIN CERTIFICATE-----\n", "");
                certificate = certificate.replace("-----END CERTIFICATE-----", "");
                byte[] derCertificate = Base64.decode(certificate, 0);
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(derCertificate);
                pubKeyCert = (X509Certificate) certFactory.generateCertificate(inputStream);
            }

            return pubKeyCert;
        } catch (java.security.cert.CertificateException ex) {
            throw new CertificateException(ex);
        }
    }

    /**
     * Returns the run of certificates from start for which each next certificate's subject equals
     * the current one's issuer, or null once start is past the end. Example with [A, B, C], where
     * B issued A but C did not issue B: start 0 gives [A, B], start 2 gives [C], and start 3 gives
     * null.
     */
    private static X509Certificate[] buildChain(Certificate[] certs, int start) {
        if(start > certs.length - 1) {
            return null;
        } else {
            int end;
            // The empty body is intended. The loop header alone advances end while the issuer link
            // holds, and end - 1 < length - 1 keeps end + 1 in range.
            for(end = start; end < certs.length - 1 && ((X509Certificate)certs[end + 1]).getSubjectDN().equals(((X509Certificate)certs[end]).getIssuerDN()); ++end) {
                ;
            }

            X509Certificate[] range = new X509Certificate[end - start + 1];

            for(int i = 0; i < range.length; ++i) {
                range[i] = (X509Certificate)certs[start + i];
            }

            return range;
        }
    }

    public static DynamicTester getInstance() {
        if (instance == null) {
            instance = new DynamicTester(MobileApplication.instance.getApplicationContext().getApplicationContext());
        }

        return instance;
    }

    /**
     * Accepts the jar only if every non-directory entry outside META-INF carries a certificate
     * chain whose first certificate equals a trusted one. The method either returns true or throws
     * SecurityException, and I/O failures propagate as IOException.
     */
    private static boolean verifyJarSignature(File file, List<X509Certificate> trustedCertificates) throws IOException {
        JarFile jarFile = null;
        Vector<JarEntry> verifiedEntries = new Vector();

        jarFile = new JarFile(file);
        Object manifest = null;
        manifest = jarFile.getManifest();
        // A jar without a manifest has no signature data, so it is rejected before any entry is
        // read.
        if (manifest == null) {
            throw new SecurityException("The provider is not signed");
        }

        byte[] buffer = new byte[8192];

        Enumeration<JarEntry> jarEntries = jarFile.entries();
        while (jarEntries.hasMoreElements()) {
            JarEntry entry = (JarEntry) jarEntries.nextElement();
            // Directories carry no certificates, so only file entries are read and checked.
            if (!entry.isDirectory()) {
                verifiedEntries.addElement(entry);
                InputStream is = jarFile.getInputStream(entry);

                //read the input stream so the entry's certificates become available
                while (is.read(buffer, 0, buffer.length) != -1) {

                }

                is.close();
            }
        }

        Enumeration<JarEntry> jarEntries2 = verifiedEntries.elements();
        while (jarEntries2.hasMoreElements()) {
            JarEntry entry = (JarEntry) jarEntries2.nextElement();
            Certificate[] ce = entry.getCertificates();
            // An unsigned entry is tolerated only under META-INF, where the manifest and signature
            // files live. Any other unsigned entry rejects the whole jar.
            if (ce == null || ce.length == 0) {
                if (entry.getName().startsWith("META-INF")) {
                    continue;
                }

                throw new SecurityException("The provider has unsigned class files.");
            }

            //verify the certificate chain
            int offset = 0;
            boolean foundCertificate = false;
            X509Certificate[] certs;

            // An entry may hold several signers' chains back to back. Each buildChain call returns
            // one chain, and adding its length to offset moves to the next. Example: with chains
            // [A, B] and [C], the offsets are 0, 2 and then 3, which ends the loop.
            while ((certs = buildChain(ce, offset)) != null) {
                for (X509Certificate trustedSigner : trustedCertificates) {
                    // Only the first certificate of each chain, the signer, is compared with the
                    // trusted list. Intermediate certificates are never matched.
                    if (certs[0].equals(trustedSigner)) {
                        foundCertificate = true;
                        break;
                    }
                }

                if (foundCertificate) {
                    break;
                }

                offset += certs.length;
            }

            if (!foundCertificate) {
                throw new SecurityException("The provider is not signed by a trusted signer");
            }
        }

        return true;
    }

    /**
     * Returns false when no run is active; otherwise it stops the current download or test and
     * returns true.
     */
    public boolean cancel() {
        return this.tester.cancel();
    }

    /**
     * Builds "?k=v&k=v..." from the non-empty optional values plus the device fields that are
     * always added, URL-encoding each value as UTF-8. It then starts a run with a new UUID session
     * id. Example: username "a b" with the other optional values empty gives
     * "?username=a+b&androidapilevel=...&connectiontype=N". Null certificates fall back to the
     * pinned defaults.
     */
    public boolean startTest(String urlserver, String username, String applicationname, String applicationversion, String deviceid, int connectionType, String cellularNetworkType, String networkCountryIso, String networkCountryOperator, String simCountryIso, String simCountryOperator, String externalReference, List<X509Certificate> certificates, RunTestListener listener) {
        if(certificates == null) {
            certificates = this.trustedCertificates;
        }

        StringBuilder stringBuilder = new StringBuilder(350);
        // Sent to the server as utid and later passed to the loaded test as its argument string,
        // so both sides see the same id.
        String sessionId = UUID.randomUUID().toString();
        ArrayList args = new ArrayList();

        String userNameArgument;
        try {
            if(username != null && !username.isEmpty()) {
                userNameArgument = URLEncoder.encode(username, "utf-8");
                args.add(String.format(Locale.US, "username=%s", new Object[]{userNameArgument}));
            }

            if(applicationname != null && !applicationname.isEmpty()) {
                userNameArgument = URLEncoder.encode(applicationname, "utf-8");
                args.add(String.format(Locale.US, "applicationname=%s", new Object[]{userNameArgument}));
            }

            if(applicationversion != null && !applicationversion.isEmpty()) {
                userNameArgument = URLEncoder.encode(applicationversion, "utf-8");
                args.add(String.format(Locale.US, "applicationversion=%s", new Object[]{userNameArgument}));
            }

            if(deviceid != null && !deviceid.isEmpty()) {
                userNameArgument = URLEncoder.encode(deviceid, "utf-8");
                args.add(String.format(Locale.US, "uuid=%s", new Object[]{userNameArgument}));
            }

            // From here on, arguments are added whether or not the optional values are present.
            // Only the optional values are left out when null or empty.
            args.add(String.format(Locale.US, "androidapilevel=%d", new Object[]{Integer.valueOf(android.os.Build.VERSION.SDK_INT)}));
            args.add(String.format(Locale.US, "platform=%d", new Object[]{Integer.valueOf(3)}));
            userNameArgument = URLEncoder.encode(Build.MANUFACTURER, "utf-8");
            args.add(String.format(Locale.US, "manufacturer=%s", new Object[]{userNameArgument}));
            args.add(String.format(Locale.US, "model=%s", new Object[]{URLEncoder.encode(Build.MODEL, "utf-8")}));
            args.add(String.format(Locale.US, "osversion=%s", new Object[]{URLEncoder.encode(Build.VERSION.RELEASE, "utf-8")}));
            args.add(String.format(Locale.US, "utid=%s", new Object[]{URLEncoder.encode(sessionId, "utf-8")}));
            args.add(String.format(Locale.US, "connectiontype=%d", new Object[]{Integer.valueOf(connectionType)}));
            if(cellularNetworkType != null && !cellularNetworkType.isEmpty()) {
                args.add(String.format(Locale.US, "cellularnetworktype=%s", new Object[]{URLEncoder.encode(cellularNetworkType, "utf-8")}));
            }

            if(networkCountryIso != null && !networkCountryIso.isEmpty()) {
                args.add(String.format(Locale.US, "networkcountryiso=%s", new Object[]{URLEncoder.encode(networkCountryIso, "utf-8")}));
            }

            if(networkCountryOperator != null && !networkCountryOperator.isEmpty()) {
                args.add(String.format(Locale.US, "networkcountryoperator=%s", new Object[]{URLEncoder.encode(networkCountryOperator, "utf-8")}));
            }

            if(simCountryIso != null && !simCountryIso.isEmpty()) {
                args.add(String.format(Locale.US, "simcountryiso=%s", new Object[]{URLEncoder.encode(simCountryIso, "utf-8")}));
            }

            if(simCountryOperator != null && !simCountryOperator.isEmpty()) {
                args.add(String.format(Locale.US, "simcountryoperator=%s", new Object[]{URLEncoder.encode(simCountryOperator, "utf-8")}));
            }

            if(externalReference != null && !externalReference.isEmpty()) {
                args.add(String.format(Locale.US, "externalreference=%s", new Object[]{URLEncoder.encode(externalReference, "utf-8")}));
            }
        } catch (UnsupportedEncodingException ex) {
            // keep the arguments collected so far
        }

        // The query is appended to urlserver as it stands, so urlserver is expected to have no
        // query of its own.
        if(args.size() > 0) {
            stringBuilder.append("?");
        }

        // Makes sure "&" goes only between arguments, never before the first one.
        boolean argsStart = true;
        Iterator iterator = args.iterator();

        while(iterator.hasNext()) {
            String arg = (String)iterator.next();
            if(argsStart) {
                argsStart = false;
            } else {
                stringBuilder.append("&");
            }

            stringBuilder.append(arg);
        }

        return this.startDownload(urlserver + stringBuilder.toString(), sessionId, certificates, listener);
    }

    /**
     * Returns false, and starts nothing, if the runner is not Idle.
     */
    public boolean startDownload(String urlserver, String sessionId, List<X509Certificate> certificates, RunTestListener listener) {
        return this.tester.start(urlserver, sessionId, certificates, listener);
    }

    /**
     * Idle allows a start. Running covers both the download and the test.
     */
    enum TestState { Idle, Running }

    /**
     * onSuccess gets the local path of the downloaded file.
     */
    public interface DownloadListener {
        void onSuccess(String path);

        void onError(Throwable error);
    }

    /**
     * Expects two parameters: the URL at index 0 and the local target path at index 1. It produces
     * the path on success, or null with error set.
     */
    static class DownloadTask extends AsyncTask<String, String, String> {
        private DownloadListener listener;
        /**
         * Set by doInBackground on any failure, including cancellation. When it is non-null, both
         * completion callbacks report it instead of the result.
         */
        private Throwable error;

        public DownloadTask(DownloadListener listener) {
            this.listener = listener;
            this.error = null;
        }

        /**
         * Installs a new SSLContext, built with TrustManagers.trustManagers, as the process-wide
         * default socket factory for the download, and restores the saved default in finally.
         * Cancellation checks throw CancellationException, which the generic catch stores in
         * error.
         */
        protected String doInBackground(String... f_url) {
            SSLSocketFactory defaultSslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            String localFilename = f_url[1];

            String result;
            try {
                this.checkCancelled();


                SSLContext sc = null;

                try {
                    // TLS is tried first and SSL only if TLS is unavailable. If both are missing,
                    // sc stays null and the default factory is left unchanged.
                    sc = SSLContext.getInstance("TLS");
                } catch (NoSuchAlgorithmException tlsMissing) {
                    try {
                        sc = SSLContext.getInstance("SSL");
                    } catch (NoSuchAlgorithmException sslMissing) {
                        // no SSL context available
                    }
                }

                if(sc != null) {
                    sc.init(null, TrustManagers.trustManagers, new SecureRandom());
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                }

                this.checkCancelled();
                URL url = new URL(f_url[0]);
                // The connection is opened and connected here, but the body is read through
                // url.openStream below.
                URLConnection conection = url.openConnection();
                this.checkCancelled();
                if (conection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conection).setSSLSocketFactory(sc.getSocketFactory());
                }

                conection.connect();
                this.checkCancelled();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(localFilename);
                byte[] data = new byte[1024];

                int count;
                // Copies in 1024-byte chunks and checks for cancellation after each chunk, so a
                // cancel stops a large download within one chunk.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    this.checkCancelled();
                }

                output.flush();
                output.close();
                input.close();
                result = localFilename;
            } catch (Exception ex) {
                if (debug) TraceLog.verbose("Error: ", ex.getMessage());
                this.error = ex;
                return null;
            } finally {
                // Runs on success, failure and cancellation, so no other HTTPS connection keeps
                // this task's factory as the default.
                if(defaultSslSocketFactory != null) {
                    HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslSocketFactory);
                }

            }

            return result;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the main thread. A stored error takes priority over the result, so a null result
         * is never reported as a success.
         */
        protected void onPostExecute(String result) {
            CLock.getInstance().myLock();

            try {
                Throwable err = this.error;
                if(err != null) {
                    this.listener.onError(err);
                } else {
                    this.listener.onSuccess(result);
                }
            } finally {
                CLock.getInstance().myUnlock();
            }

        }

        /**
         * Called instead of onPostExecute after cancel. It always reports an error: the stored
         * error if there is one, otherwise a CancellationException.
         */
        protected void onCancelled(String result) {
            CLock.getInstance().myLock();

            try {
                Throwable err = this.error;
                if(err != null) {
                    this.listener.onError(err);
                } else if(DynamicTester.debug) {
                    this.listener.onError(new CancellationException(String.format("Download of %s was cancelled", new Object[]{result})));
                } else {
                    this.listener.onError(new CancellationException());
                }
            } finally {
                CLock.getInstance().myUnlock();
            }

        }

        /**
         * Turns AsyncTask's cancel flag into an exception, so the work stops at the next
         * checkpoint.
         */
        void checkCancelled() {
            if(this.isCancelled()) {
                throw new CancellationException("isCancelled");
            }
        }
    }

    /**
     * A cancellable task that runs on a plain thread. start runs runInBackground on a new thread,
     * then posts onFinished to the main looper unless the task was cancelled. Cancellation is
     * one-way: once cancelled, start always returns false.
     */
    public abstract static class BackgroundTask {
        /**
         * Set once by cancel and never reset. runInBackground and onFinished delivery read it
         * through isCancelled.
         */
        private boolean cancelled = false;
        private Thread thread;
        private Context context;

        public BackgroundTask(Context context) {
            this.context = context;
        }

        /**
         * Only the first call has any effect and returns true. With mayInterruptIfRunning it also
         * interrupts the worker thread; the flag alone relies on checkCancelled calls.
         */
        public boolean cancel(boolean mayInterruptIfRunning) {
            if(DynamicTester.debug) {
                TraceLog.verbose("DynamicTester", "cancel: mayInterruptIfRunning=" + mayInterruptIfRunning + ", cancelled=" + this.cancelled);
            }

            if(!this.cancelled) {
                this.cancelled = true;
                Thread runningThread = this.thread;
                if(mayInterruptIfRunning && runningThread != null) {
                    if(DynamicTester.debug) {
                        TraceLog.verbose("DynamicTester", "cancel: interrupt thread, isInterrupted=" + runningThread.isInterrupted());
                    }

                    runningThread.interrupt();
                }

                // Dropping the thread reference leaves the worker running until it reaches a
                // cancellation point; later calls do not touch it.
                this.thread = null;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns false if a worker thread is still referenced or the task is cancelled, so one
         * task never runs two threads at once.
         */
        public boolean start() {
            if(this.thread == null && !this.isCancelled()) {
                this.thread = new Thread(new Runnable() {
                    public void run() {
                        Exception ex = null;
                        try {
                            // Only Exception is caught. Any other Throwable ends the thread
                            // without notifyFinished.
                            BackgroundTask.this.runInBackground();
                        } catch (Exception runError) {
                            ex = runError;
                        }

                        try {
                            BackgroundTask.this.notifyFinished(ex);
                        } catch (Throwable ignored) {
                            ;
                        }

                        BackgroundTask.this.thread = null;
                    }
                });
                this.thread.start();
                return true;
            } else {
                return false;
            }
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        protected abstract void runInBackground();

        protected abstract void onFinished(Exception ex);
        /**
         * Checks for cancellation twice, before posting and again on the main thread. A cancel
         * that lands between the two still suppresses onFinished.
         */
        private void notifyFinished(final Exception ex) {
            if(!this.isCancelled()) {
                (new Handler(this.context.getMainLooper())).post(new Runnable() {
                    public void run() {
                        if(!BackgroundTask.this.isCancelled()) {
                            BackgroundTask.this.onFinished(ex);
                        }

                    }
                });
            }
        }
        /**
         * Public so that code holding this task, such as the loaded test, which gets the task as
         * an argument, can stop at a checkpoint.
         */
        public void checkCancelled() {
            if(this.isCancelled()) {
                throw new CancellationException("isCancelled");
            }
        }
    }

    public interface RunTestListener {
        void onSuccess(String testName, String testVersion);

        void onError(Throwable error);
    }

    /**
     * Verifies the downloaded jar, runs its test class on the BackgroundTask thread, and reports
     * name and version or the captured error to its listener.
     */
    static class RunTestTask extends BackgroundTask {
        private String path;
        private String arguments;
        private RunTestListener listener;
        private Throwable error;
        /**
         * The same context as the superclass's, kept here because the superclass field is private.
         * It is used for getDir and passed to the test.
         */
        private Context context2;
        private String testName;
        private String testVersion;
        private List<X509Certificate> certificates;

        public RunTestTask(String path, String arguments, List<X509Certificate> certificates, RunTestListener listener, Context context) {
            super(context);

            this.context2 = context;
            this.path = path;
            this.arguments = arguments;
            this.listener = listener;
            this.error = null;
            this.testName = null;
            this.testVersion = null;
            this.certificates = certificates;
        }

        /**
         * Verify, load, reflect and run, with checkCancelled between stages. Every Throwable is
         * stored in error instead of propagating, so the ex argument of onFinished is normally
         * null and failures reach the listener through error.
         */
        protected void runInBackground() {
            try {
                this.checkCancelled();
                File f = new File(this.path);
                String arguments = this.arguments;
                if(!DynamicTester.verifyJarSignature(f,this.certificates)) {
                    throw new SecurityException(String.format(Locale.US, "\'%s\' is not signed with trusted certificate"));
                }

                this.checkCancelled();
                // A private app directory used as the optimized dex output for the class loader.
                // The finally block below empties it.
                File tmpDir = this.context2.getDir("outdex", Context.MODE_PRIVATE);
                DexClassLoader classloader = new DexClassLoader(f.getAbsolutePath(), tmpDir.getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
                this.checkCancelled();


                try {

                    // The jar must contain this fully qualified class with a public no-argument
                    // constructor and public GetName, GetVersion and Run(String, Context, Object)
                    // methods.
                    Class<?> clazz = classloader.loadClass("com.microsoft.dynamics.Test");

                    Object testInstance = clazz.newInstance();

                    // getMethod throws NoSuchMethodException when a method is absent, and the
                    // outer catch stores that exception as the run's error.
                    Method getName = clazz.getMethod("GetName");
                    Method getVersion = clazz.getMethod("GetVersion");
                    Method runMethod = clazz.getMethod("Run", String.class, Context.class, Object.class);

                    if (getName != null) {
                        this.testName = (String) getName.invoke(testInstance);
                    }
                    if (getVersion != null) {
                        this.testVersion = (String) getVersion.invoke(testInstance);
                    }

                    this.checkCancelled();
                    TraceLog.verbose("DynamicTester", "[RunTestTask] invoke test> name: "+testName + ", version: "+testVersion);
                    // The test gets the session id string, the context and this task as its third
                    // argument. The call blocks this worker thread until Run returns or throws.
                    runMethod.invoke(testInstance, arguments, this.context2, this);
                } finally {
                    try {
                        // Runs after success or failure and deletes every file in the dex output
                        // directory. A failed listing or deletion is only logged so the cleanup
                        // below still runs.
                        String parent = new File(tmpDir.getAbsolutePath()).getAbsolutePath();
                        File[] dexFiles = new File(parent).listFiles();
                        int dexCount = dexFiles.length;

                        for (int i = 0; i < dexCount; ++i) {
                            File dexFile = dexFiles[i];
                            dexFile.delete();
                        }
                    } catch (Throwable cleanupError) {
                        if (DynamicTester.debug) {
                            TraceLog.verbose("run-cleanup", cleanupError.toString());
                        }
                    }

                    try {
                        // Deletes files in the jar's directory that are older than this jar. Files
                        // with the same or a newer timestamp, including this jar, are kept;
                        // TestRunner deletes the jar itself.
                        String testDir = new File(f.getParent()).getAbsolutePath();
                        File[] testFiles = new File(testDir).listFiles();
                        int testCount = testFiles.length;

                        for (int i = 0; i < testCount; ++i) {
                            File file = testFiles[i];
                            // remove test files left over from earlier runs
                            if (file.lastModified() < f.lastModified()) {
                                file.delete();
                            }
                        }
                    } catch (Throwable cleanupError) {
                        if (DynamicTester.debug) {
                            TraceLog.verbose("run-cleanup", cleanupError.toString());
                        }
                    }
                }
            } catch (Throwable runError) {
                // Catching Throwable also captures reflection and verification failures, which
                // onFinished then reports.
                if (DynamicTester.debug){
                    runError.printStackTrace();
                }
                this.error = runError;
            }
        }

        /**
         * Runs on the main thread. The priority is the thread's exception, then the stored error,
         * then success. With a null listener the result is dropped.
         */
        protected void onFinished(Exception ex) {
            CLock.getInstance().myLock();

            try {
                TraceLog.verbose("DynamicTester", "[onFinished] exception: "+ex+", throwable: " + this.error);
                if(this.listener != null) {
                    if(ex != null) {
                        TraceLog.verbose("DynamicTester", "[onFinished] -> onRunFailure(ex)");
                        this.listener.onError(ex);
                    } else if(this.error != null) {
                        TraceLog.verbose("DynamicTester", "[onFinished] -> onRunFailure(throwable): "+this.error.getCause());
                        this.listener.onError(this.error);
                    } else {
                        TraceLog.verbose("DynamicTester", "[onFinished] -> onRunSuccess()");
                        this.listener.onSuccess(this.testName, this.testVersion);
                    }
                }
            } finally {
                CLock.getInstance().myUnlock();
            }

        }
    }

    /**
     * Inner class because it reads and writes lastStartTime and context of the enclosing tester.
     * It owns at most one download task and one test task.
     */
    class TestRunner {
        DownloadTask downloadTask;
        RunTestTask testTask;
        TestState state;

        private TestRunner() {
            this.downloadTask = null;
            this.testTask = null;
            this.state = TestState.Idle;
        }

        /**
         * Cancels whichever task is active and returns to Idle. Late callbacks from those tasks
         * are then dropped, because either state is Idle or, after a new start, lastStartTime no
         * longer matches their start time.
         */
        public boolean cancel() {
            if(DynamicTester.debug) {
                TraceLog.verbose("DynamicTester", "Cancel: state=" + this.state);
            }

            if(this.state == TestState.Running) {
                if(this.downloadTask != null) {
                    if(DynamicTester.debug) {
                        TraceLog.verbose("DynamicTester", "Cancel: downloadFileFromURL.cancel");
                    }

                    // Once cancelled, the AsyncTask reports through onCancelled to the
                    // DownloadListener below, where the stale check discards the report.
                    this.downloadTask.cancel(true);
                    this.downloadTask = null;
                }

                if(this.testTask != null) {
                    if(DynamicTester.debug) {
                        TraceLog.verbose("DynamicTester", "Cancel: runTestTask.cancel");
                    }

                    // Sets the task's cancel flag and interrupts its thread, which also stops
                    // notifyFinished from posting onFinished.
                    this.testTask.cancel(true);
                    this.testTask = null;
                }

                this.state = TestState.Idle;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Moves Idle to Running, picks a unique timestamp and target file, then starts the
         * download. When the download succeeds, the callback starts the RunTestTask. Returns false
         * without side effects when already Running.
         */
        public boolean start(String urlserver, String sessionId, List<X509Certificate> certificates, final RunTestListener listener) {
            if(DynamicTester.debug) {
                TraceLog.verbose("DynamicTester", "Start: state=" + this.state);
            }

            if(this.state != TestState.Idle) {
                return false;
            } else {
                this.state = TestState.Running;

                // wait for a distinct timestamp so every run gets its own id and file
                long now;
                // Busy-waits until the clock differs from the previous start. Example: if the last
                // start was at 1000 and now is 1000, the loop spins until 1001, so the stamp and
                // the file test1001.jar are unique.
                do {
                    now = System.currentTimeMillis();
                } while(DynamicTester.this.lastStartTime == now);

                DynamicTester.this.lastStartTime = now;
                final long startTime = now;
                // The jar goes into the private "tests" directory. RunTestTask later deletes older
                // files in that directory.
                File testFile = new File(DynamicTester.this.context.getDir("tests", Context.MODE_PRIVATE), String.format(Locale.US, "test%d.jar", new Object[]{Long.valueOf(now)}));
                this.downloadTask = new DownloadTask(new DownloadListener() {
                    public void onSuccess(String path) {
                        File testFileCopy = new File(path);
                        // Proceeds only if this run is still current. A cancel, or a newer start
                        // that changed lastStartTime, makes it stale.
                        if(TestRunner.this.state == TestState.Running && DynamicTester.this.lastStartTime == startTime) {
                            TestRunner.this.downloadTask = null;
                            // The session id becomes the argument string that the test's Run
                            // method receives.
                            TestRunner.this.testTask = new RunTestTask(path, sessionId, certificates, new RunTestListener() {
                                public void onError(Throwable throwable) {
                                    try {
                                        // The jar is deleted before the stale check, so it is
                                        // removed even if the result is then ignored.
                                        testFileCopy.delete();
                                    } catch (Throwable cleanupError) {
                                        if(DynamicTester.debug) {
                                            TraceLog.verbose("test-cleanup", cleanupError.toString());
                                        }
                                    }

                                    if(TestRunner.this.state == TestState.Running && DynamicTester.this.lastStartTime == startTime) {
                                        TestRunner.this.testTask = null;
                                        TestRunner.this.state = TestState.Idle;
                                        if(listener != null) {
                                            listener.onError(throwable);
                                        }
                                    }

                                }

                                public void onSuccess(String testName, String testVersion) {
                                    try {
                                        testFileCopy.delete();
                                    } catch (Throwable cleanupError) {
                                        if(DynamicTester.debug) {
                                            TraceLog.verbose("test-cleanup", cleanupError.toString());
                                        }
                                    }

                                    // The same stale check as on error. A finished run returns the
                                    // runner to Idle before telling the caller, so the caller can
                                    // start again from inside onSuccess.
                                    if(TestRunner.this.state == TestState.Running && DynamicTester.this.lastStartTime == startTime) {
                                        TestRunner.this.testTask = null;
                                        TestRunner.this.state = TestState.Idle;
                                        if(listener != null) {
                                            listener.onSuccess(testName, testVersion);
                                        }
                                    }

                                }
                            }, DynamicTester.this.context);
                            TestRunner.this.testTask.start();
                        } else {
                            // A stale run's downloaded jar is removed without starting a test.
                            try {
                                testFileCopy.delete();
                            } catch (Throwable cleanupError) {
                                if(DynamicTester.debug) {
                                    TraceLog.verbose("test-cleanup", cleanupError.toString());
                                }
                            }
                        }

                    }

                    // On a current run, resets to Idle and forwards the error. This also covers a
                    // cancelled download, whose error is a CancellationException.
                    public void onError(Throwable throwable) {
                        if(TestRunner.this.state == TestState.Running && DynamicTester.this.lastStartTime == startTime) {
                            TestRunner.this.downloadTask = null;
                            TestRunner.this.state = TestState.Idle;
                            if(listener != null) {
                                listener.onError(throwable);
                            }
                        }

                    }
                });
                // The array order matches doInBackground: index 0 is the URL and index 1 is the
                // local path.
                this.downloadTask.execute(new String[]{urlserver, testFile.getAbsolutePath()});
                return true;
            }
        }
    }
}
