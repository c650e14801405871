/*
 * Drives TomPushMsgService end to end under Robolectric. Each test writes message lines to a temp
 * file, starts a local PushServer on a free port and sends the SDK's HTTP through it by setting
 * the JVM proxy properties. It then starts the service and waits for its first poll. Assertions
 * read the server's printed log, Robolectric's shadow notification, alarm and package managers,
 * and the SDK's preferences. msgValues and uid are static on the service, so state can carry
 * between tests unless cleared. The start helper makes sure the poll has finished before anything
 * is checked.
 */
package com.norvavel.pushmsg.pull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.norvavel.pushmsg.pull.entity.PushMsgInfo;
import com.norvavel.pushmsg.pull.entity.PushMsgValue;
import com.norvavel.pushmsg.pull.utils.DIdUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

import pushserver.PushServer;

/** The SDK's jobs, with its service and receivers as Robolectric starts them, against the stand-in push server. */
@RunWith(RobolectricTestRunner.class)
public class TomPushMsgServiceTest {
	/**
	 * Poll interval handed to the server, which returns it as reqtime; the cycle alarm is expected
	 * exactly this many ms after the current elapsed time.
	 */
	private static final long REQ_TIME = 5000;
	/**
	 * Times in the server file's format and the default time zone, fixed at class load: one hour
	 * back, one hour on, one day on.
	 */
	private static final String HOUR_AGO = time(-3600000), IN_AN_HOUR = time(3600000), TOMORROW = time(86400000);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Autoflushed by the PrintStream, so tests can search its text for poll and tap lines while
	 * the server runs.
	 */
	private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	private PushServer server;
	private Path messages;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Without this, messages pending from an earlier test would be shown or scheduled at
		// start.
		TomPushMsgService.msgValues.clear();
		messages = tmp.newFile("messages.txt").toPath();
		// Port 0 lets the OS pick a free port, which port() reads back.
		server = new PushServer(0, messages, REQ_TIME, new PrintStream(serverLog, true));
		// The SDK's URLs keep their host; the proxy setting sends its plain-HTTP requests to this
		// server, which dispatches them by path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// start, boot, stop, network change

	@Test
	public void startTakesPropertiesChannelAndDeviceId() throws Exception {
		// A start with no uid extra leaves uid as the DIdUtil device id.
		TomPushMsgService service = start(new Intent(), null).get();
		assertEquals("00", service.properties_partnerid);
		assertEquals("1", service.properties_gid);
		assertEquals("default", service.properties_qid);
		assertEquals(DIdUtil.getInstance(app).getDId(), TomPushMsgService.uid);
		assertFalse(TomPushMsgService.uid.isEmpty());
	}

	@Test
	public void startFromAppKeepsItsUid() throws Exception {
		// With idfrom "2" the tompushmsguid extra becomes the uid, and a second start without the
		// extra keeps it instead of falling back to the device id.
		start(new Intent().putExtra("tompushmsguid", "player42"), "2");
		assertEquals("player42", TomPushMsgService.uid);
		start(new Intent(), "2");
		assertEquals("player42", TomPushMsgService.uid);
	}

	@Test
	public void bootStartsServiceOnceItRanAndNotAfterStopForGood() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		app.sendBroadcast(boot);
		idle();
		// Before the service has ever started, boot starts nothing.
		assertNull(shadowOf(app).getNextStartedService());

		start(new Intent(), null);
		app.sendBroadcast(boot);
		idle();
		assertStartedAgain();

