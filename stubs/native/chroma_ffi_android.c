/* Plain stand-in for the native Chroma colour engine (libchroma_ffi_android.so) behind cn.garleria.sdk.NativeBridge. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* ChromaStatus codes */
#define OK 0
#define BAD_ARG 1
#define UNSUPPORTED 2
#define NATIVE_FAILURE 3

#define FN(name) JNIEXPORT jint JNICALL Java_cn_garleria_sdk_NativeBridge_##name

/* ---- array helpers: inputs are copied in, outputs written back whole ---- */

static jsize len(JNIEnv *env, jarray a) { return a ? (*env)->GetArrayLength(env, a) : 0; }

static float *fin(JNIEnv *env, jfloatArray a, jsize need) {
    if (!a || len(env, a) < need) return NULL;
    float *p = malloc(sizeof(float) * (need > 0 ? need : 1));
    if (p) (*env)->GetFloatArrayRegion(env, a, 0, need, p);
    return p;
}

static unsigned char *bin(JNIEnv *env, jbyteArray a, jsize need) {
    if (!a || len(env, a) < need) return NULL;
    unsigned char *p = malloc(need > 0 ? need : 1);
    if (p) (*env)->GetByteArrayRegion(env, a, 0, need, (jbyte *) p);
    return p;
}

static void fout(JNIEnv *env, jfloatArray a, const float *v, jsize n) {
    if (a && len(env, a) >= n) (*env)->SetFloatArrayRegion(env, a, 0, n, v);
}

static void iout(JNIEnv *env, jintArray a, const jint *v, jsize n) {
    if (a && len(env, a) >= n) (*env)->SetIntArrayRegion(env, a, 0, n, v);
}

static void bout(JNIEnv *env, jbyteArray a, const unsigned char *v, jsize n) {
    if (a && len(env, a) >= n) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) v);
}

/* ---- colour helpers ---- */

static float clamp01(float v) { return v > 0.0f ? (v < 1.0f ? v : 1.0f) : 0.0f; }

static float srgb_to_linear(float v) {
    v = clamp01(v);
    return v <= 0.04045f ? v / 12.92f : powf((v + 0.055f) / 1.055f, 2.4f);
}

static float linear_to_srgb(float v) {
    v = clamp01(v);
    return v <= 0.0031308f ? v * 12.92f : 1.055f * powf(v, 1.0f / 2.4f) - 0.055f;
}

static float luma(const float *c) { return 0.2126f * c[0] + 0.7152f * c[1] + 0.0722f * c[2]; }

/* HSV hue in degrees [0, 360) and saturation of an encoded RGB triple. */
static void hue_sat(const float *c, float *hue, float *sat) {
    float mx = fmaxf(c[0], fmaxf(c[1], c[2])), mn = fminf(c[0], fminf(c[1], c[2])), d = mx - mn, h = 0.0f;
    if (d > 0.0f) {
        if (mx == c[0]) h = fmodf((c[1] - c[2]) / d + 6.0f, 6.0f);
        else if (mx == c[1]) h = (c[2] - c[0]) / d + 2.0f;
        else h = (c[0] - c[1]) / d + 4.0f;
    }
    *hue = h * 60.0f;
    *sat = mx > 0.0f ? d / mx : 0.0f;
}

static void linear_to_lab(const float *l, float *lab) {
    const float white[3] = {0.95047f, 1.0f, 1.08883f};
    float xyz[3] = {
        0.4124564f * l[0] + 0.3575761f * l[1] + 0.1804375f * l[2],
        0.2126729f * l[0] + 0.7151522f * l[1] + 0.0721750f * l[2],
        0.0193339f * l[0] + 0.1191920f * l[1] + 0.9503041f * l[2]}, f[3];
    for (int k = 0; k < 3; k++) {
        float t = xyz[k] / white[k];
        f[k] = t > 0.008856f ? cbrtf(t) : (903.3f * t + 16.0f) / 116.0f;
    }
    lab[0] = 116.0f * f[1] - 16.0f;
    lab[1] = 500.0f * (f[0] - f[1]);
    lab[2] = 200.0f * (f[1] - f[2]);
}

static void linear_to_oklab(const float *c, float *o) {
    float l = cbrtf(0.4122214708f * c[0] + 0.5363325363f * c[1] + 0.0514459929f * c[2]);
    float m = cbrtf(0.2119034982f * c[0] + 0.6806995451f * c[1] + 0.1073969566f * c[2]);
    float s = cbrtf(0.0883024619f * c[0] + 0.2817188376f * c[1] + 0.6299787005f * c[2]);
    o[0] = 0.2104542553f * l + 0.7936177850f * m - 0.0040720468f * s;
    o[1] = 1.9779984951f * l - 2.4285922050f * m + 0.4505937099f * s;
    o[2] = 0.0259040371f * l + 0.7827717662f * m - 0.8086757660f * s;
}

