/*
 * Tests the handleSysCmdPush action. A command whose _proper_mpage is badge sets the icon badge
 * and, given a title and content, posts a notification whose tap goes to
 * MyNotificationClickReceiver; other commands answer handled false. The test also swaps the
 * resolved home activity through shadow resolve infos to show that the launcher package decides
 * how the badge is delivered: by a content provider call, by a message-update broadcast, or by the
 * default BADGE_COUNT_UPDATE broadcast.
 */
package com.alrovan.ihos.fdjkyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.alrovan.pushvendor.MyNotificationClickReceiver;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class SysCmdPushTest {

	private static boolean handled(CordovaApp app, String command) throws Exception {
		// Wraps the command in a one-element array for the plugin's arguments. The answer's
		// message is a JSON object with a handled flag.
		return new JSONObject(app.exec("ProperpushPlugin", "handleSysCmdPush", "[" + command + "]").getMessage())
				.getBoolean("handled");
	}

	private static Intent lastBroadcast(String action) {
		// Robolectric records every broadcast the app sends. Scanning from the end finds the
		// newest one with the given action, or null if none was sent.
		List<Intent> intents = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = intents.size() - 1; i >= 0; i--) {
			if (action.equals(intents.get(i).getAction())) {
				return intents.get(i);
			}
		}
		return null;
	}

	@Test
	public void badgeCommandSetsTheBadgeAndPostsTheNotification() throws Exception {
		CordovaApp app = CordovaApp.start();
		// The notification badge type, with a title and content, also posts a notification besides
		// setting the badge.
		assertTrue(handled(app, "{\"_proper_mpage\":\"badge\",\"_proper_badge\":5,\"_proper_badge_type\":\"notification\","
				+ "\"_proper_title\":\"Title\",\"_proper_content\":\"Text\"}"));

		// No home resolve info is set in this test, and the broadcast that arrives is
		// BADGE_COUNT_UPDATE, with count 5 and MainActivity as the class.
		Intent badge = lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE");
		assertEquals(5, badge.getIntExtra("badge_count", 0));
		assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

		NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Title", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		// The tap is a broadcast PendingIntent. Its saved intent carries the whole command as the
		// customContent JSON, so the receiver gets _proper_badge 5 back.
		ShadowPendingIntent tap = shadowOf(posted.get(0).contentIntent);
		assertTrue(tap.isBroadcast());
		assertEquals(MyNotificationClickReceiver.class.getName(), tap.getSavedIntent().getComponent().getClassName());
		assertEquals(5, new JSONObject(tap.getSavedIntent().getStringExtra("customContent")).getInt("_proper_badge"));
	}

	@Test
	public void otherCommandsAreNotHandled() throws Exception {
		CordovaApp app = CordovaApp.start();
		assertFalse(handled(app, "{\"_proper_mpage\":\"news\",\"_proper_badge\":5}"));
		// A command without _proper_mpage is also unhandled, and neither command may send a badge
		// broadcast.
		assertFalse(handled(app, "{\"_proper_badge\":5}"));
		assertEquals(null, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE"));
	}

	@Test
	public void theHomeLauncherChoosesTheBadger() throws Exception {
		CordovaApp app = CordovaApp.start();
		// Registers the fake provider under the authority HuaweiHomeBadger calls, so the call
		// records its method and extras instead of failing.
		Robolectric.setupContentProvider(HuaweiLauncherSettings.class, "com.huawei.android.launcher.settings");

		setHomeLauncher("com.huawei.android.launcher");
		assertTrue(handled(app, "{\"_proper_mpage\":\"badge\",\"_proper_badge\":7}"));
		assertEquals("change_badge", HuaweiLauncherSettings.method);
		assertEquals(7, HuaweiLauncherSettings.extras.getInt("badgenumber"));
		assertEquals(MainActivity.class.getName(), HuaweiLauncherSettings.extras.getString("class"));
		// The provider path sends no BADGE_COUNT_UPDATE broadcast; this null shows the default
		// broadcast was not used.
		assertEquals(null, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE"));

		setHomeLauncher("com.miui.home");
		assertTrue(handled(app, "{\"_proper_mpage\":\"badge\",\"_proper_badge\":8}"));
		// The count arrives as the text "8", and the component as package slash class.
		Intent miui = lastBroadcast("android.intent.action.APPLICATION_MESSAGE_UPDATE");
		assertEquals("8", miui.getStringExtra("android.intent.extra.update_application_message_text"));
		assertEquals(app.activity.getPackageName() + "/" + MainActivity.class.getName(),
				miui.getStringExtra("android.intent.extra.update_application_component_name"));

		// A launcher package that no badger lists falls back to the default broadcast, which
		// carries count 9.
		setHomeLauncher("org.example.launcher");
		assertTrue(handled(app, "{\"_proper_mpage\":\"badge\",\"_proper_badge\":9}"));
		assertEquals(9, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", 0));
	}

	private static void setHomeLauncher(String packageName) {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		Context context = RuntimeEnvironment.getApplication();
		// Keeps exactly one home activity: the current one is removed before the new one is added,
		// so resolveActivity returns the new package.
		ResolveInfo current = context.getPackageManager().resolveActivity(home, 0);
		if (current != null) {
			shadowOf(context.getPackageManager()).removeResolveInfosForIntent(home, current.activityInfo.packageName);
		}
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		// BadgeUtil reads only packageName; the name just has to be present.
		info.activityInfo.name = packageName + ".Launcher";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(home, info);
	}

	/** The Huawei launcher's badge provider, as the home screen would answer it. */
	public static class HuaweiLauncherSettings extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself, so the test reads the
		 * last call through the class. The values stay set until the next call.
		 */
		static String method;
		static Bundle extras;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			HuaweiLauncherSettings.method = method;
			HuaweiLauncherSettings.extras = extras;
			// HuaweiHomeBadger does not read the reply, so null is enough.
			return null;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded. The remaining methods answer with null
			// or 0.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
