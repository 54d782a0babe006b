// Stand-in for MediaPipe's face mesh (com.google.mediapipe:tasks-vision, not on Maven Central): where each landmark index sits on a face ellipse.
package com.google.mediapipe.tasks.vision.facelandmarker;

/**
 * Places the 478 landmark indices on a face given as an ellipse. The index groups are the ones
 * the beauty code reads (face oval, eyes, brows, nose, lips, cheeks, chin, forehead), each laid
 * in the part of the face its name says, in the order the callers walk them; the remaining
 * indices fill the inside of the face. Coordinates are in ellipse units: u right, v down, -1..1.
 */
final class FaceMeshLayout {
    static final int COUNT = 478;

    private static final int[] OVAL = {10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288,
        397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162,
        21, 54, 103, 67, 109};
    private static final int[] EYE_LEFT_IMAGE = {33, 246, 161, 160, 159, 158, 157, 173, 133, 155,
        154, 153, 145, 144, 163, 7, 130, 247, 30, 29, 27, 28, 56, 190};
    private static final int[] EYE_RIGHT_IMAGE = {263, 249, 390, 373, 374, 380, 381, 382, 362, 398,
        384, 385, 386, 387, 388, 466, 359, 467, 260, 259, 257, 258, 286, 414};
    private static final int[] BROW_LEFT_IMAGE = {46, 53, 52, 65, 55, 70, 63, 105, 66, 107};
    private static final int[] BROW_RIGHT_IMAGE = {276, 283, 282, 295, 285, 300, 293, 334, 296, 336};
    private static final int[] NOSE_LINE = {1, 4, 5, 195, 197, 6, 19, 94, 2, 164};
    private static final int[] ALA_LEFT_IMAGE = {48, 115, 220, 45, 64, 240, 75, 60, 98, 219, 218, 79};
    private static final int[] ALA_RIGHT_IMAGE = {278, 344, 440, 275, 294, 460, 305, 290, 327, 439, 438, 309};
    private static final int[] BRIDGE_LEFT_IMAGE = {193, 122, 196, 3, 51};
    private static final int[] BRIDGE_RIGHT_IMAGE = {417, 351, 419, 248, 281};
    private static final int[] OUTER_LIP = {61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409,
        270, 269, 267, 0, 37, 39, 40, 185};
    private static final int[] INNER_LIP = {78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415,
        310, 311, 312, 13, 82, 81, 80, 191};
    private static final int[] CHEEK_LEFT_IMAGE = {123, 50, 205, 206, 216, 212, 92};
    private static final int[] CHEEK_RIGHT_IMAGE = {352, 280, 425, 426, 436, 432, 322};
    private static final int[] CHIN_INNER = {171, 175, 396};
    private static final int[] FOREHEAD_INNER = {71, 68, 104, 69, 108, 151};

    private FaceMeshLayout() {}

    /** u and v of every index, interleaved. */
    static float[] layout() {
        float[] uv = new float[COUNT * 2];
        boolean[] set = new boolean[COUNT];
        ring(uv, set, OVAL, 0f, 0f, 1f, 1f, -90f, 10f);
        eye(uv, set, EYE_LEFT_IMAGE, -0.36f, 180f);
        eye(uv, set, EYE_RIGHT_IMAGE, 0.36f, 0f);
        line(uv, set, BROW_LEFT_IMAGE, -0.66f, -0.40f, -0.14f, -0.36f);
        line(uv, set, BROW_RIGHT_IMAGE, 0.66f, -0.40f, 0.14f, -0.36f);
        line(uv, set, NOSE_LINE, 0f, -0.08f, 0f, 0.30f);
        ring(uv, set, ALA_LEFT_IMAGE, -0.13f, 0.22f, 0.07f, 0.07f, 0f, 30f);
        ring(uv, set, ALA_RIGHT_IMAGE, 0.13f, 0.22f, 0.07f, 0.07f, 180f, -30f);
        line(uv, set, BRIDGE_LEFT_IMAGE, -0.07f, -0.10f, -0.07f, 0.12f);
        line(uv, set, BRIDGE_RIGHT_IMAGE, 0.07f, -0.10f, 0.07f, 0.12f);
        ring(uv, set, OUTER_LIP, 0f, 0.52f, 0.30f, 0.12f, 180f, -18f);
        ring(uv, set, INNER_LIP, 0f, 0.52f, 0.22f, 0.04f, 180f, -18f);
        line(uv, set, CHEEK_LEFT_IMAGE, -0.62f, 0.02f, -0.34f, 0.40f);
        line(uv, set, CHEEK_RIGHT_IMAGE, 0.62f, 0.02f, 0.34f, 0.40f);
        line(uv, set, CHIN_INNER, -0.12f, 0.84f, 0.12f, 0.84f);
        line(uv, set, FOREHEAD_INNER, -0.70f, -0.52f, 0f, -0.78f);
        // The rest spread evenly over the inside of the face.
        int rest = 0;
        for (boolean s : set) if (!s) rest++;
        int j = 0;
        for (int i = 0; i < COUNT; i++) {
            if (set[i]) continue;
            double r = 0.7 * Math.sqrt((j + 0.5) / rest);
            double a = Math.toRadians(j * 137.508);
            uv[i * 2] = (float) (r * Math.cos(a));
            uv[i * 2 + 1] = (float) (r * Math.sin(a));
            j++;
        }
        return uv;
    }

    /**
     * An eye: 16 points round the lids from the outer corner (the inner corner is the 9th), then
     * 8 over the upper lid from the outer side. Going round with v down, the image-left eye walks
     * its upper lid first and the image-right eye its lower lid first.
     */
    private static void eye(float[] uv, boolean[] set, int[] ids, float cu, float outerAngle) {
        int[] lids = new int[16];
        int[] upper = new int[8];
        System.arraycopy(ids, 0, lids, 0, 16);
        System.arraycopy(ids, 16, upper, 0, 8);
        ring(uv, set, lids, cu, -0.12f, 0.17f, 0.065f, outerAngle, 22.5f);
        ring(uv, set, upper, cu, -0.12f, 0.22f, 0.12f, outerAngle, outerAngle == 0f ? -180f / 7f : 180f / 7f);
    }

    private static void ring(float[] uv, boolean[] set, int[] ids, float cu, float cv, float ru,
                             float rv, float fromDegrees, float stepDegrees) {
        for (int k = 0; k < ids.length; k++) {
            double a = Math.toRadians(fromDegrees + k * stepDegrees);
            put(uv, set, ids[k], cu + ru * (float) Math.cos(a), cv + rv * (float) Math.sin(a));
        }
    }

    private static void line(float[] uv, boolean[] set, int[] ids, float u0, float v0, float u1, float v1) {
        for (int k = 0; k < ids.length; k++) {
            float t = ids.length == 1 ? 0f : k / (ids.length - 1f);
            put(uv, set, ids[k], u0 + (u1 - u0) * t, v0 + (v1 - v0) * t);
        }
    }

    private static void put(float[] uv, boolean[] set, int index, float u, float v) {
        if (set[index]) return;
        set[index] = true;
        uv[index * 2] = u;
        uv[index * 2 + 1] = v;
    }
}