/* Trilinear lookup in a d^3 cube; cell (r,g,b) of channel k sits at ((b*d+g)*d+r)*step + k*cstride. */
static void trilinear(const float *lut, int d, long step, long cstride, float *c) {
    int i0[3];
    float t[3], o[3] = {0.0f, 0.0f, 0.0f};
    for (int k = 0; k < 3; k++) {
        float x = clamp01(c[k]) * (float) (d - 1);
        i0[k] = (int) x;
        if (i0[k] > d - 2) i0[k] = d - 2;
        t[k] = x - (float) i0[k];
    }
    for (int corner = 0; corner < 8; corner++) {
        int dr = corner & 1, dg = (corner >> 1) & 1, db = corner >> 2;
        float w = (dr ? t[0] : 1.0f - t[0]) * (dg ? t[1] : 1.0f - t[1]) * (db ? t[2] : 1.0f - t[2]);
        long cell = ((long) (i0[2] + db) * d + i0[1] + dg) * d + i0[0] + dr;
        for (int k = 0; k < 3; k++) o[k] += w * lut[cell * step + k * cstride];
    }
    memcpy(c, o, sizeof o);
}

/* Linear interpolation in a per-channel 1-D table of d entries. */
static float curve1d(const float *table, int d, float v) {
    float x = clamp01(v) * (float) (d - 1);
    int i = (int) x;
    if (i > d - 2) i = d - 2;
    return table[i] + (table[i + 1] - table[i]) * (x - (float) i);
}

/* ---- classification: fills the 9 source colour slots ---- */

/* Slots: kind, platform colour space, embedded ICC, EXIF colour space, interop index, bitmap
 * config (echoed), sRGB, wide gamut, assumed sRGB. Kinds follow NativeBridge.SourceColorKind. */
static void classify(int icc, int exif_cs, int interop, int platform, int config, jint *o) {
    int kind = 0, srgb = 0, wide = 0, assumed = 0;
    if (icc) kind = 1;                                     /* EmbeddedIcc: profile not parsed */
    else if (platform == 1) { kind = 4; srgb = 1; }        /* PlatformSrgb */
    else if (platform == 3) { kind = 5; wide = 1; }        /* PlatformDisplayP3 */
    else if (platform == 4 || platform == 5) wide = 1;     /* Adobe RGB, extended sRGB */
    else if (platform == 2) kind = 0;                      /* linear sRGB: not sRGB-encoded */
    else if (exif_cs == 1 || interop == 1) { kind = 2; srgb = 1; }   /* EXIF sRGB / R98 */
    else if (interop == 2) { kind = 3; wide = 1; }         /* R03: Adobe RGB */
    else { kind = 6; assumed = 1; }                        /* nothing known: assumed sRGB */
    jint v[9] = {kind, platform, icc != 0, exif_cs, interop, config, srgb, wide, assumed};
    memcpy(o, v, sizeof v);
}

FN(nativeClassifySourceColor)(JNIEnv *env, jobject self, jint icc, jint exif_cs, jint interop,
                              jint platform, jint config, jintArray out) {
    if (len(env, out) < 9) return BAD_ARG;
    jint v[9];
    classify(icc, exif_cs, interop, platform, config, v);
    iout(env, out, v, 9);
    return OK;
}

/* ---- metadata scan: JPEG and PNG ---- */

typedef struct { int format, width, height, orientation, icc_bytes, exif_cs, interop; } Meta;

static unsigned rd16(const unsigned char *p, int le) { return le ? p[0] | p[1] << 8 : p[0] << 8 | p[1]; }

static unsigned rd32(const unsigned char *p, int le) {
    return le ? rd16(p, 1) | rd16(p + 2, 1) << 16 : rd16(p, 0) << 16 | rd16(p + 2, 0);
}

/* One TIFF IFD; kind 0 = IFD0, 1 = Exif IFD, 2 = Interoperability IFD. */
static void read_ifd(const unsigned char *t, unsigned long n, int le, unsigned long off, int kind, Meta *m) {
    if (off + 2 > n) return;
    unsigned count = rd16(t + off, le);
    for (unsigned i = 0; i < count; i++) {
        unsigned long e = off + 2 + 12ul * i;
        if (e + 12 > n) return;
        unsigned tag = rd16(t + e, le), v16 = rd16(t + e + 8, le), v32 = rd32(t + e + 8, le);
        if (kind == 0 && tag == 0x0112 && v16 >= 1 && v16 <= 8) m->orientation = (int) v16;
        else if (kind == 0 && tag == 0x8769) read_ifd(t, n, le, v32, 1, m);
        else if (kind == 1 && tag == 0xA001) m->exif_cs = (int) v16;
        else if (kind == 1 && tag == 0xA005) read_ifd(t, n, le, v32, 2, m);
        else if (kind == 2 && tag == 0x0001)
            m->interop = !memcmp(t + e + 8, "R98", 3) ? 1 : !memcmp(t + e + 8, "R03", 3) ? 2 : 0;
    }
}

static void read_tiff(const unsigned char *t, unsigned long n, Meta *m) {
    if (n < 8 || (memcmp(t, "II", 2) && memcmp(t, "MM", 2))) return;
    int le = t[0] == 'I';
    read_ifd(t, n, le, rd32(t + 4, le), 0, m);
}

