/*
 * Checks an API key against a backend verify endpoint and keeps the outcome both in memory and in
 * SharedPreferences. verify first reads the stored key, flag and timestamp, and a matching success
 * that is still fresh answers the callback at once, on the caller's thread, with reason "cached".
 * Otherwise a single background thread posts a JSON body with the key and device and package
 * identifiers, stores the server's ok and timestamp, and reports the reason. Any exception reports
 * "network_error" and leaves both the stored record and the in-memory flag as they were.
 * isVerified returns the in-memory flag, which is false until a cache hit or a server reply sets
 * it.
 */
package com.ixdazo.camera_album;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.ixdazo.camera_album.utils.log.XLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * SDK 激活校验管理器。
 * 在主线程以外异步调后端校验；结果带 24 小时本地缓存
 * 首次无网络时拒绝启用。
 */
public class LicenseManager {

    private static final String TAG = "LicenseManager";
    private static final String PREFS_NAME = "camera_sdk_license";
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_VERIFIED = "verified";
    private static final String KEY_VERIFIED_AT = "verified_at";
    /**
     * A stored success stays usable for 24 × 60 × 60 × 1000 = 86,400,000 ms, measured from
     * KEY_VERIFIED_AT.
     */
    private static final long CACHE_TTL_MS = 24L * 60 * 60 * 1000; // 24 小时
    private static final String SDK_VERSION = "1.0.0";

    /**
     * The reason is "cached", "ok", the server's reason (default "unknown") or "network_error". It
     * runs on the caller's thread for a cache hit and on the executor thread in every other case.
     */
    public interface Callback {
        void onResult(boolean ok, String reason);
    }

    /**
     * volatile lets the unsynchronized null check in getInstance see a fully built instance.
     */
    private static volatile LicenseManager sInstance;
    /**
     * Single worker thread, so overlapping verify calls send their requests one after another in
     * submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set only by a cache hit or a parsed server reply.
     */
    private boolean verified = false;

    private LicenseManager() {
    }

    /**
     * Double-checked locking, so the lock is taken only while the instance is still null.
     */
    public static LicenseManager getInstance() {
        if (sInstance == null) {
            synchronized (LicenseManager.class) {
                if (sInstance == null) {
                    sInstance = new LicenseManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * apiKey must be non-null because equals is called on it. baseUrl may end with or without a
     * slash.
     */
    public void verify(Context context, String apiKey, String baseUrl, Callback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String cachedKey = prefs.getString(KEY_API_KEY, "");
        boolean cachedOk = prefs.getBoolean(KEY_VERIFIED, false);
        // A missing timestamp reads as 0. This is harmless because a missing flag already reads as
        // false and fails the check.
        long cachedAt = prefs.getLong(KEY_VERIFIED_AT, 0);

        // 缓存命中且未过期、且 key 相同 → 直接返回
        if (cachedOk && apiKey.equals(cachedKey) && (System.currentTimeMillis() - cachedAt) < CACHE_TTL_MS) {
            verified = true;
            XLog.d("LicenseManager using cached verification (ok)");
            callback.onResult(true, "cached");
            return;
        }

        // Everything from here on runs on the executor thread, including the callback.
        executor.execute(() -> {
            try {
                String deviceId = getDeviceId(context);
                String bundleId = context.getPackageName();
                String url = baseUrl.endsWith("/")
                        ? baseUrl + "api/v1/sdk/verify"
                        : baseUrl + "/api/v1/sdk/verify";

                JSONObject body = new JSONObject();
                body.put("api_key", apiKey);
                body.put("device_id", deviceId);
                body.put("bundle_id", bundleId);
                body.put("sdk_version", SDK_VERSION);
                body.put("platform", "android");
                body.put("sdk_type", "camera");

                // The connect and read timeouts are 10 s each. A timeout throws and is reported as
                // network_error.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }

                int code = conn.getResponseCode();
                // For status 400 and above the error stream is read, so a JSON reason in a failure
                // reply is still parsed.
                InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String responseStr;
                // The \A delimiter makes next() return the whole stream as one token. An empty
                // body gives "", and the JSONObject parse below then throws into the catch.
                try (Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
                    responseStr = s.hasNext() ? s.next() : "";
                }
                conn.disconnect();

                // A body that is not JSON throws and is reported as network_error.
                JSONObject resp = new JSONObject(responseStr);
                boolean ok = resp.optBoolean("ok", false);
                String reason = ok ? "ok" : resp.optString("reason", "unknown");
                verified = ok;

                // A rejection is stored as well. It overwrites an earlier success, so the next
                // call goes back to the network.
                prefs.edit()
                        .putBoolean(KEY_VERIFIED, ok)
                        .putLong(KEY_VERIFIED_AT, System.currentTimeMillis())
                        .putString(KEY_API_KEY, apiKey)
                        .apply();

                XLog.d("LicenseManager verify result: " + reason);
                callback.onResult(ok, reason);
            } catch (Exception e) {
                XLog.e("LicenseManager verify failed: " + e.getMessage());
                // 首次无网络：拒绝（不启用 SDK）
                callback.onResult(false, "network_error");
            }
        });
    }

    /**
     * 获取设备标识：优先使用 ANDROID_ID，
     * 读取失败时回退到 Build.BRAND + Build.MODEL + Build.SERIAL 组合。
     */
    private String getDeviceId(Context context) {
        // The fallback is used only when the lookup throws. A returned value is passed through
        // unchanged.
        try {
            return Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        } catch (Exception e) {
            // ANDROID_ID 不可用时回退到硬件 Build 字段
            return Build.BRAND + "_" + Build.MODEL + "_" + Build.SERIAL;
        }
    }

    /**
     * Reflects only this process's verify calls, not the stored record until a cache hit copies it
     * in.
     */
    public boolean isVerified() {
        return verified;
    }
}
