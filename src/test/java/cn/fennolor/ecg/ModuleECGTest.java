/*
 * Drives the ECG module through ExampleHost as script calls would: open, start, send, accept,
 * stop, close and report. It then checks the view placed in the host window and the static queue
 * EcgView.ecgDatas. That queue outlives each test, so every test clears it after starting a new
 * host, and every test ends by calling close and waiting 50 ms.
 */
package cn.fennolor.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import aiservice.AiService;

import cn.fennolor.ecg.host.ExampleHost;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleECGTest {
    private final ExampleHost host = new ExampleHost();

    @Before
    public void startHost() throws Exception {
        this.host.start();
        // Cleared because ecgDatas is static and still holds whatever an earlier test queued.
        EcgView.ecgDatas.clear();
    }

    @After
    public void closeView() throws Exception {
        call("close", "{}");
        Thread.sleep(50);
    }

    private void call(String method, String param) throws Exception {
        this.host.call(method, new JSONObject(param), result -> { });
    }

    /** A send packet: two header bytes, the length (samples and 6), then 24-bit little-endian samples. */
    private static String packet(List<Integer> samples) {
        // For 900 samples the length is 2706, hex 0a92, written low byte first, so the packet
        // begins aa55920a.
        StringBuilder hex = new StringBuilder(String.format("aa55%02x%02x", (samples.size() * 3 + 6) & 255, (samples.size() * 3 + 6) >> 8));
        for (int s : samples) {
            // Each sample is written as its low three bytes, lowest first, so negatives keep their
            // two's-complement bits: 1000 gives e80300 and -1 gives ffffff.
            hex.append(String.format("%02x%02x%02x", s & 255, (s >> 8) & 255, (s >> 16) & 255));
        }
        return hex.toString();
    }

    /** 900 samples: a flat start, then a square wave of that amplitude. */
    private static String squareWave(int amplitude) {
        List<Integer> samples = new ArrayList<>();
        for (int i = 0; i < 900; i++) {
            // Indexes 0 to 599 are flat. From 600 the sign flips every 30 samples, since i/30 runs
            // from 20 to 29, giving ten runs that start positive.
            samples.add(i < 600 ? 0 : (i / 30) % 2 == 0 ? amplitude : -amplitude);
        }
        return packet(samples);
    }

    @Test
    public void openPlacesOneViewAndASecondOpenReplacesIt() throws Exception {
        call("open", "{marginTop: 40, height: 300}");
        EcgView first = this.host.ecgView();
        assertEquals(40, first.getTop());
        assertEquals(300, first.getHeight());
        assertEquals(this.host.window.getWidth(), first.getWidth());
        call("open", "{marginTop: 10, height: 200}");
        assertNotSame(first, this.host.ecgView());
        assertNull(first.getParent());
        assertEquals(2, this.host.window.getChildCount());
        assertEquals(200, this.host.ecgView().getHeight());
    }

    @Test
    public void viewDrawsTheGridAndTheTrace() throws Exception {
        call("open", "{marginTop: 40, height: 300}");
        call("start", "{}");
        call("send", "{data: '" + squareWave(8000000) + "'}");
        int queued = EcgView.ecgDatas.size();
        Thread.sleep(1000);
        // The trace keeps pace with the 83 samples a second that send gives.
        assertTrue(EcgView.ecgDatas.size() < queued - 75);
        Bitmap surface = ExampleHost.surface(this.host.ecgView());
        boolean grid = false, trace = false;
        // Passes if any pixel has the grid colour and any pixel is pure black.
        for (int x = 0; x < surface.getWidth(); x++) {
            for (int y = 0; y < surface.getHeight(); y++) {
                int pixel = surface.getPixel(x, y);
                grid |= pixel == Color.parseColor("#f5beab");
                trace |= pixel == Color.BLACK;
            }
        }
        assertTrue(grid && trace);
    }

    @Test
    public void closeRemovesTheViewAndStopsDrawing() throws Exception {
        call("open", "{marginTop: 40, height: 300}");
        call("close", "{}");
        assertNull(this.host.ecgView());
        assertFalse(EcgView.isRunning);
        // With the view closed nothing drains the queue, so both samples are still there after 100
        // ms.
        EcgView.addEcgData(1);
        EcgView.addEcgData(2);
        Thread.sleep(100);
        assertEquals(2, EcgView.ecgDatas.size());
    }

    @Test
    public void sendDecimatesClampsAndStartsFlatOnlyWhileStarted() throws Exception {
        call("send", "{data: '" + squareWave(8000000) + "'}");
        assertTrue(EcgView.ecgDatas.isEmpty());
        call("start", "{}");
        call("send", "{data: '" + squareWave(8000000) + "'}");
        List<Integer> queued = new ArrayList<>(EcgView.ecgDatas);
        // The 900 samples come out as 299, about one in three, so the 600 flat samples give the
        // first 200 zeros.
        assertEquals(299, queued.size());
        assertTrue(queued.subList(0, 200).stream().allMatch(v -> v == 0));
        // An amplitude of 8000000 lands on exactly 400 and -400, and no value goes beyond them, so
        // large samples are clamped to ±400.
        assertTrue(queued.contains(400) && queued.contains(-400));
        assertTrue(queued.stream().allMatch(v -> v >= -400 && v <= 400));
        call("stop", "{}");
        call("send", "{data: '" + squareWave(8000000) + "'}");
        assertEquals(299, EcgView.ecgDatas.size());
    }

    private static String frame(String type, String sample) {
        // The frame is 27 bytes in hex: ten digits of header, the 16-bit sample low byte first,
        // six zero digits, the 4-digit type, then zero padding.
        return "0afa000000" + sample + "000000" + type + "000000000000000000000000000000";
    }

    @Test
    public void acceptTakesOneSamplePerFrameOfType000b() throws Exception {
        call("start", "{}");
        String split = frame("000b", "e803");
        // The first frame arrives in two accept calls, split after its header, and still gives one
        // sample, so accept keeps partial data between calls.
        call("accept", "{data: '" + split.substring(0, 10) + "'}");
        call("accept", "{data: '" + split.substring(10) + "'}");
        for (String data : new String[] {frame("000b", "9001"), frame("000c", "9001"), frame("000b", "38ff")}) {
            call("accept", "{data: '" + data + "'}");
        }
        call("stop", "{}");
        call("accept", "{data: '" + frame("000b", "9001") + "'}");
        // As signed 16-bit little-endian values, e803 is 1000, 9001 is 400 and 38ff is -200, and
        // each is queued divided by 100. The 000c frame and the frame sent after stop add nothing.
        assertArrayEquals(new Object[] {10, 4, -2}, EcgView.ecgDatas.toArray());
    }

    private JSONObject report() throws Exception {
        BlockingQueue<JSONObject> results = new ArrayBlockingQueue<>(1);
        this.host.call("report", new JSONObject("{name: 'Li Lei', age: 30, heart: 72}"), results::add);
        // poll gives null if report's callback has not fired within 10 s.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void reportHandsBackTheUrlOfTheRecordingsReport() throws Exception {
        // Port 0 takes any free port, and ecg.ai.url is aimed at it so that uploads made through
        // ECGTools reach this local service.
        HttpServer service = AiService.start(0);
        System.setProperty("ecg.ai.url", "http://localhost:" + service.getAddress().getPort() + "/ecg");
        try {
            call("start", "{}");
            call("send", "{data: '" + squareWave(4000) + "'}");
            call("send", "{data: '" + squareWave(4000) + "'}");
            JSONObject result = report();
            assertEquals(599, result.getInt("size"));
            try (InputStream in = new URL(result.getString("url")).openStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(text, text.contains("name: Li Lei") && text.contains("heart: 72") && text.contains("samples: 269, lowest -63, highest 56"));
            }
            call("start", "{}");
            // Starting again empties the recording, so the next report holds no samples.
            assertEquals(0, report().getInt("size"));
        } finally {
            service.stop(0);
        }
    }
}