static int scan_jpeg(const unsigned char *b, unsigned long n, Meta *m) {
    unsigned long pos = 2;
    while (pos + 4 <= n) {
        if (b[pos] != 0xFF) return BAD_ARG;
        unsigned marker = b[pos + 1];
        if (marker == 0xFF) { pos++; continue; }
        if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) { pos += 2; continue; }
        if (marker == 0xD9 || marker == 0xDA) break;
        unsigned long seg = rd16(b + pos + 2, 0), data = pos + 4;
        if (seg < 2 || data + seg - 2 > n) return BAD_ARG;
        unsigned long size = seg - 2;
        if (marker == 0xE1 && size > 6 && !memcmp(b + data, "Exif\0\0", 6))
            read_tiff(b + data + 6, size - 6, m);
        else if (marker == 0xE2 && size > 14 && !memcmp(b + data, "ICC_PROFILE\0", 12))
            m->icc_bytes += (int) (size - 14);
        else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC && size >= 5) {
            m->height = (int) rd16(b + data + 1, 0);
            m->width = (int) rd16(b + data + 3, 0);
        }
        pos = data + size;
    }
    return m->width > 0 && m->height > 0 ? OK : BAD_ARG;
}

static int scan_png(const unsigned char *b, unsigned long n, Meta *m) {
    unsigned long pos = 8;
    while (pos + 12 <= n) {
        unsigned long size = rd32(b + pos, 0), data = pos + 8;
        if (size > n - data - 4) return BAD_ARG;
        const unsigned char *type = b + pos + 4;
        if (!memcmp(type, "IHDR", 4) && size >= 8) {
            m->width = (int) rd32(b + data, 0);
            m->height = (int) rd32(b + data + 4, 0);
        } else if (!memcmp(type, "iCCP", 4)) {
            /* profile name, NUL, method byte, then the compressed profile: its byte count is reported */
            const unsigned char *nul = memchr(b + data, 0, size);
            if (nul) m->icc_bytes = (int) (size - (unsigned long) (nul - (b + data)) - 2);
        } else if (!memcmp(type, "eXIf", 4)) {
            read_tiff(b + data, size, m);
        } else if (!memcmp(type, "IEND", 4)) {
            break;
        }
        pos = data + size + 4;
    }
    return m->width > 0 && m->height > 0 ? OK : BAD_ARG;
}

/* Fills the 18 metadata slots (9 image fields, then the 9 classification slots). */
static int scan(const unsigned char *b, unsigned long n, jint *v) {
    Meta m = {0, 0, 0, 1, 0, 0, 0};
    int status = UNSUPPORTED;
    if (n >= 3 && b[0] == 0xFF && b[1] == 0xD8 && b[2] == 0xFF) {
        m.format = 1;
        status = scan_jpeg(b, n, &m);
    } else if (n >= 8 && !memcmp(b, "\x89PNG\r\n\x1a\n", 8)) {
        m.format = 2;
        status = scan_png(b, n, &m);
    } else if (n >= 12 && !memcmp(b + 4, "ftyp", 4) &&
               (!memcmp(b + 8, "heic", 4) || !memcmp(b + 8, "heix", 4) || !memcmp(b + 8, "mif1", 4) ||
                !memcmp(b + 8, "msf1", 4))) {
        m.format = 3;  /* HEIF is recognised but not read */
    }
    jint head[9] = {m.format, m.width, m.height, m.orientation, m.orientation >= 5,
                    m.icc_bytes, m.exif_cs, m.interop, m.exif_cs};
    memcpy(v, head, sizeof head);
    classify(m.icc_bytes > 0, m.exif_cs, m.interop, 0, 0, v + 9);
    return status;
}

FN(nativeScanImageMetadata)(JNIEnv *env, jobject self, jbyteArray bytes, jintArray out) {
    jsize n = len(env, bytes);
    if (n <= 0 || len(env, out) < 18) return BAD_ARG;
    unsigned char *b = bin(env, bytes, n);
    if (!b) return NATIVE_FAILURE;
    jint v[18];
    int status = scan(b, (unsigned long) n, v);
    free(b);
    iout(env, out, v, 18);
    return status;
}

/* ---- source to working space (linear light) ---- */

/* Boundary slots: ok, ICC transform used, scalar fallback used, unsupported source. */
static int to_working(JNIEnv *env, jfloatArray in, jfloatArray out, jint pixels, const jint *cls, jintArray boundary) {
    long n3 = (long) pixels * 3;
    if (pixels < 0 || len(env, out) < n3) return BAD_ARG;
    float *p = fin(env, in, (jsize) n3);
    if (!p) return BAD_ARG;
    int srgb = cls[6] || cls[8], linear = cls[1] == 2, supported = srgb || linear;
    /* An unsupported source (ICC, wide gamut) is decoded as if it were sRGB and flagged. */
    for (long i = 0; i < n3; i++) p[i] = linear ? p[i] : srgb_to_linear(p[i]);
    fout(env, out, p, (jsize) n3);
    free(p);
    jint bd[4] = {supported, 0, !supported, !supported};
    iout(env, boundary, bd, 4);
    return OK;
}

FN(nativeConvertSourceToWorkingSpace)(JNIEnv *env, jobject self, jfloatArray in, jfloatArray out, jint pixels,
                                      jint icc, jint exif_cs, jint interop, jint platform, jint config,
                                      jbyteArray icc_bytes, jintArray diagnostics, jintArray boundary) {
    jint cls[9];
    classify(icc || len(env, icc_bytes) > 0, exif_cs, interop, platform, config, cls);
    iout(env, diagnostics, cls, 9);
    return to_working(env, in, out, pixels, cls, boundary);
}

