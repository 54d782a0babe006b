package com.ixdazo.camera_album;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvenor.cloud_sharing1.MainActivity;
import com.garvenor.host.Dart;
import com.garvenor.host.HostServices;
import com.garvenor.host.camera.StandInCamera;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Test helper: the app as the host starts it (MainActivity, the Dart stand-in, HostServices), with
 * the stand-in camera driven by host lines. Waiting runs the main looper on the real clock and the
 * services, as the host does.
 */
final class CameraSession implements AutoCloseable {
    private static final long WAIT_MILLIS = 10_000;

    final File photos;
    final Dart dart;
    private final HostServices services;
    private final ActivityController<MainActivity> activity;
    private boolean attached;
    private long last = System.nanoTime();

    /**
     * The app started with a camera holding count photos plugged in: brand is "nikon", "sony ptp",
     * ... (no camera when null).
     */
    CameraSession(String brand, int count) throws Exception {
        photos = Files.createTempDirectory("camera").toFile();
        for (int i = 1; i <= count; i++) {
            photo(new File(photos, String.format("DSC%05d.JPG", i)), i);
        }
        if (brand != null) {
            camera("attach " + brand.replaceFirst("^(\\w+)", "$1 " + photos));
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new Dart(activity.get().getFlutterEngine(), new PrintStream(OutputStream.nullOutputStream()));
        services = new HostServices(RuntimeEnvironment.getApplication(), dart);
        step();
    }

    /** A JPEG of its own size and colours, n = 1, 2, ... */
    static File photo(File file, int n) throws Exception {
        BufferedImage image = new BufferedImage(40 + 24 * n, 30 + 10 * n, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, Color.HSBtoRGB(n / 7f, x / (float) image.getWidth(), 1 - y / (float) image.getHeight()));
            }
        }
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** A new JPEG outside the camera's folder, for "add". */
    File shot(int n) throws Exception {
        File shots = new File(photos.getPath() + "-shots");
        shots.mkdirs();
        return photo(new File(shots, String.format("DSC%05d.JPG", n)), n);
    }

    /** Runs a host camera line ("attach nikon FOLDER", "add FILE", "detach", ...). */
    String camera(String line) throws Exception {
        attached = line.startsWith("attach") || attached && !line.equals("detach");
        return StandInCamera.command("camera " + line);
    }

    /** Calls the plugin as Dart does: "method [JSON arguments]". */
    void call(String line) throws Exception {
        dart.line("camera_album " + line);
        step();
    }

    /** Calls the plugin and waits for its answer. */
    String answer(String line) throws Exception {
        int before = dart.lines().size();
        call(line);
        String method = line.split(" ")[0];
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; ; pause(end, "the answer to " + line)) {
            List<String> lines = dart.lines();
            for (String printed : lines.subList(before, lines.size())) {
                if (printed.matches("(reply|error) camera_album " + method + "( .*)?")) {
                    return printed;
                }
            }
        }
    }

    /** Waits for a printed line holding all the parts, and returns the first. */
    String await(String... parts) throws Exception {
        return await(1, parts).get(0);
    }

    /** Waits for count printed lines holding all the parts, and returns them all. */
    List<String> await(int count, String... parts) throws Exception {
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; ; pause(end, count + " × " + Arrays.toString(parts))) {
            List<String> found = lines(parts);
            if (found.size() >= count) {
                return found;
            }
        }
    }

    /** Waits for the app to log a message that starts with text under tag. */
    void awaitLog(String tag, String text) throws Exception {
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; ShadowLog.getLogsForTag(tag).stream()
                .noneMatch(log -> log.msg.startsWith(text)); pause(end, "the log " + text)) {
        }
    }

    /** The printed lines holding all the parts. */
    List<String> lines(String... parts) {
        List<String> found = new ArrayList<>();
        for (String line : dart.lines()) {
            if (Arrays.stream(parts).allMatch(line::contains)) {
                found.add(line);
            }
        }
        return found;
    }

    /** Runs the app for a while. */
    void run(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            step();
        }
    }

    private void pause(long end, String what) throws Exception {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("waited for " + what + " in:\n" + String.join("\n", dart.lines()));
        }
        Thread.sleep(10);
        step();
    }

    private void step() throws Exception {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.NANOSECONDS);
        last = now;
        services.run();
    }

    /** The JSON value a printed line ends with. */
    static Object json(String line) throws Exception {
        return new JSONTokener(line.replaceFirst("^[^\\[{]*", "")).nextValue();
    }

    static JSONObject object(String line) throws Exception {
        return (JSONObject) json(line);
    }

    /** Unplugs the camera, as the app expects, before the app ends. */
    @Override
    public void close() throws Exception {
        if (attached) {
            camera("detach");
            await("onCameraStateChanged", "disconnected");
        }
        activity.pause().stop().destroy();
    }
}
