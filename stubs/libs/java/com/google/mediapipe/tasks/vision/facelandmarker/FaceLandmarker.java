// Stand-in for MediaPipe's FaceLandmarker (com.google.mediapipe:tasks-vision, not on Maven Central).
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.ModelAsset;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.core.SkinRegions;
import java.util.ArrayList;
import java.util.List;

public class FaceLandmarker implements AutoCloseable {
    private final FaceLandmarkerOptions options;

    private FaceLandmarker(FaceLandmarkerOptions options) {
        this.options = options;
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        ModelAsset.require(context, options.baseOptions);
        return new FaceLandmarker(options);
    }

    /** One landmark list for each face-like skin region, none when the image has no such region. */
    public FaceLandmarkerResult detect(MPImage image) {
        float w = image.getWidth();
        float h = image.getHeight();
        float[] uv = FaceMeshLayout.layout();
        List<List<NormalizedLandmark>> faces = new ArrayList<>();
        // Faces come from the skin-colour rule, not a model, so any face-shaped skin-toned blob
        // counts.
        for (SkinRegions.Face face : SkinRegions.faces(image.bitmap(), options.numFaces)) {
            List<NormalizedLandmark> points = new ArrayList<>(FaceMeshLayout.COUNT);
            for (int i = 0; i < FaceMeshLayout.COUNT; i++) {
                points.add(NormalizedLandmark.create(
                    (face.cx + uv[i * 2] * face.rx) / w, (face.cy + uv[i * 2 + 1] * face.ry) / h, 1f));
            }
            faces.add(points);
        }
        return new FaceLandmarkerResult(faces);
    }

    @Override
    public void close() {}

    public static class FaceLandmarkerOptions {
        final BaseOptions baseOptions;
        final int numFaces;

        private FaceLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions;
            numFaces = b.numFaces;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;
            private int numFaces = 1;

            public Builder setBaseOptions(BaseOptions value) { baseOptions = value; return this; }
            /**
             * Ignored, as are the confidence setters, so detect works in any mode; MediaPipe
             * allows detect only in IMAGE mode.
             */
            public Builder setRunningMode(RunningMode value) { return this; }
            public Builder setNumFaces(int value) { numFaces = value; return this; }
            public Builder setMinFaceDetectionConfidence(float value) { return this; }
            public Builder setMinFacePresenceConfidence(float value) { return this; }
            public FaceLandmarkerOptions build() { return new FaceLandmarkerOptions(this); }
        }
    }
}
