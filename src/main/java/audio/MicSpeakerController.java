/*
 * Runs one microphone recorder thread and one speaker thread for call audio, tracking each side
 * with its own ThreadState. start launches idle sides and stop asks running sides to stop.
 * onStopped updates the speaker side and onError the mic side, returning it to idle or launching a
 * deferred restart. When both sides have reported, Media is told that audio stopped, together with
 * any error gathered since the last start. A start that arrives while a side is stopping is parked
 * in stateStoppingStarting and carried out by that side's callback, using the saved parameter and
 * the latest context.
 */
package audio;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;

import app.audio.mic.ErrorListener;
import app.audio.mic.MicRecorder;
import app.audio.mic.SpeakerThread;
import app.audio.mic.StopListener;
import app.comms.AppCommunicationControl;
import app.core.CrashReporter;
import app.log.TraceGuard;
import app.log.TraceLog;

import shared.MobileVoip.MobileApplication;

public class MicSpeakerController implements ErrorListener, StopListener
{
	/**
	 * Shared instance, created by the first getInstance call and returned by every later call.
	 */
	private static MicSpeakerController instance = null;
	MicRecorder micThread;
	SpeakerThread speakerThread;
	
	/**
	 * Idle means the side has no thread; Running means it has a live one; Stopping waits for that
	 * side's callback; StoppingStarting also waits, then restarts the side when the callback
	 * arrives.
	 */
	enum   ThreadState
	{
		stateIdle,
		stateRunning,
		stateStopping,
		stateStoppingStarting,
	};
	
	ThreadState		micState = ThreadState.stateIdle;
	ThreadState		speakerState = ThreadState.stateIdle;
	
	/**
	 * Saved by start only while a side is stopping, and consumed when that side's callback
	 * restarts it.
	 */
	int				pendingMicParam;
	int				pendingSpeakerParam;
	
	/**
	 * Replaced on every start, even when no thread is created, so a deferred restart uses the
	 * newest context.
	 */
	Context			context = null;
	/**
	 * True while the side has no running thread; each callback sets its own flag and checks the
	 * other to decide whether both sides are done.
	 */
	private boolean speakerStopped = true;
	private boolean micStopped = true;
	/**
	 * Kept across both callbacks until the next start resets it, so the final Media notification
	 * carries an error from either side.
	 */
	private boolean errorOccurred = false;
	private String	errorMessage = "";
	
	private MicSpeakerController()
	{
	}
	
	// ####################################################################################################
	public	static MicSpeakerController		getInstance()
	{
		if (instance == null)
			instance = new MicSpeakerController();
		
		return instance;
	}
	
	/**
	 * Despite the name, this is the error path for both sides: it logs the failure, calls stop(),
	 * then clears the current contact's status when callEvents exists.
	 */
	private void reportSpeakerError(String sErrorMessage)
	{
		CrashReporter.log(getClass().getName()+".speakerMicErrorOccuredWhileRunning() > Failed to initialize audiotrack. You can not hear the other party. (" + sErrorMessage + ")");
		TraceLog.warn("MICSPEAKER", "["+getClass().getName()+"] > speakerMicErrorOccuredWhileRunning()");
		// stop() asks the other side to stop if it is still running. It also marks the reporting
		// side as stopping, but that side's caller resets it to idle right after this returns.
		stop();
		AppCommunicationControl appComm = MobileApplication.instance.callEvents;
		if (appComm!=null)
		{
			appComm.setCurrentContact("", null);		// clear status string on speaker\micro errors
		}
	}
	
	// ####################################################################################################
	@Override
	public void onStopped(boolean bErrorOccured, String sError)
	{
		TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > ISpeakerThread_Stopped() -> " + 
				  "m_bRecorderStopped: " + this.micStopped + ", " +
				  "errorOccured: " + bErrorOccured + ", " +
				  "error: " + sError);
		
		// The message is recorded only while the mic side is still running, so the first side to
		// fail keeps its message. For example, a speaker error "A" with the mic running is stored,
		// and a later mic error "B" leaves "A". errorOccurred is set either way.
		if (bErrorOccured)
		{
			this.errorOccurred = bErrorOccured;
			if (!this.micStopped)
				this.errorMessage = sError;
		}
		
