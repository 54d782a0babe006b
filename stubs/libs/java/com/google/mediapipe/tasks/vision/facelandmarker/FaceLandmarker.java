// Stand-in for MediaPipe's FaceLandmarker (com.google.mediapipe:tasks-vision, not on Maven Central).
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.ModelAsset;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;

public class FaceLandmarker implements AutoCloseable {
    private final FaceLandmarkerOptions options;

    private FaceLandmarker(FaceLandmarkerOptions options) {
        this.options = options;
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        ModelAsset.require(context, options.baseOptions);
        return new FaceLandmarker(options);
    }

    public FaceLandmarkerResult detect(MPImage image) {
        return new FaceLandmarkerResult(new ArrayList<>());
    }

    @Override
    public void close() {}

    public static class FaceLandmarkerOptions {
        final BaseOptions baseOptions;
        final int numFaces;
        final float minFaceDetectionConfidence;

        private FaceLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions;
            numFaces = b.numFaces;
            minFaceDetectionConfidence = b.minFaceDetectionConfidence;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;
            private int numFaces = 1;
            private float minFaceDetectionConfidence = 0.5f;

            public Builder setBaseOptions(BaseOptions value) { baseOptions = value; return this; }
            public Builder setRunningMode(RunningMode value) { return this; }
            public Builder setNumFaces(int value) { numFaces = value; return this; }
            public Builder setMinFaceDetectionConfidence(float value) { minFaceDetectionConfidence = value; return this; }
            public Builder setMinFacePresenceConfidence(float value) { return this; }
            public FaceLandmarkerOptions build() { return new FaceLandmarkerOptions(this); }
        }
    }
}
