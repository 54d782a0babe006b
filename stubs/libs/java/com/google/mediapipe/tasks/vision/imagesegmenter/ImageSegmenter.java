// Stand-in for MediaPipe's ImageSegmenter (com.google.mediapipe:tasks-vision, not on Maven Central).
package com.google.mediapipe.tasks.vision.imagesegmenter;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.ModelAsset;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.core.SkinRegions;
import java.util.Collections;
import java.util.Optional;

public class ImageSegmenter implements AutoCloseable {
    private final ImageSegmenterOptions options;

    private ImageSegmenter(ImageSegmenterOptions options) {
        this.options = options;
    }

    public static ImageSegmenter createFromOptions(Context context, ImageSegmenterOptions options) {
        ModelAsset.require(context, options.baseOptions);
        return new ImageSegmenter(options);
    }

    /**
     * The person's confidence mask, at the image's size: the skin-coloured pixels, softened by
     * two 3x3 box blurs. No mask when the image has no skin-coloured pixel.
     */
    public ImageSegmenterResult segment(MPImage image) {
        if (!options.outputConfidenceMasks) {
            return new ImageSegmenterResult(Optional.empty());
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // The mask is skin colour, not a person model, so skin-toned background counts as person
        // too.
        float[] mask = SkinRegions.skinMap(image.bitmap());
        boolean any = false;
        for (float v : mask) any |= v > 0f;
        // No skin gives an empty list, where MediaPipe still returns a mask for each category.
        if (!any) {
            return new ImageSegmenterResult(Optional.of(Collections.emptyList()));
        }
        mask = boxBlur(boxBlur(mask, w, h), w, h);
        return new ImageSegmenterResult(Optional.of(Collections.singletonList(MPImage.ofFloats(mask, w, h))));
    }

    private static float[] boxBlur(float[] in, int w, int h) {
        float[] out = new float[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sum = 0f;
                int n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx;
                        int yy = y + dy;
                        if (xx >= 0 && xx < w && yy >= 0 && yy < h) {
                            sum += in[yy * w + xx];
                            n++;
                        }
                    }
                }
                out[y * w + x] = sum / n;
            }
        }
        return out;
    }

    @Override
    public void close() {}

    public static class ImageSegmenterOptions {
        final BaseOptions baseOptions;
        final boolean outputConfidenceMasks;

        private ImageSegmenterOptions(Builder b) {
            baseOptions = b.baseOptions;
            outputConfidenceMasks = b.outputConfidenceMasks;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;
            private boolean outputConfidenceMasks = true;

            public Builder setBaseOptions(BaseOptions value) { baseOptions = value; return this; }
            /**
             * Ignored, so segment runs in any mode.
             */
            public Builder setRunningMode(RunningMode value) { return this; }
            public Builder setOutputConfidenceMasks(boolean value) { outputConfidenceMasks = value; return this; }
            /**
             * Ignored, because this stub never makes a category mask.
             */
            public Builder setOutputCategoryMask(boolean value) { return this; }
            public ImageSegmenterOptions build() { return new ImageSegmenterOptions(this); }
        }
    }
}
