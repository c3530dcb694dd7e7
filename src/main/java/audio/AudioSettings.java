/*
 * Resolves the audio settings used for calls and ringing by layering stored configuration over
 * device defaults. Each getter asks DeviceAudioInfo for a default and passes it as the fallback
 * for a phone-specific config lookup. Getters given true for eOriginType then pass that result as
 * the fallback for a user override lookup. Flag settings are stored as ints and read as true only
 * when the final value is exactly 1. The apply methods push the resolved mode, speakerphone and
 * mute state into AudioController, and the setters write the phone-specific keys that the matching
 * getters read.
 */
package audio;

import GarleLin.CLock;

import android.hardware.SensorEvent;
import android.view.Gravity;
import android.widget.Toast;

import app.comms.PermissionKeys;

import solredor.VoipBlast.R;

import java.util.Locale;

import app.core.CrashReporter;
import app.log.TraceGuard;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.DebugTrace;
import shared.MobileVoip.DebugTrace.LogCategory;

// ###############################################################
public class AudioSettings
{
	/**
	 * Shared instance, created by the first getInstance call and returned by every later call; the
	 * private constructor leaves getInstance as the only way to obtain one.
	 */
	private static		AudioSettings	instance = null;
	
	private AudioSettings()
	{
	}
	
	public static AudioSettings	getInstance()
	{
		if (instance == null)
			instance = new AudioSettings();
		
		return instance;
	}
	
