// Stand-in for MediaPipe's ByteBufferExtractor (com.google.mediapipe:tasks-vision, not on Maven Central).
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public final class ByteBufferExtractor {
    private ByteBufferExtractor() {}

    public static ByteBuffer extract(MPImage image) {
        if (image.buffer == null) {
            throw new IllegalArgumentException("image holds no buffer");
        }
        return image.buffer.duplicate();
    }
}