FN(nativeConvertImageSourceToWorkingSpace)(JNIEnv *env, jobject self, jbyteArray bytes, jfloatArray in,
                                           jfloatArray out, jint pixels, jintArray metadata, jintArray boundary) {
    jsize n = len(env, bytes);
    if (n <= 0) return BAD_ARG;
    unsigned char *b = bin(env, bytes, n);
    if (!b) return NATIVE_FAILURE;
    jint v[18];
    int status = scan(b, (unsigned long) n, v);
    free(b);
    iout(env, metadata, v, 18);
    return status != OK ? status : to_working(env, in, out, pixels, v + 9, boundary);
}

/* ---- render ---- */

typedef struct {
    float exposure, highlights, shadows, whites, blacks, contrast, saturation, vibrance, temperature, tint;
    float hsl_sat, hsl_light, global_hue, band_hue[8], band_sat[8], band_light[8];
    int curves;
    float curve[4][5];                 /* master, R, G, B: y at x = 0, .25, .5, .75, 1 */
    const float *style; int style_size; float style_mix;   /* interleaved, linear light */
    const float *lut3; int dim3; const float *lut1; int dim1;   /* planar [3,D,D,D] and [3,D] */
} Params;

static const float BAND_CENTRE[9] = {0, 30, 60, 120, 180, 240, 270, 300, 360};

static float tone_curve(const float *y, float x) {
    x = clamp01(x) * 4.0f;
    int i = x >= 4.0f ? 3 : (int) x;
    return y[i] + (y[i + 1] - y[i]) * (x - (float) i);
}

static float lighten(float l, float amount) { return amount > 0 ? l + amount * (1.0f - l) : l + amount * l; }

static float hsl_part(float p, float q, float t) {
    t -= floorf(t);
    if (t < 1.0f / 6) return p + (q - p) * 6 * t;
    if (t < 0.5f) return q;
    if (t < 2.0f / 3) return p + (q - p) * (2.0f / 3 - t) * 6;
    return p;
}

static void adjust_hsl(const Params *p, float *c) {
    float mx = fmaxf(c[0], fmaxf(c[1], c[2])), mn = fminf(c[0], fminf(c[1], c[2]));
    float l = (mx + mn) / 2, d = mx - mn, s = d == 0 ? 0 : d / (1 - fabsf(2 * l - 1)), h, hsv_s;
    hue_sat(c, &h, &hsv_s);
    float dh = p->global_hue * 180.0f, sat = 1.0f + p->hsl_sat, light = p->hsl_light;
    for (int k = 0; k < 8; k++) {
        if (h < BAND_CENTRE[k] || h >= BAND_CENTRE[k + 1]) continue;
        float t = (h - BAND_CENTRE[k]) / (BAND_CENTRE[k + 1] - BAND_CENTRE[k]);
        int j = (k + 1) % 8;
        dh += 30.0f * ((1 - t) * p->band_hue[k] + t * p->band_hue[j]);
        sat *= 1.0f + (1 - t) * p->band_sat[k] + t * p->band_sat[j];
        light += s * ((1 - t) * p->band_light[k] + t * p->band_light[j]);
    }
    h = (h + dh) / 360.0f;
    s = clamp01(s * sat);
    l = clamp01(lighten(l, light));
    float q = l < 0.5f ? l * (1 + s) : l + s - l * s, pp = 2 * l - q;
    c[0] = hsl_part(pp, q, h + 1.0f / 3);
    c[1] = hsl_part(pp, q, h);
    c[2] = hsl_part(pp, q, h - 1.0f / 3);
}

/* One pixel, sRGB-encoded in and out. Texture, clarity, dehaze, vignette, split toning,
 * midtones, sharpen, denoise and the fused LUT's shadow cap have no plain per-pixel form here. */
static void grade(const Params *p, float *c) {
    if (p->lut1)
        for (int k = 0; k < 3; k++) c[k] = curve1d(p->lut1 + (long) k * p->dim1, p->dim1, c[k]);
    if (p->lut3) trilinear(p->lut3, p->dim3, 1, (long) p->dim3 * p->dim3 * p->dim3, c);
    if (p->exposure != 0 || p->temperature != 0 || p->tint != 0) {
        float gain = exp2f(p->exposure);
        float wb[3] = {1 + 0.2f * p->temperature, 1 - 0.2f * p->tint, 1 - 0.2f * p->temperature};
        for (int k = 0; k < 3; k++) c[k] = linear_to_srgb(srgb_to_linear(c[k]) * gain * wb[k]);
    }
    float y = clamp01(luma(c)), dark = (1 - y) * (1 - y);
    float lift = 0.25f * (p->highlights * y * y + p->shadows * dark) + 0.15f * (p->whites * y * y * y * y + p->blacks * dark * dark);
    for (int k = 0; k < 3; k++) c[k] = clamp01((c[k] + lift - 0.5f) * (1 + p->contrast) + 0.5f);
    if (p->curves)
        for (int k = 0; k < 3; k++) c[k] = tone_curve(p->curve[k + 1], tone_curve(p->curve[0], c[k]));
    if (p->saturation != 0 || p->vibrance != 0) {
        float h, s;
        hue_sat(c, &h, &s);
        float f = (1 + p->saturation) * (1 + p->vibrance * (1 - s));
        y = luma(c);
        for (int k = 0; k < 3; k++) c[k] = clamp01(y + (c[k] - y) * f);
    }
    int hsl = p->hsl_sat != 0 || p->hsl_light != 0 || p->global_hue != 0;
    for (int k = 0; k < 8; k++) hsl |= p->band_hue[k] != 0 || p->band_sat[k] != 0 || p->band_light[k] != 0;
    if (hsl) adjust_hsl(p, c);
    if (p->style) {
        float lin[3], looked[3];
        for (int k = 0; k < 3; k++) looked[k] = lin[k] = srgb_to_linear(c[k]);
        trilinear(p->style, p->style_size, 3, 1, looked);
        for (int k = 0; k < 3; k++) c[k] = linear_to_srgb(lin[k] + (looked[k] - lin[k]) * p->style_mix);
    }
    for (int k = 0; k < 3; k++) c[k] = clamp01(c[k]);
}

