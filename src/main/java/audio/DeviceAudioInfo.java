/*
 * Supplies the device-derived defaults that AudioSettings layers configuration over. Most values
 * are constants; the others come from the build model or manufacturer, the os.arch property, a
 * sensor name, or the system AudioManager. setContext must run before getAudioMode, getCallVolume
 * and getMusicVolume can see an AudioManager, and until then they return MODE_NORMAL or 100.
 * Several getters wrap their work in the same CLock and TraceGuard pairing as AudioSettings, while
 * others use TraceGuard alone or no wrapping.
 */
package audio;

import GarleLin.CLock;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import app.log.TraceGuard;
import app.log.TraceLog;

import shared.MobileVoip.MobileApplication;

public class DeviceAudioInfo 
{
	/**
	 * Shared instance, created by the first getInstance call and returned by every later call.
	 */
	private static		DeviceAudioInfo		instance = null;
	
	/**
	 * Set only by setContext; getCallAudioMode passes it to the trace call, where it may still be
	 * null.
	 */
	private Context		context = null;
	/**
	 * Null until setContext runs; the mode and volume getters fall back to fixed values while it
	 * is null.
	 */
	private AudioManager	audioManager = null;
	
	/**
	 * Captured once per instance, already upper-cased; isHtcDevice reads the manufacturer copy.
	 */
	private String		deviceModel = Build.MODEL.toUpperCase();
	private String		deviceManufacturer = Build.MANUFACTURER.toUpperCase();
	
	public static DeviceAudioInfo	getInstance()
	{
		if (instance == null)
			instance = new DeviceAudioInfo();
		
		return instance;
	}
	
	// ################################################################################
	public static boolean isSpecialSamsungDevice()
	{
		TraceGuard.enter();
		try
		{
			// Reads Build.MODEL directly rather than the instance fields, so no instance is
			// needed. Each test is a substring check on the upper-cased model, so any model
			// containing a listed entry matches, and the first hit returns true.
			String model = Build.MODEL;	
			if (model.toUpperCase().contains("GT-I9100"))
				return true;
			else if (model.toUpperCase().contains("SPH-D700"))
				return true;
			else if (model.toUpperCase().contains("SGH-I897"))
				return true;
			else if (model.toUpperCase().contains("SGH-T959"))
				return true;
			else if (model.toUpperCase().contains("SCH-I500"))
				return true;
			else if (model.toUpperCase().contains("SCH-I400"))
				return true;
			else if (model.toUpperCase().contains("NEXUS S"))
				return true;
			else if (model.toUpperCase().contains("GALAXY NEXUS"))
				return true;
			else if (model.toUpperCase().contains("GT-P1000"))
				return true;
			else if (model.toUpperCase().contains("GT-S5300"))
				return true;
			else if (model.toUpperCase().contains("GT-I5800"))
				return true;
			else if (model.toUpperCase().contains("GT-P75"))
				return true;
			
			return false;
		}
		finally
		{
			TraceGuard.exit();
		}
	}
	
	// ################################################################################
	// Queries the SCO state but always reports false
	public boolean isBluetoothScoOn()
	{	
		// Uses the application's base context rather than the field set by setContext.
		AudioManager aMgr = (AudioManager) MobileApplication.instance.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        aMgr.isBluetoothScoOn();
        return false;
	}
	
