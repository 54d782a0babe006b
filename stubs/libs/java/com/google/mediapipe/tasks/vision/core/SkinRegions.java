// Stand-in for MediaPipe's vision models (com.google.mediapipe:tasks-vision, not on Maven Central): skin-coloured regions found by a plain colour rule.
package com.google.mediapipe.tasks.vision.core;

import android.graphics.Bitmap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the skin-coloured pixels of an image and the face-like blobs among them. The face
 * landmarker, pose landmarker and segmenter stand-ins build their answers from these.
 */
public final class SkinRegions {
    /** Long edge of the grid the blobs are searched on. */
    private static final int GRID_EDGE = 256;

    private SkinRegions() {}

    /** A face-like blob, as an upright ellipse in the image's pixels. */
    public static final class Face {
        public final float cx;
        public final float cy;
        public final float rx;
        public final float ry;
        final int area;

        Face(float cx, float cy, float rx, float ry, int area) {
            this.cx = cx;
            this.cy = cy;
            this.rx = rx;
            this.ry = ry;
            this.area = area;
        }
    }

    /** A plain RGB skin rule: reddish, not grey, not too dark. */
    public static boolean isSkin(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
    }

    /** Skin map of the whole image, one float (0 or 1) a pixel, row-major. */
    public static float[] skinMap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] out = new float[w * h];
        for (int i = 0; i < pixels.length; i++) {
            out[i] = isSkin(pixels[i]) ? 1f : 0f;
        }
        return out;
    }

    /**
     * Face-like skin blobs, largest first: connected skin regions of some size whose bounding box
     * is roughly as tall as wide and mostly filled. A tall blob (face and neck) keeps its top part.
     */
    public static List<Face> faces(Bitmap bitmap, int maxFaces) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int step = Math.max(1, (Math.max(w, h) + GRID_EDGE - 1) / GRID_EDGE);
        int gw = (w + step - 1) / step;
        int gh = (h + step - 1) / step;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[] skin = new boolean[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                skin[gy * gw + gx] = isSkin(pixels[(gy * step) * w + gx * step]);
            }
        }
        int minArea = Math.max(12, gw * gh / 500);
        List<Face> found = new ArrayList<>();
        boolean[] seen = new boolean[gw * gh];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) continue;
            int minX = gw, minY = gh, maxX = -1, maxY = -1, area = 0;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int p = queue.poll();
                int x = p % gw;
                int y = p / gw;
                area++;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? p - 1 : -1, x < gw - 1 ? p + 1 : -1, y > 0 ? p - gw : -1, y < gh - 1 ? p + gw : -1};
                for (int q : next) {
                    if (q >= 0 && skin[q] && !seen[q]) {
                        seen[q] = true;
                        queue.add(q);
                    }
                }
            }
            int bw = maxX - minX + 1;
            int bh = maxY - minY + 1;
            if (area < minArea || bh < bw / 2 || bh > bw * 3 || area < 0.35f * bw * bh) continue;
            float faceH = Math.min(bh, 1.3f * bw);
            found.add(new Face(
                (minX + bw / 2f) * step, (minY + faceH / 2f) * step,
                bw * step / 2f, faceH * step / 2f, area));
        }
        found.sort((a, b) -> Integer.compare(b.area, a.area));
        return found.size() > maxFaces ? new ArrayList<>(found.subList(0, maxFaces)) : found;
    }
}