/* Flags: ok, assumed sRGB, ICC transform used, diagnostics only. Floats: the output's average
 * linear RGB, then its average CIE Lab (D65). */
static jint render(JNIEnv *env, jfloatArray in, jfloatArray out, long pixels, const Params *p,
                   jintArray flags, jfloatArray floats) {
    long n3 = pixels * 3;
    if (pixels < 0 || len(env, out) < n3) return BAD_ARG;
    float *px = fin(env, in, (jsize) n3);
    if (!px) return BAD_ARG;
    double sum[6] = {0};
    for (long i = 0; i < pixels; i++) {
        float *c = px + i * 3, lin[3], lab[3];
        grade(p, c);
        for (int k = 0; k < 3; k++) lin[k] = srgb_to_linear(c[k]);
        linear_to_lab(lin, lab);
        for (int k = 0; k < 3; k++) { sum[k] += lin[k]; sum[k + 3] += lab[k]; }
    }
    fout(env, out, px, (jsize) n3);
    free(px);
    float avg[6];
    for (int k = 0; k < 6; k++) avg[k] = pixels > 0 ? (float) (sum[k] / (double) pixels) : 0.0f;
    jint f[4] = {1, 1, 0, 0};
    iout(env, flags, f, 4);
    fout(env, floats, avg, 6);
    return OK;
}

#define SLIDERS jfloat exposure, jfloat highlights, jfloat shadows, jfloat whites, jfloat blacks, \
    jfloat contrast, jfloat saturation, jfloat vibrance, jfloat temperature, jfloat tint, jfloat texture, \
    jfloat clarity, jfloat dehaze, jfloat vignette, jfloat hsl_sat, jfloat hsl_light, jint hsl_engine, \
    jfloatArray band_hue, jfloatArray band_sat, jfloatArray band_light, jfloatArray split
#define PARAMS(p) Params p = {exposure, highlights, shadows, whites, blacks, contrast, saturation, \
    vibrance, temperature, tint, hsl_sat, hsl_light}; \
    if (!read_common(env, &p, band_hue, band_sat, band_light, split)) return BAD_ARG

static int read_common(JNIEnv *env, Params *p, jfloatArray hue, jfloatArray sat, jfloatArray light, jfloatArray split) {
    if (len(env, hue) < 8 || len(env, sat) < 8 || len(env, light) < 8 || len(env, split) < 9) return 0;
    float s[9];
    (*env)->GetFloatArrayRegion(env, hue, 0, 8, p->band_hue);
    (*env)->GetFloatArrayRegion(env, sat, 0, 8, p->band_sat);
    (*env)->GetFloatArrayRegion(env, light, 0, 8, p->band_light);
    (*env)->GetFloatArrayRegion(env, split, 0, 9, s);
    p->global_hue = s[5];  /* split toning 0..4, globalHue 5, midtones 6, sharpen 7, denoise 8 */
    return 1;
}

FN(nativeProcessSrgbFloat)(JNIEnv *env, jobject self, jfloatArray in, jfloatArray out, jint pixels, SLIDERS,
                           jintArray flags, jfloatArray floats) {
    PARAMS(p);
    return render(env, in, out, pixels, &p, flags, floats);
}

FN(nativeProcessSrgbImageFloat)(JNIEnv *env, jobject self, jfloatArray in, jfloatArray out, jint width, jint height,
                                SLIDERS, jintArray flags, jfloatArray floats) {
    if (width <= 0 || height <= 0) return BAD_ARG;
    PARAMS(p);
    return render(env, in, out, (long) width * height, &p, flags, floats);
}

FN(nativeProcessSrgbImageFloat60)(JNIEnv *env, jobject self, jfloatArray in, jfloatArray out, jint width, jint height,
                                  SLIDERS, jint curves, jfloatArray master, jfloatArray r, jfloatArray g, jfloatArray b,
                                  jfloatArray style, jint style_size, jfloat style_mix, jintArray flags, jfloatArray floats) {
    if (width <= 0 || height <= 0) return BAD_ARG;
    PARAMS(p);
    jfloatArray curve[4] = {master, r, g, b};
    p.curves = curves != 0;
    for (int k = 0; k < 4; k++) {
        if (len(env, curve[k]) < 5) return BAD_ARG;
        (*env)->GetFloatArrayRegion(env, curve[k], 0, 5, p.curve[k]);
    }
    float *lut = NULL;
    if (style) {
        if (style_size < 2) return BAD_ARG;
        lut = fin(env, style, (jsize) style_size * style_size * style_size * 3);
        if (!lut) return BAD_ARG;
        p.style = lut;
        p.style_size = style_size;
        p.style_mix = clamp01(style_mix);
    }
    jint status = render(env, in, out, (long) width * height, &p, flags, floats);
    free(lut);
    return status;
}

