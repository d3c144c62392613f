package com.example.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final ComponentName service = new ComponentName("com.example.hello", VanamManamService.class.getName());

    @Test
    public void launchStartsTheServiceAndRegistersThePlugin() {
        App app = new App();
        assertEquals(service, app.started.getComponent());
        assertNotNull(app.plugin);
    }

    @Test
    public void bootCompletedStartsTheService() {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service, shadowOf(application).getNextStartedService().getComponent());
    }

    @Test
    public void serviceStartShowsItsForegroundNotification() {
        App app = new App();
        Notification notification = shadowOf(app.service).getLastForegroundNotification();
        assertEquals("vanam_service", notification.getChannelId());
        assertEquals(app.service.getString(R.string.activity_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // a tap opens the app
        PendingIntent tap = notification.contentIntent;
        assertTrue(tap.isImmutable());
        assertEquals(new ComponentName("com.example.hello", MainActivity.class.getName()),
                shadowOf(tap).getSavedIntent().getComponent());
    }
}
