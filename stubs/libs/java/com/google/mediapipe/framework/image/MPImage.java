// Stand-in for MediaPipe's MPImage (com.google.mediapipe:tasks-vision, not on Maven Central): a bitmap or a float buffer with its size.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;

public class MPImage {
    final Bitmap bitmap;
    final ByteBuffer buffer;
    private final int width;
    private final int height;

    MPImage(Bitmap bitmap, ByteBuffer buffer, int width, int height) {
        this.bitmap = bitmap;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    /** A float32 image of one channel, as the segmenter's confidence masks are. */
    public static MPImage ofFloats(float[] values, int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(java.nio.ByteOrder.nativeOrder());
        buffer.asFloatBuffer().put(values);
        return new MPImage(null, buffer, width, height);
    }

    public Bitmap bitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