FN(nativeProcessSrgbImageFloatFusedLut)(JNIEnv *env, jobject self, jfloatArray in, jfloatArray out, jint width,
                                        jint height, SLIDERS, jfloatArray lut3d, jint dim3d, jfloatArray lut1d,
                                        jint dim1d, jint cap, jfloat knee_lo, jfloat knee_hi, jfloat floor_,
                                        jfloat neutral_lo, jfloat neutral_hi, jintArray flags, jfloatArray floats) {
    if (width <= 0 || height <= 0 || dim3d < 2 || (lut1d && dim1d < 2)) return BAD_ARG;
    PARAMS(p);
    float *l3 = fin(env, lut3d, (jsize) dim3d * dim3d * dim3d * 3), *l1 = NULL;
    if (!l3) return BAD_ARG;
    if (lut1d && !(l1 = fin(env, lut1d, dim1d * 3))) { free(l3); return BAD_ARG; }
    p.lut3 = l3; p.dim3 = dim3d; p.lut1 = l1; p.dim1 = dim1d;
    jint status = render(env, in, out, (long) width * height, &p, flags, floats);
    free(l3);
    free(l1);
    return status;
}

/* ---- auto-colour LUT from a weighted basis, on 8-bit sRGB ---- */

static float *fuse(JNIEnv *env, jfloatArray basis, jfloatArray weights, int count, long size) {
    float *b = fin(env, basis, (jsize) (count * size)), *w = fin(env, weights, count);
    float *out = b && w ? calloc((size_t) size, sizeof(float)) : NULL;
    for (int i = 0; out && i < count; i++)
        for (long j = 0; j < size; j++) out[j] += w[i] * b[i * size + j];
    free(b);
    free(w);
    return out;
}

FN(nativeApplyAutoColorLutSrgbByte)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out, jint width, jint height,
                                    jfloatArray basis3d, jint n3, jint dim3d, jfloatArray basis1d, jint n1, jint dim1d,
                                    jfloatArray weights3d, jfloatArray weights1d) {
    long pixels = (long) width * height;
    if (width <= 0 || height <= 0 || n3 <= 0 || dim3d < 2 || len(env, out) < pixels * 3) return BAD_ARG;
    int use1d = n1 > 0 && basis1d && weights1d;
    if (use1d && dim1d < 2) return BAD_ARG;
    unsigned char *px = bin(env, in, (jsize) (pixels * 3));
    float *lut3 = fuse(env, basis3d, weights3d, n3, 3L * dim3d * dim3d * dim3d);
    float *lut1 = use1d ? fuse(env, basis1d, weights1d, n1, 3L * dim1d) : NULL;
    jint status = BAD_ARG;
    if (px && lut3 && (lut1 || !use1d)) {
        Params p = {0};
        p.lut3 = lut3; p.dim3 = dim3d; p.lut1 = lut1; p.dim1 = dim1d;
        for (long i = 0; i < pixels * 3; i += 3) {
            float c[3] = {px[i] / 255.0f, px[i + 1] / 255.0f, px[i + 2] / 255.0f};
            grade(&p, c);
            for (int k = 0; k < 3; k++) px[i + k] = (unsigned char) lrintf(c[k] * 255.0f);
        }
        bout(env, out, px, (jsize) (pixels * 3));
        status = OK;
    }
    free(px);
    free(lut3);
    free(lut1);
    return status;
}

/* ---- auto-colour statistics ---- */

static int cmp_float(const void *a, const void *b) {
    float x = *(const float *) a, y = *(const float *) b;
    return (x > y) - (x < y);
}

static int skin(const float *c) {  /* YCbCr skin box on 8-bit values */
    float r = c[0] * 255, g = c[1] * 255, b = c[2] * 255;
    float cb = 128 - 0.169f * r - 0.331f * g + 0.5f * b, cr = 128 + 0.5f * r - 0.419f * g - 0.081f * b;
    return 0.299f * r + 0.587f * g + 0.114f * b > 80 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
}

/* 19 values: luma p1 p5 p50 p95 p99, average luma, grey-world linear R G B, skin, sky and foliage
 * ratios, highlight and shadow clipped ratios, average OkLab L a b, average OkLCh chroma, hue of
 * the average OkLab (degrees). */
