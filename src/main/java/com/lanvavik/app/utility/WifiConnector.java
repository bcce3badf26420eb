/*
 * Joins a Wi-Fi network by SSID and password and reports the outcome through a Handler. The
 * constructor records the configuration of the network currently connected. connect adds a new
 * network entry, fills in open, WPA or WEP security, enables it, and registers a connectivity
 * receiver. Each connectivity broadcast, or an 8 s timeout armed when a broadcast does not settle
 * things, checks whether the device is on the added network and retries connect once before
 * failing. finish reports one result per attempt; on failure it removes the added entry and
 * re-enables the recorded network. A 30 s deadline set on the first try forces a failure report if
 * nothing else has reported.
 */
package com.lanvavik.app.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// TODO: verificar que todos estos strings para logs funcionen bien!
public class WifiConnector {
	private Context context;
	private String ssid;
	private String password;
	/**
	 * The saved network that deleteNetwork re-enables after a failure. It stays null when no
	 * configured network matched the connected SSID.
	 */
	private WifiConfiguration initialConfiguration;
	/**
	 * Id returned by addNetwork for the current attempt, or -1 when there is none. The receiver
	 * and the timeout compare it with the connected network id to detect success.
	 */
	private int networkId;
	/**
	 * Set by finish, so that later callbacks from the receiver, the timeout or the deadline send
	 * no second message.
	 */
	private boolean resultSent;
	/**
	 * Receives the outcome: 1 means connected, 0 means failed, and 2 means failed because the 30 s
	 * deadline from scheduleDeadline passed.
	 */
	private Handler handler;
	/**
	 * Fires 8 s after a broadcast that was neither success nor failure. It is replaced on each
	 * rearm and cancelled in unregisterReceiver.
	 */
	private Timer timeoutTimer;
	private Timer deadlineTimer;
	/**
	 * Allows exactly one retry per first-try sequence. The receiver and the timeout share it, so
	 * whichever retries first uses it up.
	 */
	private Boolean triedOtherNetwork;

	// Constructor
	public WifiConnector(Context context, Handler handler) {
		log("WifiConnector.constructor");
		networkId = -1;
		this.context = context;
		this.handler = handler;
		resultSent = false;
		triedOtherNetwork = false;
		initialConfiguration = null;

		// Guarda conf red actual
		rememberCurrentNetwork();
	}

