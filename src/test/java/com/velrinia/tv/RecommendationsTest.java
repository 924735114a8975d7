/*
 * Runs the recommendations service's work once against the stub servers and checks what it posts
 * to the notification manager: five notifications, the one with id 1 titled with the first
 * featured film, and its content PendingIntent immutable and opening MoviesActivity for film id 1.
 * The service is only created through Robolectric, and its handler is then called by hand on a
 * separate thread.
 */
package com.velrinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The home screen's recommendations open the films' details. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {

    @Test
    public void theFeaturedFilmsArePostedAsRecommendationsThatOpenDetails() throws Exception {
        TestSupport.startStubs();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), UpdateRecommendationsService.class);
        // create() alone does not deliver the intent, so onHandleIntent is called by hand below.
        UpdateRecommendationsService service = Robolectric.buildIntentService(UpdateRecommendationsService.class, start).create().get();
        // an IntentService works off the main thread
        Thread worker = new Thread(() -> service.onHandleIntent(start));
        worker.start();
        // Waits at most 20 s; if the worker is still running, the count check below fails rather
        // than the test hanging.
        worker.join(20000);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(5, posted.size());
        // Looks up the notification posted with id 1, the one whose intent is expected to carry
        // film id 1.
        Notification first = shadowOf(manager).getNotification(1);
        assertEquals("The Harbour Light", shadowOf(first).getContentTitle().toString());
        assertTrue(first.contentIntent.isImmutable());
        // The first intent wrapped in the PendingIntent, the one that would be sent on a tap.
        Intent details = shadowOf(first.contentIntent).getSavedIntents()[0];
        assertEquals(MoviesActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1L, details.getLongExtra("id", 0));
    }
}
