// Stand-in for com.hjq.toast.ToastUtils, the toast library (not served by Maven Central): plain Toasts.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows one toast at a time; callable from any thread, the toast itself is handled on the main
 * thread. Calls before {@link #init} show nothing.
 */
public final class ToastUtils {
    private static Application application;
    private static Toast toast;

    private ToastUtils() {}

    public static void init(Application app) {
        application = app;
    }

    public static void show(CharSequence text) {
        onMain(() -> {
            if (application == null) {
                return;
            }
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(application, text, Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    public static void cancel() {
        onMain(() -> {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
        });
    }

    private static void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
