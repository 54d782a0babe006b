// Stand-in for MediaPipe's model loading (com.google.mediapipe:tasks-vision, not on Maven Central): the named asset must exist.
package com.google.mediapipe.tasks.vision.core;

import android.content.Context;
import com.google.mediapipe.tasks.core.BaseOptions;
import java.io.IOException;
import java.io.InputStream;

public final class ModelAsset {
    private ModelAsset() {}

    public static void require(Context context, BaseOptions options) {
        String path = options == null ? null : options.modelAssetPath();
        if (path == null) {
            throw new IllegalArgumentException("model asset path not set");
        }
        // Only opens the asset and reads one byte; the model inside is never parsed.
        try (InputStream in = context.getAssets().open(path)) {
            in.read();
        } catch (IOException e) {
            throw new IllegalStateException("model asset not found: " + path, e);
        }
    }
}
