/*
 * Checks playback end to end: the Play, Pause and Stop buttons, the bound RadioService, its
 * broadcasts, the status text, the notification and ConnectionDetector. Every test opens the
 * activity through Start.open, which binds the real service to Robolectric's MediaPlayer shadow
 * and drains the looper and the AsyncTask pool. tap settles again after each click, so status and
 * broadcasts are final before anything is asserted. broadcasts returns the actions sent since its
 * last call and clears the record, so a bare call discards earlier traffic. Some tests call
 * service callbacks directly to raise events the shadow player does not raise on its own.
 */
package com.tordero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Playback through MainActivity and the bound RadioService, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test; the helpers below read it, so they must not run before Start.open.
     */
    private MainActivity activity;

    private String status() {
        return ((TextView) activity.findViewById(R.id.StatusDisplayTextView)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Settling after the click lets the service's broadcasts and any title fetch land before
        // the caller asserts.
        Start.settle();
    }

    /** Asserts which of Play, Pause and Stop are enabled, and that exactly one of Play and Pause shows. */
    private void assertButtons(boolean play, boolean pause, boolean stop) {
        assertEquals(play, activity.findViewById(R.id.PlayButton).isEnabled());
        assertEquals(pause, activity.findViewById(R.id.PauseButton).isEnabled());
        assertEquals(stop, activity.findViewById(R.id.StopButton).isEnabled());
        // Play is hidden exactly when Pause is enabled, so pause also sets the expected
        // visibility; for example, assertButtons(false, true, true) expects Play INVISIBLE and
        // Pause VISIBLE.
        assertEquals(pause ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.PlayButton).getVisibility());
        assertEquals(pause ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.PauseButton).getVisibility());
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Reading and clearing happen together, so each call sees only what was sent since the
        // previous call.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction());
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    @Test
    public void openingPlays() {
        activity = Start.open();

        // Without a station the title is the playing text.
        assertEquals(activity.getString(R.string.STATUS_PLAYING), status());
        assertButtons(false, true, true);
        assertEquals(activity.getString(R.string.STATUS_PLAYING), Start.notificationText());
    }

    @Test
    public void pauseKeepsTheTitleAndPlayResumes() {
        activity = Start.open();

        tap(R.id.PauseButton);
        assertEquals(activity.getString(R.string.STATUS_PLAYING), status());
        assertButtons(true, false, true);
        assertEquals(activity.getString(R.string.STATUS_PAUSED), Start.notificationText());

        // Drops the broadcasts from opening and pausing so the next check sees only what Play
        // sends.
        broadcasts();
        tap(R.id.PlayButton);
        // A resume from pause broadcasts MODE_PLAYING alone, with no start or prepare step.
        assertEquals(List.of("MODE_PLAYING"), broadcasts());
        assertButtons(false, true, true);
        assertEquals(activity.getString(R.string.STATUS_PLAYING), Start.notificationText());
    }

    @Test
    public void stopShowsStoppedOrNoNetwork() {
        activity = Start.open();

        tap(R.id.StopButton);
        assertEquals(activity.getString(R.string.STATUS_STOPPED), status());
        assertButtons(true, false, false);
        // Stopping removes the notification entirely instead of changing its text.
        assertNull(Start.notificationText());

        tap(R.id.PlayButton);
        // With no active network, the same Stop shows the error text instead of the stopped text.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(R.id.StopButton);
        assertEquals(activity.getString(R.string.STATUS_ERROR), status());
    }

    @Test
    public void streamEndsOrFails() {
        activity = Start.open();

        // STREAM_MS is the duration Start.launch gave the shadow player, so advancing the clock by
        // it makes the stream complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Start.STREAM_MS));
        Start.settle();
        assertEquals(activity.getString(R.string.STATUS_STOPPED), status());
        assertButtons(true, false, false);

        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.StatusDisplayTextView)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        // Makes the shadow player throw when this data source is set, so the next Play fails to
        // load.
        ShadowMediaPlayer.addException(Start.stream(), new IOException("unreachable"));
        broadcasts();
        tap(R.id.PlayButton);

        // The order is the failure sequence: start, then error, then stopped.
        assertEquals(List.of("MODE_STARTED", "MODE_ERROR", "MODE_STOPPED"), broadcasts());
        assertTrue(shown.contains(activity.getString(R.string.STATUS_ERROR)));
        assertEquals(activity.getString(R.string.STATUS_STOPPED), status());
        assertButtons(true, false, false);
        assertNull(Start.notificationText());
    }

    @Test
    public void startCommandPreparesOrReportsPlaying() {
        activity = Start.open();
        tap(R.id.StopButton);
        broadcasts();

        // Called directly with a null intent on a stopped service; the service must prepare the
        // player and play, broadcasting all three modes.
        Start.service.onStartCommand(null, 0, 1);
        Start.settle();
        assertEquals(List.of("MODE_STARTED", "MODE_PREPARED", "MODE_PLAYING"), broadcasts());
        assertButtons(false, true, true);

        // A second start while playing skips the prepare step; only the first and last broadcasts
        // are pinned, since what comes between is not checked.
        Start.service.onStartCommand(null, 0, 2);
        List<String> again = broadcasts();
        assertEquals("MODE_STARTED", again.get(0));
        assertFalse(again.contains("MODE_PREPARED"));
        assertEquals("MODE_PLAYING", again.get(again.size() - 1));
    }

    @Test
    public void reopeningWhileTheStreamLoadsKeepsLoading() {
        activity = Start.open();
        tap(R.id.StopButton);
        // Gives the stream a 1000 ms preparation delay, so the service is still loading when the
        // second activity binds.
        ShadowMediaPlayer.addMediaInfo(Start.stream(), new ShadowMediaPlayer.MediaInfo(Start.STREAM_MS, 1000));
        tap(R.id.PlayButton);
        broadcasts();

        // As from the notification: a new MainActivity binds and asks to play.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Advancing past the delay lets the pending prepare finish; a single start, prepare and
        // play shows the new binding did not restart loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("MODE_STARTED", "MODE_PREPARED", "MODE_PLAYING"), broadcasts());
    }

    @Test
    public void stopEndsTheTitlePollAndClosingFreesTheService() throws Exception {
        // Snapshot of the live threads, so newPoll can pick out the Timer thread that the title
        // poll starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        activity = Start.open();
        Thread poll = newPoll(before);
        tap(R.id.StopButton);
        // The timeout bounds the wait; isAlive then shows whether Stop cancelled the Timer.
        poll.join(1000);
        assertFalse(poll.isAlive());

        before = Thread.getAllStackTraces().keySet();
        tap(R.id.PlayButton);
        poll = newPoll(before);
        // Pausing, stopping and destroying the activity must cancel the poll and unbind from the
        // service.
        Start.controller.pause().stop().destroy();
        poll.join(1000);
        assertFalse(poll.isAlive());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // Android destroys a service that nothing binds any more.
        Field player = RadioService.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        // Called by hand to stand in for the system's step; the player must then be released and
        // reach END.
        Start.service.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) player.get(Start.service)).getState());
    }

    /** The Timer thread that polls the title, started since before was taken. */
    private static Thread newPoll(Set<Thread> before) {
        Thread poll = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-n; a second new match or none fails the
            // test, so exactly one poll must have started.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                assertNull(poll);
                poll = thread;
            }
        }
        assertNotNull(poll);
        return poll;
    }

    @Test
    public void bufferingShowsOnScreen() {
        activity = Start.open();

        // Called directly with a null player, because the shadow player raises no buffering info
        // by itself.
        Start.service.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        Start.settle();
        assertEquals(activity.getString(R.string.STATUS_BUFFERING), status());

        Start.service.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        Start.settle();
        assertEquals(activity.getString(R.string.STATUS_PLAYING), status());
    }

    @Test
    public void internetMeansWifiOrCellular() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        int[] transports = {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET};
        // Parallel to transports: Wi-Fi and cellular count as internet and Ethernet does not.
        boolean[] internet = {true, true, false};
        for (int i = 0; i < transports.length; i++) {
            // A fresh capabilities object each round, so exactly one transport type is set when
            // hasInternet reads it.
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(transports[i]);
            shadowOf(manager).setNetworkCapabilities(network, capabilities);
            assertEquals(internet[i], ConnectionDetector.hasInternet(app));
        }

        // The network is lost between the two calls.
        shadowOf(manager).setNetworkCapabilities(network, null);
        assertFalse(ConnectionDetector.hasInternet(app));

        shadowOf(manager).setActiveNetworkInfo(null);
        // With no active network at all, hasInternet also reports false.
        assertFalse(ConnectionDetector.hasInternet(app));
    }
}
