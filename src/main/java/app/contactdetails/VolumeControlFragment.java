/*
 * Lets the user set call microphone gain and speaker volume with two seek bars and two boost check
 * boxes, sending each change to AudioController. Speaker changes also go to the system stream
 * volume through AudioManager. onCreateView fills the controls from AudioSettings and the current
 * stream volume. The default button resets them to the values AudioSettings returns when called
 * with false, and the same listeners then apply those values. The microphone icon and
 * microphoneMuted follow whether the applied gain is zero, and each change is sent as an analytics
 * event through mTracker.
 */
package app.contactdetails;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.log.TraceLog;

import audio.AudioController;
import audio.AudioSettings;
import audio.DeviceAudioInfo;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

public class VolumeControlFragment extends BaseFragment {

	private CheckBox microphoneBoostCheckBox;
	private SeekBar microphoneVolumeSeekBar;
	private ImageView microphoneIcon;

	private CheckBox speakerBoostCheckBox;
	private SeekBar speakerVolumeSeekBar;
	private ImageView speakerIcon;

	private Button microphoneVolumeDefaultButton;
	/**
	 * Used only for the initial speaker position; the speaker listener queries AudioController
	 * again on every change.
	 */
	private int streamType = AudioManager.STREAM_VOICE_CALL;
	private AudioManager audioManager;

	/**
	 * The mic seek bar runs from 0 to maxMicVolume, and showMicVolumeToast warns at or below
	 * lowVolumeLimit and at or above highVolumeLimit.
	 */
	final int minMicVolume = 0;
	final int mutedVolume = 0;
	final int maxMicVolume = 400;
	final int lowVolumeLimit = 60;
	final int highVolumeLimit = 350;
	/**
	 * When mic boost is on, the slider value is multiplied by this before reaching
	 * AudioController, so 50 becomes 200.
	 */
	final int micBoostMultiplier = 4;
	/**
	 * Sent to AudioController in place of the slider position while speaker boost is on.
	 */
	final int boostedMaxVolume = 400;

	/**
	 * Written only by updateMicIcon.
	 */
	boolean microphoneMuted = false;

	public VolumeControlFragment() {
		mTitle = "Volume Control";
	}

