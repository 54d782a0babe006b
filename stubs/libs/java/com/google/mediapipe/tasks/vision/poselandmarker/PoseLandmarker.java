// Stand-in for MediaPipe's PoseLandmarker (com.google.mediapipe:tasks-vision, not on Maven Central).
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.ModelAsset;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;

public class PoseLandmarker implements AutoCloseable {
    private final PoseLandmarkerOptions options;

    private PoseLandmarker(PoseLandmarkerOptions options) {
        this.options = options;
    }

    public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
        ModelAsset.require(context, options.baseOptions);
        return new PoseLandmarker(options);
    }

    public PoseLandmarkerResult detect(MPImage image) {
        return new PoseLandmarkerResult(new ArrayList<>());
    }

    @Override
    public void close() {}

    public static class PoseLandmarkerOptions {
        final BaseOptions baseOptions;
        final int numPoses;
        final float minPoseDetectionConfidence;

        private PoseLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions;
            numPoses = b.numPoses;
            minPoseDetectionConfidence = b.minPoseDetectionConfidence;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;
            private int numPoses = 1;
            private float minPoseDetectionConfidence = 0.5f;

            public Builder setBaseOptions(BaseOptions value) { baseOptions = value; return this; }
            public Builder setRunningMode(RunningMode value) { return this; }
            public Builder setNumPoses(int value) { numPoses = value; return this; }
            public Builder setMinPoseDetectionConfidence(float value) { minPoseDetectionConfidence = value; return this; }
            public Builder setMinPosePresenceConfidence(float value) { return this; }
            public Builder setMinTrackingConfidence(float value) { return this; }
            public PoseLandmarkerOptions build() { return new PoseLandmarkerOptions(this); }
        }
    }
}
