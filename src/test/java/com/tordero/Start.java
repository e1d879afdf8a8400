/*
 * Plays the phone's part for every test in the package and also runs as a demo. launch registers
 * the stream with Robolectric's MediaPlayer shadow, builds the real RadioService, makes
 * bindService hand out its binder and sets up MainActivity; open adds settle, which waits out the
 * title fetches. service and controller hold the last launch's objects as shared static state, so
 * tests must launch before using them, and each launch replaces them. The start test clicks the
 * views named in the taps property and prints status, buttons, notification and started intents
 * after each step.
 */
package com.tordero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's start, not a test: Robolectric is the phone and its MediaPlayer shadow the audio
 * device. It does the phone's part, opens MainActivity, taps each view named in -Dtaps in turn and
 * prints what the screen shows after opening and after each tap:
 * mvn -q test -Dtest=Start -Dtaps=PauseButton,PlayButton,StopButton
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The id under which notificationText looks up the notification.
     */
    static final int NOTIFICATION_ID = 12345;
    /** The stream is live: it ends only when an hour of the shadow's clock has gone by. */
    static final int STREAM_MS = 3600000;
    /**
     * The views that print reports, in this order.
     */
    private static final String[] BUTTONS = {"PlayButton", "PauseButton", "StopButton", "PortalButton", "ContactButton"};

    /** The real service that the last open() bound. */
    static RadioService service;
    /** Drives the last opened MainActivity through its life cycle. */
    static ActivityController<MainActivity> controller;

    /**
     * The phone's part: registers radio_url with the audio device, creates the real RadioService
     * and hands its binder to bindService, opens MainActivity and waits for the title fetches.
     */
    static MainActivity open() {
        MainActivity activity = launch();
        settle();
        return activity;
    }

    /** Like open(), but returns as soon as the service's broadcasts are shown, before any title. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the shadow player media info for radio_url; a zero preparation delay means it
        // prepares at once.
        ShadowMediaPlayer.addMediaInfo(stream(), new ShadowMediaPlayer.MediaInfo(STREAM_MS, 0));
        service = Robolectric.setupService(RadioService.class);
        // Maps RadioService's component to the real service's binder, so MainActivity's
        // bindService connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Draining the main looper delivers the bind callback and the service's first broadcasts
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** radio_url as the audio device knows it. */
    static DataSource stream() {
        Application app = RuntimeEnvironment.getApplication();
        // Built the same way each time, so registrations and lookups in the shadow match on equal
        // sources.
        return DataSource.toDataSource(app, Uri.parse(app.getString(R.string.radio_url)));
    }

    /** Runs the main looper until no title fetch is running or waiting to answer. */
    static void settle() {
        // The title fetches run on AsyncTask's shared pool; its active and queued counts show
        // whether one is pending.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // Two quiet rounds in a row are needed, because a fetch can finish and post its answer
        // between checks and one idle sample could end too early.
        while (quiet < 2) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives the background fetch threads time to run and post their results
                // to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            // Any busy sample resets the count; for example, the samples idle, busy, idle, idle
            // return after the fourth round.
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /** The text of notification 12345, or null when there is none. */
    static String notificationText() {
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(NOTIFICATION_ID);
        // String.valueOf turns a missing EXTRA_TEXT into the text "null"; only a missing
        // notification returns null.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void start() {
        MainActivity activity = open();
        print(activity, "open");
        // An absent or blank property yields one empty entry, which is skipped; the split also
        // trims spaces around commas.
        for (String tap : System.getProperty("taps", "").trim().split("\\s*,\\s*")) {
            if (tap.isEmpty()) continue;
            // getIdentifier resolves the view name at run time; an unknown name gives 0,
            // findViewById then returns null and the click throws.
            activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName())).performClick();
            settle();
            print(activity, "tap " + tap);
        }
    }

    private static void print(MainActivity activity, String step) {
        StringBuilder screen = new StringBuilder("== " + step + "\n");
        screen.append("status: ").append(((TextView) activity.findViewById(R.id.StatusDisplayTextView)).getText()).append('\n');
        for (String name : BUTTONS) {
            View button = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            screen.append(name).append(": ").append(button.isEnabled() ? "enabled" : "disabled")
                    .append(", ").append(button.getVisibility() == View.VISIBLE ? "visible" : "hidden").append('\n');
        }
        String notification = notificationText();
        screen.append("notification: ").append(notification == null ? "none" : notification).append('\n');
        Intent started;
        // Pops every intent started since the last print, so each step lists only its own.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            screen.append("started: ").append(describe(started)).append('\n');
        }
        System.out.print(screen);
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("{action=" + intent.getAction());
        if (intent.getDataString() != null) text.append(", data=").append(intent.getDataString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(", ").append(key).append('=')
                        .append(value instanceof Intent ? describe((Intent) value) : value);
            }
        }
        return text.append('}').toString();
    }
}
