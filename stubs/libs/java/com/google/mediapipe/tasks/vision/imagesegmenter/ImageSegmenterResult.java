// Stand-in for MediaPipe's ImageSegmenterResult (com.google.mediapipe:tasks-vision, not on Maven Central).
package com.google.mediapipe.tasks.vision.imagesegmenter;

import com.google.mediapipe.framework.image.MPImage;
import java.util.List;
import java.util.Optional;

/**
 * No category mask or timestamp, unlike MediaPipe's result.
 */
public class ImageSegmenterResult {
    private final Optional<List<MPImage>> confidenceMasks;

    ImageSegmenterResult(Optional<List<MPImage>> confidenceMasks) {
        this.confidenceMasks = confidenceMasks;
    }

    public Optional<List<MPImage>> confidenceMasks() {
        return confidenceMasks;
    }
}
