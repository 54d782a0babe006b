// The host's start (not a test, not the program): builds MainActivity under Robolectric with the
// Flutter stand-in, reads one call a line from standard input and plays Android's part (main
// looper on a real-time clock, services, media scanner) until the input ends.
package com.garvenor.host;

import android.app.Application;
import android.os.Looper;

import com.garvenor.cloud_sharing1.MainActivity;
import com.garvenor.host.camera.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostSession {
    private static final String END = new String("end of input");

    @Test
    public void run() throws Exception {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            input.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        Application application = RuntimeEnvironment.getApplication();
        HostMediaStore media = HostMediaStore.install();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        Dart dart = new Dart(activity.get().getFlutterEngine(), System.out);
        HostServices services = new HostServices(application, dart);
        dart.print("started " + MainActivity.class.getName());
        HostLicenceServer licence = new HostLicenceServer();
        dart.print("licence server " + licence.url());

        long last = System.nanoTime();
        for (String line = null; line != END; ) {
            line = input.poll(20, TimeUnit.MILLISECONDS);
            if (line != null && line != END && !line.isBlank() && !line.startsWith("#")) {
                try {
                    if (line.matches("permission (grant|deny)")) {
                        HostPermissionDialog.answer(dart, activity.get(), line.endsWith("grant"));
                    } else if (line.startsWith("camera ")) {
                        dart.print(StandInCamera.command(line));
                    } else {
                        dart.line(line);
                    }
                } catch (Exception e) {
                    dart.print("? " + e);
                }
            }
            long now = System.nanoTime();
            // Android's main looper runs each message when it falls due, but here due messages run
            // only once a step, after a poll of up to 20 ms and the line's handling, so timed
            // callbacks can run about that much later.
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.NANOSECONDS);
            last = now;
            services.run();
            media.scan();
            dart.reportUnanswered(false);
        }
        dart.reportUnanswered(true);
        activity.pause().stop().destroy();
        licence.stop();
        dart.print("ended");
    }
}
