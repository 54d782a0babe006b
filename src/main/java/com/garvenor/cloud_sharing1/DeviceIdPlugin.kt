/*
 * Gives Dart the device's Android ID over a method channel. onAttachedToEngine keeps the engine
 * binding and installs this object as the channel handler. onMethodCall reads the ID through that
 * binding's application context. onDetachedFromEngine clears both, so any later call finds no
 * context.
 */
package com.garvenor.cloud_sharing1

import android.provider.Settings

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter plugin to expose device identifiers to Dart.
 */
class DeviceIdPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  private var binding: FlutterPlugin.FlutterPluginBinding? = null
  private var channel: MethodChannel? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    binding = flutterPluginBinding
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.garvenor.cloud_sharing/deviceId")
    channel?.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method == "getDeviceId") {
      val context = binding?.applicationContext
      if (context == null) {
        // The binding is null before attach and after detach, so Dart receives an UNAVAILABLE
        // error rather than an ID.
        result.error("UNAVAILABLE", "Context unavailable", null)
        return
      }
      var androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
      // Settings may return null; an empty string is sent instead, so a successful reply is always
      // a String.
      if (androidId == null) {
        androidId = ""
      }
      result.success(androidId)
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
