/*
 * Starts ZuoErService when either the boot action or ZUOERSTART_ACTION arrives, and ignores every
 * other action. Starting a service that is already running does not create a second instance, so
 * the broadcast at app start does no harm after boot.
 */
package com.garnoria.android.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garnoria.android.service.ZuoErService;

/**
 *@ClassName: BootBroadcastReceiver
 *@Package: com.garnoria.android.broadcastreceiver
 *
 * Starts the message service at boot and when the app starts (ZuoErLoading sends
 * ZUOERSTART_ACTION).
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	public static final String ZUOERSTART_ACTION = "com.garnoria.android.ZUOERSTART";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)
				|| ZUOERSTART_ACTION.equals(action)) {
			context.startService(new Intent(context, ZuoErService.class));
		}
	}
}
