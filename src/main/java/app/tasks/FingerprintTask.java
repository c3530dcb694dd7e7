/*
 * Each execute starts run on a new thread. run reads the three server settings and collects the
 * distinct digit strings of every contact number into a sorted list. It then chooses a stride
 * between windows, hashes each window of perFingerprint numbers, and sends the window index and
 * hex hash as a statistics message under the core lock. An exception stops the remaining
 * fingerprints; those already sent stay sent.
 */
package app.tasks;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;

import app.calllog.BaseSettings;
import app.calllog.HexCodec;
import app.calllog.PhoneNumber;
import app.calllog.SettingsFactory;
import app.contacts2.Contact;
import app.log.TraceLog;

import solredor.VoipBlast.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.TreeSet;

import shared.MobileVoip.MobileApplication;

/**
 * Sends the address-book fingerprints the server asks for in its client settings: how many
 * (NumberOfFingerprints), how many contacts each covers (ContactsPerFingerprint) and whether two
 * may share contacts when the book is too small for separate ones
 * (AllowOverlapWithOtherFingerprints). A fingerprint is the SHA-256 of its contacts' numbers, in
 * digits and sorted, so no number leaves the phone. Without those settings nothing is sent.
 */
public class FingerprintTask implements Runnable {
    private final MobileApplication application;

    public FingerprintTask(MobileApplication application) {
        this.application = application;
    }

    public void execute() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        BaseSettings serverSettings = SettingsFactory.open("PhoneSpecificSettings", application);
        int count = serverSettings.getInt("NumberOfFingerprints", 0);
        int perFingerprint = serverSettings.getInt("ContactsPerFingerprint", 0);
        // Only the value 1 enables overlap; a missing setting or any other value leaves it off.
        boolean allowOverlap = serverSettings.getInt("AllowOverlapWithOtherFingerprints", 0) == 1;
        if (count <= 0 || perFingerprint <= 0) {
            return;
        }

        // The TreeSet drops a number shared by several contacts and sorts by string order, so
        // "100" comes before "20". Numbers with no digits are skipped.
        TreeSet<String> sorted = new TreeSet<>();
        for (Contact contact : application.contactsHandler.loadContactsHeadless()) {
            for (String number : contact.getNumberStrings()) {
                String digits = PhoneNumber.extractDigits(number);
                if (!digits.isEmpty()) {
                    sorted.add(digits);
                }
            }
        }
        ArrayList<String> numbers = new ArrayList<>(sorted);

        int step = perFingerprint;
        // Without overlap the step equals the window size, so windows never share numbers. With
        // overlap, the step shrinks only when the book is too small for separate windows.
        if (allowOverlap && count > 1 && numbers.size() < count * perFingerprint) {
            // Example: count 3, 10 per fingerprint, 25 numbers gives 25 < 30, so step = (25 - 10)
            // / 2 = 7. The windows then start at 0, 7 and 14, and the last one ends at 24.
            step = Math.max(1, (numbers.size() - perFingerprint) / (count - 1));
        }

        try {
            // Stops early when the next window would run past the list. Without overlap, 25
            // numbers with 10 per fingerprint give windows 0 and 10 only, since window 2 would
            // need 30.
            for (int i = 0; i < count && i * step + perFingerprint <= numbers.size(); i++) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                for (String number : numbers.subList(i * step, i * step + perFingerprint)) {
                    // A comma follows each number, so "12","3" and "1","23" give different hashes.
                    digest.update(number.getBytes(StandardCharsets.US_ASCII));
                    digest.update((byte) ',');
                }
                String fingerprint = HexCodec.encode(digest.digest());

                CLock.getInstance().myLock();
                try {
                    // For each fingerprint, a separate message is created, filled, sent and
                    // released while the lock is held.
                    KeyValueDataMessageBuilder builder = KeyValueDataMessageBuilder.Create(application.getResources().getString(R.string.StatisticsBuilderCategorie_Fingerprint));
                    builder.Add(application.getResources().getString(R.string.StatisticsBuilderKey_FingerprintIndex), i);
                    builder.Add(application.getResources().getString(R.string.StatisticsBuilderKey_Fingerprint), fingerprint);
                    builder.Send();
                    builder.Release();
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        } catch (Exception e) {
            TraceLog.debugWithCause("FINGERPRINT", "Sending the fingerprints failed", e);
        }
    }
}
