// Stand-in for the Dart side of the Flutter app (the host's part, not the program's): it passes
// typed calls to the platform channels' handlers and prints each reply, error, call without a
// reply, and each call or event that the plugins send to Dart.
package com.garvenor.host;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Dart implements DartExecutor.DartListener {
    /** A call still unanswered after this long is reported as having no reply. */
    static final long NO_REPLY_MILLIS = 3000;

    private final DartExecutor executor;
    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private final List<Reply> pending = new ArrayList<>();

    public Dart(FlutterEngine engine, PrintStream out) {
        this.executor = engine.getDartExecutor();
        this.out = out;
        executor.setDartListener(this);
    }

    /** Runs one line: "channel method [JSON arguments]"; on an event channel, method is listen or cancel. */
    public void line(String line) throws JSONException {
        String[] parts = line.trim().split("\\s+", 3);
        if (parts.length < 2) {
            print("? expected: channel method [JSON arguments]");
            return;
        }
        call(parts[0], parts[1], parts.length == 3 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null);
    }

    public void call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = executor.getMethodCallHandler(channel);
        EventChannel.StreamHandler stream = executor.getStreamHandler(channel);
        if (handler != null) {
            Reply reply = new Reply(channel, method);
            synchronized (this) {
                pending.add(reply);
            }
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } else if (stream != null && method.equals("listen")) {
            // A second listen does not cancel the earlier sink first, as Flutter's event channel
            // would.
            stream.onListen(arguments, new Sink(channel));
            print("listening " + channel);
        } else if (stream != null && method.equals("cancel")) {
            stream.onCancel(arguments);
            print("cancelled " + channel);
        } else {
            // Flutter's Dart side would throw MissingPluginException here, but this only prints.
            print("missing plugin " + channel + " " + method);
        }
    }

    /** Reports calls unanswered for NO_REPLY_MILLIS, or all unanswered ones when all is true. */
    public synchronized void reportUnanswered(boolean all) {
        long now = System.currentTimeMillis();
        for (Iterator<Reply> it = pending.iterator(); it.hasNext(); ) {
            Reply reply = it.next();
            if (all || now - reply.sentAt >= NO_REPLY_MILLIS) {
                it.remove();
                print("no reply " + reply.channel + " " + reply.method);
            }
        }
    }

    /** Every line printed so far. */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    @Override
    public void onMessage(String channel, String method, Object arguments, MethodChannel.Result callback) {
        print("to dart " + channel + " " + method + " " + toJson(arguments));
        // Every call to Dart gets a null success, where Flutter answers notImplemented when Dart
        // has no handler for the channel.
        if (callback != null) {
            callback.success(null);
        }
    }

    synchronized void print(String line) {
        lines.add(line);
        out.println(line);
        out.flush();
    }

    public static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    public static String toJson(Object value) {
        if (value instanceof byte[]) {
            return "\"<" + ((byte[]) value).length + " bytes>\"";
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }

    private final class Reply implements MethodChannel.Result {
        final String channel;
        final String method;
        final long sentAt = System.currentTimeMillis();

        Reply(String channel, String method) {
            this.channel = channel;
            this.method = method;
        }

        private void answered(String line) {
            synchronized (Dart.this) {
                // A second reply to the same call is printed as late here, where Flutter's reply
                // throws IllegalStateException.
                if (!pending.remove(this)) {
                    line = line + " (late)";
                }
                print(line);
            }
        }

        @Override
        public void success(Object result) {
            answered("reply " + channel + " " + method + " " + toJson(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered("error " + channel + " " + method + " " + errorCode + " " + toJson(errorMessage)
                    + (errorDetails == null ? "" : " " + toJson(errorDetails)));
        }

        @Override
        public void notImplemented() {
            answered("not implemented " + channel + " " + method);
        }
    }

    private final class Sink implements EventChannel.EventSink {
        final String channel;

        Sink(String channel) {
            this.channel = channel;
        }

        @Override
        public void success(Object event) {
            // Events are printed even after endOfStream or cancel, which Flutter's sink drops.
            print("event " + channel + " " + toJson(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            print("event error " + channel + " " + errorCode + " " + toJson(errorMessage));
        }

        @Override
        public void endOfStream() {
            print("event end " + channel);
        }
    }
}
