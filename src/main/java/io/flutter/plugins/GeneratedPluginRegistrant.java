/*
 * Adds the camera_album plug-in to the given engine's plug-in registry, catching any Exception so
 * a failed registration never reaches the caller.
 */
package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the Flutter plugins of this program with the engine.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.ixdazo.camera_album.CameraAlbumPlugin());
    } catch (Exception e) {
      // The stack trace is logged, and the engine is left without this plug-in.
      Log.e(TAG, "Error registering plugin camera_album, com.ixdazo.camera_album.CameraAlbumPlugin", e);
    }
  }
}
