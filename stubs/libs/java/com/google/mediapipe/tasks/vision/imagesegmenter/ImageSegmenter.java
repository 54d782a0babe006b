// Stand-in for MediaPipe's ImageSegmenter (com.google.mediapipe:tasks-vision, not on Maven Central).
package com.google.mediapipe.tasks.vision.imagesegmenter;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.ModelAsset;
import com.google.mediapipe.tasks.vision.core.RunningMode;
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

    public ImageSegmenterResult segment(MPImage image) {
        return new ImageSegmenterResult(Optional.empty());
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
            public Builder setRunningMode(RunningMode value) { return this; }
            public Builder setOutputConfidenceMasks(boolean value) { outputConfidenceMasks = value; return this; }
            public Builder setOutputCategoryMask(boolean value) { return this; }
            public ImageSegmenterOptions build() { return new ImageSegmenterOptions(this); }
        }
    }
}
