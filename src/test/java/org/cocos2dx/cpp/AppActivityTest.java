/*
 * Launches the app through its launcher intent under Robolectric and checks that the first-open
 * day is stored only once and that PushService is started. The other tests shift the default time
 * zone so that the local clock reads a chosen time of day. They then drive the started service on
 * the paused main looper to check when the evening reminder is posted, what it holds, and that a
 * day gets at most one. restoreZone puts the saved zone back after each test, because
 * TimeZone.setDefault changes the whole process.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.pelroria.android_suitorexperiment.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Both values are in milliseconds. A day is 86,400,000, which fits in an int.
     */
    private static final int DAY = 24 * 3600 * 1000;
    private static final int EIGHT_PM = 20 * 3600 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Launches the app as the launcher does and returns the intent that it started its service with. */
    private Intent launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activity = Class.forName(launcher.getComponent().getClassName());
        // asSubclass makes the test fail if the launcher activity is not an AppActivity. setup
        // drives it through create, so onCreate runs.
        Robolectric.buildActivity(activity.asSubclass(AppActivity.class), launcher).setup();
        // This returns the service intent queued by this launch, so a second launch in the same
        // test gets its own intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the manifest declares the service", app.getPackageManager().resolveService(started, 0));
        return started;
    }

    private static void setLocalTime(int millisOfDay) {
        // The offset is the target time of day minus the current UTC time of day, folded into one
        // day. With UTC at 22:00 and a target of 20:00, floorMod gives 22 h. That is over half a
        // day, so the next line turns it into −2 h, keeping offsets within ±12 h.
        int offset = Math.floorMod(millisOfDay - System.currentTimeMillis() % DAY, DAY);
        // A SimpleTimeZone built this way has no daylight saving, so the offset holds for the
        // whole test.
        TimeZone.setDefault(new SimpleTimeZone(offset > DAY / 2 ? offset - DAY : offset, "test"));
    }

    private static int localMillisOfDay() {
        Calendar c = Calendar.getInstance();
        // Milliseconds since local midnight in the current default zone, so it follows
        // setLocalTime.
        return ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000
                + c.get(Calendar.MILLISECOND);
    }

    @Test
    public void launchRecordsTheFirstOpenDayOnceAndStartsPushService() throws Exception {
        Calendar today = Calendar.getInstance();
        assertEquals(PushService.class.getName(), launch().getComponent().getClassName());

        SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        assertEquals(today.get(Calendar.YEAR), prefs.getInt("firstOpenTime_year", 0));
        assertEquals(today.get(Calendar.MONTH), prefs.getInt("firstOpenTime_mon", -1));
        assertEquals(today.get(Calendar.DAY_OF_MONTH), prefs.getInt("firstOpenTime_day", 0));

        // Month 4 is May, since Calendar months start at 0. commit writes at once, so the next
        // launch sees this date, and it must keep the date because the year key now exists.
        prefs.edit().putInt("firstOpenTime_year", 2020).putInt("firstOpenTime_mon", 4).putInt("firstOpenTime_day", 9).commit();
        assertEquals(PushService.class.getName(), launch().getComponent().getClassName());
        assertEquals(2020, prefs.getInt("firstOpenTime_year", 0));
        assertEquals(4, prefs.getInt("firstOpenTime_mon", 0));
        assertEquals(9, prefs.getInt("firstOpenTime_day", 0));
    }

    @Test
    public void startedServiceRemindsAtEightInTheEvening() throws Exception {
        // The local clock is set to 19:59:58.5 on the day of the first open, and set back there once
        // the app and its service are up, however long they took: the reminder must wait for the
        // real 20:00:00.
        setLocalTime(EIGHT_PM - 1500);
        Robolectric.buildService(PushService.class, launch()).create().startCommand(0, 1);
        // The clock is set again because launching and creating the service took real time. This
        // leaves 1.5 s before 20:00:00.
        setLocalTime(EIGHT_PM - 1500);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Runs queued work one looper second at a time until a notification appears or local time
        // passes 20:00:01.
        while (notifications.size() == 0 && localMillisOfDay() < EIGHT_PM + 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Only passes that end before 20:00 may insist on an empty notification list.
            if (localMillisOfDay() < EIGHT_PM) {
                assertEquals("no reminder before 20:00:00", 0, notifications.size());
            }
            Thread.sleep(50);
        }

        Notification reminder = notifications.getNotification(1);
        assertNotNull("a reminder at 20:00:00", reminder);
        assertEquals(app.getString(R.string.puhs1), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, reminder.getSmallIcon().getResId());
        assertNotNull(reminder.getLargeIcon());
        assertTrue((reminder.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // A tap on the reminder must open AppActivity.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertTrue(shadowOf(reminder.contentIntent).isActivityIntent());
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void serviceThatMissedEightPmRemindsAtItsNextTickOnceADay() throws Exception {
        // 20:30 falls after the 20:00 slot of the first-open day, so the reminder is already due.
        setLocalTime(EIGHT_PM + 30 * 60 * 1000);
        Robolectric.buildService(PushService.class, launch()).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("a reminder at 20:30", 1, shadowOf(nm).size());

        nm.cancelAll();
        // A fresh service instance built without the launch intent must still see that today's
        // reminder was sent.
        Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("no second reminder that day, even from a restarted service", 0, shadowOf(nm).size());
    }
}
