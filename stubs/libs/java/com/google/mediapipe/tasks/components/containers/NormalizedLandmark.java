// Stand-in for MediaPipe's NormalizedLandmark (com.google.mediapipe:tasks-vision, not on Maven Central).
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

public class NormalizedLandmark {
    private final float x;
    private final float y;
    private final Optional<Float> visibility;

    private NormalizedLandmark(float x, float y, Optional<Float> visibility) {
        this.x = x;
        this.y = y;
        this.visibility = visibility;
    }

    /**
     * Takes x, y and visibility only, with no z or presence, unlike MediaPipe's landmarks.
     */
    public static NormalizedLandmark create(float x, float y, float visibility) {
        return new NormalizedLandmark(x, y, Optional.of(visibility));
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public Optional<Float> visibility() {
        return visibility;
    }
}
