/*
 * Runs as a background Android service that polls a push server for messages and posts them as
 * notifications. On each start it resolves a user id, shows any messages queued in the shared
 * static list, records the current network type and launches MsgCycleTaskAlarm. That task sends a
 * version string to the server, then shows each returned message at once or sets an alarm for its
 * show time, and finally sets an alarm for the next poll. Alarms come back through alarmReceiver,
 * and a network type change or a stop broadcast ends the service. onDestroy cancels the alarms and
 * starts the service again unless the never-restart preference is set.
 */
package com.norvavel.pushmsg.pull;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.norvavel.pushmsg.pull.entity.PushMsgInfo;
import com.norvavel.pushmsg.pull.entity.PushMsgTypes;
import com.norvavel.pushmsg.pull.entity.PushMsgValue;
import com.norvavel.pushmsg.pull.utils.DIdUtil;
import com.norvavel.pushmsg.pull.utils.TomPushMsgLog;
import com.norvavel.pushmsg.pull.utils.TomPushMsgTools;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class TomPushMsgService extends Service {
	
	public static final String VERSION = "1.2.8";
	private static final String VERSION_CODE = "2012102312";
	
	public static final String PUSHMSG_PACKAGENAME = "pushmsg_packagename";
	public static final String PAGE_PARAM =  "tompushmsgpageparam";
	public static final String PAGE_MSG_ID =  "tompushmsgpagemsgid";
	public static final String PARTNER_ID =  "tompushmsgpartnerid";
	public static final String Q_ID =  "tompushmsgqid";
    public static final String G_ID =  "tompushmsggid";    
    public static final String PUSH_ID =  "tompushmsgid";
    public static final String PUSH_TYPE =  "tompushmsgtype";
    
    public static final String PAGE_INFO = "pageinfo";
    public static final String PAGE_NAME = "pagename";
    
    /**
     * Broadcast actions for this service's own alarms; only alarmReceiver listens for them, behind
     * the package permission registered in onCreate.
     */
    private static final String ACTION_CYCLE_MSG = "action_cycle_msg";
    private static final String ACTION_SHOW_MSG = "action_show_msg";
    
    /**
     * A sender broadcasts ACTION_STOP_SERVICE and may add PARAM_STOP_MODE; the value
     * STOP_MODE_NEVER_RESTART keeps onDestroy from starting the service again.
     */
    public static final String ACTION_STOP_SERVICE = "action_stop_service";
    
    private static final String PARAM_SHOW_MSG = "param_show_msg";
    
    public static final String PARAM_STOP_MODE = "param_stop_mode";
    public static final String STOP_MODE_NEVER_RESTART = "stop_mode_never_restart";
    
    /**
     * Boolean key in the preferences file named after the package: true blocks the restart in
     * onDestroy, and every onStart resets it to false.
     */
    public static final String STOP_NEVER_RESTART = "stop_never_restart";
    

	private static final int NETWORK_STATE_NONE = 0;
	private static final int NETWORK_STATE_WIFI = 1;
	private static final int NETWORK_STATE_MOBILE = 2;
	
	/**
	 * prevNetworkState is the baseline that getNetworkState sets in onStart; networkReceiver fills
	 * currentNetworkState and compares the two to detect a change.
	 */
	private int prevNetworkState = NETWORK_STATE_NONE;
	private int currentNetworkState = NETWORK_STATE_NONE;
	
	/**
	 * One poll cycle: runs the request off the main thread and returns the delay in milliseconds
	 * until the next poll, which onPostExecute turns into an alarm.
	 */
	class MsgCycleTaskAlarm extends AsyncTask<String, String, Long>{

		@Override
		protected Long doInBackground(String... params) {
			long sec = -1;
			try {
				String versionCode = "";
				try {
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
					// For example, versionCode 12 and versionName "1.0" give "12_1.0"; if the
					// package lookup fails the value stays "".
					versionCode = packageInfo.versionCode + "_" + packageInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// The request string joins type,version pairs with "|": with app version "12_1.0"
				// and a stored notice version "5" it becomes "1,12_1.0|2,5". Types with no stored
				// version are left out.
				reqMsgVsn = MSGPUSH_MSGTYPE_UPDATE + "," + versionCode;
				String msgInfoVsn = getSharedPreferences(MSGPUSHINFO_PREFS, MODE_PRIVATE).getString(MSGPUSHINFO_PREFS_MESSAGE_NOTICE, "");
				if(msgInfoVsn.trim().length() != 0)
					reqMsgVsn = reqMsgVsn + "|" + MSGPUSH_MSGTYPE_MESSAGE_NOTICE + "," + msgInfoVsn;

				String pmsgInfoVsn = getSharedPreferences(MSGPUSHINFO_PREFS, MODE_PRIVATE).getString(MSGPUSHINFO_PREFS_MESSAGE_PRIVATE, "");
				if(pmsgInfoVsn.trim().length() != 0)
					reqMsgVsn = reqMsgVsn + "|" + MSGPUSH_MSGTYPE_MESSAGE_PRIVATE + "," + pmsgInfoVsn;

				// reqTime and pushMsgTypesList are read from this same object after httpExec
				// returns, so the rest of the cycle depends on what the request put into it.
				pushMsgInfo = new PushMsgInfo(
						TomPushMsgService.this,
						uid,
						reqMsgVsn, 
						TomPushMsgService.this.properties_partnerid,
						TomPushMsgService.this.properties_qid,
						TomPushMsgService.this.properties_gid
						);
				TomPushMsgLog.d("getMsgPushInfo : toString : " + pushMsgInfo);
				TomPushMsgTools.httpExec(TomPushMsgService.this, PUSHMSGURL, pushMsgInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.publishProgress();
			
			try{
				// reqTime is taken as milliseconds, because onPostExecute adds it to
				// elapsedRealtime. A non-numeric value throws NumberFormatException, which is
				// caught and leaves sec at -1.
				if(!TextUtils.isEmpty(pushMsgInfo.reqTime)){
					sec = Long.valueOf(pushMsgInfo.reqTime);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// A missing or unparsable interval falls back to one hour, 60 * 60 * 1000 = 3,600,000
			// ms.
			if(sec == -1){
				sec = 60 * 60 * 1000;
			}
			
			// schedule or show every message received in this cycle
			List<PushMsgTypes> msgTypesList = pushMsgInfo.pushMsgTypesList;
			if(msgTypesList != null && msgTypesList.size() > 0){
				TomPushMsgLog.d("list.size():" + msgTypesList.size());
				for(PushMsgTypes msgTypes:msgTypesList){
					if(msgTypes != null && msgTypes.pushMsgValueList != null && msgTypes.pushMsgValueList.size() > 0){
						TomPushMsgLog.d("pushMsgValueList.size():" + msgTypes.pushMsgValueList.size());
						for(PushMsgValue msgValue:msgTypes.pushMsgValueList){
							// Stores the version of each notice or private message so the next
							// request reports it; when a list holds several messages of one type,
							// the last one written wins.
							if(MSGPUSH_MSGTYPE_MESSAGE_NOTICE == msgValue.msgType){
								getSharedPreferences(MSGPUSHINFO_PREFS, MODE_PRIVATE).edit().putString(MSGPUSHINFO_PREFS_MESSAGE_NOTICE, msgValue.pushMsgVsn).commit();
							} else if(MSGPUSH_MSGTYPE_MESSAGE_PRIVATE == msgValue.msgType){
								getSharedPreferences(MSGPUSHINFO_PREFS, MODE_PRIVATE).edit().putString(MSGPUSHINFO_PREFS_MESSAGE_PRIVATE, msgValue.pushMsgVsn).commit();
							}
							
							// StringToLong returns 0 for an unparsable time. A show time of 0
							// means the message is shown at once, and an end time of 0 means cTime
							// < eTime fails and the message is skipped.
							long sTime = StringToLong(msgValue.pushMsgShowViewTime);
				            long eTime = StringToLong(msgValue.pushMsgeTime);
				            long cTime = System.currentTimeMillis();
				            // Example: the end time is later today, the show time is 30 minutes
				            // ahead and cTime is now. duration is 1,800,000, so the alarm fires 30
				            // minutes from now on the elapsed clock.
				            if(cTime < eTime){
					            if(cTime < sTime){
					            	long duration = (sTime - cTime);
					            	TomPushMsgLog.d("msg show sleep duration:" + duration);
									Intent showAlarmIntent = new Intent(ACTION_SHOW_MSG);
									Bundle bundle = new Bundle();
									bundle.putSerializable(PARAM_SHOW_MSG, msgValue);
									showAlarmIntent.putExtras(bundle);
									showAlarmIntent.setPackage(getPackageName());
									// Using pushMsgID as the request code with FLAG_UPDATE_CURRENT
									// gives each message its own PendingIntent. A second schedule
									// for the same id updates the extras, and AlarmManager.set
									// replaces the earlier alarm for that equal PendingIntent.
									PendingIntent showIntent = PendingIntent.getBroadcast(getApplicationContext(), msgValue.pushMsgID, showAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
									showIntents.add(showIntent);
									long triggerAtTime = SystemClock.elapsedRealtime() + duration;
									// ELAPSED_REALTIME counts from boot, so changes to the wall
									// clock do not shift the alarm, and it does not wake a
									// sleeping device.
									alarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, showIntent);
					            } else {
					            	// Here showMsg runs on the task's background thread, not the
					            	// main thread.
					            	showMsg(msgValue);
					            	TomPushMsgLog.d("msg show sleep duration:0");
					            }
				            } else {
				                TomPushMsgLog.d("current time after end time can't notify");
				            }
						}
					}
				}
			}
			return sec;
		}
		
        @Override
        protected void onCancelled() {
            super.onCancelled();
            TomPushMsgLog.d("onCancelled");
        }
        
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			TomPushMsgLog.d("onPostExecute");
			// Sets the next poll. Request code 0 with FLAG_UPDATE_CURRENT keeps a single cycle
			// alarm, and the PendingIntent is kept in cycleIntent so onDestroy can cancel it.
			if(result != -1){
				Intent cycleAlarmIntent = new Intent(ACTION_CYCLE_MSG);
				cycleAlarmIntent.setPackage(getPackageName());
				cycleIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, cycleAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				long triggerAtTime = SystemClock.elapsedRealtime() + result;
				alarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, cycleIntent);
			}					
		}	
    }
	
	NotificationManager notificationManager;
	
	/**
     * 应用id
     */
    static String uid = "";
    /**
     * Filled by readProperties in onCreate. properties_idfrom picks where onStart gets uid: "1"
     * for the device id, "2" for the starting intent; any other value leaves the static uid as it
     * was.
     */
    String properties_partnerid = "";
    String properties_qid = "";
    String properties_gid = "";
    String properties_idfrom= "";
    
	String reqMsgVsn;
	PushMsgInfo pushMsgInfo;
	/**
	 * Shared pending list. showMsgs walks it on every start, and showMsg removes each message it
	 * posts.
	 */
	public static List<PushMsgValue> msgValues = new ArrayList<PushMsgValue>();
	static final String TAG = "MsgPushInfoService";

	public static final String PUSHMSGURL = "http://push.norvavel.com/cogame/v04/op.jsp";
	static final int MSGPUSH_UIDERROR = -1761569023;
	static final int MSGPUSH_MSGINFOERROR = -1761569022;
	static final int MSGPUSH_EXECUTESUCCESS = -1761569021;

	static final int MSGPUSH_MSGTYPE_UPDATE = 1;
	static final int MSGPUSH_MSGTYPE_MESSAGE_NOTICE = 2;
	static final int MSGPUSH_MSGTYPE_MESSAGE_PRIVATE = 3;

	public static final int MSGPUSH_PAGETYPE_NORMAL = 0;
	public static final int MSGPUSH_PAGETYPE_PAGE = 1;
	public static final int MSGPUSH_PAGETYPE_URL = 2;
	public static final int MSGPUSH_PAGETYPE_DOWNLOAD = 3;
	public static final int MSGPUSH_PAGETYPE_APP = 4;
	
	/**
	 * Preferences file holding the last message versions per type and the uid. It is separate from
	 * the package-named file that holds STOP_NEVER_RESTART.
	 */
	static final String MSGPUSHINFO_PREFS = "tommsgpushinfo";
	static final String MSGPUSHINFO_PREFS_MESSAGE_NOTICE		= "msgnoticeinfovsn";
	static final String MSGPUSHINFO_PREFS_MESSAGE_PRIVATE		= "msgprivateinfovsn";
	public static final String MSGPUSHINFO_PREFS_MESSAGE_UID	= "msgpushuid";
	
	//资源文件
	static int TOMMSGPUSH_NOTIFY_ICON_RESOURCE = 0;
	
	MsgCycleTaskAlarm msgCycleTaskAlarm;
	AlarmManager alarmMgr;
	PendingIntent cycleIntent;
	/**
	 * Collects every show alarm set during this instance's life so onDestroy can cancel them all.
	 */
	List<PendingIntent> showIntents = new ArrayList<PendingIntent>();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Must run before onStart, which branches on properties_idfrom. getResField caches the
        // optional custom notification icon id.
        readProperties();
		getResField(this);
        notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		TomPushMsgLog.d("onCreate hashCode = " + hashCode());
		TomPushMsgLog.d("onCreate Version = " + VERSION + "_" + VERSION_CODE);
		
		IntentFilter networkFilter = new IntentFilter();
		networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, networkFilter);
        
        IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction(ACTION_CYCLE_MSG);
        alarmFilter.addAction(ACTION_SHOW_MSG);
        // Registered with the package's PUSHMSG permission, so only senders holding it can trigger
        // polls, shows or stops.
        this.registerReceiver(alarmReceiver, alarmFilter, getPackageName() + ".permission.PUSHMSG", null);
        
        IntentFilter exitFilter = new IntentFilter();
        exitFilter.addAction(ACTION_STOP_SERVICE);
        this.registerReceiver(exitReceiver, exitFilter, getPackageName() + ".permission.PUSHMSG", null);

	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// An explicit start lifts any earlier never-restart request.
		editor.putBoolean(STOP_NEVER_RESTART, false);
		editor.commit();
		
		try{
			TomPushMsgLog.d("onStart properties_idfrom = " + properties_idfrom);
	        if("1".equals(properties_idfrom)){
	        	uid = DIdUtil.getInstance(getApplicationContext()).getDId();
	        } else if("2".equals(properties_idfrom)){
				try{
		        	// When the intent is null this throws NullPointerException. The inner catch
		        	// swallows it, uid keeps its previous value, and the check below decides
		        	// whether the stored uid is used.
		        	uid = intent.getStringExtra("tompushmsguid");
		   			TomPushMsgLog.d("onStart from app uid = " + uid);
		        }catch(Exception e){
		        	e.printStackTrace();
		        }
				// The literal string "null" counts as no uid, the same as an empty one.
				if(!TextUtils.isEmpty(uid) && !"null".equals(uid)){
					SharedPreferences sp1 = getSharedPreferences(MSGPUSHINFO_PREFS, MODE_PRIVATE);
					String uid1 = sp1.getString(MSGPUSHINFO_PREFS_MESSAGE_UID, "");
					// Writes only when the uid differs from the stored one, so a repeated start
					// with the same uid costs no commit.
					if(!uid.equals(uid1)){
						SharedPreferences.Editor editor1 = sp1.edit();
						editor1.putString(MSGPUSHINFO_PREFS_MESSAGE_UID, uid);
						editor1.commit();
					}
				} else {
					// Falls back to the last stored uid, and then to the fixed "kong_uid", so the
					// request never goes out with an empty uid from this branch.
					uid = getSharedPreferences(MSGPUSHINFO_PREFS, MODE_PRIVATE).getString(MSGPUSHINFO_PREFS_MESSAGE_UID, "");
					if(TextUtils.isEmpty(uid)){
						uid = "kong_uid";
					}
				}
	        }
        }catch(Exception e){
        	e.printStackTrace();
        }
        TomPushMsgLog.d("onStart uid = " + uid);
        
		TomPushMsgLog.d("onStart hashCode = " + this.hashCode());
		
		// Handles queued messages before the new poll, so they are not left waiting for the
		// network round trip.
		showMsgs();
		
		// Takes a baseline so networkReceiver stops the service only on a change from the state at
		// start.
		getNetworkState();
		
		msgCycleTaskAlarm = new MsgCycleTaskAlarm();
		msgCycleTaskAlarm.execute();
		
	}
	
	BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String pkgName = intent.getPackage();
			TomPushMsgLog.d("alarmReceiver:" + action);
			TomPushMsgLog.d("alarmReceiver:" + pkgName);
			
			// Every intent this service builds for its alarms has its package set, so a broadcast
			// without it is ignored.
			if(getPackageName().equals(pkgName)){
				if(ACTION_CYCLE_MSG.equals(action)){
					// A running poll is cancelled first, so a new cycle alarm starts one fresh
					// task.
					if(msgCycleTaskAlarm != null && msgCycleTaskAlarm.getStatus() == AsyncTask.Status.RUNNING){
						try{
							msgCycleTaskAlarm.cancel(true);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					msgCycleTaskAlarm = new MsgCycleTaskAlarm();
					msgCycleTaskAlarm.execute();
				} else if(ACTION_SHOW_MSG.equals(action)){
					// The whole PushMsgValue travels in the alarm intent as a Serializable extra,
					// so the message can be shown even after the list has changed.
					PushMsgValue msg = (PushMsgValue)intent.getSerializableExtra(PARAM_SHOW_MSG);
					showMsg(msg);
				}
			}
		}
	};
	
    BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		TomPushMsgLog.d("exitReceiver:" + action);
    		if(ACTION_STOP_SERVICE.equals(action)){
    			String mode = intent.getStringExtra(PARAM_STOP_MODE);
    			// The flag is saved before stopSelf, because onDestroy reads it to decide whether
    			// to restart.
    			if(STOP_MODE_NEVER_RESTART.equals(mode)){
    				SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    				SharedPreferences.Editor editor = sp.edit();
    				editor.putBoolean(STOP_NEVER_RESTART, true);
    				editor.commit();
    			}
                // Leads to onDestroy, which restarts the service unless the flag above was set.
                stopSelf();
    		}
        }
    };
	
	@SuppressWarnings("deprecation")
	private void showMsgs(){
		try{
			TomPushMsgLog.d("msgValues:size:" + msgValues.size());
			if(msgValues.size() > 0){
				// Iterates over a copy because showMsg removes entries from msgValues; walking the
				// live list would throw ConcurrentModificationException.
				for(PushMsgValue msgValue:new ArrayList<PushMsgValue>(msgValues)){
					// Same store-version, show-now or schedule steps as the poll cycle, applied to
					// the queued messages.
					if(MSGPUSH_MSGTYPE_MESSAGE_NOTICE == msgValue.msgType){
						getSharedPreferences(MSGPUSHINFO_PREFS, MODE_PRIVATE).edit().putString(MSGPUSHINFO_PREFS_MESSAGE_NOTICE, msgValue.pushMsgVsn).commit();
					} else if(MSGPUSH_MSGTYPE_MESSAGE_PRIVATE == msgValue.msgType){
						getSharedPreferences(MSGPUSHINFO_PREFS, MODE_PRIVATE).edit().putString(MSGPUSHINFO_PREFS_MESSAGE_PRIVATE, msgValue.pushMsgVsn).commit();
					}
					
					long sTime = StringToLong(msgValue.pushMsgShowViewTime);
		            long eTime = StringToLong(msgValue.pushMsgeTime);
		            long cTime = System.currentTimeMillis();
		            if(cTime < eTime){
			            if(cTime < sTime){
			            	long duration = (sTime - cTime);
			            	TomPushMsgLog.d("msg show sleep duration:" + duration);
							Intent showAlarmIntent = new Intent(ACTION_SHOW_MSG);
							Bundle bundle = new Bundle();
							bundle.putSerializable(PARAM_SHOW_MSG, msgValue);
							showAlarmIntent.putExtras(bundle);
							showAlarmIntent.setPackage(getPackageName());
							PendingIntent intent = PendingIntent.getBroadcast(getApplicationContext(), msgValue.pushMsgID, showAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							showIntents.add(intent);
							long triggerAtTime = SystemClock.elapsedRealtime() + duration;
							alarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, intent);
			            } else {
			            	showMsg(msgValue);
			            	TomPushMsgLog.d("msg show sleep duration:0");
			            }
		            } else {
		                TomPushMsgLog.d("current time after end time can't notify");
		            }
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showMsg(PushMsgValue pushMsgValue){
		try {
			if (pushMsgValue != null) {
				// getResField leaves 0 when the host app has no custom icon, and then the platform
				// chat icon is used.
				int icon = android.R.drawable.stat_notify_chat;
				if(TOMMSGPUSH_NOTIFY_ICON_RESOURCE != 0){
					icon = TOMMSGPUSH_NOTIFY_ICON_RESOURCE;
				}
				// Built with the pre-builder Notification constructor. The flags make it clear
				// itself when tapped and play the default sound, vibration and lights.
				Notification notification = new Notification(
						icon, 
						pushMsgValue.pushMsgContent,
						System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				int pageType = pushMsgValue.pushMsgePageType;
				
				// A tap sends this broadcast, not an activity start, so whatever receives the
				// action must route the user. Only the PAGE type adds the page parameter.
				Intent requestIntent = new Intent("com.norvavel.pushmsg.pull.notify2app");
				String pageInfo = pushMsgValue.pushMsgePageInfo;
				switch(pageType){
					case MSGPUSH_PAGETYPE_NORMAL:
						break;
					case MSGPUSH_PAGETYPE_PAGE:
						requestIntent.putExtra(PAGE_PARAM, pushMsgValue.pushMsgePageInfoParam);
						break;
					case MSGPUSH_PAGETYPE_URL:
						break;
					case MSGPUSH_PAGETYPE_DOWNLOAD:
						break;
				}
				requestIntent.putExtra(PUSHMSG_PACKAGENAME, getPackageName());
				requestIntent.putExtra(PAGE_INFO, pageInfo);
				requestIntent.putExtra(MSGPUSHINFO_PREFS_MESSAGE_UID, uid);
				requestIntent.putExtra(G_ID, TomPushMsgService.this.properties_gid);
				requestIntent.putExtra(Q_ID, TomPushMsgService.this.properties_qid);
				requestIntent.putExtra(PARTNER_ID, TomPushMsgService.this.properties_partnerid);
				requestIntent.putExtra(PUSH_ID, pushMsgValue.pushMsgID);
				requestIntent.putExtra(PUSH_TYPE, pageType);
				
				// Request code pushMsgID keeps each message's tap intent separate from the others.
				PendingIntent contentIntent = PendingIntent.getBroadcast(
						this,
						pushMsgValue.pushMsgID,
						requestIntent, 0);
				notification.setLatestEventInfo(this, pushMsgValue.pushMsgTitle, pushMsgValue.pushMsgContent, contentIntent);
				// The notification id is pushMsgID, so a message with the same id replaces the one
				// already shown.
				notificationManager.notify(pushMsgValue.pushMsgID, notification);
				
				try{
					// Removes the posted message so a later showMsgs pass does not post it again.
					// The match depends on PushMsgValue's equals.
					if(msgValues.contains(pushMsgValue)){
						msgValues.remove(pushMsgValue);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					TomPushMsgLog.d("notify msg :" + pushMsgValue.pushMsgTitle + pushMsgValue.pushMsgContent);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        // Network types other than Wi-Fi and mobile leave currentNetworkState at its previous
	        // value.
	        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
	            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	            	currentNetworkState = NETWORK_STATE_WIFI;
	            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	            	currentNetworkState = NETWORK_STATE_MOBILE;
	            }
	        } else {
	        	currentNetworkState = NETWORK_STATE_NONE;
	        }
	        TomPushMsgLog.d("onReceive:prevNetworkState:" + prevNetworkState);
	        TomPushMsgLog.d("onReceive:currentNetworkState:" + currentNetworkState);
			// Any change of network type stops the service. onDestroy then restarts it, and the
			// new onStart polls again on the new network.
			if(currentNetworkState != prevNetworkState){
				stopSelf();
			}
			prevNetworkState = currentNetworkState;
		}
	};
	
	/**
	 * Records the network type at start as prevNetworkState; NONE when no active network is
	 * available.
	 */
	private void getNetworkState(){
		try{
			ConnectivityManager connectivityManager =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
	            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	            	prevNetworkState = NETWORK_STATE_WIFI;
	            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	            	prevNetworkState = NETWORK_STATE_MOBILE;
	            }
	        } else {
	        	prevNetworkState = NETWORK_STATE_NONE;
	        }
	        TomPushMsgLog.d("getNetworkState:" + prevNetworkState);
		}catch(Exception e){
			e.printStackTrace();
		} 
	}
    
    /**
     * 获取配置参数
     */
    public void readProperties() {
        // Reads settings from the app's "tompushmsg.properties" asset. Missing keys get the
        // defaults "00", "1" and "1"; if the asset cannot be opened, the IOException is caught and
        // all three fields stay "".
        Properties p = new Properties();
        try {
            InputStream inStrm = getAssets().open("tompushmsg.properties");
            p.load(inStrm);
            properties_partnerid = p.getProperty("tompushmsgpartnerid", "00");
            properties_gid = p.getProperty("tompushmsggid", "1");
            properties_idfrom = p.getProperty("tompushmsgidfrom", "1");
            ApplicationInfo appInfo = null;
            try {
                appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if(appInfo != null && appInfo.metaData != null){
            	// String.valueOf on a missing "channel" entry gives the text "null", not a null
            	// reference. properties_qid is set only when the asset opened.
            	properties_qid = String.valueOf(appInfo.metaData.get("channel"));
            }
            if (inStrm != null)
                inStrm.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private static void getResField(Context ctx){
    	try{
        	// getIdentifier returns 0 when the host package has no drawable with this name.
        	TOMMSGPUSH_NOTIFY_ICON_RESOURCE = ctx.getResources().getIdentifier("tompushmsg_notify_icon", "drawable", ctx.getPackageName());
    	}catch(Exception e){
    	}	
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			alarmMgr.cancel(cycleIntent);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if(showIntents != null){
				for(PendingIntent intent:showIntents){
					if(intent != null){
						alarmMgr.cancel(intent);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			unregisterReceiver(networkReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			unregisterReceiver(alarmReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			unregisterReceiver(exitReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		TomPushMsgLog.d("onDestroy hashCode = " + this.hashCode());
		
		// Restarts unless a stop broadcast asked for never-restart; this is why stopSelf from
		// networkReceiver acts as a restart.
		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		boolean isNeverRestart = sp.getBoolean(STOP_NEVER_RESTART, false);
		if(!isNeverRestart){
			Intent mService = new Intent(this, TomPushMsgService.class);
	        // Passes the uid along because the "2" branch of onStart reads it from this extra.
	        if("2".equals(properties_idfrom)){
	        	mService.putExtra("tompushmsguid", uid);
	        }
			startService(mService);
			TomPushMsgLog.d("onDestroy restart");
		}
	}
	
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone into epoch milliseconds,
     * returning 0 when parsing fails.
     */
    public static long StringToLong(String str)
    {
            long retVal = 0;
            try{
                    DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date d = df.parse(str);
                    retVal = d.getTime();
            } catch (ParseException e) {

                    e.printStackTrace();
            }
            return retVal;
    }
}
