// Stand-in for MediaPipe's PoseLandmarker (com.google.mediapipe:tasks-vision, not on Maven Central).
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.ModelAsset;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.core.SkinRegions;
import java.util.ArrayList;
import java.util.List;

public class PoseLandmarker implements AutoCloseable {
    private final PoseLandmarkerOptions options;

    private PoseLandmarker(PoseLandmarkerOptions options) {
        this.options = options;
    }

    public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
        ModelAsset.require(context, options.baseOptions);
        return new PoseLandmarker(options);
    }

    /**
     * Body keypoints per face-like skin region, none when the image has no such region. Each
     * keypoint's place below the head is given in head widths and heights (u right, v down from
     * the chin); pairs are mirrored, odd indices on the image's right. A keypoint that falls
     * outside the image gets a low visibility.
     */
    public PoseLandmarkerResult detect(MPImage image) {
        float w = image.getWidth();
        float h = image.getHeight();
        List<List<NormalizedLandmark>> poses = new ArrayList<>();
        for (SkinRegions.Face face : SkinRegions.faces(image.bitmap(), options.numPoses)) {
            float headW = 2f * face.rx;
            float headH = 2f * face.ry;
            float chinY = face.cy + face.ry;
            List<NormalizedLandmark> points = new ArrayList<>(BODY.length / 2);
            for (int i = 0; i < BODY.length / 2; i++) {
                float x = (face.cx + BODY[i * 2] * headW) / w;
                float y = (chinY + BODY[i * 2 + 1] * headH) / h;
                boolean inside = x >= 0f && x <= 1f && y >= 0f && y <= 1f;
                points.add(NormalizedLandmark.create(x, y, inside ? 0.9f : 0.05f));
            }
            poses.add(points);
        }
        return new PoseLandmarkerResult(poses);
    }

    /** u, v of the 33 keypoints: head 0..10, arms and hands 11..22, legs and feet 23..32. */
    private static final float[] BODY = {
        0f, -0.35f,
        0.12f, -0.55f, 0.18f, -0.55f, 0.24f, -0.55f,
        -0.12f, -0.55f, -0.18f, -0.55f, -0.24f, -0.55f,
        0.45f, -0.5f, -0.45f, -0.5f,
        0.1f, -0.2f, -0.1f, -0.2f,
        1.0f, 0.35f, -1.0f, 0.35f,
        1.2f, 1.5f, -1.2f, 1.5f,
        1.1f, 2.4f, -1.1f, 2.4f,
        1.15f, 2.6f, -1.15f, 2.6f,
        1.05f, 2.65f, -1.05f, 2.65f,
        1.0f, 2.55f, -1.0f, 2.55f,
        0.6f, 2.7f, -0.6f, 2.7f,
        0.5f, 4.4f, -0.5f, 4.4f,
        0.5f, 6.1f, -0.5f, 6.1f,
        0.45f, 6.2f, -0.45f, 6.2f,
        0.6f, 6.35f, -0.6f, 6.35f,
    };

    @Override
    public void close() {}

    public static class PoseLandmarkerOptions {
        final BaseOptions baseOptions;
        final int numPoses;

        private PoseLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions;
            numPoses = b.numPoses;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;
            private int numPoses = 1;

            public Builder setBaseOptions(BaseOptions value) { baseOptions = value; return this; }
            public Builder setRunningMode(RunningMode value) { return this; }
            public Builder setNumPoses(int value) { numPoses = value; return this; }
            public Builder setMinPoseDetectionConfidence(float value) { return this; }
            public Builder setMinPosePresenceConfidence(float value) { return this; }
            public Builder setMinTrackingConfidence(float value) { return this; }
            public PoseLandmarkerOptions build() { return new PoseLandmarkerOptions(this); }
        }
    }
}
