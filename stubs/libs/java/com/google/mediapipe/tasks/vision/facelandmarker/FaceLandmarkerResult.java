// Stand-in for MediaPipe's FaceLandmarkerResult (com.google.mediapipe:tasks-vision, not on Maven Central).
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.List;

/**
 * Only landmarks, with no blendshapes, matrixes or timestamp as in MediaPipe.
 */
public class FaceLandmarkerResult {
    private final List<List<NormalizedLandmark>> faceLandmarks;

    FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks) {
        this.faceLandmarks = faceLandmarks;
    }

    public List<List<NormalizedLandmark>> faceLandmarks() {
        return faceLandmarks;
    }
}
