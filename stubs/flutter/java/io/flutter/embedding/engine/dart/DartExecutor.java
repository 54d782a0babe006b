// Stand-in for the Flutter embedding's DartExecutor (not served by Maven Central). It holds the
// platform side's channel handlers; the Dart side is a listener that a host sets.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** What Dart receives: method calls from the platform, and events (method "event"). */
    public interface DartListener {
        void onMessage(String channel, String method, Object arguments, MethodChannel.Result callback);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private DartListener dart;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartListener(DartListener dart) {
        this.dart = dart;
    }

    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return methodHandlers.get(channel);
    }

    public EventChannel.StreamHandler getStreamHandler(String channel) {
        return streamHandlers.get(channel);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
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
