/*
 * Drives PushService directly. It writes a first-open date relative to today and a first and last
 * name into the shared preferences, calls sendNotificationMessage, and reads the text of
 * notification 1. That shows which string resources each count of days selects, including across
 * month and year ends. A second test checks that repeated start commands leave a single message
 * queued on the main looper.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.pelroria.android_suitorexperiment.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets a freshly created service.
     */
    private final ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
    private final PushService service = controller.get();

    /** Sends the reminder with the first open that many years, months and days before today's Calendar fields. */
    private String reminderAfter(int years, int months, int days) {
        Calendar today = Calendar.getInstance();
        // Each field is subtracted on its own with no carry, so the stored month or day can fall
        // outside its usual range. The boundary cases below rely on this.
        service.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
                .putInt("firstOpenTime_year", today.get(Calendar.YEAR) - years)
                .putInt("firstOpenTime_mon", today.get(Calendar.MONTH) - months)
                .putInt("firstOpenTime_day", today.get(Calendar.DAY_OF_MONTH) - days)
                .putString("firstname", "Ada").putString("lastname", "Byron")
                .commit();
        // commit has already written the values, so the service reads this first-open date and
        // name.
        service.sendNotificationMessage();
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void reminderTextFollowsTheDaysSinceTheFirstOpen() {
        // Days 3 and 7 build their text around the stored first and last name joined by a space.
        String withName = service.getString(R.string.puhs2) + "Ada Byron" + service.getString(R.string.puhs3);
        assertEquals(service.getString(R.string.puhs1), reminderAfter(0, 0, 2));
        assertEquals(withName, reminderAfter(0, 0, 3));
        assertEquals(service.getString(R.string.puhs4), reminderAfter(0, 0, 6));
        assertEquals("Ada Byron" + service.getString(R.string.puhs5), reminderAfter(0, 0, 7));
        assertEquals(service.getString(R.string.puhs6), reminderAfter(0, 0, 15));
        // First open on the 28th of last month, today the 2nd: 4 days, not 26 + 30.
        assertEquals(withName, reminderAfter(0, 1, -26));
        // First open on 31 December, today 1 January: 0 days, not 720.
        assertEquals(service.getString(R.string.puhs1), reminderAfter(1, -11, -30));
        // A first open later than today keeps the puhs1 default.
        assertEquals(service.getString(R.string.puhs1), reminderAfter(0, 0, -3));
    }

    @Test
    public void repeatedStartCommandsKeepOneLoop() {
        // The second start command must not add a second pending message.
        controller.startCommand(0, 1);
        controller.startCommand(0, 2);
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        // Exactly one message is waiting on the main looper after both starts.
        assertEquals(1, queue.internalGetSize());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of looper time the message has run and queued its own successor, so there
        // is still exactly one.
        assertEquals(1, queue.internalGetSize());
    }
}