	/**
	 * Reads AudioSettings' gain (called with true) rather than the slider position. A level
	 * strictly between the limits, for example 200, shows no message.
	 */
	private void showMicVolumeToast() {
		final int iMicLevel = AudioSettings.getInstance().getMicGainPercentage(true);

		// The checks are made in this order, so the muted value of 0 gets the muted toast and not
		// the low-volume one, even though 0 is also below lowVolumeLimit.
		if (iMicLevel == mutedVolume) {
			getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.VolumeControlActivity_ToastMuted), Toast.LENGTH_LONG, Gravity.CENTER);
		} else if (iMicLevel <= lowVolumeLimit) {
			getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_LONG, Gravity.CENTER);
		} else if (iMicLevel >= highVolumeLimit) {
			getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.VolumeControlActivity_ToastHighVolume), Toast.LENGTH_LONG, Gravity.CENTER);
		}
	}

	/**
	 * Shows the off icon when muted and the on icon otherwise. Repeated calls with the same
	 * state keep the same icon.
	 */
	private void updateMicIcon(final boolean muted) {
		if(muted) {
			microphoneIcon.setBackgroundResource(R.drawable.ic_mic_off_white_36dp);
			microphoneMuted = true;
		} else {
			microphoneIcon.setBackgroundResource(R.drawable.ic_mic_white_36dp);
			microphoneMuted = false;
		}
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(getLayoutIds(), container, false);
		// The empty listener makes the root view clickable, so taps are consumed here instead of
		// reaching views underneath.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		this.audioManager = (AudioManager) getApp().getSystemService(Context.AUDIO_SERVICE);


		microphoneIcon = v.findViewById(R.id.imageviewMicrophone);
		microphoneIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.SliderIcons));

		speakerIcon = v.findViewById(R.id.imageviewSpeaker);
		speakerIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.SliderIcons));

		microphoneVolumeDefaultButton = v.findViewById(R.id.Btn_MicrophoneVolumeDefault);
		// setProgress and setChecked fire the listeners below whenever the value changes, and that
		// is how the defaults reach AudioController. The speaker level stays 100 when the stream
		// is neither music nor voice call.
		microphoneVolumeDefaultButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int iMicPercentage = AudioSettings.getInstance().getMicGainPercentage(false);
				VolumeControlFragment.this.microphoneVolumeSeekBar.setProgress(iMicPercentage);
				boolean bBoost = AudioSettings.getInstance().isBoostSpeakerVolume(false);
				VolumeControlFragment.this.speakerBoostCheckBox.setChecked(bBoost);
				bBoost = AudioSettings.getInstance().isBoostMicrophoneVolume(false);
				VolumeControlFragment.this.microphoneBoostCheckBox.setChecked(bBoost);

				int iSpeakerLevelPercentage = 100;
				if(AudioController.getInstance().getStreamType() == AudioManager.STREAM_MUSIC) {
					iSpeakerLevelPercentage = DeviceAudioInfo.getInstance().getMusicVolume();
				} else if(AudioController.getInstance().getStreamType() == AudioManager.STREAM_VOICE_CALL) {
					iSpeakerLevelPercentage = DeviceAudioInfo.getInstance().getCallVolume();
				}

				VolumeControlFragment.this.speakerVolumeSeekBar.setProgress(iSpeakerLevelPercentage);
			}
		});

		microphoneVolumeSeekBar = v.findViewById(R.id.MicrophoneVolumeSeekbar);
		// The stored gain is shown unscaled on a 0 to 400 bar.
		microphoneVolumeSeekBar.setMax(maxMicVolume);
		int iMicPercentage = AudioSettings.getInstance().getMicGainPercentage(true);
		microphoneVolumeSeekBar.setProgress(iMicPercentage);
		microphoneVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Zero is never multiplied, so a slider at 0 stays muted with boost on and the
				// icon shows muted. For example, progress 30 with boost gives gain 120.
				int iProgress = progress;
				if (progress > 0 && microphoneBoostCheckBox.isChecked()) {
					iProgress = micBoostMultiplier * progress;
				}
				AudioController.getInstance().setMicrophoneGain(iProgress);
				updateMicIcon(iProgress == 0);
				mTracker.trackEvent(
						getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicVolChanged),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				showMicVolumeToast();
			}
		});
		this.streamType = AudioController.getInstance().getStreamType();
		speakerVolumeSeekBar = v.findViewById(R.id.SpeakerVolumeSeekbar);
		speakerVolumeSeekBar.setMax(100);

		// Starting position is the stream's current volume as a share of its maximum, truncated.
		// Volume 5 of max 7 gives 0.714, which becomes progress 71.
		final int maxVolume = audioManager.getStreamMaxVolume(this.streamType);
		double fPercentage = ((double)audioManager.getStreamVolume(this.streamType)) / ((double)maxVolume);
		int iProgress = (int)(fPercentage * 100.0);

		speakerVolumeSeekBar.setProgress(iProgress);
		speakerVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mTracker.trackEvent(
						getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerVolChanged),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1);
				// Maps the 0 to 100 position back to the stream's index scale and truncates it.
				// Progress 71 with max 7 gives 4.97, which is set as 4. Flags 0 means no system
				// volume UI appears. AudioController separately receives the raw 0 to 100
				// position.
				final int maxVolume = audioManager.getStreamMaxVolume(AudioController.getInstance().getStreamType());
				double fPercentage = ((double)progress) / 100.0;
				double volume = fPercentage * ((double)maxVolume);
				final int oldVolume = audioManager.getStreamVolume(AudioController.getInstance().getStreamType());
				TraceLog.verbose("VOLUME", "VolumeControl -> onProgressChanged(), old: " + oldVolume + ", value: " + progress + ", max: " + maxVolume + ", volume: " + volume);
				audioManager.setStreamVolume(AudioController.getInstance().getStreamType(), (int)volume, 0);
				AudioController.getInstance().setSpeakerVolume(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		speakerBoostCheckBox = v.findViewById(R.id.CheckBox_BoostSpeakerVolume);
		boolean bBoostEnabled = AudioSettings.getInstance().isBoostSpeakerVolume(true);
		speakerBoostCheckBox.setChecked(bBoostEnabled);
		speakerBoostCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				String sStatus = "[off]";
				if(isChecked) {
					sStatus = "[on]";
				}
				mTracker.trackEvent(
						getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerBoost) + sStatus,
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1);

				AudioController.getInstance().setBoostSpeakerVolume(isChecked);
				// With boost on, AudioController gets boostedMaxVolume instead of the slider
				// position. Turning boost off sends the slider position again.
				int iLevel = VolumeControlFragment.this.speakerVolumeSeekBar.getProgress();
				if(VolumeControlFragment.this.speakerBoostCheckBox.isChecked()) {
					iLevel = boostedMaxVolume;
				}
				AudioController.getInstance().setSpeakerVolume(iLevel);
			}
		});

		microphoneBoostCheckBox = v.findViewById(R.id.CheckBox_BoostMicrophoneVolume);
		boolean bMicrophoneBoostEnabled = AudioSettings.getInstance().isBoostMicrophoneVolume(true);
		microphoneBoostCheckBox.setChecked(bMicrophoneBoostEnabled);
		microphoneBoostCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				String sStatus = "[off]";
				if(isChecked) {
					sStatus = "[on]";
				}
				mTracker.trackEvent(
						getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicBoost) + sStatus,
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						1);
				AudioController.getInstance().setBoostMicrophoneVolume(isChecked);
				// Reapplies the current slider with or without the multiplier so the gain changes
				// at once. For example, slider 100 becomes 400 when boost turns on.
				int iLevel = VolumeControlFragment.this.microphoneVolumeSeekBar.getProgress();
				if(VolumeControlFragment.this.microphoneBoostCheckBox.isChecked()) {
					iLevel = micBoostMultiplier * iLevel;
				}
				AudioController.getInstance().setMicrophoneGain(iLevel);
			}
		});

		FloatingActionButton fab = v.findViewById(R.id.close_subview);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing goes through the activity's back handling instead of removing this
				// fragment directly.
				getActivity().onBackPressed();
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the icon from the stored gain each time the fragment becomes visible, not only
		// after the slider moves.
		int value = AudioSettings.getInstance().getMicGainPercentage(true);
		updateMicIcon(value == 0);
	}

	/**
	 * The layout must provide every view ID that onCreateView looks up.
	 */
	public static int getLayoutIds() {
		return R.layout.fragment_volume_control;
	}
}
