/*
 * Checks where the stream title comes from by serving the station from a local JDK HTTP server. A
 * .vclt request gets vclt with vcltStatus; any other path gets one metadata interval of silence,
 * followed by a StreamTitle block when icyTitle is set. Tests set the volatile fields before each
 * fetch, and the server thread reads them on every request. hold lets a test keep the station
 * silent while it watches the app before any title arrives, and stopStation opens it so no handler
 * stays blocked.
 */
package com.tordero;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The stream title, with the JDK's HTTP server standing in for the station at radio_url: it serves
 * /radio.vclt and /radio as icecast2 does.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {

    /**
     * Audio bytes before the metadata block, sent both as the icy-metaint value and as the length
     * of the silent prefix.
     */
    private static final int METAINT = 16000;

    private HttpServer station;
    /** The station answers no request before this opens. */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private volatile int vcltStatus = 404;
    private volatile String vclt = "";
    /** The ICY StreamTitle; null for a stream without icy-metaint. */
    private volatile String icyTitle;

    @Before
    public void startStation() throws IOException {
        // Listens on loopback only; a backlog of 0 selects the system default.
        station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        station.createContext("/", this::serve);
        station.start();
    }

    @After
    public void stopStation() {
        // Opening the latch first releases handlers waiting in serve, so none stays blocked after
        // stop.
        hold.countDown();
        station.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            hold.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (exchange.getRequestURI().getPath().endsWith(".vclt")) {
            byte[] body = vclt.getBytes(UTF_8);
            // A length of -1 tells the JDK server there is no body, so an empty vclt gives a bare
            // status.
            exchange.sendResponseHeaders(vcltStatus, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } else if (icyTitle == null) {
            // Without an icy-metaint header only silence is sent, so the reader finds no ICY
            // title.
            exchange.sendResponseHeaders(200, METAINT);
            exchange.getResponseBody().write(new byte[METAINT]);
        } else {
            byte[] meta = ("StreamTitle='" + icyTitle + "';").getBytes(UTF_8);
            // The metadata length is counted in 16-byte blocks, rounded up; for example, the
            // 36-byte StreamTitle for "Icy Artist - Icy Song" needs (36 + 15) / 16 = 3 blocks,
            // which leaves 12 bytes of padding.
            int blocks = (meta.length + 15) / 16;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(new byte[METAINT]);
            // The single length byte counts blocks, not bytes.
            stream.write(blocks);
            // copyOf pads with zero bytes up to the full block size.
            stream.write(Arrays.copyOf(meta, blocks * 16));
            icyMetaint(exchange.getResponseHeaders());
            exchange.sendResponseHeaders(200, stream.size());
            exchange.getResponseBody().write(stream.toByteArray());
        }
        exchange.close();
    }

    /** icecast2 names the header in lower case; the JDK server would capitalise it. */
    @SuppressWarnings("unchecked")
    private static void icyMetaint(Headers headers) throws IOException {
        try {
            // Writes straight into the Headers map, which skips the key normalisation that put and
            // set would apply.
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(headers)).put("icy-metaint", List.of(String.valueOf(METAINT)));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    @Test
    public void showsAndSharesTheStationTitle() throws Exception {
        vcltStatus = 200;
        vclt = "TITLE=Some Artist - Some Song (live)\n";
        // Holds the station, so the first share happens before any title has been fetched.
        hold = new CountDownLatch(1);
        ActionsTest.addShareTarget();
        // launch rather than open, because settle would wait forever on the held fetch.
        MainActivity activity = Start.launch();
        assertEquals(activity.getString(R.string.share_listen_notitle),
                ActionsTest.share(activity).getStringExtra(Intent.EXTRA_TEXT));

        // Releasing the latch lets the held fetch answer, and settle waits until its title is
        // shown.
        hold.countDown();
        Start.settle();

        assertEquals("Some Artist - Some Song (live)",
                ((TextView) activity.findViewById(R.id.StatusDisplayTextView)).getText().toString());
        // The shared title drops the trailing parenthetical that the status line keeps.
        assertEquals(activity.getString(R.string.share_listen_title, "Some Artist - Some Song"),
                ActionsTest.share(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void vcltTitleThenIcyTitleThenPlayingText() {
        // The fallback title is the playing text, read through the open MainActivity.
        MainActivity activity = Start.open();
        String url = activity.getString(R.string.radio_url);
        icyTitle = "Icy Artist - Icy Song";
        vcltStatus = 200;
        vclt = "ARTIST=Someone\nTITLE=Vclt Song\n";
        // A vclt with a TITLE line wins over the ICY title.
        assertEquals("Vclt Song", new ParsingHeaderData(url).getTitle());

        vclt = "ARTIST=Someone\n";
        // Without a TITLE line the vclt is passed over and the ICY StreamTitle is used.
        assertEquals("Icy Artist - Icy Song", new ParsingHeaderData(url).getTitle());

        // This metadata fills its two blocks, with no padding after the closing quote.
        icyTitle = "Icy Artist - Song";
        vcltStatus = 404;
        vclt = "";
        // A 404 for the vclt also falls back to the ICY title.
        assertEquals("Icy Artist - Song", new ParsingHeaderData(url).getTitle());

        icyTitle = null;
        // With neither a vclt title nor an ICY title, getTitle returns the playing text.
        assertEquals(activity.getString(R.string.STATUS_PLAYING), new ParsingHeaderData(url).getTitle());
    }
}
