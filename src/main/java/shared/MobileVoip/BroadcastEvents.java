/*
 * Multiplexes broadcast intents by action. Callers first register one IntentReceiver per action
 * string. registerReceivers then attaches a single BroadcastReceiver to the context, with one
 * IntentFilter per action, and onReceive routes each arriving intent to the IntentReceiver stored
 * for its action. registered tracks whether this object considers itself attached, and
 * receiverRegistered tracks whether the context actually holds the receiver. registerReceivers and
 * unregisterReceivers alternate, and a repeated call of either only logs.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.log.TraceGuard;
import app.log.TraceLog;

import java.util.HashMap;

public class BroadcastEvents implements BroadcastSubscription {
    private Context context;
    private boolean registered = false;
    private boolean receiverRegistered = false;
    /**
     * One receiver object serves every action; the routing by action happens in dispatch.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CLock.getInstance().myLock();
            try {
                TraceGuard.logFormatted(this,"onReceive - context=%s, intent=%s, mContext=%s", context, intent, BroadcastEvents.this.context);
            } finally {
                CLock.getInstance().myUnlock();
            }

            // Any throwable from a subscriber is logged and swallowed here, so it never propagates
            // into the framework's broadcast delivery.
            try {
                dispatch(intent);
            } catch (Throwable t) {
                TraceLog.debugWithCause("MobileVoip", "", t);
            }
        }
    };
    /**
     * Keyed by intent action, so a second register for the same action replaces the earlier
     * receiver.
     */
    private HashMap<String, IntentReceiver> receivers = new HashMap<String, IntentReceiver>();

    public interface IntentReceiver {
        public void receive(Intent intent);
    }

    public BroadcastEvents(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void register(String action, IntentReceiver receiver) {
        // Reaches the context only through the next registerReceivers that runs while
        // unregistered. An action added while registered gets a map entry but no filter, so its
        // intents never arrive.
        receivers.put(action, receiver);
    }

    public void registerReceivers() {
        if (registered) {
            CLock.getInstance().myLock();
            try {
                TraceGuard.logFormatted(this, "registerReceivers - ############ ALREADY REGISTERED ############# mContext=%s", context);
            } finally {
                CLock.getInstance().myUnlock();
            }
        } else {
            for (String action : receivers.keySet()) {
                CLock.getInstance().myLock();
                try {
                    TraceGuard.logFormatted(this, "registerReceivers - register mReceiver=%s for '%s', mContext=%s", receiver, action, context);
                } finally {
                    CLock.getInstance().myUnlock();
                }

                IntentFilter filter = new IntentFilter(action);
                // The same receiver is registered once per action, and each call adds another
                // filter to it. Example: actions A and B give two registerReceiver calls and two
                // filters.
                context.registerReceiver(receiver, filter);
                // Set only inside the loop, so with an empty map it stays false and
                // unregisterReceivers skips the context call.
                receiverRegistered = true;
            }
            registered = true;
        }
    }

    public void unregisterReceivers() {
        if (!registered) {
            TraceLog.verbose("BROADCASTRECEIVER", "unregisterReceivers - ############ ALREADY UNREGISTERED #############  (mContext= " + context + " )");
        } else {
            if (receiver != null) {
                for (String action : receivers.keySet()) {
                    CLock.getInstance().myLock();
                    try {
                        TraceGuard.logFormatted(this,"unregisterReceivers - unregister mReceiver=%s for '%s' (mContext=%s)", receiver, action, context);
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                }
                // If there were no actions at registerReceivers, the receiver was never registered
                // with the context, and unregistering it would throw IllegalArgumentException.
                if (receiverRegistered) {
                    CLock.getInstance().myLock();
                    try {
                        TraceGuard.logFormatted(this,"unregisterReceivers - mReceiver=%s (mContext=%s)", receiver, context);
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    // A single unregisterReceiver removes every filter registered for this
                    // receiver, which is why the per-action loop above only logs.
                    context.unregisterReceiver(receiver);
                    receiverRegistered = false;
                }
            }
            registered = false;
        }
    }

    private void dispatch(Intent intent) {
        // Intents that arrive after unregisterReceivers, or while no action is mapped, fall to the
        // else branch and are only logged.
        if (registered && receiver != null && receivers.size() != 0) {
            IntentReceiver intentReceiver = receivers.get(intent.getAction());

            if (intentReceiver != null) {
                intentReceiver.receive(intent);
            }
            else {
                CLock.getInstance().myLock();
                try {
                    TraceGuard.logFormatted(this,"onIntentReceived - No receiver found for intent=%s", intent);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        }
        else {
            CLock.getInstance().myLock();
            try {
                TraceGuard.logFormatted(this,"onIntentReceived - " +
                        "############ NOT REGISTERED while receiving intent=%s " +
                        "############# (mContext=%s)", intent, context);
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
    }

    public boolean isRegistered() {
        return registered;
    }
}
