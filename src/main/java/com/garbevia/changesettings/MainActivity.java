/*
 * Applies a fixed set of device settings once at launch: it turns Wi-Fi on, registers and enables
 * a hard-coded list of networks, sets the time zone, lowers the notification, media and alarm
 * volumes, then opens the screen-lock settings screen. onCreate builds the network list and
 * subscribes to runSettings, which does the work on the AsyncTask thread pool. Each step appends
 * its outcome to the shared message builder. The finished report is emitted as one string and
 * appended to the TextView on the main thread. onDestroy ends the subscription.
 */
package com.garbevia.changesettings;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getName();

    /**
     * Request code sent with the screen-lock settings intent started at the end of runSettings.
     */
    private static final int CODE_SCREEN_LOCK_SETTINGS = 3;

    /**
     * Must be filled before runSettings is subscribed; each entry receives the id that addNetwork
     * returned for it.
     */
    private List<NetworkInfo> networks;

    /**
     * Written by the background work and read by the error handler on the main thread, so after a
     * failure the report shows every step that finished before it.
     */
    private StringBuilder message;

    private TextView textView;

    /**
     * Kept so onDestroy can unsubscribe.
     */
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        textView = findViewById(R.id.text_view);

        message = new StringBuilder();

        networks = new ArrayList<>();

        networks.add(new NetworkInfo("HomeNet5.0", "WIFI_PASSWORD_1"));

        networks.add(new NetworkInfo("HomeNet", "WIFI_PASSWORD_1"));

        networks.add(new NetworkInfo("TabletNet_2.4", "WIFI_PASSWORD_2"));

        networks.add(new NetworkInfo("TabletNet_5", "WIFI_PASSWORD_2"));

        networks.add(new NetworkInfo("ExampleNet_2.4", "WIFI_PASSWORD_3"));

        networks.add(new NetworkInfo("ExampleNet_5", "WIFI_PASSWORD_3"));

        // The blocking sleeps and system calls run on the AsyncTask pool so the UI thread is not
        // stalled, while observeOn brings the result back to the main thread, where the TextView
        // may be touched.
        subscription = runSettings()
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String message) {
                        textView.append(message);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The partial report is appended first, so the steps that completed stay
                        // visible above the error.
                        textView.append(message);
                        textView.append("\nSomething went wrong: " + throwable.toString());
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing keeps any later result from being appended to the view of a destroyed
        // activity.
        subscription.unsubscribe();
        super.onDestroy();
    }

    private Observable<String> runSettings() {
        Log.i(TAG, "Creating observable");
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {

                SystemClock.sleep(1000);

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    boolean isWifiSet = wifiManager.setWifiEnabled(true);
                    message.append("\nSetting wifi ON: ").append(isWifiSet ? "SUCCESS" : "FAILED");

                    // This pause gives Wi-Fi time to come on before networks are added; without it
                    // addNetwork may run while Wi-Fi is still off.
                    SystemClock.sleep(2500);

                    for(NetworkInfo networkInfo : networks) {
                        WifiConfiguration wifiConfig = new WifiConfiguration();
                        // WifiConfiguration expects SSID and preSharedKey wrapped in double quotes
                        // to read them as ASCII text rather than hex.
                        wifiConfig.SSID = "\"" + networkInfo.getSSID() + "\"";
                        wifiConfig.preSharedKey = "\"" + networkInfo.getPassword() + "\"";
                        try {
                            // addNetwork returns -1 on failure, so a stored id above -1 marks
                            // success, and the enabling loop below relies on that.
                            networkInfo.setNetworkId(wifiManager.addNetwork(wifiConfig));

                            message.append("\nAdding ").append(networkInfo.getSSID()).append(" network: ").append(networkInfo.getNetworkId() > -1 ? "SUCCESS" : "FAILED");

                        } catch (Exception e) {

                            message
                                    .append("\nSetup WiFi: FAILED ").append("(Exception:").append(e.toString()).append(")");

                        }
                    }

                    SystemClock.sleep(1000);

                    // Disconnecting first lets the reconnect call after the loop join one of the
                    // newly enabled networks instead of staying on the current one.
                    wifiManager.disconnect();

                    for(NetworkInfo networkInfo : networks) {
                        // Only entries whose id came back above -1 are enabled. Passing
                        // true disables every other configured network, so the last successful
                        // entry in the list is the one left enabled.
                        if (networkInfo.getNetworkId() > -1) {
                            boolean isNetworkEnabled = wifiManager.enableNetwork(networkInfo.getNetworkId(), true);

                            message.append("\nConnecting to ").append(networkInfo.getSSID()).append(" network: ").append(isNetworkEnabled ? "SUCCESS" : "FAILED");
                        }
                    }

                    wifiManager.reconnect();

                } else {
                    message.append("\nSetup WiFi: FAILED ").append("(WifiManager not available)");
                }

                try {
                    ((AlarmManager) getSystemService(ALARM_SERVICE)).setTimeZone("US/Central");
                    message.append("\nSetup TimeZone: SUCCESS");
                } catch (Exception e) {
                    message
                        .append("\nSetup TimeZone: FAILED ").append("(Exception: ").append(e.toString()).append(")");
                }

                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    //Disable notifications
                    audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, AudioManager.FLAG_PLAY_SOUND);
                    message.append("\nNotification Volume OFF : SUCCESS");

                    //Disable media
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    message.append("\nMedia Volume OFF : SUCCESS");

                    //Disable alarms
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
                    message.append("\nAlarm Volume OFF : SUCCESS");
                } else {
                    message.append("\nNotification Volume OFF : FAILED");
                    message.append("\nMedia Volume OFF : FAILED");
                    message.append("\nAlarm Volume OFF : FAILED");
                    message.append("\nSystem Volume OFF : FAILED");
                    message.append("\nRing Volume OFF : FAILED");
                }

                //Screen lock must be turned off by the user; open its settings
                message.append("\nSet Screen Lock OFF manually, opening screen");
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivityForResult(intent, CODE_SCREEN_LOCK_SETTINGS);

                // The whole report is emitted only once, after every step, so nothing shows in the
                // view until all steps have run.
                subscriber.onNext(message.toString());
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR));
    }

}
