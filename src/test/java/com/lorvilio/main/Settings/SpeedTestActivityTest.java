/*
 * Robolectric tests for SpeedTestActivity that make real HTTP calls to local port 80.
 * Servers.start serves the public-address lookup and a long download, and one test builds its own
 * server that answers with an empty object. Replies are handled on the main looper, so waitFor
 * sleeps and idles that looper until a condition holds or time runs out. A test that starts a
 * server keeps it in the server field, so stopServer frees the port after the test, whether it
 * passed or failed.
 */
package com.lorvilio.main.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.lorvilio.main.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 closes at once without waiting on open exchanges, so the next test can
            // bind port 80 again.
            server.stop(0);
        }
    }

    /** Runs the main looper, where the replies arrive, until done or the time is up. */
    private static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met during the last idle still counts.
        return done.getAsBoolean();
    }

    private static String text(SpeedTestActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePublicIpThatIpApiReports() throws Exception {
        server = Servers.start();
        SpeedTestActivity activity = Robolectric.setupActivity(SpeedTestActivity.class);
        // The address the lookup reports is the caller's own, which over loopback is 127.0.0.1.
        assertTrue(waitFor(() -> text(activity, R.id.ipAddr).equals("127.0.0.1"), 10000));
    }

    @Test
    public void ipLineKeepsItsTextWhenIpApiFails() throws Exception {
        // No server at all.
        SpeedTestActivity unreachable = Robolectric.setupActivity(SpeedTestActivity.class);
        // A condition that never holds turns waitFor into a fixed pump of about 1.5 seconds,
        // giving the failed request time to end before the check; the result is ignored.
        waitFor(() -> false, 1500);
        assertEquals("IP unknown", text(unreachable, R.id.ipAddr));

        // A reply without "query".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        AtomicBoolean asked = new AtomicBoolean();
        server.createContext("/json", exchange -> {
            asked.set(true);
            // Length 2 matches the two bytes of the body written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        SpeedTestActivity answered = Robolectric.setupActivity(SpeedTestActivity.class);
        assertTrue(waitFor(asked::get, 5000));
        // The request has arrived, but handling the reply may still be queued, so the looper is
        // pumped a little longer before the check.
        waitFor(() -> false, 500);
        assertEquals("IP unknown", text(answered, R.id.ipAddr));
    }

    @Test
    public void speedTestMeasuresTheDownload() throws Exception {
        server = Servers.start();
        SpeedTestActivity activity = Robolectric.setupActivity(SpeedTestActivity.class);
        PointerSpeedometer gauge = activity.findViewById(R.id.pointerSpeedometer);
        // A maximum of 1 makes any real reading exceed it, so the later check can see whether the
        // activity raised it.
        gauge.setMaxSpeed(1);
        activity.findViewById(R.id.testspeed).performClick();
        assertEquals("Testing...", text(activity, R.id.testspeed));

        assertTrue(waitFor(() -> text(activity, R.id.dltext).startsWith("Download speed - ") && gauge.getSpeed() > 0, 10000));
        // Doubled from 1 for each reading above it.
        assertTrue(gauge.getMaxSpeed() >= 2 && Integer.bitCount((int) gauge.getMaxSpeed()) == 1);

        assertTrue(waitFor(() -> text(activity, R.id.testspeed).equals("Test network speed"), 20000));
        Matcher result = Pattern.compile("Download speed: ([\\d.]+) (B|KB|MB)/s").matcher(text(activity, R.id.dltext));
        assertTrue(result.matches());
        // The gauge is expected to hold whole megabytes per second: a result of 12.7 MB/s should
        // leave 12 on it, and a result in B or KB should leave 0.
        float megabytes = result.group(2).equals("MB") ? (float) Math.floor(Double.parseDouble(result.group(1))) : 0;
        assertEquals(megabytes, gauge.getSpeed(), 0);
        // In bytes: the stand-in sends at most 16 KiB a millisecond, under 16 MB/s.
        assertTrue(megabytes < 16);
    }

    @Test
    public void speedTestReportsAFailedDownload() throws Exception {
        // No server at all.
        SpeedTestActivity activity = Robolectric.setupActivity(SpeedTestActivity.class);
        activity.findViewById(R.id.testspeed).performClick();
        // The button going back to its idle label marks the end of the run, and by then the
        // failure toast must have been shown.
        assertTrue(waitFor(() -> text(activity, R.id.testspeed).equals("Test network speed"), 10000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error! "));
    }

    @Test
    public void backButtonClosesTheScreen() {
        SpeedTestActivity activity = Robolectric.setupActivity(SpeedTestActivity.class);
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
