// The host's start command: runs HostSession under Robolectric and exits when it ends (Robolectric
// leaves a non-daemon main thread behind).
package com.garvenor.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class HostMain {
    private HostMain() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
