/*
 * Hosts the Flutter UI with content kept inside the system bars. It registers the generated
 * plugins and three custom plugins on the engine. It also answers an upload-guard channel by
 * starting, updating or stopping UploadForegroundService with a status text from Dart.
 */
package com.garvenor.cloud_sharing1

import android.os.Bundle

import androidx.core.view.WindowCompat

import com.garvenor.cloud_sharing.UploadForegroundService
import com.garvenor.cloud_sharing1.ftp.FtpPlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {
    /**
     * The channel name must match the name the Dart side opens, or its calls reach no handler.
     */
    private val uploadGuardChannel = "cloud_sharing/upload_guard"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep content laid out inside the system bars instead of drawing
        // edge-to-edge behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Custom plugins are added after the generated ones, on the same engine whose messenger
        // the upload-guard channel below uses.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // Ensure custom plugins are registered
        flutterEngine.plugins.add(DeviceIdPlugin())
        flutterEngine.plugins.add(FtpPlugin())
        flutterEngine.plugins.add(NavBarModePlugin())
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, uploadGuardChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "start" -> {
                        // The status is null when Dart omits the "status" argument, and it is
                        // passed on as null.
                        val status = call.argument<String>("status")
                        // The application context is used, so the call does not keep this activity
                        // alive.
                        UploadForegroundService.start(applicationContext, status)
                        result.success(true)
                    }
                    "stop" -> {
                        UploadForegroundService.stop(applicationContext)
                        result.success(true)
                    }
                    "update" -> {
                        val status = call.argument<String>("status")
                        // "update" goes through the same start call as "start", differing only in
                        // the status it passes.
                        UploadForegroundService.start(applicationContext, status)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
    }
}