		speakerStopped = true;
		// Only the second side to report triggers JavaAudioStopped, which runs under the CLock
		// pair.
		if (micStopped)
		{
			CLock.getInstance().myLock();
			TraceGuard.enter();
			try
			{
				TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > ISpeakerThread_Stopped() -> stop Java Audio!");
				Media.getInstance().JavaAudioStopped(errorOccurred, errorMessage);
			}
			finally
			{
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
		}
		
		switch (speakerState)
		{
			case stateRunning:	// Thread ist automatisch beendet worden (=Fehler): in Folge dessen ein Stop() durchführen
				// An error while this side was still marked running goes through
				// reportSpeakerError, which stops the mic side; a clean exit simply returns to
				// idle.
				if (bErrorOccured)
				{
					reportSpeakerError(sError);
				}
				speakerState = ThreadState.stateIdle;
				break;
				
			case stateStopping:	// normales Stoppen des Threads aus dem Stop() Befehl
				speakerState = ThreadState.stateIdle;
				break;
				
			case stateStoppingStarting:
			{
				TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > ISpeakerThread_Stopped() -> create CSpeakerThread (r248) m_eMySpkState: stateStoppingStarting");
				// Uses the context from the latest start() and pendingSpeakerParam, and clears
				// speakerStopped.
				speakerStopped = false;
				speakerThread = new SpeakerThread(pendingSpeakerParam, context, this);
            	
				Thread cThread = new Thread(speakerThread);
				TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > ISpeakerThread_Stopped() -> start new Speaker thread!, " +
						  "m_cSpeakerThread: " + speakerThread + "(" + cThread + ")");
				cThread.start();
				// The side is running again, so a later stop() will stop this new thread.
				speakerState = ThreadState.stateRunning;
				break;
			}

			default:
				break;
		}
	}
	
	// ####################################################################################################
	@Override
	public void onError(boolean bErrorOccured, String sError)
	{
		TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > IMicThread_Stopped() -> " + 
				"m_bPlayerStopped: " + this.speakerStopped + ", " +
				"errorOccured: " + bErrorOccured + ", " +
				"error: " + sError);
		
		if (bErrorOccured)
		{
			// Mirrors onStopped: the message is recorded only while the speaker side is still
			// running.
			this.errorOccurred = bErrorOccured;
			if (!this.speakerStopped)
				this.errorMessage = sError;
		}
		
		micStopped = true;
		// JavaAudioStopped is reached here only when the speaker side has already reported.
		if (speakerStopped)
		{
			CLock.getInstance().myLock();
			TraceGuard.enter();
			try
			{
				TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > IMicThread_Stopped() -> stop Java Audio! (m_eMyMicState: "+micState+")");
				Media.getInstance().JavaAudioStopped(errorOccurred, errorMessage);
			}
			finally
			{
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
		}
		
		switch (micState)
		{
			case stateRunning:	// Thread ist automatisch beendet worden (=Fehler): in Folge dessen ein Stop() durchführen
				// A mic error while running takes the same reportSpeakerError path, which stops
				// the speaker side.
				if (bErrorOccured)
				{
					reportSpeakerError(sError);
				}
				micState = ThreadState.stateIdle;
				break;
				
			case stateStopping:	// normales Stoppen des Threads aus dem Stop() Befehl
				micState = ThreadState.stateIdle;
				break;

			case stateStoppingStarting:
			{
				TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > Start() -> create CMicThread (m_eMyMicState: stateStoppingStarting");
				// Restart with pendingMicParam and clear micStopped.
				micStopped = false;
				micThread = new MicRecorder(pendingMicParam, context, this);
            	
				Thread cThread = new Thread(micThread);
				TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > IMicThread_Stopped() -> start new Microphone thread!, " +
						  "m_cMicThread: " + micThread + "(" + cThread + ")");
				cThread.start();
				micState = ThreadState.stateRunning;
				break;
			}
				
			default:
				break;
		}
	}

	// ####################################################################################################
	public void		start(int micParam, int speakerParam, Context context)
	{
		// Stored before the state checks so that restarts parked in the callbacks use this
		// context.
		this.context = context;
		
		// Clears errors from the previous session, though a callback from a thread that is still
		// stopping can set them again.
		errorOccurred = false;
		errorMessage = "";

		// Idle starts a thread; Stopping parks micParam for the callback. Running and
		// StoppingStarting fall to default and ignore this call, so a second start during
		// StoppingStarting keeps the first parked parameter.
		switch (micState)
		{
			case stateIdle:
			{
				TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > Start() -> create CMicThread (state: stateIdle)");
				micThread = new MicRecorder(micParam, context, this);
					
				Thread cThread = new Thread(micThread);
				TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > Start() -> start Microphone thread, m_cMicThread: " + micThread + ", cThread: " + cThread);
				cThread.start();
				micState = ThreadState.stateRunning;
				micStopped = false;
				break;
			}
			
			case stateStopping:		// during stop: will be restarted when stop is complete
			{
				this.pendingMicParam = micParam;
				micState = ThreadState.stateStoppingStarting;
				break;
			}

			default:
				break;
		}
		
		// The speaker side follows the same rules but is decided independently, so one side can
		// start at once while the other waits for its stop callback.
		switch (speakerState)
		{
		case stateIdle:
			{
				TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > Start() -> create CSpeakerThread (r92)");
				speakerThread = new SpeakerThread(speakerParam, context, this);
					
				Thread cThread = new Thread(speakerThread);
				TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > Start() -> start Speaker thread - " +
						  "m_cSpeakerThread: " + speakerThread + "(" + cThread + ")");
				cThread.start();
				speakerState = ThreadState.stateRunning;	// RUN
				speakerStopped = false;
				break;
			}
			case stateStopping:		// during stop: will be restarted when stop is complete
				this.pendingSpeakerParam = speakerParam;
				speakerState = ThreadState.stateStoppingStarting;
				break;
						
			default:
				break;
		}
	}

	// ####################################################################################################
	public void     stop()
	{
		// stop only signals the threads, and the states reach idle later in the callbacks. Idle
		// and Stopping fall to default, so repeated stop calls do nothing more.
		switch (micState)
		{
			case stateRunning:
				{
					TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > Stop() -> stop Microphone thread, m_cMicThread: " + micThread);
					micThread.stop();
					micState = ThreadState.stateStopping;
					break;
				}

			// Cancels the parked restart, so the pending callback only returns the side to idle.
			case stateStoppingStarting:
				{
					// start was called earlier! Just switch to stopping!
					micState = ThreadState.stateStopping;
					break;
				}
			
			default:
				break;
		}
		
		switch (speakerState)
		{
			case stateRunning:
				{
					TraceLog.verbose("MICSPEAKER", "["+getClass().getName()+"] > Stop() -> stop Speaker thread, m_cSpeakerThread: " + speakerThread);
					speakerThread.stop();
					speakerState = ThreadState.stateStopping;
					break;
				}

			// Same cancellation for the speaker side; its pending callback will then leave
			// speakerState idle.
			case stateStoppingStarting:
				{
					// start was called earlier! Just switch to stopping!
					speakerState = ThreadState.stateStopping;
					break;
				}

			default:
				break;
		}
	}

}
