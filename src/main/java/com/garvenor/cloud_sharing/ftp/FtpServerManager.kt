/*
 * Runs an Apache FtpServer on port 2121 at a caller-given address. It serves this app's
 * Android/media/<package>/ftp folder to one user whose name and password are new random values on
 * each start. Before every FTP command, a Ftplet restarts a 30-minute idle timer; when the timer
 * fires on the shared Handler, it calls stopFtpServer. Start registers the FileContentObserver and
 * stop unregisters it, so change events arrive only while a server runs. Both calls return a
 * Gson-encoded map with status 999 on success, -1 on exception, or 0 if the server is already
 * running.
 */
package com.garvenor.cloud_sharing.ftp

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Handler
import android.util.Log
import com.google.gson.Gson
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Base64

class FtpServerManager(private val context: Context, private val mHandler: Handler) {

    private var ftpServer: FtpServer? = null
    private val defaultPort = 2121
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, reported to callers as expiresInSeconds 1800.
     */
    private val sessionTimeoutMillis = 30 * 60 * 1000L
    private val secureRandom = SecureRandom()
    private var sessionUsername: String=""
    private var sessionPassword: String=""
    private val sessionTimeout = Runnable { stopFtpServer() }
    private val activityFtplet = object : DefaultFtplet() {
        // Runs for commands from any session, so any activity pushes the deadline 30 minutes out.
        override fun beforeCommand(session: FtpSession, request: FtpRequest): FtpletResult {
            resetSessionTimeout()
            return FtpletResult.DEFAULT
        }
    }
    // 文件变化监听
    private val fileContentObserver: FileContentObserver by lazy {
        FileContentObserver(context, mHandler)
    }
    private fun resetSessionTimeout() {
        // Removing first keeps at most one pending timeout; otherwise each command would queue
        // another stop.
        mHandler.removeCallbacks(sessionTimeout)
        mHandler.postDelayed(sessionTimeout, sessionTimeoutMillis)
    }

    //开启ftp服务器
    fun startFtpServer(ip: String): String {
        val result = HashMap<String, Any?>()
        //如果已经打开就不操作
        if (ftpServer != null && !ftpServer!!.isStopped) {
            result["status"] = 0
            result["msg"] = "服务器地址不能为空"
            return Gson().toJson(result)
        }

        try {//尝试打开
            val serverFactory = FtpServerFactory()
            val listenerFactory = ListenerFactory()
            // 设置端口号
            listenerFactory.port = defaultPort
            listenerFactory.serverAddress = ip
            // 替换默认的侦听器
            serverFactory.addListener("default", listenerFactory.createListener())
            serverFactory.ftplets["activityMonitor"] = activityFtplet
            // 配置用户的信息和存储方式
            val filePath =
                android.os.Environment.getExternalStorageDirectory().absolutePath + "/Android/media/" + context.packageName + "/ftp"
            Log.e("TAG",  "filePath  == $filePath")

            //检查文件夹是否存在
            val file = File(filePath)
            if (!file.exists()) {
                file.mkdirs()
            }
            // 6 random bytes encode to 8 Base64 characters, so the name is yxz_ plus 8 characters;
            // 18 bytes give a 24-character password.
            sessionUsername = "yxz_${randomCredential(6)}"
            sessionPassword = randomCredential(18)
            val user = BaseUser()

            user.name = sessionUsername
            user.password = sessionPassword
            user.homeDirectory = filePath
            // Without a WritePermission the user could not upload.
            user.authorities = listOf(WritePermission())
            serverFactory.userManager.save(user)
            ftpServer = serverFactory.createServer() // 创建FTP服务器
            ftpServer?.start() // 启动FTP服务器
            // Reached only if start did not throw, so a failed start leaves the observer
            // unregistered.
            fileContentObserver.register()
            resetSessionTimeout()
            result["status"] = 999
            result["msg"] = "ftp服务启动成功"
            result["username"] = sessionUsername
            result["password"] = sessionPassword
            result["port"] = defaultPort
            result["expiresInSeconds"] = sessionTimeoutMillis / 1000
        } catch (e: Exception) {//捕获异常
            result["status"] = -1
            result["msg"] = e.message.toString()
            e.printStackTrace()
        }
        return Gson().toJson(result)
    }

    //停止FTP服务器
    fun stopFtpServer(): String {
        val result = HashMap<String, Any?>()
        try {
            // Does nothing when no server exists. Setting it to null lets the next start pass the
            // already-running check.
            ftpServer?.stop()
            ftpServer = null
            mHandler.removeCallbacks(sessionTimeout)
            result["status"] = 999
            result["msg"] = "Ftp服务关闭成功"
        } catch (e: Exception) {
            result["status"] = -1
            result["msg"] = e.message.toString()

        }
        // Runs even when stop threw, so the observer is detached in both outcomes.
        fileContentObserver.unregister()
        return Gson().toJson(result)
    }

    private fun randomCredential(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        secureRandom.nextBytes(bytes)
        // URL-safe alphabet with no padding: no '+', '/' or '=', and 4 characters per 3 bytes.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    @Throws(UnknownHostException::class)
    private fun getIpAddress(wifiManager: WifiManager): String {
        // The int holds the first IPv4 octet in its lowest byte, so bytes are taken from low to
        // high; for example 0x0100A8C0 gives 192.168.0.1.
        val ipAddress = wifiManager.connectionInfo.ipAddress
        return InetAddress.getByAddress(byteArrayOf(
            (ipAddress and 0xff).toByte(),
            (ipAddress shr 8 and 0xff).toByte(),
            (ipAddress shr 16 and 0xff).toByte(),
            (ipAddress shr 24 and 0xff).toByte()
        )).hostAddress ?: "0.0.0.0";
    }
}
