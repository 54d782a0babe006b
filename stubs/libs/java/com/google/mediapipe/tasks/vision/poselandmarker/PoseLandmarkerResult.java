// Stand-in for MediaPipe's PoseLandmarkerResult (com.google.mediapipe:tasks-vision, not on Maven Central).
package com.google.mediapipe.tasks.vision.poselandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.List;

/**
 * No world landmarks, segmentation masks or timestamp, unlike MediaPipe.
 */
public class PoseLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;

    PoseLandmarkerResult(List<List<NormalizedLandmark>> landmarks) {
        this.landmarks = landmarks;
    }

    public List<List<NormalizedLandmark>> landmarks() {
        return landmarks;
    }
}
