/*
 * Starts TomPushMsgService whenever a broadcast this receiver is registered for arrives, unless
 * the app's private preferences forbid a restart.
 */
package com.norvavel.pushmsg.pull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * <p>
 * 消息提醒接收
 * </p>
 * @Description：接收广播时启动消息服务
*/
public class TomPushMsgReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		// The flag defaults to true, so the service starts only after something has stored false
		// under this key.
		boolean neverRestart = sp.getBoolean("stop_never_restart", true);

		if (!neverRestart) {
			// 启动Service
			Intent msgPushInfoService = new Intent(context,
					TomPushMsgService.class);
			context.startService(msgPushInfoService);
		}
	}
}
