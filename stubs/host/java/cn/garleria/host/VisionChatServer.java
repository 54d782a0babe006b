// Stand-in for the cloud vision model (OpenAI-compatible chat API) that ChromaAutoColorGlmClient calls.
package cn.garleria.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers {@code POST {base}/chat/completions} on 127.0.0.1 (an ephemeral port) for one model id.
 * The reply's params are worked out from the scene statistics the request's user text carries
 * (luma percentiles, grey-world means, region ratios, clipping, OkLCh chroma), the way a
 * conservative auto button would.
 */
public final class VisionChatServer implements AutoCloseable {
    private static final Pattern STAT = Pattern.compile("^\\s*- (.+?): (-?\\d+\\.\\d+)\\s*$", Pattern.MULTILINE);

    private final HttpServer server;
    private final String model;

    public VisionChatServer(String model) throws IOException {
        this.model = model;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/chat/completions", this::handle);
        server.start();
    }

    /** The base URL a client is given; it appends {@code /chat/completions}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, error("method not allowed"));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any nonempty bearer token is accepted, while a real chat-completions service checks
            // the key and answers 401 for one it does not know.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                send(ex, 401, error("missing bearer token"));
                return;
            }
            JSONObject body;
            try (InputStream in = ex.getRequestBody()) {
                body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (!model.equals(body.optString("model"))) {
                send(ex, 404, error("model not found: " + body.optString("model")));
                return;
            }
            Map<String, Float> stats = readStats(userText(body.optJSONArray("messages")));
            // A real model answers any prompt, but this refuses with 400 unless the user text
            // holds the P50 and B statistic lines.
            if (!stats.containsKey("P50 (中位数)") || !stats.containsKey("B")) {
                send(ex, 400, error("no scene statistics in the user message"));
                return;
            }
            // Fixed formulas on the statistics give the content, so a repeated request gets the
            // same answer, unlike a sampled model.
            JSONObject message = new JSONObject()
                    .put("role", "assistant")
                    .put("content", advise(stats).toString());
            // The reply lacks the id, created and usage fields that a real chat completion
            // carries.
            JSONObject reply = new JSONObject()
                    .put("object", "chat.completion")
                    .put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject()
                            .put("index", 0).put("message", message).put("finish_reason", "stop")));
            send(ex, 200, reply.toString());
        } catch (JSONException e) {
            send(ex, 400, error("bad request body: " + e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private static String userText(JSONArray messages) {
        StringBuilder sb = new StringBuilder();
        // Only text parts of user messages are read, so system text and images, which a real
        // vision model sees, are ignored.
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null || !"user".equals(m.optString("role"))) continue;
            Object content = m.opt("content");
            if (content instanceof String) sb.append(content).append('\n');
            if (content instanceof JSONArray) {
                JSONArray parts = (JSONArray) content;
                for (int j = 0; j < parts.length(); j++) {
                    JSONObject p = parts.optJSONObject(j);
                    if (p != null && "text".equals(p.optString("type"))) sb.append(p.optString("text")).append('\n');
                }
            }
        }
        return sb.toString();
    }

    private static Map<String, Float> readStats(String text) {
        Map<String, Float> out = new HashMap<>();
        Matcher m = STAT.matcher(text);
        while (m.find()) out.put(m.group(1), Float.parseFloat(m.group(2)));
        return out;
    }

    /** The reply object of the schema the system prompt asks for. */
    private static JSONObject advise(Map<String, Float> s) throws JSONException {
        float p1 = s.getOrDefault("P1 (最暗 1%)", 0f), p5 = s.getOrDefault("P5", 0f);
        float p50 = s.get("P50 (中位数)"), p95 = s.getOrDefault("P95", 1f), p99 = s.getOrDefault("P99 (最亮 1%)", 1f);
        float luma = s.getOrDefault("平均 luma", p50);
        float r = s.getOrDefault("R", 0f), g = s.getOrDefault("G", 0f), b = s.get("B");
        float skin = s.getOrDefault("肤色占比", 0f), sky = s.getOrDefault("天空占比", 0f), foliage = s.getOrDefault("绿植占比", 0f);
        float hiClip = s.getOrDefault("高光 clip 比例", 0f), loClip = s.getOrDefault("暗部 crush 比例", 0f);
        float chroma = s.getOrDefault("OkLCh chroma", 0f);
        float sum = Math.max(r + g + b, 1e-4f);
        float temperature = clamp((b - r) / sum * 2f, -1f, 1f);
        float tint = clamp((g - (r + b) / 2f) / sum * 2f, -1f, 1f);

        JSONObject params = new JSONObject()
                // Linear mid-grey is 0.18: half the EV distance to it, within the slider range.
                .put("exposure", round(clamp((float) (0.5 * Math.log(0.18 / Math.max(luma, 0.002f)) / Math.log(2)), -2f, 2f)))
                .put("contrast", round(clamp((0.7f - (p95 - p5)) * 0.5f, -1f, 1f)))
                .put("highlights", round(-clamp(hiClip * 4f + Math.max(0f, p99 - 0.9f) * 2f, 0f, 1f)))
                .put("shadows", round(clamp(loClip * 4f + Math.max(0f, 0.02f - p5) * 10f, 0f, 1f)))
                .put("whites", round(clamp((0.9f - p99) * 0.5f, -1f, 1f)))
                .put("blacks", round(clamp((0.005f - p1) * 5f, -1f, 1f)))
                .put("temperature", round(temperature))
                .put("tint", round(tint))
                .put("vibrance", round(clamp(0.25f - chroma, -0.5f, 0.5f) * (1f - skin)))
                .put("saturation", 0.0)
                .put("texture", 0.0)
                .put("clarity", round(0.1f * (1f - skin)))
                .put("dehaze", round(clamp((p1 - 0.01f) * 5f, 0f, 0.5f)));

        String scene = skin > 0.2f ? "portrait" : (sky + foliage > 0.3f ? "landscape" : (luma < 0.03f ? "night" : "other"));
        String lighting = hiClip > 0.05f ? "overexposed" : (luma < 0.05f ? "underexposed" : (p95 - p5 < 0.2f ? "flat" : "balanced"));
        String cast = Math.abs(temperature) < 0.05f && Math.abs(tint) < 0.05f ? "neutral"
                : Math.abs(temperature) >= Math.abs(tint) ? (temperature > 0 ? "cool" : "warm") : (tint > 0 ? "green" : "magenta");
        // Confidence and reason are constants here, not judged per image.
        return new JSONObject()
                .put("scene_type", scene)
                .put("lighting", lighting)
                .put("white_balance_cast", cast)
                .put("intent", String.format(Locale.ROOT, "中灰对齐，平均 luma %.2f", luma))
                .put("params", params)
                .put("confidence", 0.6)
                .put("reason", "按统计特征推算");
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double round(float v) {
        return Math.round(v * 100f) / 100.0;
    }

    /**
     * The error object holds only a message, without the type and code fields a real service adds.
     */
    private static String error(String message) {
        return "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}";
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
