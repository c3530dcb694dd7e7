/*
 * Drives the app under Robolectric against the provider that AppRun sets up. Each test logs on,
 * dials or is rung, then checks four things: the call phases the app broadcasts, the audio that
 * reaches the speaker shadow, the provider's record of the call, and the balance and call history
 * that follow. startProviderAndApp installs a fake microphone and a speaker listener that count
 * samples into shared counters, and a receiver that appends each announced phase to a list. The
 * tests read this state, which the app produces as it runs, by polling with AppRun.await. Each
 * test starts on the main screen with the dial pad open.
 */
package solredor.VoipBlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import GarleLin.UserAccount.IUserAccount.UserState;
import app.calllog.CallLogManager;
import app.calllog.CallLogManager.CallLogEntry;
import app.comms.CallSession.CallPhase;
import app.comms.CallSession.CallState;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import standin.PhoneProviders;
import standin.ProviderServer;

/**
 * A VoIP call from the dial pad through the call screen, the core and the provider (which plays the
 * far end and echoes the media), its controls and its end; and an app-to-app call ringing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCallAudioTrack.class)
public class CallTest {
    /**
     * Dialled by the charged-call and hang-up tests; the far-end script in
     * farEndHangsUpAndNoBalanceEndsTheCall is keyed by this same number.
     */
    private static final String NUMBER = "+31201234567";
    private AppRun run;
    /** Samples the speaker was given, and how many of them were not silence. */
    private final AtomicInteger played = new AtomicInteger(), heard = new AtomicInteger();
    /**
     * A CopyOnWriteArrayList lets the receiver append while await lambdas read it without locking.
     * It gathers phases across every call in one test, so a later call's phases follow an earlier
     * call's.
     */
    private final List<CallPhase> phases = new CopyOnWriteArrayList<>();

    /**
     * The phase receiver is registered before anything is dialled, so the first Dialing broadcast
     * is not missed. The microphone and phone-state permissions are granted before log-on and
     * dialling.
     */
    @Before
    public void startProviderAndApp() throws Exception {
        // The user speaks into the microphone: a steady non-silent signal.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Fills the buffer with the repeating ramp 1000, 2000 … 8000 (i % 8 gives 0..7,
                // plus one), so no sample is zero and any echoed sample counts as heard; for
                // example, i = 9 gives 1000 * 2 = 2000.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (1000 * (i % 8 + 1));
                // Reports the whole request as read, so each read the app makes looks complete.
                return size;
            }
        });
        // Every buffer the app writes to an AudioTrack passes through here. The counters are
        // atomic so the test thread can read and reset them while playback updates them.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // The bytes are read as 16-bit little-endian PCM, two bytes per sample; the
            // remaining() >= 2 check skips a trailing odd byte.
            ByteBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (samples.remaining() >= 2) {
                played.incrementAndGet();
                // Only non-zero samples count as heard. A muted microphone, whose echo comes back
                // as silence, therefore leaves heard at zero while played keeps growing.
                if (samples.getShort() != 0) heard.incrementAndGet();
            }
        });
        PhoneProviders.install();
        run = AppRun.withAccount("alice", "secret", 2_500_000);   // 2.50 EUR
        // the call phases the app announces, which the call screen shows
        run.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Turns the int code from the extra into a CallPhase and appends it in arrival
                // order.
                phases.add(CallPhase.fromCode(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1)));
            }
        }, new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE"), Context.RECEIVER_NOT_EXPORTED);
        // The provider answers 900 ms after the call arrives, which leaves a ringing interval
        // before Connected.
        run.server.answerDelayMs = 900;
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        run.logOn("alice", "secret", UserState.LoggedOn);
        run.main.findViewById(R.id.fab_dialpad).performClick();
        // The dial pad appears asynchronously, so setup waits until its edit text exists before
        // any test types into it.
        AppRun.await(() -> run.main.findViewById(R.id.dialpad_edittext) != null);
    }

    @After
    public void stop() {
        // The microphone source is static shadow state, so it is cleared here; otherwise it would
        // feed the next test.
        run.close();
        ShadowAudioRecord.clearSource();
    }

    /** Types the number on the dial pad and presses call; returns the call screen the app opens. */
    private Activity dial(String number) throws Exception {
        ((EditText) run.main.findViewById(R.id.dialpad_edittext)).setText(number);
        run.main.findViewById(R.id.fab_start_call).performClick();
        // Returns the activity the call button started.
        return run.startedActivity();
    }

    /** The call screen goes back to the main screen shortly (1.5 s) after the call has ended. */
    private void awaitReturn(Activity call) throws InterruptedException {
        assertTrue(AppRun.await(() -> {
            // When the main looper is paused, delayed messages run only as its clock moves. Each
            // poll advances it 100 ms, so the 1.5 s finish takes about 15 polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return call.isFinishing();
        }));
    }

    private float balance() {
        // The account handler's pending request carries the balance, in euros, as a Float in its
        // progress field.
        Float b = run.app.userAccountHandler.getPendingRequest().progress;
        // A missing value becomes -1, which does not match any expected balance here, so callers
        // inside await keep polling instead of failing on a null unboxing.
        return b == null ? -1 : b;
    }

    /** The call history as the Recent tab reads it, newest first. */
    private static CallLogEntry[] history() {
        // Capacity one: the listener hands over a single result and the caller blocks on it, which
        // turns the asynchronous resolve into a synchronous read.
        BlockingQueue<CallLogEntry[]> result = new ArrayBlockingQueue<>(1);
        CallLogManager.instance.resolveCallsAsync(new CallLogManager.CallLogListener() {
            public void onCallLogDeleted(CallLogManager.DeleteRequest request, int count) { }
            public void onCallLogResolved(CallLogManager.ResolveRequest request, CallLogEntry[] calls) { result.add(calls); }
        }, -1);
        try {
            // Waits up to 5 s and returns null if no result arrives by then.
            return result.poll(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Rethrown unchecked so history() can be called inside AppRun.await lambdas.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void callWithControlsIsChargedAndLogged() throws Exception {
        Activity call = dial(NUMBER);

        // Connected is awaited before the whole list is compared, so the equality check does not
        // race phases that are still arriving.
        assertTrue(AppRun.await(() -> phases.contains(CallPhase.Connected)));
        // The exact list also proves that no phase was announced twice and none came before
        // Dialing.
        assertEquals(List.of(CallPhase.Dialing, CallPhase.Ringing, CallPhase.Connected), phases);
        assertEquals("Connected", ((TextView) call.findViewById(R.id.textviewCallingState)).getText().toString());
        assertTrue(((TextView) call.findViewById(R.id.textviewCallingCharge)).getText().toString().contains("0.020"));   // 0.02 a minute

        // the far end echoes: what the microphone thread handed to the core comes back to the speaker
        assertTrue(AppRun.await(() -> heard.get() > 800));

        // From here on, the microphone path sends silence, so the far end's echo carries only zero
        // samples.
        call.findViewById(R.id.imagebuttonmicrophone).performClick();   // mute
        // Samples already in flight before the mute still arrive non-silent. Sleeping 300 ms lets
        // them drain before the counters reset; otherwise heard could be non-zero.
        Thread.sleep(300);   // what was on its way comes back
        played.set(0);
        heard.set(0);
        // More than 3000 samples played while heard stays at 0 shows that playback went on and
        // only silence came back.
        assertTrue(AppRun.await(() -> played.get() > 3000));
        assertEquals(0, heard.get());

        call.findViewById(R.id.imagebuttonspeaker).performClick();
        // The speaker button turns on the AudioManager's speakerphone flag.
        assertTrue(((AudioManager) run.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // Presses the dialer button, then 1 and #. The far end's dtmf string must become "1#", the
        // keys in the order pressed.
        call.findViewById(R.id.imagebuttondialer2).performClick();
        call.findViewById(R.id.imagebutton1).performClick();
        call.findViewById(R.id.imagebuttonpound).performClick();
        // Only one call was placed in this test, so it is the first the provider recorded.
        ProviderServer.Call far = run.server.calls.get(0);
        assertTrue(AppRun.await(() -> far.dtmf.equals("1#")));

        // Keeps the call up another second before hanging up; the charge is asserted to be
        // positive below.
        Thread.sleep(1000);
        call.findViewById(R.id.fab_end_call).performClick();
        awaitReturn(call);
        assertEquals("ended", far.state);
        // Ending the call also takes the call service out of the foreground.
        assertTrue(shadowOf(run.callService).isForegroundStopped());

        long charge = far.charge;
        assertTrue(charge > 0);
        // Expected balance in euros: with a charge of 20_000 units, (2_500_000 − 20_000) / 1e6 =
        // 2.48. The 1e-6 tolerance absorbs float rounding.
        assertTrue(AppRun.await(() -> Math.abs(balance() - (2_500_000 - charge) / 1e6f) < 1e-6));
        assertTrue(AppRun.await(() -> history().length == 1));
        CallLogEntry last = history()[0];
        assertEquals(NUMBER, last.number);
        assertEquals(CallLog.Calls.OUTGOING_TYPE, last.type);
        // The history stores the provider's duration value unchanged.
        assertEquals(far.durationMs, last.duration);
        // 100 micro-cents per provider unit; for example, a charge of 20_000 is logged as
        // 2_000_000.
        assertEquals(charge * 100, last.charge);   // micro-cents
    }

    @Test
    public void farEndHangsUpAndNoBalanceEndsTheCall() throws Exception {
        // an empty number is not dialled
        run.main.findViewById(R.id.fab_start_call).performClick();
        // An empty number starts no activity at all.
        assertNull(shadowOf(run.app).getNextStartedActivity());

        // The far end for this number follows the script "hangup:700" and ends the call itself, so
        // the call screen closes without the end button being pressed.
        run.server.farEnd(NUMBER, "hangup:700");
        Activity call = dial(NUMBER);
        awaitReturn(call);
        ProviderServer.Call far = run.server.calls.get(0);
        // The cause code the provider recorded for this hang-up.
        assertEquals(1, far.cause);
        assertTrue(AppRun.await(() -> Math.abs(balance() - (2_500_000 - far.charge) / 1e6f) < 1e-6));
        assertTrue(AppRun.await(() -> history().length == 1));
        assertEquals(far.charge * 100, history()[0].charge);

        // Zeroes the account's balance on the provider, so the next call is refused.
        run.server.account("alice").balance = 0;
        call = dial(NUMBER);
        // The list still holds the first call's phases. The refused call adds Dialing and then
        // Ended, which makes six entries with Ended at index 5.
        assertTrue(AppRun.await(() -> phases.size() == 6));   // dialing, then ended by the core
        assertEquals(CallPhase.Ended, phases.get(5));
        // Still one recorded call: the refused attempt never became a provider call.
        assertEquals(1, run.server.calls.size());   // the provider refused it
        // The provider's statistics name the refusal reason.
        assertTrue(AppRun.await(() -> run.server.statistics.toString().contains("BalanceTooLow (7)")));
        // the app offers credit; the call screen closes once the user has answered
        Dialog offer = ShadowDialog.getLatestDialog();
        // Collects the dialog's visible texts to find the low-credit message.
        List<String> texts = new ArrayList<>();
        Screens.visibleTexts(offer.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.toString().contains("Credit too low"));
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The screen finishes only after the negative button has answered the offer.
        awaitReturn(call);
    }

    @Test
    public void appToAppCallRingsUntilTheCallerGivesUp() throws Exception {
        // The call-log permissions let the app write the missed-call entries read below.
        shadowOf(run.app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        run.server.addAccount("bob", "pw");
        Vibrator vibrator = (Vibrator) run.app.getSystemService(Context.VIBRATOR_SERVICE);

        // Two rounds, each rung and given up: history holds 1 entry after the first round and 2
        // after the second.
        for (int calls : new int[]{1, 2}) {   // a second call rings after the first is logged
            // The provider rings the logged-on account from the second account. The app must go to
            // incomming and vibrate, then return to idle once the caller gives up.
            run.server.ring("alice", "bob", 1000);
            assertTrue(AppRun.await(() -> run.app.callEvents.getP2PState() == CallState.incomming));
            assertTrue(shadowOf(vibrator).isVibrating());

            assertTrue(AppRun.await(() -> run.app.callEvents.getP2PState() == CallState.idle));
            assertFalse(shadowOf(vibrator).isVibrating());
            // History is newest first, so index 0 is this round's missed call, numbered by the
            // caller's account name.
            assertTrue(AppRun.await(() -> history().length == calls));
            CallLogEntry missed = history()[0];
            assertEquals("bob", missed.number);
            assertEquals(CallLog.Calls.MISSED_TYPE, missed.type);
        }

        // The phone's own line goes off-hook while a call rings: the app ends it and stops ringing.
        // Robolectric hands the listener its first state inside listen(), while the app is still
        // being wired, which drops it; a phone hands it over later. So it is registered again here.
        ReflectionHelpers.callInstanceMethod(run.app.callEvents, "registerPhoneStateListener");
        run.server.ring("alice", "bob", 30000);
        assertTrue(AppRun.await(() -> run.app.callEvents.getP2PState() == CallState.incomming));
        // Setting the shadow TelephonyManager off-hook fires the re-registered listener. The app
        // must then end the ringing call and stop vibrating.
        shadowOf((TelephonyManager) run.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(AppRun.await(() -> run.app.callEvents.getP2PState() == CallState.idle));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void anEmergencyNumberIsHandedToThePhoneDialer() throws Exception {
        ((EditText) run.main.findViewById(R.id.dialpad_edittext)).setText("112");
        // "112" goes to the system dialer as an ACTION_DIAL intent with a tel: URI, and no
        // provider call is made.
        run.main.findViewById(R.id.fab_start_call).performClick();
        Intent dial = shadowOf(run.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
        assertTrue(run.server.calls.isEmpty());
    }

    @Test
    public void deletingADateRangeKeepsOlderCallsOfTheSameName() throws Exception {
        // One entry 30 days old (30 × 86_400_000 ms) and one from a minute ago, both under the
        // same name.
        Date old = new Date(System.currentTimeMillis() - 30L * 86_400_000L);
        Date recent = new Date(System.currentTimeMillis() - 60_000L);
        // The arguments after type, number and name are left empty or null.
        CallLogManager.instance.insertCallLog(old, CallLog.Calls.OUTGOING_TYPE, "", "bob", "bob", null, null);
        CallLogManager.instance.insertCallLog(recent, CallLog.Calls.OUTGOING_TYPE, "", "bob", "bob", null, null);
        assertTrue(AppRun.await(() -> history().length == 2));

        BlockingQueue<Integer> done = new ArrayBlockingQueue<>(1);
        // Deletes that name's entries from one second before the recent entry up to now, a window
        // that covers only the recent one.
        CallLogManager.instance.deleteCallLogsAsync(new CallLogManager.CallLogListener() {
            public void onCallLogDeleted(CallLogManager.DeleteRequest request, int count) { done.add(count); }
            public void onCallLogResolved(CallLogManager.ResolveRequest request, CallLogEntry[] calls) { }
        }, "bob", new Date(recent.getTime() - 1000), new Date());
        // Waits for the delete callback before reading the history again.
        assertNotNull(done.poll(5, TimeUnit.SECONDS));
        assertEquals(1, history().length);
        // The surviving entry is the 30-day-old one, compared by its millisecond time.
        assertEquals(old.getTime(), history()[0].date.getTimeInMillis());
    }
}
