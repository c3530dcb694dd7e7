/*
 * Switches call audio between a Bluetooth headset and the phone, and announces each switch with a
 * broadcast. onCreate gets the default adapter and sets the starting route and toggle from whether
 * an A2DP device is connected. When an adapter exists, it also registers a receiver for A2DP
 * connection changes, which onDestroy unregisters. toggleBluetooth stores the user's choice. It
 * then either requests Bluetooth audio, which opens the system Bluetooth settings when nothing is
 * connected, or routes audio back to the phone. While the toggle is on, the receiver re-routes as
 * a headset connects or drops; listeners read the new state through getRouteState and
 * getToggleState.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import app.log.TraceLog;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipBlast.R;

public abstract class BlueToothControl extends BaseFragment {

	private static final String TAG_BT = "AUDIO_CTRL_BT";

	/**
	 * Holds the user's requested choice, which can differ from the actual route; the receiver acts
	 * on connection events only while this is BluetoothOn.
	 */
	public enum ToggleState {
		BluetoothOn(0), BluetoothOff(1);

		private final int value;
		
		private ToggleState(int value) {
			this.value = value;
		}
	}

	public enum RouteState {
		/**
		 * Hide is used when no adapter is available, Active after SCO is started and Inactive
		 * after audio returns to the phone.
		 */
		Inactive(0), Active(1), NotClickable(2), Hide(3);

		private final int value;

		private RouteState(int value) {
			this.value = value;
		}
	}

	/**
	 * Stays null when the device has no adapter or getDefaultAdapter throws, so
	 * isBluetoothConnected then reports false.
	 */
	private BluetoothAdapter bluetoothAdapter = null;
	ToggleState toggleState = ToggleState.BluetoothOff;
	/**
	 * Non-null only between registration in onCreate and onDestroy, and only when an adapter
	 * exists.
	 */
	BluetoothConnectActivityReceiver connectReceiver = null;
	private RouteState routeState = RouteState.Hide;
	/**
	 * Assigned in onCreate, so the routing methods must not run before it.
	 */
	private AudioManager audioManager;

	/**
	 * Route Audio Bluetooth If Bluetooth is on use this route
	 */
	private void enableBluetoothAudio() {
		TraceLog.verbose(TAG_BT, "BluetoothControl::routeAudioBlueTooth()");
		// Re-checks the connection so that nothing is changed and no broadcast is sent unless an
		// A2DP device is connected.
		if (isBluetoothConnected()) {
			TraceLog.verbose(TAG_BT, "BluetoothControl::routeAudioBlueTooth() => ENABLE");
			// enable bluetooth for the mic
			// enable bluetooth for audio
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
			// Marked Active as soon as SCO start is requested, before the mode is switched to
			// in-communication.
			routeState = RouteState.Active;
			// end route audio via bluetooth
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

			TraceLog.verbose(TAG_BT,
					"BluetoothControl::routeAudioBlueTooth() => ENABLED  Send broadcast for state");
			sendStateBroadcast();
		} else {
			TraceLog.verbose(TAG_BT, "Bluetooth NOT CONNECTED!!");
		}
	}

	public ToggleState getToggleState() {
		return toggleState;
	}

	void sendStateBroadcast() {
		// The broadcast carries no extras; receivers learn the new state through the getters.
		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED");
		getActivity().sendBroadcast(intent);
	}

	public RouteState getRouteState() {
		return routeState;
	}

	/**
	 * check if bluetooth is enabled and an A2DP device is connected
	 * 
	 * @return true if bluetooth is enabled and an A2DP device is connected
	 */
	public boolean isBluetoothConnected() {
		if (bluetoothAdapter == null)
			return false;

		boolean check = false;

		// Only the A2DP profile is checked, and any exception from the query counts as not
		// connected.
		if (bluetoothAdapter.isEnabled()) {
			try {

				if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {
					check = true;
				}
			} catch (Exception e) {
			}
		}

		return check;
	}

	/**
	 * routes the audio via bluetooth when connected, otherwise opens the bluetooth settings
	 */
	public void requestBluetoothAudio() {
		if (isBluetoothConnected()) {
			TraceLog.verbose(TAG_BT,
					"BluetoothControl::routeAudioBluetoothRequest() is Connected, call -> routeAudioBlueTooth()");
			enableBluetoothAudio();
		} else {
			TraceLog.verbose(TAG_BT,
					"BluetoothControl::routeAudioBluetoothRequest() NOT Connected call -> ACTION_BLUETOOTH_SETTINGS()");
			try {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
				// If no activity handles the settings intent, a failure status is reported instead
				// of starting it.
				if (BaseActivity.isIntentSupported(getBaseActivity(), intent)) {
					startActivity(intent);
				} else {
					getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), Toast.LENGTH_LONG, 0);
				}
			} catch (Throwable e) {
				// Any Throwable, including one from startActivity, is logged and reported with the
				// same failure message.
				TraceLog.debugWithCause(TAG_BT, "", e);
				getApp().userAccountHandler.reportStatus(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), Toast.LENGTH_LONG, 0);
			}
		}
	}

	/**
	 * Route the audio based on end of call or toggle the audio bet in call
	 */
	public void routeAudioToPhone() {
		TraceLog.verbose(TAG_BT, "BluetoothControl::routeAudioPhone() => Switch BLUETOOTH OFF go back to phone");
		// Turns SCO and the speakerphone off, then ends in in-communication mode. It sets Inactive
		// and broadcasts even if Bluetooth was never active.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		routeState = RouteState.Inactive;
		sendStateBroadcast();
	}

	/**
	 * toggle of bluetooth audio.
	 * 
	 * @param on true to route audio via bluetooth, false to route it back to the phone
	 */
	public void toggleBluetooth(boolean on) {
		if (on) {
			TraceLog.verbose(TAG_BT, "BluetoothControl::toggleBluetooth() => ON");
			// The toggle is set before routing, so it stays BluetoothOn while the settings screen
			// is open. A later STATE_CONNECTED event then routes audio through the receiver.
			toggleState = ToggleState.BluetoothOn;
			requestBluetoothAudio();
		} else {
			TraceLog.verbose(TAG_BT, "BluetoothControl::toggleBluetooth() => OFF");
			toggleState = ToggleState.BluetoothOff;
			routeAudioToPhone();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

		try {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (RuntimeException e) {
			TraceLog.debugWithCause(TAG_BT, "", e);
			bluetoothAdapter = null;
		}
		if (bluetoothAdapter != null) {
			// Only the starting state is recorded here; nothing is routed and no broadcast is sent
			// until onResume.
			if (isBluetoothConnected()) {
				routeState = RouteState.Active;
				toggleState = ToggleState.BluetoothOn;
			} else {
				routeState = RouteState.Inactive;
				toggleState = ToggleState.BluetoothOff;
			}
			connectReceiver = new BluetoothConnectActivityReceiver();
			getActivity().registerReceiver(
					connectReceiver,
					new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
		} else {
			routeState = RouteState.Hide;
			toggleState = ToggleState.BluetoothOff;
			connectReceiver = null;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The guard is needed because no receiver is registered when the adapter is missing.
		if (connectReceiver != null) {
			getActivity().unregisterReceiver(connectReceiver);
			connectReceiver = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-announces the state on each resume so listeners can refresh what they show.
		sendStateBroadcast();
	}

	/**
	 * Follows A2DP connection changes while bluetooth audio is toggled on.
	 */
	public class BluetoothConnectActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			TraceLog.verbose(TAG_BT,
					"BluetoothConnectActivityReceiver::onReceive() -> action: " + intent.getAction());
			if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
				// A missing extra defaults to 0, which equals STATE_DISCONNECTED, so with the
				// toggle on it routes audio back to the phone.
				int status = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);

				TraceLog.verbose(TAG_BT, "BluetoothConnectActivityReceiver::onReceive() -> status: " + status);
				if (toggleState == ToggleState.BluetoothOn) {

					if (status == BluetoothProfile.STATE_CONNECTED) {
						enableBluetoothAudio();
					}

					// STATE_CONNECTING matches neither branch and is ignored.
					if (status == BluetoothProfile.STATE_DISCONNECTING
							|| status == BluetoothProfile.STATE_DISCONNECTED) {
						routeAudioToPhone();
					}
				}
			}
		}
	}
}
