/*
 * Reads the call state carried by the phone state broadcast and sends PHONESTATE_ACTION when it is
 * ringing or off-hook; the idle state sends nothing.
 */
package com.garnoria.android.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 *@ClassName: PhoneStateReceiver
 *@Package: com.garnoria.android.broadcastreceiver
 *
 * When a call rings or is picked up, sends "garnoria.phonestate" so that the players stop.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	private static final String PHONESTATE_ACTION = "garnoria.phonestate";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives null, which matches neither constant because equals is called on
		// the constants.
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
				|| TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			context.sendBroadcast(new Intent(PHONESTATE_ACTION));
		}
	}
}
