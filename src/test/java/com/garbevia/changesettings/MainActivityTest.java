/*
 * Robolectric tests that launch MainActivity, wait for the text it puts on screen, and check both
 * that text and the device state it changed: WiFi and the configured networks, the default time
 * zone, stream volumes and the screen-lock intent. Each test may first alter a shadowed service,
 * then calls run(), which drives the shared controller through its lifecycle and polls the main
 * looper until text appears. The showings list records which thread put that text, so a test can
 * check it was written once, on the main thread. The default time zone is saved per instance and
 * restored after each test.
 */
package com.garbevia.changesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters: tests compare it index by index with the configured networks, so index 5 is
     * the last network added.
     */
    private static final String[] SSIDS =
            {"HomeNet5.0", "HomeNet", "TabletNet_2.4", "TabletNet_5", "ExampleNet_2.4", "ExampleNet_5"};

    private final Application application = RuntimeEnvironment.getApplication();

    private final WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);

    private final TimeZone timeZone = TimeZone.getDefault();

    /**
     * Built once per test instance; the launcher test replaces it before run() is called.
     */
    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    /** The thread of each change that put text on screen. */
    private final List<Thread> showings = new ArrayList<>();

    /**
     * The time-zone tests change the JVM-wide default, which would otherwise leak into later
     * tests.
     */
    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /** Starts the activity and waits until its run has put its text on screen. */
    private String run() throws InterruptedException {
        // The listener is attached after create but before start and resume, so text set from
        // those callbacks onward is recorded.
        TextView textView = controller.create().get().findViewById(R.id.text_view);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only changes that insert characters are recorded; clearing the view (count 0) is
                // not counted as a showing.
                if (count > 0) {
                    showings.add(Thread.currentThread());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        controller.start().postCreate(null).resume().visible();
        // Up to 1000 rounds of 10 ms, about ten seconds, ending as soon as the view holds any
        // text; the sleep gives other threads time and idle() runs whatever they posted to the
        // main looper.
        for (int i = 0; i < 1000 && textView.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return textView.getText().toString();
    }

    private static void removeSystemService(Context baseContext, String name) {
        ((ShadowContextImpl) Shadow.extract(baseContext)).removeSystemService(name);
    }

    @Test
    public void launcherStartsTheRunAndShowsEveryLineOnce() throws Exception {
        // Resolving the class through the launcher intent checks that the app's launcher entry is
        // MainActivity or a subclass; asSubclass throws ClassCastException otherwise.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch);
        String text = run();
        System.out.println(text);

        assertTrue(text, text.startsWith("\nSetting wifi ON: SUCCESS\nAdding HomeNet5.0 network: SUCCESS"));
        assertTrue(text, text.endsWith("\nAlarm Volume OFF : SUCCESS\nSet Screen Lock OFF manually, opening screen"));
        // A single entry equal to the main thread means the text was inserted exactly once and not
        // from a background thread.
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), showings);
    }

    @Test
    public void failedRunShowsGatheredLinesThenTheError() throws Exception {
        // Makes startActivity throw ActivityNotFoundException for intents no activity resolves, so
        // the screen-lock step fails after its line is gathered.
        shadowOf(application).checkActivities(true);
        String text = run();

        assertTrue(text, text.startsWith("\nSetting wifi ON: SUCCESS"));
        assertTrue(text, text.contains("\nSet Screen Lock OFF manually, opening screen"
                + "\nSomething went wrong: android.content.ActivityNotFoundException"));
    }

    @Test
    public void wifiIsSwitchedOnAndEveryNetworkAddedThenTheLastOneLeftEnabled() throws Exception {
        // Starting with WiFi off shows the run itself switched it on.
        wifiManager.setWifiEnabled(false);
        String text = run();

        assertTrue(wifiManager.isWifiEnabled());
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        assertEquals(SSIDS.length, configured.size());
        for (int i = 0; i < SSIDS.length; i++) {
            assertEquals("\"" + SSIDS[i] + "\"", configured.get(i).SSID);
            assertTrue(text, text.contains("\nAdding " + SSIDS[i] + " network: SUCCESS"));
            assertTrue(text, text.contains("\nConnecting to " + SSIDS[i] + " network: SUCCESS"));
        }
        // The sixth network's key is expected in quoted form, as with the SSIDs.
        assertEquals("\"WIFI_PASSWORD_3\"", configured.get(5).preSharedKey);
        // The enabled network must be the last one added, so each earlier enable was superseded.
        assertEquals(configured.get(5).networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
    }

    @Test
    public void rejectedNetworksReportFailedAndAreNotEnabled() throws Exception {
        // Every addNetwork call now fails, so no network gets an id and none should be connected.
        shadowOf(wifiManager).setAddNetworkFailure();
        String text = run();

        for (String ssid : SSIDS) {
            assertTrue(text, text.contains("\nAdding " + ssid + " network: FAILED"));
        }
        assertFalse(text, text.contains("Connecting to"));
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
    }

    @Test
    public void withoutWifiServiceTheLaterStepsStillRun() throws Exception {
        // Removed from the application's base context, so the WiFi step cannot get its manager and
        // must report failure without stopping the run.
        removeSystemService(application.getBaseContext(), Context.WIFI_SERVICE);
        String text = run();

        assertTrue(text, text.startsWith("\nSetup WiFi: FAILED (WifiManager not available)\nSetup TimeZone: SUCCESS"));
    }

    @Test
    public void timeZoneIsSetToUsCentral() throws Exception {
        // Starting from a different zone proves the run changed it rather than finding it already
        // set.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        String text = run();

        assertEquals("US/Central", TimeZone.getDefault().getID());
        assertTrue(text, text.contains("\nSetup TimeZone: SUCCESS"));
    }

    @Test
    public void refusedTimeZoneIsReportedAndTheLaterStepsStillRun() throws Exception {
        // Removed from the activity's own base context; the run is expected to report the
        // time-zone step as failed and still finish the later steps.
        removeSystemService(controller.get().getBaseContext(), Context.ALARM_SERVICE);
        String text = run();

        assertTrue(text, text.contains("\nSetup TimeZone: FAILED (Exception: java.lang.NullPointerException"));
        assertTrue(text, text.endsWith("\nAlarm Volume OFF : SUCCESS\nSet Screen Lock OFF manually, opening screen"));
    }

    @Test
    public void notificationsAreMutedAndMediaAndAlarmVolumesSetToZero() throws Exception {
        AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // Nonzero starting volumes show that the run lowered them to 0.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        String text = run();

        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(text, text.contains("\nNotification Volume OFF : SUCCESS\nMedia Volume OFF : SUCCESS"
                + "\nAlarm Volume OFF : SUCCESS"));
    }

    @Test
    public void screenLockSettingsAreOpened() throws Exception {
        run();

        // The screen-lock step starts the activity for a result, with request code 3.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, started.intent.getAction());
        assertEquals(3, started.requestCode);
    }
}