	/**
	 * Quotes are stripped from both SSIDs before comparing them, so "\"Home\"" matches Home. The
	 * first matching configuration is kept, and any exception is only logged.
	 */
	public void rememberCurrentNetwork() {
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// List configured networks
			List<WifiConfiguration> configs = wifiManager
					.getConfiguredNetworks();
			String apNameActual = wifiManager.getConnectionInfo().getSSID()
					.replace("\"", "");
			// Search for the connected network
			for (WifiConfiguration config : configs) {

				if (config.SSID != null
						&& config.SSID.replace("\"", "").equals(apNameActual)) {
					initialConfiguration = config;
					break;
				}
			}
			if (initialConfiguration != null) {
				log("WifiConnector.ActualConnectedNetworkWiFiConfiguration(): "
						+ initialConfiguration.networkId);
			}
		} catch (Exception e) {
			com.crashlytics.android.Crashlytics.logException(e);
			Log.i("TAG", e.toString(), e);
		}
	}

	/**
	 * The first scan result whose SSID matches decides: a capabilities string containing WPA, such
	 * as "[WPA2-PSK-CCMP]", gives true, and one containing WEP gives false. With no match, or
	 * neither keyword, the result is true, so WPA settings are used.
	 */
	private Boolean isWpaNetwork(String ssid) {
		final WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> scanResults = wm.getScanResults();
		// Compruebo si la red en particular es wep o wpa.
		for (final ScanResult result : scanResults) {
			if (result.SSID.replace("\"", "").equals(ssid)
					&& result.capabilities.toUpperCase().contains("WPA")) {
				return true;
			} else if (result.SSID.replace("\"", "").equals(ssid)
					&& result.capabilities.toUpperCase().contains("WEP")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns one above the highest configured priority, starting from 1 and capped at 99999.
	 * Priorities 3 and 7 give 8; none above 1 gives 2; 99999 stays 99999. If an exception occurs,
	 * 99999 is returned, so the new network still outranks the saved ones.
	 */
	private int getMaxPriority() {
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> configs = wifiManager
					.getConfiguredNetworks();

			int highestPriority = 1;
			for (WifiConfiguration config : configs) {
				if (config.priority > highestPriority) {
					highestPriority = config.priority;
				}
			}
			if (highestPriority >= 99999) {
				highestPriority = 99999;
			} else {
				highestPriority++;
			}
			log("WifiConnector.getMaxPriority(): " + highestPriority);
			return highestPriority;

		} catch (Exception e) {
			log("WifiConnector.getMaxPriority(): " + e.toString());
			Log.e("TAG", e.toString(), e);
		}
		return 99999;
	}

	// TODO: KILL DEADLINE TIMER AT FINISH
	private void scheduleDeadline() {
		if (deadlineTimer != null)
			deadlineTimer.cancel();
		deadlineTimer = new Timer();

		deadlineTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					finish(false, true);
				} catch (Exception e) {
				}
			}
		}, 30000);
	}

	/**
	 * A call with isFirstTry true starts a fresh sequence: it arms the deadline and clears the
	 * previous id, the sent flag and the retry flag. Retries from the receiver or timeout pass
	 * false, so the same deadline and single retry still apply.
	 */
	public void connect(final String ssid, final String password,
			String triedFrom, Boolean isFirstTry) {
		if (isFirstTry) {
			scheduleDeadline();
			networkId = -1;
			resultSent = false;
			triedOtherNetwork = false;
		}

		final WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		try {
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
			}
		} catch (Exception x) {
		}

		try {
			// Remove the configuration of the previous try if exists
			if (networkId != -1) {
				Boolean deleteResult = wifiManager.removeNetwork(networkId);
				log("WifiConnector.connect.deleteResult: Second try. Delete last try network."
						+ deleteResult + "->" + networkId);
			}

			this.ssid = ssid;
			this.password = password;
			log("WifiConnector.connect to: ssid " + ssid + " " + "Password: "
					+ "******" + " from: " + triedFrom);

			resultSent = false;

			// Create configuration
			WifiConfiguration conf = new WifiConfiguration();

			// Created under a random SSID; the real one is set before updating
			String dummySSID = NetworkUtils.randomString(12);
			// The entry is added while still disabled and holding only this placeholder name.
			// Security fields are filled in afterwards and applied through updateNetwork under the
			// same id.
			conf.SSID = "\"" + dummySSID + "\"";
			conf.status = WifiConfiguration.Status.DISABLED;
			int maxPriority = getMaxPriority();
			conf.priority = maxPriority;

			// Put network into configuration
			networkId = wifiManager.addNetwork(conf);
			log("WifiConnector.connect.networkCreationId " + networkId
					+ "from: " + triedFrom);

			// Open network
			if (password.isEmpty()) {
				log("WifiConnector.connect.is open from: " + triedFrom);

				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

			} else {
				// WPA/WPA2 or WEP

				boolean is_wpa = isWpaNetwork(ssid);

				if (is_wpa) {
					log("WifiConnector.connect.is WPA OR WPA2 from: "
							+ triedFrom);

					conf.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.WPA);
					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.RSN);

					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.CCMP);
					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.TKIP);

					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.TKIP);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP104);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP40);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.CCMP);

					// Wrapping the key in double quotes marks it as an ASCII passphrase rather
					// than a hex key.
					conf.preSharedKey = '"' + password + '"';
				} else {
					log("WifiConnector.connect.is WEP from:" + triedFrom);
					// Chosen when the scan shows WEP. The quoted password is stored as key slot 0
					// and used as the transmit key.
					conf.allowedKeyManagement.set(KeyMgmt.NONE);
					conf.allowedProtocols.set(Protocol.WPA);
					conf.allowedProtocols.set(Protocol.RSN);

					conf.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN); 
					conf.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);

					conf.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
					conf.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

					conf.allowedGroupCiphers.set(GroupCipher.WEP40);
					conf.allowedGroupCiphers.set(GroupCipher.WEP104);
					conf.wepKeys[0] = "\"".concat(password).concat("\"");
					conf.wepTxKeyIndex = 0;
				}
			}

			// Set real SSID
			conf.SSID = "\"" + ssid + "\"";
			// Copying the added id into conf makes updateNetwork modify the same entry instead of
			// creating a second one.
			conf.networkId = networkId;

			// Update configuration; networkId keeps the added id so that a failure can remove it
			int updatedId = wifiManager.updateNetwork(conf);
			log("WifiConnector.connect.updateNetworkId " + updatedId + " from: "
					+ triedFrom);

			// An id of -1 means the update was rejected. finish(false) then removes the entry
			// added above and restores the recorded network.
			if (updatedId != -1) {
				// The receiver is registered before disconnecting, so the broadcasts caused by
				// disconnect, enable and reconnect all reach it.
				registerReceiver();
				// Disconnect
				wifiManager.disconnect();

				// Enable the new one
				boolean enableResult = wifiManager.enableNetwork(networkId,
						true);
				log("WifiConnector.connect.enabled " + enableResult + " "
						+ triedFrom);

				// Reconnect
				wifiManager.reconnect();
			} else {
				log("WifiConnector.connect.reatedNetworkId is -1, some fail ");
				finish(false, false);
			}
		} catch (Exception e) {
			// An exception here sends no message. The caller then hears only from the 30 s
			// deadline, if it is still pending.
			Log.e("TAG", e.toString(), e);
			com.crashlytics.android.Crashlytics.logException(e);
		}

	}

	private void reconnectInitialNetwork() {
		if (initialConfiguration != null) {// TEST THIS!
			try {
				// Waits one second after the added entry is removed before re-enabling the
				// recorded network. This runs on whichever thread called finish.
				Thread.sleep(1000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			boolean connectResult = wifiManager.enableNetwork(
					initialConfiguration.networkId, true);

			log("WifiConnector.connectToInitialNetwork(): " + connectResult
					+ " " + initialConfiguration.networkId);

		}

	}

	// Receiver for connectivity changes (Wifi, 3g, etc)
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) c
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			Integer currentNetwork = getCurrentNetworkId();

			log("WifiConnector.receiver: " + currentNetwork + " "
					+ info.isConnected());

			// Connected to the correct network
			if (currentNetwork != null && currentNetwork == networkId
					&& info.isConnected()) {
				finish(true, false);
			} else // Try again, but only once
			if (currentNetwork != null && currentNetwork != -1
					&& currentNetwork != networkId && info.isConnected()) {
				if (!triedOtherNetwork) {
					triedOtherNetwork = true;
					connect(ssid, password,
							"Try again: connected to other network, \u00bfPriority ok?",
							false);
				} else {
					finish(false, false);
				}
			}
			// Not connected yet: wait for the timeout
			else {
				scheduleTimeout();
			}

		}
	};

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(connectivityReceiver, filter);
	}

	private void unregisterReceiver() {
		// Cancelling the pending timeout here keeps a fired finish from being followed by a stale
		// timeout retry.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		try {
			// Unregistering a receiver that is not registered throws, so the exception is
			// swallowed; finish can therefore run more than once.
			context.unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
		}

	}

	/**
	 * Synchronized because it is called from the main-thread receiver and from both Timer threads.
	 * The Handler message codes are described on the handler field.
	 */
	private synchronized void finish(final Boolean result, final Boolean deadlinePassed) {
		log("WifiConnector.sendResult verify is ok: " + result);
		unregisterReceiver();
		if (!resultSent) {
			if (result) {
				handler.sendEmptyMessage(1);
			} else {
				// The added entry is removed, and the recorded network is re-enabled before the
				// failure code is sent.
				deleteNetwork();
				// TODO: test this
				if (deadlinePassed)
					handler.sendEmptyMessage(2);
				else
					handler.sendEmptyMessage(0);
			}
		}
		// resultSent to avoid delay callbacks
		resultSent = true;

	}

	private void log(String line) {
		Log.i("TAG", line);
		com.crashlytics.android.Crashlytics.log(line);
	}

	/**
	 * Removes the current attempt's entry, re-enables the recorded network, and then records a
	 * non-fatal Crashlytics report tagged with the device model and a random six-character id.
	 */
	public void deleteNetwork() {
		final WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		Boolean result = wifiManager.removeNetwork(networkId);
		log("WifiConnector.deleteResult: " + result + "->" + networkId);

		reconnectInitialNetwork();
		try {
			throw new Throwable("CREATE NODE LOG IN ANDROID : DEVICE: "
					+ Build.MODEL + "id: " + NetworkUtils.randomString(6));
		} catch (Throwable t) {
			com.crashlytics.android.Crashlytics.logException(t);
		}
	}

	/**
	 * The armed check repeats the receiver's success test after 8 s. If the device is not on the
	 * added network, the first expiry retries connect and the second reports failure.
	 */
	private synchronized void scheduleTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// Connected to the correct network
				Integer currentNetwork = getCurrentNetworkId();
				if (currentNetwork != null && currentNetwork == networkId
						&& info.isConnected()) {
					finish(true, false);
				}
				// Second try
				else if (!triedOtherNetwork) {
					triedOtherNetwork = true;
					// Reconnect to the correct network
					connect(ssid, password, "Try again: time out", false);
				}
				// give up
				else {
					log("WifiConnector.timer: second try time out. Not try more");
					finish(false, false);
				}

				// This line re-reads the current id only for logging; the decision above has
				// already been made.
				log("WifiConnector.timer: " + getCurrentNetworkId() + " "
						+ info.isConnected());
			}
			
		}, 8000);
	}

	// Returns the current connected network id, null if not connected
	private Integer getCurrentNetworkId() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network may not be Wi-Fi. In that case the id comes from the Wi-Fi connection
		// info anyway and can be -1, which the receiver treats as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info == null)
			return null;

		// Only report a network id while the active network is connected
		if (info != null && info.isConnected()) {
			// Get wifi info (netId, IP, etc)
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo ret = wm.getConnectionInfo();
			if (ret != null)
				return (ret.getNetworkId());
		}

		return null;
	}
}
