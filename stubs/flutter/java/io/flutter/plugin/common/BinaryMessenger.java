// Stand-in for the Flutter embedding's BinaryMessenger (not served by Maven Central): channels
// pass typed calls and values instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or, with null, clears) the handler of a method channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sets (or, with null, clears) the handler of an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Sends a method call, or an event with method "event", from the platform to Dart. */
    void sendToDart(String channel, String method, Object arguments, MethodChannel.Result callback);
}
