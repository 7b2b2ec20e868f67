/*
 * Tests the push client under Robolectric against a stub server: tags, parameter sends,
 * registration through the receiver, notifications, opened events and location. The client keeps
 * its state in static fields, a database helper and stored preferences. setUp therefore waits for
 * earlier requests, clears the server log and puts fresh objects into those static fields through
 * reflection, using the get and set helpers. Robolectric only records started services, so tests
 * read them with nextStarted and build R1ConnectService by hand when its send must happen. Results
 * on the server side are awaited through Backend.await against the stub's device bodies and
 * events.
 */
package com.valdedex.emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationHelper;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.push.R1ConnectService;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushManager;
import com.valdedex.emitter.push.R1PushPreferences;
import com.valdedex.emitter.push.R1PushReceiver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.Backend;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class R1PushTest {

	/**
	 * Does nothing; it only serves as the receiver class that the opened-notification intent
	 * targets.
	 */
	public static class OpenedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		// Lets the requests of an earlier test finish before its stores are dropped.
		finishRequests();
		server.clear();
		app = RuntimeEnvironment.getApplication();
		// Fresh client state for each test: a new R1Push, no cached context, the open database
		// helper closed and dropped, no location helper, and no intent receiver.
		resetPush();
		set(R1Push.class, null, "applicationContext", null);
		R1PushDBHelper helper = (R1PushDBHelper) get(R1PushDBHelper.class, null, "dbHelper");
		if (helper != null) {
			helper.close();
		}
		set(R1PushDBHelper.class, null, "dbHelper", null);
		set(LocationHelper.class, null, "locationHelper", null);
		R1PushManager.getInstance().setIntentReceiver(null);
	}

	/** A fresh R1Push, as in a new process; the old one's threads are stopped. */
	private void resetPush() throws Exception {
		// This is the static r1Push being replaced. Its executor is stopped and its handler's
		// looper quit so its threads don't run on into the next test.
		Object old = get(R1Push.class, null, "r1Push");
		((ExecutorService) get(R1Push.class, old, "executor")).shutdownNow();
		Handler handler = (Handler) get(R1Push.class, old, "handler");
		if (handler != null) {
			handler.getLooper().quit();
		}
		// The constructor is private, so it is made accessible and invoked to create the new
		// singleton. The config is nulled too, and the DB parameter listeners are cleared so
		// nothing from the old instance gets notified.
		Constructor<R1Push> constructor = R1Push.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		set(R1Push.class, null, "r1Push", constructor.newInstance());
		set(R1PushConfig.class, null, "config", null);
		((List<?>) get(R1PushDBParameter.class, null, "listeners")).clear();
	}

	/**
	 * Submits an empty task to the request executor and blocks on its Future. The call returns
	 * only once the executor has reached that task, and a failure comes back as an
	 * ExecutionException.
	 */
	private static void finishRequests() throws Exception {
		((ExecutorService) get(RequestQueryHandler.class, RequestQueryHandler.getRequestHandler(), "executor")).submit(() -> { }).get();
	}

	/**
	 * Reads a field declared on type itself by reflection; pass null as target for a static field.
	 * Inherited fields are not found.
	 */
	private static Object get(Class<?> type, Object target, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/**
	 * Uses the same lookup as get, but writes value. Tests use it for static fields and for
	 * lastActivityStop.
	 */
	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private void setSenderId() {
		// The sender id goes into the application meta-data held by the shadow package manager.
		// metaData is null until something has been put there, so a Bundle is created first.
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		if (info.metaData == null) {
			info.metaData = new Bundle();
		}
		info.metaData.putString(R1PushConfig.SENDER_ID_META_DATA, "test-sender");
	}

	/** Waits for a started service with this action, dropping the others. */
	private Intent nextStarted(String action) {
		// A one-element array carries the match out of the lambda, which can only capture
		// effectively final locals. Each poll drains started services, and ones with another
		// action are used up, so a later nextStarted cannot see them.
		Intent[] found = new Intent[1];
		assertTrue(action, Backend.await(() -> {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if (action.equals(intent.getAction())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		}));
		return found[0];
	}

	private boolean deviceBodyContains(String text) {
		// Checks by substring the bodies the stub server received for this device's identifier.
		String identifier = R1PushConfig.getInstance(app).getIdentifier();
		return server.deviceBodies(identifier).stream().anyMatch(body -> body.contains(text));
	}

	@Test
	public void tagsAreStoredCutAndStartASend() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> R1Push.getInstance(null));
		R1Push push = R1Push.getInstance(app);
		// The tag is 200 characters long; the stored copy is expected to be cut to its first 128.
		String longTag = "x".repeat(200);
		push.addTag("a");
		push.addTag("b");
		push.removeTag("a");
		push.addTag(longTag);
		// Tag changes start a SEND_PARAMETERS service, and waiting for it means the tag calls have
		// run.
		nextStarted(R1ConnectService.SEND_PARAMETERS);

		// A new instance must read the tags back from storage: b stays, a is gone, and the long
		// tag is cut.
		resetPush();
		assertEquals(new HashSet<>(Arrays.asList("b", longTag.substring(0, 128))),
				new HashSet<>(Arrays.asList(R1Push.getInstance(app).getTags(app))));
	}

	/** With a sender id, connect registers for push and turns location on; push turned off stops the registration. */
	@Test
	public void connectRegistersUnlessPushIsOff() throws Exception {
		setSenderId();
		// Grants fine location so that connect can turn location on.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		R1Push.getInstance(app).connect(app);
		assertEquals("test-sender", nextStarted(R1PushManager.REGISTER).getStringExtra("sender"));
		assertTrue(R1PushPreferences.getInstance(app).isLocationEnabled());

		resetPush();
		// Sets the default_push_false flag in the client's preferences file, after which connect
		// must not start REGISTER.
		app.getSharedPreferences("r1_mobile_connect_prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("com.valdedex.mobileconnect.default_push_false", true).apply();
		R1Push.getInstance(app).connect(app);
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			assertNotEquals(R1PushManager.REGISTER, intent.getAction());
		}
	}

	/** The first send carries every new parameter, a later one only what changed since. */
	@Test
	public void sendParametersPutsOnlyChangedParameters() throws Exception {
		setSenderId();
		R1Push push = R1Push.getInstance(app);
		// With a registration id set, the send goes to the server rather than registering first.
		R1PushConfig.getInstance(app).setGCMRegistrationId("reg-1");
		String identifier = R1PushConfig.getInstance(app).getIdentifier();
		push.sendParameters(app);
		// Done when the server has one body and no parameter row still has changed=1, meaning the
		// send marked everything as sent.
		assertTrue(Backend.await(() -> server.deviceBodies(identifier).size() == 1
				&& DatabaseUtils.queryNumEntries(R1PushDBHelper.getDBHelper(app).getReadableDatabase(),
						"parameters", "changed=?", new String[] {"1"}) == 0));
		assertTrue(deviceBodyContains("\"ptype\":\"gcm\""));
		assertTrue(deviceBodyContains("\"push_id\":\"reg-1\""));
		assertTrue(deviceBodyContains("\"sdk_ver\":\"" + R1Push.SDK_VERSION + "\""));

		// Nothing changed since the first send, so this one adds no body. After the tag only the
		// tags are new, which makes body 2 exactly {"tags":["t"]}.
		push.sendParameters(app);
		push.addTag("t");
		push.sendParameters(app);
		assertTrue(Backend.await(() -> server.deviceBodies(identifier).size() == 2));
		assertEquals("{\"tags\":[\"t\"]}", server.deviceBodies(identifier).get(1));
	}

	/** An answer that is not 2xx marks nothing sent, so the next send carries it again. */
	@Test
	public void failedSendIsRepeated() throws Exception {
		setSenderId();
		R1Push push = R1Push.getInstance(app);
		R1PushConfig.getInstance(app).setGCMRegistrationId("reg-4");
		// Points requests at a path the stub does not serve, so the send gets a non-2xx answer.
		// finishRequests waits for that answer before finally restores the URL for the rest of the
		// test and for later tests.
		System.setProperty("push.api.url", server.baseUrl() + "missing/");
		try {
			push.sendParameters(app);
			finishRequests();
		} finally {
			System.setProperty("push.api.url", server.baseUrl());
		}
		// The retry against the working URL must still carry reg-4.
		push.sendParameters(app);
		assertTrue(Backend.await(() -> deviceBodyContains("\"push_id\":\"reg-4\"")));
	}

	/** Without a registration id a send registers first; the receiver keeps the id and shows messages. */
	@Test
	public void registrationAndMessagesGoThroughTheReceiver() throws Exception {
		setSenderId();
		// Installs a package named com.google.android.gms and grants
		// com.google.android.c2dm.permission.SEND. The REGISTER intent checked below targets that
		// package.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		R1Push push = R1Push.getInstance(app);
		push.setIntentReceiver(OpenedReceiver.class);

		push.sendParameters(app);
		Intent register = nextStarted(R1PushManager.REGISTER);
		assertEquals("com.google.android.gms", register.getPackage());
		assertEquals("test-sender", register.getStringExtra("sender"));

		// Delivers a registration reply scoped to this package and its category. The receiver
		// keeps reg-2 and starts SEND_PARAMETERS.
		app.sendBroadcast(new Intent(R1PushReceiver.REGISTRATION).setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("registration_id", "reg-2"));
		// Robolectric only records the started service, so it is built and its start command run
		// here to make the send happen.
		Robolectric.buildService(R1ConnectService.class, nextStarted(R1ConnectService.SEND_PARAMETERS)).create().startCommand(0, 1);
		assertTrue(Backend.await(() -> deviceBodyContains("\"push_id\":\"reg-2\"")));

		// An incoming message with an alert, which the receiver turns into one notification.
		app.sendBroadcast(new Intent(R1PushReceiver.RECEIVE).setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("alert", "Sale today"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Backend.await(() -> shadowOf(manager).getAllNotifications().size() == 1));
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The notification's PendingIntent wraps the intent sent to the receiver class set above,
		// with the opened action and the alert copied over.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OpenedReceiver.class.getName(), opened.getComponent().getClassName());
		assertEquals(R1Push.OPENED_NOTIFICATION, opened.getAction());
		assertEquals("Sale today", opened.getStringExtra("alert"));
	}

	/** A fresh start, a start from a notification (its event once), a quick restart, a start after 30 s away. */
	@Test
	public void startsEmitOpenedEvents() throws Exception {
		// There are four starts. The first sends Application Opened, the one after
		// notificationOpenedEvent sends it with a push param, the quick restart sends nothing, and
		// the one after the backdated stop sends it again.
		R1Push push = R1Push.getInstance(app);
		push.onStart();
		push.onStop();
		push.notificationOpenedEvent(new Intent().putExtra("alert", "Sale today"));
		push.onStart();
		push.onStop();
		push.onStart();
		push.onStop();
		set(R1Push.class, push, "lastActivityStop", System.currentTimeMillis() - R1Push.UNACTIVE_TIMEOUT - 1000);
		push.onStart();

		// Waits for at least three events, then compares the exact list, so a fourth event would
		// also fail the test.
		assertTrue(Backend.await(() -> server.events().size() >= 3));
		String opened = "{\"event\":\"Application Opened\"}";
		assertEquals(Arrays.asList(opened,
				"{\"event\":\"Application Opened\",\"params\":{\"push\":\"583a8388c60bba1c3a177bc57beb9d4a\"}}",
				opened), server.events());
	}

	/** The first startUpdateLocations reads the location, which the next send carries. */
	@Test
	public void startUpdateLocationsSendsTheLocation() throws Exception {
		setSenderId();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A fresh GPS fix at 48.5, 2.25, timestamped now, set as the last known location.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.5);
		location.setLongitude(2.25);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		R1Push push = R1Push.getInstance(app);
		// A registration id lets the later send go to the server.
		R1PushConfig.getInstance(app).setGCMRegistrationId("reg-3");

		push.startUpdateLocations(app);
		// Each poll moves the Robolectric clock forward a second so delayed work can come due.
		// Polling continues until the stored location parameter reads "48.5,2.25".
		assertTrue(Backend.await(() -> {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			R1PushDBParameter stored = R1PushDBParameter.getMobileConnectDBParameter(R1PushDBHelper.getDBHelper(app),
					"parameter_name=?", new String[] {"location"}, -1);
			return stored != null && "48.5,2.25".equals(stored.getParameterValue());
		}));
		// Runs the SEND_PARAMETERS service started in the meantime. Its body carries the location
		// as a [lat,lon] array.
		Robolectric.buildService(R1ConnectService.class, nextStarted(R1ConnectService.SEND_PARAMETERS)).create().startCommand(0, 1);
		assertTrue(Backend.await(() -> deviceBodyContains("\"loc\":[48.5,2.25]")));
	}
}
