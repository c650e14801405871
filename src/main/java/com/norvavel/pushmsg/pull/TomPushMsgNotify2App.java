/*
 * Handles the broadcast sent when a push message is acted on, but only when the broadcast names
 * this app's own package. It opens the destination that the push type selects: an activity class
 * named in pageinfo, a URI shown with ACTION_VIEW, or another app's launcher intent. It then
 * reports the action to the server on a background thread. Each destination branch catches its own
 * exceptions, so a failed open still sends the report, and a type matching no case opens nothing
 * but is still reported.
 */
package com.norvavel.pushmsg.pull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norvavel.pushmsg.pull.entity.MsgPushAlter;
import com.norvavel.pushmsg.pull.utils.TomPushMsgLog;
import com.norvavel.pushmsg.pull.utils.TomPushMsgTools;

/**
 * 接收消息响应的入口
 * @ClassName: TomPushMsgNotify2App
 * @Description: 依据消息类型，采取不同措施
 */
public class TomPushMsgNotify2App extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
        String packageName = intent.getStringExtra("pushmsg_packagename");
		String myPackage = context.getPackageName();
        // Several apps can carry this receiver, so each one ignores broadcasts aimed at another
        // package; a missing extra gives null, and equals then fails.
        if(myPackage.equals(packageName))
		{
			String uid = intent.getStringExtra("msgpushuid");
			String gid = intent.getStringExtra("tompushmsggid");
			String qid = intent.getStringExtra("tompushmsgqid");
			String partnerid = intent.getStringExtra("tompushmsgpartnerid");
			// Missing int extras read as 0.
			int pushid = intent.getIntExtra("tompushmsgid", 0);
			int pushtype = intent.getIntExtra("tompushmsgtype", 0);
			
			String pageInfo = intent.getStringExtra("pageinfo");
			switch(pushtype)
			{
			case TomPushMsgService.MSGPUSH_PAGETYPE_PAGE:
				try {
					String pageParam = intent.getStringExtra("tompushmsgpageparam");
					// pageInfo must be a fully qualified activity class name; a null or unknown
					// name throws, and the catch below logs it.
					Intent in = new Intent(context, Class.forName(pageInfo));
					in.putExtra("tompushmsgpageparam", pageParam);
					in.putExtra("tompushmsgpagemsgid", pushid);
					// A receiver's context is not an activity, so the new task flag is needed for
					// startActivity to work here.
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(in);
				} catch (Exception e) {
				    e.printStackTrace();
				}
				break;
			case TomPushMsgService.MSGPUSH_PAGETYPE_URL:
			case TomPushMsgService.MSGPUSH_PAGETYPE_DOWNLOAD:
				try {
					Uri uri = Uri.parse(pageInfo);
					Intent in = new Intent(Intent.ACTION_VIEW, uri);
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(in);
				} catch (Exception e) {
				    e.printStackTrace();
				}
				break;
			case TomPushMsgService.MSGPUSH_PAGETYPE_APP:
				PackageManager packageManager = context.getPackageManager(); 
				try
				{
					// When the package has no launch intent, copying null throws, and the catch
					// below only logs the message.
					Intent in = new Intent(packageManager.getLaunchIntentForPackage(pageInfo));  
					in.addCategory(Intent.CATEGORY_LAUNCHER);  
					context.startActivity(in);
				}catch(Exception e)
				{
					TomPushMsgLog.e("Notify2TomPayReceiver : " + e.getMessage());
				}
				break;
			}
			final MsgPushAlter alter = new MsgPushAlter(uid, qid, gid, partnerid, pushid, pushtype);
			// The report is a network call, so it runs off the receiving thread, and onReceive
			// returns without waiting for it.
			new Thread() {
				@Override
				public void run() {
					String url = "http://push.pushservice.example/cogame/v04/op.jsp";
					TomPushMsgTools.httpExec(context, url, alter);
				}
			}.start();
		} 
	}
}
