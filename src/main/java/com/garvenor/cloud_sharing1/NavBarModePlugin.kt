/*
 * Reports the system navigation mode to Dart as an integer. It reads the "navigation_mode" secure
 * setting through the application context kept from the engine binding. Every failure path answers
 * success with -1 rather than an error, so Dart only ever sees a number for this method.
 */
package com.garvenor.cloud_sharing1

import android.provider.Settings

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NavBarModePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var binding: FlutterPlugin.FlutterPluginBinding? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = flutterPluginBinding
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.garvenor.cloud_sharing/navbar")
        channel?.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getNavigationMode") {
            // With no binding (before attach or after detach) this replies -1 as a success.
            // DeviceIdPlugin returns an error in the same situation.
            val ctx = binding?.applicationContext ?: run {
                result.success(-1)
                return
            }
            // 0 = 3 button, 1 = 2 button, 2 = gesture
            var mode = -1
            try {
                // The third argument makes getInt return -1 when the setting does not exist,
                // instead of throwing.
                mode = Settings.Secure.getInt(
                    ctx.contentResolver,
                    "navigation_mode",
                    -1
                )
            } catch (_: Exception) {
            }
            result.success(mode)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        this.binding = null
    }
}
