/*
 * Bridges the FTP server to Dart. A method channel starts and stops the server through
 * FtpServerManager and returns its JSON reply. An event channel streams file paths that
 * FileContentObserver posts to mHandler. The same handler also runs the manager's idle-timeout
 * runnable. ftpServerManager is created only in onAttachedToActivity, so method calls need an
 * attached activity first.
 */
package com.garvenor.cloud_sharing1.ftp

import android.app.Activity
import android.os.Handler
import android.os.Message

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FtpPlugin  : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {
    private var channel: MethodChannel? = null;
    private var eventChannel: EventChannel? = null;

    private var _activity: Activity? = null;

    private lateinit var ftpServerManager: FtpServerManager;
    private var eventSink: EventChannel.EventSink? = null;

    /**
     * The no-argument Handler uses the Looper of the thread that constructs the plugin. Both
     * observer callbacks and the session timeout run on that thread.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg);
            // Only code 1, which FileContentObserver sends with a path, is acted on; other
            // messages are ignored.
            when(msg.arg1) {
                1 -> {
                    val imagePath: String = msg.obj as String;
                    // Paths that arrive while no Dart listener is subscribed are dropped, not
                    // queued.
                    if (eventSink != null) {
                        eventSink?.success(imagePath);
                    }
                }
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.channel = MethodChannel(binding.binaryMessenger, "com.garvenor.cloud_sharing/ftp");
        channel?.setMethodCallHandler(this);
        this.eventChannel = EventChannel(binding.binaryMessenger, "com.garvenor.cloud_sharing/ftp.event");
        eventChannel?.setStreamHandler(this);
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null);
        channel = null;
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startFtpServer" -> {
                // Dart passes the bind address as the bare call argument, not inside a map.
                val ip: String? = call.arguments as? String;
                // The reply is the manager's JSON string, which Dart must parse.
                result.success(ftpServerManager.startFtpServer(ip!!));
            }
            "stopFtpServer" -> {
                // Stopping also returns a JSON string, built by the manager.
                result.success(ftpServerManager.stopFtpServer());
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        _activity = binding.activity;
        // A fresh manager is created on every activity attach, with the activity as its context
        // and the plugin's handler for timers and observer messages.
        ftpServerManager = FtpServerManager( context = _activity!!, mHandler = mHandler);
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivity() {
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The sink exists only between Dart's listen and cancel; mHandler checks it before
        // sending.
        this.eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        this.eventSink = null
    }
}
