// Stand-in for Android's service manager and status bar (the host's part): Robolectric only
// records startService/stopService, so this runs the recorded services, lets bindService reach
// them, and prints the notifications that are shown, changed and removed.
package com.garvenor.host;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class HostServices {
    private final Application application;
    private final Dart dart;
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Integer, String> shown = new HashMap<>();
    private int startId;

    public HostServices(Application application, Dart dart) {
        this.application = application;
        this.dart = dart;
        // Android calls onServiceDisconnected only when a bound service dies, not on unbindService.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Starts, restarts and stops services as the app asked, then prints notification changes. */
    @SuppressWarnings("unchecked")
    public void run() throws ClassNotFoundException {
        ShadowApplication shadow = shadowOf(application);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = running.get(intent.getComponent());
            if (service == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service = Robolectric.buildService(type, intent).create();
                running.put(intent.getComponent(), service);
                // bindService hands over the running service's binder, as Android would.
                shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()),
                        intent.getComponent(), service.get().onBind(intent));
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
            }
        }
        printNotifications();
    }

    private void printNotifications() {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> now = new HashMap<>();
        for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            now.put(posted.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<Integer, String> entry : now.entrySet()) {
            if (!entry.getValue().equals(shown.get(entry.getKey()))) {
                dart.print("notification " + entry.getKey() + " " + entry.getValue());
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) {
                dart.print("notification " + id + " removed");
            }
        }
        shown.clear();
        shown.putAll(now);
    }
}