		// A never-restart stop makes the next boot start nothing.
		app.sendBroadcast(stop(true));
		app.sendBroadcast(boot);
		idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void stopBroadcastEndsServiceWhichRestartsUnlessNeverRestart() throws Exception {
		ServiceController<TomPushMsgService> controller = start(new Intent(), null);
		app.sendBroadcast(stop(false));
		idle();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		// Robolectric only records stopSelf, so the test destroys the service itself to run
		// onDestroy, after which a new start of the service must be recorded.
		controller.destroy();
		assertStartedAgain();

		controller = start(new Intent(), null);
		app.sendBroadcast(stop(true));
		idle();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void networkChangeEndsServiceWhichStartsAgain() throws Exception {
		ServiceController<TomPushMsgService> controller = start(new Intent(), null);
		// With no active network, the connectivity broadcast makes the service stop itself, and
		// destroying it leads to a new start.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		assertStartedAgain();
	}

	// poll, scheduled show, cycle, tap, answers

	@Test
	public void pollShowsDueMessagesKeepsVersionsAndSchedulesNextPoll() throws Exception {
		// Message 5 (type 2) and message 7 (type 3) are due. Message 6 ended an hour ago.
		// Expected: 5 and 7 are shown and 6 is not.
		writeMessages("2\t5\tTom & Jerry\tA new level\t" + HOUR_AGO + "\t" + TOMORROW + "\t0_",
				"2\t6\tOver\tEnded\t" + HOUR_AGO + "\t" + HOUR_AGO + "\t0_",
				"3\t7\tGift\tFor you\t" + HOUR_AGO + "\t" + TOMORROW + "\t0_");
		start(new Intent(), null);

		// The first poll sends only the "1,appversion" part of msgvsn, since no type version is
		// kept yet.
		assertTrue(serverLog.toString().contains("poll uid=" + TomPushMsgService.uid
				+ " partnerid=00 qid=default gid=1 msgvsn=1,2012102312_1.2.8\n"));
		assertEquals(Arrays.asList("Tom & Jerry/A new level", "Gift/For you"),
				Arrays.asList(shown(5), shown(7)));
		assertEquals(2, notifications().getAllNotifications().size());
		// The notice version becomes 6, the highest type 2 id the server returned, even though 6
		// was not shown, so the next poll skips it.
		assertEquals("6", prefs().getString("msgnoticeinfovsn", ""));
		assertEquals("7", prefs().getString("msgprivateinfovsn", ""));
		List<ScheduledAlarm> cycle = alarms("action_cycle_msg");
		assertEquals(1, cycle.size());
		// Robolectric's clock is not advanced here, so the trigger equals now plus REQ_TIME
		// exactly.
		assertEquals(SystemClock.elapsedRealtime() + REQ_TIME, cycle.get(0).getTriggerAtMs());
	}

	@Test
	public void cycleAlarmPollsAgainWithKeptVersions() throws Exception {
		writeMessages("2\t5\tNews\tRead it\t" + HOUR_AGO + "\t" + TOMORROW + "\t0_");
		TomPushMsgService service = start(new Intent(), null).get();
		// Firing the cycle alarm polls again, this time with "2,5", so the server has nothing new:
		// pushMsgTypesList stays null and there is still one notification.
		alarms("action_cycle_msg").get(0).operation.send();
		idle();
		// Waits for the poll started by the alarm to finish before asserting.
		service.msgCycleTaskAlarm.get(10, TimeUnit.SECONDS);

		assertTrue(serverLog.toString().contains("msgvsn=1,2012102312_1.2.8|2,5\n"));
		assertNull(service.pushMsgInfo.pushMsgTypesList);
		assertEquals(1, notifications().getAllNotifications().size());
	}

	@Test
	public void laterMessagesGetOneAlarmEachAndShowWhenItArrives() throws Exception {
		// Both messages are due in an hour, so nothing shows at start, and each gets its own
		// action_show_msg alarm.
		writeMessages("2\t8\tSoon\tFirst\t" + IN_AN_HOUR + "\t" + TOMORROW + "\t0_",
				"2\t9\tLater\tSecond\t" + IN_AN_HOUR + "\t" + TOMORROW + "\t0_");
		start(new Intent(), null);
		assertEquals(0, notifications().getAllNotifications().size());

		List<ScheduledAlarm> show = alarms("action_show_msg");
		assertEquals(2, show.size());
		for (ScheduledAlarm alarm : show)
			alarm.operation.send();
		idle();
		assertEquals(Arrays.asList("Soon/First", "Later/Second"), Arrays.asList(shown(8), shown(9)));
		// The show receiver is registered with the SDK's permission, so only senders holding it
		// reach the receiver.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
			if (receiver.intentFilter.hasAction("action_show_msg"))
				assertEquals("com.norvavel.pushmsg.pull.permission.PUSHMSG", receiver.broadcastPermission);
	}

	@Test
	public void startShowsEveryPendingDueMessageAndSchedulesTheLaterOnes() throws Exception {
		// Ids 1 to 3 were due an hour ago and ids 4 and 5 are due in an hour. So start must show
		// three and set two show alarms.
		for (int id = 1; id <= 5; id++)
			TomPushMsgService.msgValues.add(pending(id, id <= 3 ? HOUR_AGO : IN_AN_HOUR));
		start(new Intent(), null);

		assertEquals(3, notifications().getAllNotifications().size());
		assertEquals(2, alarms("action_show_msg").size());
	}

	@Test
	public void tapOpensTheMessageTargetAndIsReported() throws Exception {
		// Makes com.example.game resolvable as a launcher activity, so the 4_ page id below can be
		// turned into its Main activity.
		ResolveInfo game = new ResolveInfo();
		game.activityInfo = new ActivityInfo();
		game.activityInfo.packageName = "com.example.game";
		game.activityInfo.name = "com.example.game.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), game);
		// Page ids carry a class with a ?query (1_), a URL (2_) or a package (4_). The same prefix
		// comes back as msgtype in each tap report.
		writeMessages("2\t11\tPage\tOpen\t" + HOUR_AGO + "\t" + TOMORROW + "\t1_android.app.Activity?from=push",
				"2\t12\tUrl\tView\t" + HOUR_AGO + "\t" + TOMORROW + "\t2_http://www.example.com/news",
				"2\t13\tApp\tPlay\t" + HOUR_AGO + "\t" + TOMORROW + "\t4_com.example.game");
		start(new Intent(), null);

		// The text after ? arrives as tompushmsgpageparam, and the message id as
		// tompushmsgpagemsgid.
		Intent page = tap(11);
		assertEquals("android.app.Activity", page.getComponent().getClassName());
		assertEquals("from=push", page.getStringExtra("tompushmsgpageparam"));
		assertEquals(11, page.getIntExtra("tompushmsgpagemsgid", 0));
		Intent url = tap(12);
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals(Uri.parse("http://www.example.com/news"), url.getData());
		assertEquals("com.example.game.Main", tap(13).getComponent().getClassName());

		for (int id = 11; id <= 13; id++) {
			String report = "tap uid=" + TomPushMsgService.uid + " qid=default gid=1 partnerid=00 msgid=" + id
					+ " msgtype=" + (id == 11 ? 1 : id == 12 ? 2 : 4) + "\n";
			// tap() does not wait for the report to reach the server, so each line is polled for
			// up to 10 s, every 20 ms.
			long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
			while (!serverLog.toString().contains(report) && System.nanoTime() < until)
				Thread.sleep(20);
			assertTrue(report, serverLog.toString().contains(report));
		}
	}

	@Test
	public void answerWithErrorOrWithoutMsgpushHoldsNoMessagesAndIndentedAnswerIsRead() throws Exception {
		PushMsgInfo failed = new PushMsgInfo(app, "u", "1,1", "00", "q", "1");
		// st 1 marks a failed answer.
		failed.read(new ByteArrayInputStream("<xml><st>1</st></xml>".getBytes(StandardCharsets.UTF_8)), app);
		assertFalse(failed.isSucceed);

		PushMsgInfo empty = new PushMsgInfo(app, "u", "1,1", "00", "q", "1");
		// st 0 without msgpush succeeds but gives no list and adds nothing to the pending
		// messages.
		empty.read(new ByteArrayInputStream("<xml><st>0</st></xml>".getBytes(StandardCharsets.UTF_8)), app);
		assertTrue(empty.isSucceed);
		assertNull(empty.pushMsgTypesList);
		assertTrue(TomPushMsgService.msgValues.isEmpty());

		PushMsgInfo indented = new PushMsgInfo(app, "u", "1,1", "00", "q", "1");
		// Whitespace, a comment and newlines between tags must not stop the reader from getting
		// reqtime and the message.
		indented.read(new ByteArrayInputStream(("<xml>\n  <st>0</st>\n  <!-- one notice -->\n  <msgpush>\n"
				+ "    <ac>1</ac><reqtime>5000</reqtime>\n    <msgtype>\n      <ac>1</ac><tname>notice</tname><type>2</type>"
				+ "<msgvsn>4</msgvsn>\n      <msg>\n        <id>4</id><msgtitle>Hi</msgtitle><msginfo>There</msginfo>\n"
				+ "      </msg>\n    </msgtype>\n  </msgpush>\n</xml>\n").getBytes(StandardCharsets.UTF_8)), app);
		assertTrue(indented.isSucceed);
		assertEquals("5000", indented.reqTime);
		assertEquals("Hi", indented.pushMsgTypesList.get(0).pushMsgValueList.get(0).pushMsgTitle);
	}

	/** Creates and starts the service as Android does, then lets its first poll finish. */
	private ServiceController<TomPushMsgService> start(Intent intent, String idFrom) throws Exception {
		ServiceController<TomPushMsgService> controller =
				Robolectric.buildService(TomPushMsgService.class, intent).create();
		// Set after create() and before startCommand, so the start sees this idfrom.
		if (idFrom != null)
			controller.get().properties_idfrom = idFrom;
		controller.startCommand(0, 0);
		// Waits up to 10 s for the first poll, then runs the main-looper tasks queued meanwhile.
		controller.get().msgCycleTaskAlarm.get(10, TimeUnit.SECONDS);
		idle();
		return controller;
	}

	private Intent stop(boolean forGood) {
		Intent stop = new Intent(TomPushMsgService.ACTION_STOP_SERVICE);
		// Without the extra, the stop is the restarting kind.
		return forGood ? stop.putExtra(TomPushMsgService.PARAM_STOP_MODE, TomPushMsgService.STOP_MODE_NEVER_RESTART) : stop;
	}

	private void assertStartedAgain() {
		// Takes the oldest recorded service start not yet read, so each check consumes one.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TomPushMsgService.class.getName(), started.getComponent().getClassName());
	}

	private Intent tap(int id) throws Exception {
		// The notification id is the message id; sending its content intent and idling yields the
		// activity the tap started.
		notifications().getNotification(id).contentIntent.send();
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private String shown(int id) {
		Notification n = notifications().getNotification(id);
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "/" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private List<ScheduledAlarm> alarms(String action) {
		List<ScheduledAlarm> found = new ArrayList<>();
		// Keeps only alarms whose PendingIntent wraps an intent with the given action.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				found.add(alarm);
		return found;
	}

	private android.content.SharedPreferences prefs() {
		// The preferences where the service keeps the per-type message versions.
		return app.getSharedPreferences("tommsgpushinfo", 0);
	}

	private void writeMessages(String... lines) throws Exception {
		// Each argument is one tab-separated line of the server's message file.
		Files.write(messages, Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	/**
	 * A due-time-controlled notice (type 2) whose version and id both equal id, ending tomorrow.
	 */
	private static PushMsgValue pending(int id, String showTime) {
		PushMsgValue value = new PushMsgValue();
		value.msgType = 2;
		value.pushMsgVsn = String.valueOf(id);
		value.pushMsgID = id;
		value.pushMsgTitle = "Pending " + id;
		value.pushMsgContent = "Text " + id;
		value.pushMsgShowViewTime = showTime;
		value.pushMsgeTime = TOMORROW;
		return value;
	}

	private static String time(long fromNow) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + fromNow));
	}

	private static void idle() {
		// Runs the main looper's tasks due now, which delivers queued broadcasts and service work.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
