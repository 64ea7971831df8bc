/*
 * Broadcast receiver whose onReceive ignores every intent it is given.
 */
package com.tencent.tmsprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GuardReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
