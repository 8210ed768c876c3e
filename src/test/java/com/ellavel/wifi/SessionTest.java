/*
 * Covers what signing in and out leave behind: the session in preferences, the notification job
 * scheduled under JOB_ID, the notification permission request, and the notifications the job posts
 * and that reading clears. runJob starts UserNotificationJobService directly with JobParameters
 * built by reflection.
 */
package com.ellavel.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SessionTest extends AppHarness {
    /**
     * Must equal the id under which the app schedules its notification job, or every pending-job
     * check looks at the wrong job.
     */
    private static final int JOB_ID = 1146047553;

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void signInStoresTheSessionSchedulesAndAsksToNotify() {
        MainActivity activity = signedIn();
        assertEquals(PHONE, prefs().getString("phone", ""));
        assertFalse(prefs().getString("access_token", "").isEmpty());
        assertNotNull(jobs().getPendingJob(JOB_ID));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void refusedPasswordAndInvalidPhoneStoreNothing() {
        // The wrong password is answered asynchronously, so the test waits for that message. The
        // short phone and the empty password are refused on the click itself. None of the three
        // leaves a token or a scheduled job.
        MainActivity refused = signIn("84 123 4567", "wrong");
        waitUntil(() -> shows(refused, R.string.login_invalid));
        MainActivity invalid = signIn("84 123", "secret123");
        assertTrue(shows(invalid, R.string.phone_invalid));
        MainActivity empty = signIn("84 123 4567", "");
        assertTrue(shows(empty, R.string.password_required));
        assertEquals("", prefs().getString("access_token", ""));
        assertNull(jobs().getPendingJob(JOB_ID));
    }

    @Test public void jobPostsUnreadOnceAndTheNotificationOpensTheList() throws Exception {
        signedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        runJob();
        waitUntil(() -> posted().size() == 2);
        // A second run must post nothing new. The sleep plus an empty waitUntil let background
        // work and the main looper settle before the count is checked again.
        runJob();
        Thread.sleep(300);
        waitUntil(() -> true);
        assertEquals(2, posted().size());

        // Replays the first notification's saved intent into a fresh MainActivity, which must open
        // the list showing 2 unread. Tapping one entry cancels its notification, leaving 1 posted,
        // and back returns to the signed-in screen.
        Intent opened = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        MainActivity list = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        waitUntil(() -> screen(list).contains("Welcome"));
        assertTrue(screen(list).contains(list.getString(R.string.notifications_unread_count, 2)));
        assertTrue(screen(list).contains("A 7-day plan is now available."));
        click(list, "Welcome\nThanks for joining the Wi-Fi network.");
        assertEquals(1, posted().size());
        click(list, list.getString(R.string.back));
        assertTrue(shows(list, R.string.logout));
    }

    @Test public void signOutCancelsTheJobAndPostedNotifications() throws Exception {
        MainActivity activity = signedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        runJob();
        waitUntil(() -> posted().size() == 2);
        click(activity, activity.getString(R.string.logout));
        assertNull(jobs().getPendingJob(JOB_ID));
        assertEquals(0, posted().size());
        assertEquals("", prefs().getString("access_token", ""));
        assertTrue(shows(activity, R.string.login_button));
    }

    /**
     * Builds JobParameters by reflection from the first declared constructor with at least five
     * parameters. The first int gets JOB_ID, later ints 0, booleans false, longs 0 and any other
     * type null. If no such constructor exists, the method does nothing.
     */
    private void runJob() throws Exception {
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length < 5) continue;
            Object[] args = new Object[types.length];
            boolean idSet = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == int.class) { args[i] = idSet ? 0 : JOB_ID; idSet = true; }
                else if (types[i] == boolean.class) args[i] = false;
                else if (types[i] == long.class) args[i] = 0L;
            }
            constructor.setAccessible(true);
            JobParameters parameters = (JobParameters) constructor.newInstance(args);
            // Under JobService's contract, true from onStartJob means the job's work is still
            // running.
            assertTrue(Robolectric.buildService(UserNotificationJobService.class).create().get()
                    .onStartJob(parameters));
            return;
        }
    }
}