	// #################################################################################
	public int	getRingingMode()
	{
		// CLock is taken before TraceGuard.enter and released after TraceGuard.exit in finally, so
		// a throwing config read still unlocks; nearly every method here uses this same nesting.
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The device default, MODE_RINGTONE, is the fallback for the phone-specific
			// "AudioManagerForRinging" lookup, so a configured mode takes precedence over the
			// device value.
			int defaultValue = DeviceAudioInfo.getInstance().getDefaultRingingMode();
			defaultValue = MobileApplication.instance.configStorage.getPhoneSpecificInt("AudioManagerForRinging", defaultValue);
			TraceGuard.logFormatted(this, "defaultValue: %d", defaultValue);
			return defaultValue;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// #################################################################################
	public void applySpeakerPhoneSettings(boolean bVoiceCall)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The base mode is the same MODE_IN_COMMUNICATION that applyCallSettings starts from,
			// but it can be overridden separately through "AudioManagerForSpeakerPhone".
			int defaultMode = DeviceAudioInfo.getInstance().getCallAudioMode();
			defaultMode = MobileApplication.instance.configStorage.getPhoneSpecificInt("AudioManagerForSpeakerPhone", defaultMode);
			TraceGuard.logFormatted(this, "defaultValue: %d", defaultMode);
			
			// Apply the mode immediately	
			AudioController.getInstance().setAudioManagerMode(defaultMode, true);
			// Speakerphone follows the argument, so false leaves it off as applyCallSettings does;
			// the microphone is unmuted in both cases, after the mode has been set.
			AudioController.getInstance().setSpeakerphoneOn(bVoiceCall);
			AudioController.getInstance().setMicrophoneMute(false);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// #################################################################################
	public void applyCallSettings()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			int defaultMode = DeviceAudioInfo.getInstance().getCallAudioMode();
			defaultMode = MobileApplication.instance.configStorage.getPhoneSpecificInt("AudioManagerForCall", defaultMode);
			
			// isSamsungFixEnabled takes the CLock pair again while this method already holds it,
			// and when it returns true, switchToInCallMode runs before the mode is applied.
			if (isSamsungFixEnabled())
			{
				AudioController.getInstance().switchToInCallMode();
			}

			// Apply the mode immediately	
			AudioController.getInstance().setAudioManagerMode(defaultMode, false);
			// Speakerphone is forced off here, whatever an earlier applySpeakerPhoneSettings call
			// set, and the microphone is unmuted.
			AudioController.getInstance().setSpeakerphoneOn(false);
			AudioController.getInstance().setMicrophoneMute(false);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ###############################################
	public int			getMicGainPercentage(boolean eOriginType)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// There are three layers: the device default of 100, then the phone-specific
			// "DefaultMicrophoneGainPercentage", and then, only when eOriginType is true, the user
			// value "MicrophoneGainPercentage". For example, a phone value of 80 and a user value
			// of 60 give 60 for true and 80 for false.
			int gain = DeviceAudioInfo.getInstance().getMicGain();
			gain = MobileApplication.instance.configStorage.getPhoneSpecificInt("DefaultMicrophoneGainPercentage", gain);
			if (eOriginType)
				gain = MobileApplication.instance.configStorage.getUserOverrideInt("MicrophoneGainPercentage", gain);	
			TraceGuard.logFormatted(this, "defaultValue: %d", gain);

			return gain;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ###############################################
	public int 		getSpeakerVolumePercentage(boolean eOriginType)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The layering matches getMicGainPercentage, except that both layers use the key
			// "SpeakerVolumePercentage". Passing false skips the user value and returns the
			// phone-specific result, or the device's 100.
			int vol = DeviceAudioInfo.getInstance().getSpeakerVolume();
			vol = MobileApplication.instance.configStorage.getPhoneSpecificInt("SpeakerVolumePercentage", vol);
			if (eOriginType)
				vol = MobileApplication.instance.configStorage.getUserOverrideInt("SpeakerVolumePercentage", vol);
			TraceGuard.logFormatted(this, "defaultValue: %d", vol);

			return vol;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ###############################################
	public int 		getEchoCancellerMode()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The device default is 0, and setEchoCancellerMode writes the same phone-specific key
			// that this method reads.
			int cancel = DeviceAudioInfo.getInstance().getEchoCancellerMode();
			cancel = MobileApplication.instance.configStorage.getPhoneSpecificInt("EchoCancellerMode", cancel);
			TraceGuard.logFormatted(this, "defaultValue: %d", cancel);
			return cancel;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ###############################################################
	public boolean		is16kHzMicrophone()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The flag starts at 1 because isVoipModeSupported returns true, unless the
			// phone-specific "16kHzMicrophone" value replaces it. Any stored value other than 1,
			// such as 2, reads as false.
			int is16kHz = 0;
			if (DeviceAudioInfo.getInstance().isVoipModeSupported())
				is16kHz = 1;
			is16kHz = MobileApplication.instance.configStorage.getPhoneSpecificInt("16kHzMicrophone", is16kHz);
			TraceGuard.logFormatted(this, "defaultValue: %d", is16kHz);
			return (is16kHz == 1);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	// ###############################################
	public boolean		isBoostMicrophoneVolume(boolean eOriginType)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The device default is 0 because isBoostMicSupported returns false. Boosting
			// therefore needs a stored 1 at the phone-specific level or, when eOriginType is true,
			// at the user level, which is read last and wins.
			int boostMic = 0;
			if (DeviceAudioInfo.getInstance().isBoostMicSupported())
				boostMic = 1;
			boostMic = MobileApplication.instance.configStorage.getPhoneSpecificInt("BoostMicrophoneVolume", boostMic);
			if (eOriginType)
				boostMic = MobileApplication.instance.configStorage.getUserOverrideInt("BoostMicrophoneVolume", boostMic);
			TraceGuard.logFormatted(this, "defaultValue: %d", boostMic);
			return (boostMic == 1);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ###############################################
	public boolean			isBoostSpeakerVolume(boolean eOriginType)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The default is 1 only when the manufacturer string passes isHtcDevice. The
			// phone-specific value and then the optional user value apply in that order, and only
			// a final 1 yields true.
			int boostSpeaker = 0;
			if (DeviceAudioInfo.getInstance().isHtcDevice())
				boostSpeaker = 1;
			boostSpeaker = MobileApplication.instance.configStorage.getPhoneSpecificInt("BoostSpeakerVolume", boostSpeaker);
			if (eOriginType)
				boostSpeaker = MobileApplication.instance.configStorage.getUserOverrideInt("BoostSpeakerVolume", boostSpeaker);
			TraceGuard.logFormatted(this, "defaultValue: %d", boostSpeaker);
			return (boostSpeaker == 1);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ##############################################################################
	public boolean			isMicRecordingEnabled()
	{
		TraceGuard.enter();
		try
		{
			// Starting at 0 means recording counts as enabled only when a user override of exactly
			// 1 is stored; there is no device or phone-specific layer here.
			int enable = 0;
			// Reads the user value directly and without CLock, unlike the other getters.
			enable = MobileApplication.instance.configStorage.getUserOverrideInt("EnableMicRecording", enable);
			TraceGuard.logFormatted(this, "defaultValue: %d", enable);
			return (enable == 1);
		}
		finally
		{
			TraceGuard.exit();
		}
	}
	
	// ##############################################################################
	public boolean			isSrtpEnabled()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The default is 1 because isSpeakerModeSupported returns true. The phone-specific
			// "EnableSRTP" value can replace it, and only 1 means enabled.
			int e = 0;
			if (DeviceAudioInfo.getInstance().isSpeakerModeSupported())
				e = 1;
			e = MobileApplication.instance.configStorage.getPhoneSpecificInt("EnableSRTP", e);
			TraceGuard.logFormatted(this, "defaultValue: %d", e);
			return (e == 1);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	// ############################################################################
	public int		getAudioMethodSwitches()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The default comes from DeviceAudioInfo.getAudioMethodSwitches, which returns 2.
			// Unlike most getters here, the resolved value is returned without a trace line.
			int defMaxAudioMethodSwitches = DeviceAudioInfo.getInstance().getAudioMethodSwitches();
			return MobileApplication.instance.configStorage.getPhoneSpecificInt("MAxAudioMethodSwitches", defMaxAudioMethodSwitches);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ############################################################################
	public int		getPreferredAudioMethod()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The device default is 1 when os.arch contains I686 and 0 otherwise.
			// setPreferredAudioMethod saves to the same "PreferredAudioMethod" key, so a saved
			// choice is read through this lookup.
			int defaultPreferredMethod = DeviceAudioInfo.getInstance().getPreferredAudioMethod();
			int preferredMethod = MobileApplication.instance.configStorage.getPhoneSpecificInt("PreferredAudioMethod", defaultPreferredMethod);

			return preferredMethod;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ############################################################################
	public int getAudioFocusRequest(int deviceDefault)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// There is no device layer: the caller's deviceDefault is the fallback for
			// "RequestAudioFocus", and the parameter itself is reused to hold the result.
			deviceDefault = MobileApplication.instance.configStorage.getPhoneSpecificInt("RequestAudioFocus", deviceDefault);
			TraceGuard.logFormatted(this, "defaultValue: %d", deviceDefault);

			return deviceDefault;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	// ############################################################################
	public boolean			isProximityInverted(SensorEvent event)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// event must carry a sensor, since its name is read directly. The default is 1 only
			// when the sensor's whole name equals one of the two names that getProximitySensorKind
			// checks, and the phone-specific value can replace it.
			int defValue = DeviceAudioInfo.getInstance().getProximitySensorKind(event.sensor.getName());
			int invertValue = MobileApplication.instance.configStorage.getPhoneSpecificInt("InvertProximitySensorValues", defValue);
			TraceGuard.logFormatted(this, "defaultValue: %d", invertValue);
			if (invertValue == 1)
				return true;
			
			return false;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ###############################################################################
	public boolean		isProximitySensorEnabled()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The default is a literal 1, so the sensor counts as on until
			// setProximitySensorEnabled(false) stores 0 under the same key.
			int e = MobileApplication.instance.configStorage.getPhoneSpecificInt("EnableProximitySensor", 1);
			TraceGuard.logFormatted(this, "defaultValue: %d", e);
			if (e == 1)
				return true;
			return false;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	// ##############################################################################
	public boolean			isSamsungFixEnabled()
	{

		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
  			// The static model check supplies the default, 1 for listed models and 0 otherwise.
  			// Because applyCallSettings calls this method, the CLock pair is nested at that point.
  			int defVal = (DeviceAudioInfo.isSpecialSamsungDevice() ? 1 : 0);
  			defVal = MobileApplication.instance.configStorage.getPhoneSpecificInt("UseSpecialSamsungAudioMangerFix", defVal);
	    	TraceGuard.logFormatted(this,"defaultValue: %d", defVal);
			return (defVal == 1);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ##############################################################################
	public void	setEchoCancellerMode(int value)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The raw value is stored with no range check; getEchoCancellerMode reads this key.
			MobileApplication.instance.configStorage.savePhoneSpecificInt("EchoCancellerMode", value);
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ############################################################################
	public void	setPreferredAudioMethod(int preferredMethod)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(this,"setPreferredAudioMethod: %d", preferredMethod);

			// The label is used only for the logs and the status message. The values -1, 0 and 1
			// map to the three names; any other value leaves the label blank, but that value is
			// still saved unchanged.
			String ref = "";
	
			switch (preferredMethod)
			{
				case -1:
				{
					ref = "UnKnown";
				}
				break;

				case 0:
				{
					ref = "Java";
				}
				break;
	
				case 1:
				{
					ref = "OpenSLES";
				}
				break;
	
				default:
					break;
			}
	
			// Both log entries are written before the value is saved.
			CrashReporter.log(getClass().getName()+".setPreferredAudioMethod() > use AudioMethod: "+ref);
			DebugTrace.instance.addEvent(LogCategory.Phone, String.format(Locale.US, "SetPreferredAudioMethod ref: %s", ref));
	
			// The raw int is saved, and getPreferredAudioMethod reads it back under the same key.
			MobileApplication.instance.configStorage.savePhoneSpecificInt("PreferredAudioMethod", preferredMethod);
	
			// Make some user feedback
			if (MobileApplication.instance.permissionChecker.isEnabled(PermissionKeys.Permission.display_custom_testscreen))
			{
				// This feedback appears only when the display_custom_testscreen permission is
				// enabled. The message is the resource text plus " to: " and the label, passed
				// with Toast.LENGTH_SHORT and gravity centred both ways.
				String msg = MobileApplication.instance.getResources().getString(R.string.VolumeControlActivity_ToastAudioModeSwitched)+" to: "+ref;
				MobileApplication.instance.userAccountHandler.reportStatus(msg, Toast.LENGTH_SHORT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			}
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	// ##############################################################################
	public void		setProximitySensorEnabled(boolean enabled)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The flag is stored as 1 or 0 so that isProximitySensorEnabled, which treats only 1
			// as on, reads it back correctly.
			MobileApplication.instance.configStorage.savePhoneSpecificInt("EnableProximitySensor", (enabled ? 1 : 0));
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
}