FN(nativeComputeAutoColorContext)(JNIEnv *env, jobject self, jfloatArray rgb, jint width, jint height, jfloatArray out) {
    long n = (long) width * height;
    if (width <= 0 || height <= 0 || len(env, out) < 19) return BAD_ARG;
    float *px = fin(env, rgb, (jsize) (n * 3)), *ys = malloc(sizeof(float) * n);
    if (!px || !ys) { free(px); free(ys); return px ? NATIVE_FAILURE : BAD_ARG; }
    double s[19] = {0};
    for (long i = 0; i < n; i++) {
        float *c = px + i * 3, lin[3], ok[3], h, sat, v = fmaxf(c[0], fmaxf(c[1], c[2]));
        ys[i] = clamp01(luma(c));
        s[5] += ys[i];
        for (int k = 0; k < 3; k++) lin[k] = srgb_to_linear(c[k]);
        for (int k = 0; k < 3; k++) s[6 + k] += lin[k];
        hue_sat(c, &h, &sat);
        s[9] += skin(c);
        s[10] += h >= 190 && h <= 250 && sat > 0.15f && v > 0.4f;
        s[11] += h >= 60 && h <= 170 && sat > 0.2f && v > 0.15f;
        s[12] += v >= 0.999f;
        s[13] += v <= 0.001f;
        linear_to_oklab(lin, ok);
        for (int k = 0; k < 3; k++) s[14 + k] += ok[k];
        s[17] += sqrtf(ok[1] * ok[1] + ok[2] * ok[2]);
    }
    qsort(ys, (size_t) n, sizeof(float), cmp_float);
    const float pct[5] = {0.01f, 0.05f, 0.5f, 0.95f, 0.99f};
    float v[19];
    for (int k = 0; k < 5; k++) v[k] = ys[(long) floorf(pct[k] * (float) (n - 1) + 0.5f)];
    for (int k = 5; k < 18; k++) v[k] = (float) (s[k] / (double) n);
    float hue = atan2f(v[16], v[15]) * 57.29578f;
    v[18] = hue < 0 ? hue + 360.0f : hue;
    free(px);
    free(ys);
    fout(env, out, v, 19);
    return OK;
}

/* 4 values: halo risk (share of bright pixels on a hard edge to a much darker neighbour), white
 * text density (near-white pixels next to dark ones), chroma collision density (saturated pixels
 * next to saturated pixels of a far hue), LED screen likelihood (very bright saturated pixels). */
FN(nativeComputeAutoColorHaloMetrics)(JNIEnv *env, jobject self, jfloatArray rgb, jint width, jint height, jfloatArray out) {
    long n = (long) width * height;
    if (width <= 0 || height <= 0 || len(env, out) < 4) return BAD_ARG;
    float *px = fin(env, rgb, (jsize) (n * 3));
    if (!px) return BAD_ARG;
    long bright = 0, halo = 0, text = 0, collide = 0, led = 0;
    for (long i = 0; i < n; i++) {
        long x = i % width, y = i / width, nb[4] = {x > 0 ? i - 1 : -1, x + 1 < width ? i + 1 : -1,
                                                   y > 0 ? i - width : -1, y + 1 < height ? i + width : -1};
        float *c = px + i * 3, l = luma(c), h, s, v = fmaxf(c[0], fmaxf(c[1], c[2]));
        hue_sat(c, &h, &s);
        int edge = 0, dark = 0, clash = 0;
        for (int k = 0; k < 4; k++) {
            if (nb[k] < 0) continue;
            float *o = px + nb[k] * 3, ol = luma(o), oh, os;
            hue_sat(o, &oh, &os);
            edge |= ol < l - 0.4f;
            dark |= ol < 0.3f;
            float dh = fabsf(h - oh);
            clash |= s > 0.5f && v > 0.3f && os > 0.5f && fmaxf(o[0], fmaxf(o[1], o[2])) > 0.3f &&
                     fminf(dh, 360 - dh) > 90;
        }
        if (l > 0.85f) { bright++; halo += edge; text += dark && s < 0.1f; }
        collide += clash;
        led += v > 0.9f && s > 0.6f;
    }
    free(px);
    float v[4] = {bright ? (float) halo / (float) bright : 0.0f, (float) text / (float) n,
                  (float) collide / (float) n, (float) led / (float) n};
    fout(env, out, v, 4);
    return OK;
}

/* ---- auto-colour parameter rules ---- */

/* The rules of ChromaAutoColorSafety.validate on the 13 parameters; flags: hard range clamp,
 * highlight clip protection, shadow crush protection, skin tone protection, step quantisation. */
FN(nativeValidateAutoColorParams)(JNIEnv *env, jobject self, jfloatArray in, jfloatArray context, jfloatArray out,
                                  jintArray flags) {
    if (len(env, in) < 13 || len(env, context) < 19 || len(env, out) < 13 || len(env, flags) < 5) return BAD_ARG;
    float p[13], c[19];
    jint f[5] = {0, 0, 0, 0, 1};
    (*env)->GetFloatArrayRegion(env, in, 0, 13, p);
    (*env)->GetFloatArrayRegion(env, context, 0, 19, c);
    for (int i = 0; i < 13; i++) {
        float lo = i == 0 ? -2.0f : -1.0f, hi = i == 0 ? 2.0f : 1.0f, v = p[i];
        if (v > hi) v = hi;
        if (v < lo) v = lo;
        if (v != p[i]) f[0] = 1;  /* NaN stays NaN and counts as clamped */
        p[i] = v;
    }
    if (c[12] > 0.05f) {                       /* highlight clipped ratio: exposure, highlights */
        if (p[0] > 0.0f) { p[0] = 0.0f; f[1] = 1; }
        if (p[2] > -0.30f) { p[2] = -0.30f; f[1] = 1; }
    }
    if (c[13] > 0.05f && p[5] < -0.30f) { p[5] = -0.30f; f[2] = 1; }   /* shadow clipped: blacks */
    if (c[9] > 0.20f) {                        /* skin ratio: vibrance, clarity, saturation */
        if (p[8] > 0.30f) { p[8] = 0.30f; f[3] = 1; }
        if (p[11] > 0.10f) { p[11] = 0.10f; f[3] = 1; }
        if (p[9] > 0.20f) { p[9] = 0.20f; f[3] = 1; }
    }
    for (int i = 0; i < 13; i++) {
        float step = i == 0 ? 0.05f : 0.01f, q = rintf(p[i] / step);
        p[i] = q * step;
    }
    fout(env, out, p, 13);
    iout(env, flags, f, 5);
    return OK;
}

