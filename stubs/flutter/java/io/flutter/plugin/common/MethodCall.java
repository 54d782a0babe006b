// Stand-in for the Flutter embedding's MethodCall (not served by Maven Central).
package io.flutter.plugin.common;

import java.util.Map;

import org.json.JSONObject;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key of map (or JSON object) arguments; null for any other arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        if (arguments instanceof JSONObject) {
            return (T) ((JSONObject) arguments).opt(key);
        }
        return null;
    }
}
