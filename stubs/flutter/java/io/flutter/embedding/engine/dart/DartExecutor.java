// Stand-in for the Flutter embedding's DartExecutor (not served by Maven Central). It holds the
// platform side's channel handlers; the Dart side is a listener that a host sets.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** What Dart receives: method calls from the platform, and events (method "event"). */
    public interface DartListener {
        void onMessage(String channel, String method, Object arguments, MethodChannel.Result callback);
    }

    private final Map<String, Object> handlers = new HashMap<>();
    private DartListener dart;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartListener(DartListener dart) {
        this.dart = dart;
    }

    /** The handler set on a channel, or null. */
    public Object getHandler(String channel) {
        return handlers.get(channel);
    }

    @Override
    public void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void sendToDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
        if (dart != null) {
            dart.onMessage(channel, method, arguments, callback);
        } else if (callback != null) {
            callback.notImplemented();
        }
    }
}