	// ################################################################################
	public void setContext(Context context)
	{
		this.context = context;
		// The given context must be non-null, since AUDIO_SERVICE is fetched from it straight
		// away.
		audioManager = (android.media.AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
	}
	
	// ################################################################################
	public boolean isVoipModeSupported()
	{
		TraceGuard.enter();
		try
		{
			return true;
		}
		finally
		{
			TraceGuard.exit();
		}
	}

	// ################################################################################
	public boolean isSpeakerModeSupported()
	{
		TraceGuard.enter();
		try
		{
			return true;
		}
		finally
		{
			TraceGuard.exit();
		}
	}

	// ################################################################################
	public int	getAudioMode(boolean bVoiceCall)
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// Returns the live AudioManager mode once setContext has run, and MODE_NORMAL
			// otherwise.
			if (audioManager != null)
				return audioManager.getMode();

			return AudioManager.MODE_NORMAL;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	public int getCallAudioMode()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			TraceGuard.logFormatted(context, "getAudioManagerModeForCall() New AudioMode{AudioManager.MODE_IN_COMMUNICATION}");
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

		// The lock covers only the trace line. The returned MODE_IN_COMMUNICATION is fixed and is
		// the base mode that AudioSettings uses for both call and speakerphone settings.
		return AudioManager.MODE_IN_COMMUNICATION;
	}

	// ################################################################################
	public int			getCallVolume()
	{
		int streamVolume = 100;
		
		// With an AudioManager present, the user override "AppStreamCallVolume" is read with a
		// fallback of 100; without one, the override is never consulted and 100 is returned.
		if (audioManager != null)
		{
			streamVolume = MobileApplication.instance.configStorage.getUserOverrideInt("AppStreamCallVolume", 100);
		}
		
  		return streamVolume;
	}

	// ################################################################################
	public int			getMusicVolume() 
	{
		int streamVolume = 100;
		
		// Follows the same rule as getCallVolume, using the "AppStreamMusicVolume" key.
		if (audioManager != null)
		{
			streamVolume = MobileApplication.instance.configStorage.getUserOverrideInt("AppStreamMusicVolume", 100);
		}
		
		return streamVolume;
	}
	
	// ###############################################################################
	public int			getMicGain()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// A fixed 100 percent default, which AudioSettings' configuration layers can replace.
			return 100;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	// ###############################################################################
	public int			getSpeakerVolume()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			return 100;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	// ###############################################################################
	public int			getEchoCancellerMode()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// The echo canceller mode defaults to 0 before any configured value applies.
			return 0;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	// ##############################################################################
	public boolean			isBoostMicSupported()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// Always false, so microphone boost needs a stored configuration value.
			return false;
		}
		finally
		{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}
	
	// ##############################################################################
	public boolean			isHtcDevice()
	{
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try
		{
			// True when the manufacturer contains either substring.
			return (deviceManufacturer.toUpperCase().contains("HTC") || deviceManufacturer.toUpperCase().contains("SC6820"));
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
		TraceGuard.enter();
		try
		{
			// A fixed default of 2, used by AudioSettings.getAudioMethodSwitches.
			return 2;
		}
		finally
		{
			TraceGuard.exit();
		}
	}

	// ############################################################################
	// 1 (OpenSLES) on x86 devices, otherwise 0 (Java)
	public int		getPreferredAudioMethod()
	{
		TraceGuard.enter();
		int preferredMethod;
		try
		{
			// os.arch must be present for toUpperCase to succeed. The substring test also matches
			// longer architecture names that contain I686.
			preferredMethod = System.getProperty("os.arch").toUpperCase().contains("I686") ? 1 : 0;
			TraceLog.verbose("DEVICE_DEF", "> getPreferredAudioMethod: " + preferredMethod);
		}
		finally
		{
			TraceGuard.exit();
		}

		return preferredMethod;
	}

	// ############################################################################
	public int			getProximitySensorKind(String psensor)
	{
		TraceGuard.enter();
		try
		{
			int kind = 0;
			// String.matches needs the whole name to match, so a name with any extra text around
			// either string gives 0.
			if (psensor.matches("GP2AP") || psensor.matches("APDS9900"))
				kind = 1;
			return kind;
		}
		finally
		{
			TraceGuard.exit();
		}
	}

	// ###############################################################################
	public int	getDefaultRingingMode()
	{
		// The ringing default, read by AudioSettings.getRingingMode.
		return AudioManager.MODE_RINGTONE;
	}

	// ###############################################################################
	public int	getDefaultMethod()
	{
		return 1;
	}
}
