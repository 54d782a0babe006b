/*
 * Runs an Apache FtpServer bound to a given address on port 2121. It serves the app's
 * Android/media/<package>/ftp folder to a single user whose credentials are freshly generated on
 * each start. Every FTP command restarts a 30-minute idle timer posted on mHandler; when the timer
 * fires, the server is stopped. Start and stop return a JSON string with status 999 on success, -1
 * on an exception, or 0 if already running. Starting registers the file observer and stopping
 * unregisters it.
 */
package com.garvenor.cloud_sharing1.ftp

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Handler
import android.util.Log

import com.google.gson.Gson

import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64

import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission

/**
 * Environment.getExternalStorageDirectory and WifiManager.connectionInfo are deprecated APIs used
 * below.
 */
@Suppress("DEPRECATION")
class FtpServerManager(private val context: Context, private val mHandler: Handler) {
    private var ftpServer: FtpServer? = null;
    private val defaultPort = 2121;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, reported to Dart as expiresInSeconds 1800.
     */
    private val sessionTimeoutMillis: Long = 30 * 60 * 1000L;
    private val secureRandom = SecureRandom();
    private var sessionUsername: String = "";
    private var sessionPassword: String = "";
    /**
     * The runnable is held in a field so removeCallbacks can match the same instance that was
     * posted.
     */
    private val sessionTimeout = Runnable {
        stopFtpServer();
    };

    /**
     * Removing before posting keeps at most one timeout pending; each call restarts the full
     * 30-minute window.
     */
    private fun resetSessionTimeout() {
        mHandler.removeCallbacks(sessionTimeout);
        mHandler.postDelayed(sessionTimeout, sessionTimeoutMillis);
    }

    private val activityFtplet = object : DefaultFtplet() {
        // This runs before every FTP command, so any client activity extends the session. DEFAULT
        // lets the command proceed normally.
        override fun beforeCommand(session: FtpSession, request: FtpRequest): FtpletResult {
            resetSessionTimeout();
            return FtpletResult.DEFAULT;
        }
    };
    /**
     * Lazy, so register and unregister act on the same observer instance.
     */
    private val fileContentObserver by lazy {
        FileContentObserver(context, mHandler);
    };
    fun startFtpServer(ip:String): String {
        val map = HashMap<String, Any>();
        // A server that exists and is not stopped gets status 0, and no second server is created.
        if (ftpServer != null && !ftpServer!!.isStopped) {
            map["status"] = 0;
            map["msg"] = "服务器地址不能为空";
            return Gson().toJson(map);
        }

        try {
            val serverFactory = FtpServerFactory();
            val listenerFactory = ListenerFactory();
            listenerFactory.port = defaultPort;
            // The address from Dart becomes the listener's bind address.
            listenerFactory.serverAddress = ip;
            val listener = listenerFactory.createListener();
            serverFactory.addListener("default", listener);
            serverFactory.ftplets["activityMonitor"] = activityFtplet;

            // This builds the same folder whose path plus "/" FileContentObserver uses as its
            // filter prefix.
            val filePath = Environment.getExternalStorageDirectory().absolutePath + "/Android/media/" + context.packageName + "/ftp";
            Log.e("TAG","filePath  == $filePath");
            val folder = File(filePath);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // 6 random bytes encode to 8 URL-safe characters, so the username is 12 characters
            // long. 18 bytes give a 24-character password.
            val assignedUsername = "yxz_" + randomCredential(6);
            val assignedPassword = randomCredential(18);
            sessionUsername = assignedUsername;
            sessionPassword = assignedPassword;
            val user = BaseUser();
            user.name = assignedUsername;
            user.password = assignedPassword;
            user.homeDirectory = filePath;
            // WritePermission is the only authority granted, giving the user write access within
            // the home directory.
            user.authorities = listOf(WritePermission());
            serverFactory.userManager.save(user);

            this.ftpServer = serverFactory.createServer();
            // If start throws, the catch below reports -1, and neither the observer nor the timer
            // is started.
            this.ftpServer?.start();

            //开始监听内容变化
            fileContentObserver.register();
            // The timer starts at launch, so a server that no client ever uses still stops after
            // 30 minutes.
            resetSessionTimeout();

            map["status"] = 999;
            map["msg"] = "ftp服务启动成功";
            map["username"] = assignedUsername;
            map["password"] = assignedPassword;
            map["port"] = defaultPort;
            map["expiresInSeconds"] = sessionTimeoutMillis / 1000;
        } catch (e: Exception) {
            map["status"] = -1;
            // A null exception message becomes the text "null".
            map["msg"] = e.message.toString();
            e.printStackTrace();
        }

        return Gson().toJson(map);
    }

    fun stopFtpServer(): String {
        val map = HashMap<String, Any>();
        try {
            // When no server exists, the safe call skips stop, and status 999 is still reported.
            ftpServer?.stop();
            ftpServer = null;
            // Cancels the pending timeout so it cannot fire after a manual stop. It is harmless
            // when the timeout itself is the caller.
            mHandler.removeCallbacks(sessionTimeout);
            map["status"] = 999;
            map["msg"] = "Ftp服务关闭成功";
        } catch (e: Exception) {
            map["status"] = -1;
            map["msg"] = e.message.toString();
        }

        // Unregistering runs even when stopping threw.
        fileContentObserver.unregister();
        return Gson().toJson(map);
    }

    private fun randomCredential(byteCount: Int): String {
        val buffer = ByteArray(byteCount);
        secureRandom.nextBytes(buffer);
        // URL-safe Base64 without padding, so credentials contain only letters, digits, '-' and
        // '_'.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer);
    }

    private fun getIpAddress(wifi: WifiManager): String {
        val ipAddress = wifi.connectionInfo.ipAddress;

        // The int holds the IPv4 address with the first octet in the low byte. For example,
        // 0x0100A8C0 gives bytes C0 A8 00 01, which is 192.168.0.1.
        val bytes = byteArrayOf((ipAddress and 0xFF).toByte(), (ipAddress shr 8 and 0xFF).toByte(), (ipAddress shr 16 and 0xFF).toByte(), (ipAddress shr 24 and 0xFF).toByte());
        return InetAddress.getByAddress(bytes).hostAddress ?: "0.0.0.0";
    }
}
