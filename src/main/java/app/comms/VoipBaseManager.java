/*
 * Initializes and shuts down the CGarleLin engine with the app's callback interfaces. init and
 * exit each run only when the initialized flag allows them, moving the state through Starting and
 * Started, or Stopping and Stopped. Every state change is sent as a broadcast. Reaching Stopped
 * schedules the kill of the app's own process after a delay, so a completed exit ends the process
 * rather than leaving the manager reusable.
 */
package app.comms;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Payment.IPayment;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.log.TraceGuard;
import app.log.TraceManager;
import app.log.TraceLog;

import solredor.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.DebugTrace;

/**
 * Starts and stops the voip base and broadcasts its state.
 */
public class VoipBaseManager {
    /**
     * Lets init run only while false and exit only while true.
     */
    private boolean initialized = false;
    /**
     * Read and written only through the synchronized getState and setState.
     */
    private ServiceState state = ServiceState.Unstarted;

    private Context context;

    public VoipBaseManager(Context context) {
        this.context = context;
        // Calls CGarleLin.getInstance once at construction; the returned instance is not kept.
        CGarleLin.getInstance();
    }

    /**
     * Logs the new state, schedules a process kill when the state is Stopped, and then broadcasts
     * the state's numeric value.
     */
    private synchronized void setState(ServiceState state) {
        TraceGuard.enter();
        try {
            String tempState = state.toString();
            DebugTrace.instance.addEvent(DebugTrace.LogCategory.Application, "Voip base is " + tempState);

            this.state = state;

            if (state == ServiceState.Stopped) {
                // Example: with an active BaseActivity the kill waits 5000 ms, otherwise 2000 ms.
                // The Stopped broadcast below is still sent first, because the kill is only
                // posted.
                int sleepTime = 2000;  //2 sec

                if (BaseActivity.isActive()) {
                    sleepTime = 5 * 1000; //5 sec
                }

                // new Handler() binds to the calling thread's looper, so setState(Stopped) has to
                // run on a thread that has a looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TraceLog.verbose("AppVVCBControl", ">>>>>>>>>> KILL PROCESS <<<<<<<");
                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                    }
                }, sleepTime);
            }

            Intent intent = new Intent("solredor.MobileVoip.Value.VCCB_STATE");
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_STATE", state.getValue());
            // Only the trace line is written while holding the CLock lock; the broadcast goes out
            // after the lock is released.
            CLock.getInstance().myLock();
            try {
                TraceGuard.logFormatted(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", tempState);
            } finally {
                CLock.getInstance().myUnlock();
            }
            context.sendBroadcast(intent);
        } finally {
            TraceGuard.exit();
        }
    }

    public synchronized ServiceState getState() {
        return state;
    }

//region ********** start/stop **********
    public boolean init(ICallControl iCallControl,
                        IConnections iConnections,
                        IUserAlert iUserAlert,
                        IConfigurationStorage iConfigurationStorage,
                        IMedia iMedia,
                        IUserAccount iUserAccount,
                        IP2P ip2P,
                        IChat iChat,
                        IStorage iStorage,
                        ICharge iCharge,
                        IPhone2PhoneControl iPhone2PhoneControl,
                        ISms iSms,
                        ILocalAccess iLocalAccess,
                        ITest iTest,
                        INotiboxMessage iNotiboxMessage,
                        IPayment iPayment) {

        // A second init while already initialized returns false and does not touch the engine.
        if (initialized == false) {
            TraceGuard.enter();
            try {
                // Starting is broadcast before the engine init, and Started only after both the
                // engine init and the trace manager start have returned.
                setState(ServiceState.Starting);
                CGarleLin.getInstance().Init(
                        iCallControl,
                        iConnections,
                        iUserAlert,
                        iConfigurationStorage,
                        iMedia,
                        iUserAccount,
                        ip2P,
                        iChat,
                        iStorage,
                        iCharge,
                        iPhone2PhoneControl,
                        iSms,
                        iLocalAccess,
                        iTest,
                        iNotiboxMessage,
                        iPayment);

                TraceManager traceManager = TraceManager.getInstance();
                traceManager.start();

                setState(ServiceState.Started);
                // Set last, so if engine init throws, the flag stays false and a later init runs
                // again, although the state stays at Starting.
                initialized = true;
            } finally {
                TraceGuard.exit();
            }
            return true;
        }
        else {
            return false;
        }
    }

    public boolean exit() {
        TraceGuard.enter();
        try {
            // Calling exit before a successful init returns false and broadcasts nothing.
            if (initialized == false)
            {
                return false;
            }
            setState(ServiceState.Stopping);

            CGarleLin.getInstance().Exit();

            // Setting Stopped schedules the process kill, so code after exit has only that two- or
            // five-second delay left to run.
            setState(ServiceState.Stopped);
            initialized = false;
        } finally {
            TraceGuard.exit();
        }
        return true;
    }

//endregion
}