/* The engine's 60-parameter refinements have no plain form: parameters pass through unchanged. */
static int pass60(JNIEnv *env, jfloatArray in, jfloatArray out, float *p) {
    if (len(env, in) != 60 || len(env, out) < 60) return 0;
    (*env)->GetFloatArrayRegion(env, in, 0, 60, p);
    fout(env, out, p, 60);
    return 1;
}

FN(nativeHighlightProtectAutoColorParams60)(JNIEnv *env, jobject self, jfloatArray in, jfloatArray halo, jfloatArray out,
                                            jintArray flags, jfloatArray floats) {
    float p[60], risk = 0.0f;
    if (!pass60(env, in, out, p)) return BAD_ARG;
    if (len(env, halo) >= 1) (*env)->GetFloatArrayRegion(env, halo, 0, 1, &risk);
    jint f[2] = {0, 0};  /* trigger none, no caps applied */
    iout(env, flags, f, 2);
    fout(env, floats, &risk, 1);
    return OK;
}

FN(nativeHighlightSafeToneAutoColorParams60)(JNIEnv *env, jobject self, jfloatArray in, jfloat risk, jfloat hf,
                                             jfloatArray out, jintArray flags, jfloatArray floats) {
    float p[60];
    if (!pass60(env, in, out, p)) return BAD_ARG;
    jint f[1] = {0};
    float v[8] = {risk, 0.0f, p[0], p[0], p[3], p[3], p[1], p[1]};  /* exposure, shadows, contrast kept */
    iout(env, flags, f, 1);
    fout(env, floats, v, 8);
    return OK;
}

FN(nativeChromaClampAutoColorParams60)(JNIEnv *env, jobject self, jfloatArray in, jfloat risk, jfloatArray out,
                                       jintArray flags, jfloatArray floats) {
    float p[60];
    if (!pass60(env, in, out, p)) return BAD_ARG;
    jint f[2] = {0, 0};
    float v[3] = {risk, 1.0f, 1.0f};  /* risk seen, scales 1: nothing clamped */
    iout(env, flags, f, 2);
    fout(env, floats, v, 3);
    return OK;
}

FN(nativeSafetyClampAutoColorParams60)(JNIEnv *env, jobject self, jfloatArray in, jfloatArray stats, jfloatArray out,
                                       jintArray flags, jint preference, jfloat colorfulness) {
    float p[60];
    if (!pass60(env, in, out, p)) return BAD_ARG;
    jint f[10] = {0, 0, 0, 0, 0, 0, 0, -1, 0, 0};  /* no stage fired, category unclassified */
    iout(env, flags, f, 10);
    return OK;
}

FN(nativeStrengthGateAutoColorParams60)(JNIEnv *env, jobject self, jfloatArray in, jfloatArray stats, jfloatArray out,
                                        jintArray flags, jfloatArray floats) {
    float p[60];
    if (len(env, stats) < 12 || !pass60(env, in, out, p)) return BAD_ARG;
    jint f[1] = {0};
    float v[7] = {0};
    iout(env, flags, f, 1);
    fout(env, floats, v, 7);
    return OK;
}

/* ---- post-render pixel passes: no plain form, the graded bytes pass through ---- */

static int pass_bytes(JNIEnv *env, jbyteArray graded, jbyteArray result, jint width, jint height) {
    long n3 = (long) width * height * 3;
    if (width <= 0 || height <= 0) return BAD_ARG;
    unsigned char *b = bin(env, graded, (jsize) n3);
    if (!b) return BAD_ARG;
    if (result) bout(env, result, b, (jsize) n3);
    free(b);
    return OK;
}

FN(nativeBandingSuppressorSrgbByte)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out, jint width, jint height,
                                    jbyteArray result, jintArray flags, jfloatArray floats) {
    jint f[1] = {0};
    float v[2] = {0.0f, 0.0f};
    iout(env, flags, f, 1);
    fout(env, floats, v, 2);
    return pass_bytes(env, out, result, width, height);
}

FN(nativeShadowChromaCapSrgbByte)(JNIEnv *env, jobject self, jbyteArray reference, jbyteArray graded, jint width,
                                  jint height, jfloat knee_lo, jfloat knee_hi, jfloat floor_) {
    return pass_bytes(env, graded, NULL, width, height);
}

FN(nativeHighlightChromaLockSrgbByte)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out, jint width, jint height,
                                      jbyteArray locked, jintArray flags, jfloatArray floats) {
    jint f[1] = {0};
    float v[6] = {0};
    iout(env, flags, f, 1);
    fout(env, floats, v, 6);
    return pass_bytes(env, out, locked, width, height);
}

JNIEXPORT jstring JNICALL Java_cn_garleria_sdk_NativeBridge_version(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "chroma_ffi_android plain stand-in");
}
