/*
 * Connects Flutter to the FTP server. A MethodChannel takes startFtpServer and stopFtpServer calls
 * and returns FtpServerManager's JSON string, and an EventChannel streams changed file paths.
 * Paths travel from FileContentObserver through mHandler to eventSink. Method calls must come
 * after onAttachedToActivity, because ftpServerManager is lateinit and is built there.
 */
package com.garvenor.cloud_sharing.ftp

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Message
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 描述说明:Ftp接口
 */
class FtpPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {
    /**
     * Bound to the Looper of the constructing thread. It also runs the manager's timeout Runnable,
     * which is dispatched directly and never reaches handleMessage.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // arg1 == 1 marks a file-change message from FileContentObserver.
            if (msg.arg1 == 1) {
                val imagePath = msg.obj as String
                // When no Dart listener is subscribed, the path is dropped.
                if (eventSink != null) {
                    eventSink?.success(imagePath)
                }
            }
        }
    }

    private lateinit var ftpServerManager : FtpServerManager
    private var channel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var eventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.garvenor.cloud_sharing/ftp")
        channel!!.setMethodCallHandler(this)
        eventChannel =
            EventChannel(flutterPluginBinding.binaryMessenger, "com.garvenor.cloud_sharing/ftp.event")
        eventChannel!!.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if ("startFtpServer" == call.method) {
            // The argument must be the bind address as a String; a null or non-String value throws
            // at !!.
            val ip = call.arguments as? String
            result.success(ftpServerManager.startFtpServer(ip!!))
        } else if ("stopFtpServer" == call.method) {
            result.success(ftpServerManager.stopFtpServer())
        }
    }

    private var _activity: Activity? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this._activity = binding.activity
        // A new manager is created on each activity attach, and it carries the activity as its
        // Context.
        ftpServerManager = FtpServerManager(_activity!!, mHandler)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Only the latest listener's sink is kept; onCancel clears it.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
