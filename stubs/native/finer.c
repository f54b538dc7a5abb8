/*
 * Stand-in for the maker's native libraries TcFiner, RedFiner and tesosafe (one source, built once
 * and copied to libTcFiner.so, libRedFiner.so and libtesosafe.so). It is plain, not a fingerprint
 * matcher: it only computes, from its inputs, results that let the Java callers' rules work
 * (shared/NATIVES.md). Only the methods those callers reach are exported.
 *
 * Quality (0..100): 100 * min(1, stddev/48) * min(1, darkShare/0.2), darkShare = share of pixels
 *   below 128. A blank or flat image gives 0.
 * Feature (248 bytes, binary): 'T' 'F' 1 N(=240) lenLo lenHi(=248) quality fingerCode, then N
 *   cells. Cell k is the 3x3 mean at a fixed pseudo-random point (relative coordinates, the same
 *   for every image), normalised over the cells to 128 + 40*(v-mean)/stddev (all 128 when flat).
 *   Images may carry a 28-byte header in front (length w*h+28). Where no size is given (FP_*),
 *   width 256 is assumed when the length divides by 256, else a square.
 * Match: Pearson correlation of the cells (identical cells -> 1, a flat side -> 0); TcViewMatch
 *   gives round(127*max(0,r)), FP_FeatureMatch / FP_ImageMatch max(0,r). Features given as Base64
 *   text (type 15, as TCFP passes them) are decoded first.
 * Template (UznSynMinut): the cell-wise mean of the slots, in the form of slot 0 (binary or
 *   Base64); returns the lowest pairwise raw score (0..127), so it reaches 40 only when they agree.
 * Compress: 'T' 'Z' step fingerCode rawLen(u32 LE) payloadLen(u32 LE), then PackBits of the raw
 *   bytes averaged over runs of `step` bytes. step is 1 (lossless) when that fits the output
 *   buffer, else the smallest step that fits (lossy, as WSQ is). Returns the total length.
 * decryptData: AES-128/ECB with the key string's first 16 bytes (zero-padded) as the key, over
 *   data[0..len) cut to whole blocks; PKCS#7 padding is stripped when valid, else trailing zero
 *   bytes. Returns new String(plain) (UTF-8), "" when nothing decrypts. Done through
 *   javax.crypto.Cipher "AES/ECB/NoPadding". A reader stand-in encrypts with
 *   Cipher "AES/ECB/PKCS5Padding" and new SecretKeySpec(key.getBytes(), "AES").
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FN 240
#define FH 8
#define FLEN (FH + FN)
#define HDR 28

typedef unsigned char u8;
#define MIN(a, b) ((a) < (b) ? (a) : (b))

/* square root without libm (the pom links no -lm) */
static double sq(double x) {
    double r = x > 1 ? x : 1;
    if (x <= 0) return 0;
    for (int i = 0; i < 60; i++) r = 0.5 * (r + x / r);
    return r;
}
typedef struct { u8 c[FN]; int q, b64; } feat_t;

/* ---- images ---- */
static u8 *img_in(JNIEnv *e, jbyteArray a, int *w, int *h) {
    if (!a) return NULL;
    int n = (*e)->GetArrayLength(e, a), off = 0;
    if (*w <= 0 || *h <= 0) {
        *w = (n % 256 == 0) ? 256 : (int)sq((double)n);
        *h = *w > 0 ? n / *w : 0;
    }
    if (*w < 3 || *h < 3 || (long)*w * *h > n) return NULL;
    if (n >= *w * *h + HDR) off = HDR;
    u8 *p = malloc((size_t)*w * *h);
    if (p) (*e)->GetByteArrayRegion(e, a, off, *w * *h, (jbyte *)p);
    return p;
}

static int quality(const u8 *p, int n) {
    double s = 0, s2 = 0; int dark = 0;
    for (int i = 0; i < n; i++) { s += p[i]; s2 += (double)p[i] * p[i]; dark += p[i] < 128; }
    double m = s / n, sd = sq(s2 / n - m * m);
    double q = 100.0 * MIN(1, sd / 48) * MIN(1, (double)dark / n / 0.2);
    return (int)(q + 0.5);
}

static void extract(const u8 *p, int w, int h, int finger, u8 *out) {
    static unsigned fx[FN], fy[FN]; static int init;
    double v[FN], m = 0, sd = 0;
    if (!init) {
        unsigned r = 20240607u;
        for (int k = 0; k < FN; k++) {
            r = r * 1103515245u + 12345u; fx[k] = (r >> 8) & 0xFFFF;
            r = r * 1103515245u + 12345u; fy[k] = (r >> 8) & 0xFFFF;
        }
        init = 1;
    }
    for (int k = 0; k < FN; k++) {
        int x = 1 + (int)(((long)fx[k] * (w - 2)) >> 16), y = 1 + (int)(((long)fy[k] * (h - 2)) >> 16), s = 0;
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++) s += p[(y + dy) * w + x + dx];
        v[k] = s / 9.0; m += v[k];
    }
    m /= FN;
    for (int k = 0; k < FN; k++) sd += (v[k] - m) * (v[k] - m);
    sd = sq(sd / FN);
    out[0] = 'T'; out[1] = 'F'; out[2] = 1; out[3] = FN; out[4] = FLEN & 0xFF; out[5] = FLEN >> 8;
    out[6] = (u8)quality(p, w * h); out[7] = (u8)finger;
    for (int k = 0; k < FN; k++) {
        double c = sd < 0.5 ? 128 : 128 + 40 * (v[k] - m) / sd;
        out[FH + k] = (u8)(c < 0 ? 0 : c > 255 ? 255 : (int)(c + 0.5));
    }
}

/* ---- Base64 ---- */
static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static int b64enc(const u8 *s, int n, u8 *d) {
    int o = 0;
    for (int i = 0; i < n; i += 3) {
        unsigned v = s[i] << 16 | (i + 1 < n ? s[i + 1] << 8 : 0) | (i + 2 < n ? s[i + 2] : 0);
        d[o++] = B64[v >> 18]; d[o++] = B64[(v >> 12) & 63];
        d[o++] = i + 1 < n ? B64[(v >> 6) & 63] : '='; d[o++] = i + 2 < n ? B64[v & 63] : '=';
    }
    return o;
}

static int b64dec(const u8 *s, int n, u8 *d, int cap) {
    unsigned acc = 0; int bits = 0, o = 0;
    for (int i = 0; i < n && s[i] && s[i] != '='; i++) {
        const char *q = memchr(B64, s[i], 64);
        if (!q) { if (s[i] == '\n' || s[i] == '\r' || s[i] == ' ') continue; return -1; }
        acc = acc << 6 | (unsigned)(q - B64); bits += 6;
        if (bits >= 8) { bits -= 8; if (o >= cap) return -1; d[o++] = (u8)(acc >> bits); }
    }
    return o;
}

/* ---- features ---- */
static int bin_ok(const u8 *p, int n) {
    return n >= FLEN && p[0] == 'T' && p[1] == 'F' && p[2] == 1 && p[3] == FN && (p[4] | p[5] << 8) == FLEN;
}

static int parse(const u8 *p, int n, feat_t *f) {
    u8 t[600];
    f->b64 = 0;
    if (!bin_ok(p, n)) {
        int m = b64dec(p, n, t, sizeof t);
        if (m < 0 || !bin_ok(t, m)) return -1;
        p = t; f->b64 = 1;
    }
    memcpy(f->c, p + FH, FN); f->q = p[6];
    return 0;
}

static int parse_arr(JNIEnv *e, jbyteArray a, feat_t *f) {
    if (!a) return -1;
    int n = (*e)->GetArrayLength(e, a);
    u8 *p = malloc(n + 1);
    if (!p) return -1;
    (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)p);
    int r = parse(p, n, f);
    free(p);
    return r;
}

static double corr(const feat_t *a, const feat_t *b) {
    if (!memcmp(a->c, b->c, FN)) return 1.0;
    double ma = 0, mb = 0, sab = 0, saa = 0, sbb = 0;
    for (int k = 0; k < FN; k++) { ma += a->c[k]; mb += b->c[k]; }
    ma /= FN; mb /= FN;
    for (int k = 0; k < FN; k++) {
        double x = a->c[k] - ma, y = b->c[k] - mb;
        sab += x * y; saa += x * x; sbb += y * y;
    }
    if (saa < 1e-9 || sbb < 1e-9) return 0;
    double r = sab / sq(saa * sbb);
    return r < 0 ? 0 : r > 1 ? 1 : r;
}

static int raw_score(const feat_t *a, const feat_t *b) { return (int)(127 * corr(a, b) + 0.5); }

/* ---- shared implementations ---- */
static jint h_versn(JNIEnv *e, jintArray ma, jintArray mi, jshortArray b, int id) {
    jint one = 1, zero = 0; jshort v[4] = {1, 0, 0, (jshort)id};
    if (ma && (*e)->GetArrayLength(e, ma) > 0) (*e)->SetIntArrayRegion(e, ma, 0, 1, &one);
    if (mi && (*e)->GetArrayLength(e, mi) > 0) (*e)->SetIntArrayRegion(e, mi, 0, 1, &zero);
    if (b) (*e)->SetShortArrayRegion(e, b, 0, (*e)->GetArrayLength(e, b) < 4 ? (*e)->GetArrayLength(e, b) : 4, v);
    return 0;
}

static jint h_detect(JNIEnv *e, jbyteArray img, int w, int h) {
    u8 *p = img_in(e, img, &w, &h);
    if (!p) return 0;
    int q = quality(p, w * h);
    free(p);
    return q;
}

static jint h_fpquality(JNIEnv *e, jbyteArray img, jbyteArray score) {
    int w = 0, h = 0;
    jbyte q = (jbyte)h_detect(e, img, w, h);
    if (!score || (*e)->GetArrayLength(e, score) < 1) return -1;
    (*e)->SetByteArrayRegion(e, score, 0, 1, &q);
    return img ? 0 : -1;
}

static jint h_immut(JNIEnv *e, jbyteArray feat, jbyteArray img, int w, int h) {
    u8 f[FLEN], *p = img_in(e, img, &w, &h);
    if (!p) return -1;
    extract(p, w, h, 0, f);
    free(p);
    if (!feat || (*e)->GetArrayLength(e, feat) < FLEN) return -2;
    (*e)->SetByteArrayRegion(e, feat, 0, FLEN, (jbyte *)f);
    return FLEN;
}

static jint h_match(JNIEnv *e, jbyteArray f1, jbyteArray f2) {
    feat_t a, b;
    if (parse_arr(e, f1, &a) || parse_arr(e, f2, &b)) return 0;
    return raw_score(&a, &b);
}

#define COMMON(cls, id)                                                                                  \
JNIEXPORT jint JNICALL Java_cn_meldavik_algo_##cls##_TcViewVersn(JNIEnv *e, jobject o, jintArray a,      \
        jintArray b, jshortArray c) { return h_versn(e, a, b, c, id); }                                  \
JNIEXPORT jint JNICALL Java_cn_meldavik_algo_##cls##_TcViewDetct(JNIEnv *e, jobject o, jlong d,          \
        jbyteArray img, jint w, jint h, jint r, jint dp, jint s, jlong pool) { return h_detect(e, img, w, h); } \
JNIEXPORT jint JNICALL Java_cn_meldavik_algo_##cls##_FP_1GetQualityScore(JNIEnv *e, jobject o,          \
        jbyteArray img, jbyteArray q) { return h_fpquality(e, img, q); }                                 \
JNIEXPORT jint JNICALL Java_cn_meldavik_algo_##cls##_TcViewImMut(JNIEnv *e, jobject o, jbyteArray f,     \
        jbyteArray img, jint w, jint h, jint r, jint dp, jint t, jlong pool) { return h_immut(e, f, img, w, h); } \
JNIEXPORT jint JNICALL Java_cn_meldavik_algo_##cls##_TcViewMatch(JNIEnv *e, jobject o, jbyteArray a,     \
        jbyteArray b, jint t, jlong pool) { return h_match(e, a, b); }

COMMON(finer, 1)
COMMON(redfiner, 2)

/* ---- TcFiner only ---- */
JNIEXPORT jint JNICALL Java_cn_meldavik_algo_finer_UznSynMinut(JNIEnv *e, jobject o, jbyteArray in,
        jint cnt, jint slot, jbyteArray tpl, jintArray len, jintArray num, jint type, jlong pool) {
    feat_t f[8]; u8 out[FLEN], enc[4 * FLEN / 3 + 4];
    int n = in ? (*e)->GetArrayLength(e, in) : 0, lo = 127, q = 0;
    jint zero = 0;
    if (len && (*e)->GetArrayLength(e, len) > 0) (*e)->SetIntArrayRegion(e, len, 0, 1, &zero);
    if (cnt < 1 || cnt > 8 || slot < 1 || (long)cnt * slot > n) return -1;
    u8 *p = malloc(n);
    if (!p) return -1;
    (*e)->GetByteArrayRegion(e, in, 0, n, (jbyte *)p);
    for (int i = 0; i < cnt; i++)
        if (parse(p + i * slot, slot, &f[i])) { free(p); return -2; }
    free(p);
    for (int i = 0; i < cnt; i++) {
        for (int j = i + 1; j < cnt; j++) { int s = raw_score(&f[i], &f[j]); if (s < lo) lo = s; }
        if (f[i].q > q) q = f[i].q;
    }
    memcpy(out, "TF\001", 3); out[3] = FN; out[4] = FLEN & 0xFF; out[5] = FLEN >> 8; out[6] = (u8)q; out[7] = 0;
    for (int k = 0; k < FN; k++) {
        int s = 0;
        for (int i = 0; i < cnt; i++) s += f[i].c[k];
        out[FH + k] = (u8)((s + cnt / 2) / cnt);
    }
    u8 *res = out; jint rl = FLEN, qq = q;
    if (f[0].b64) { rl = b64enc(out, FLEN, enc); res = enc; }
    if (!tpl || (*e)->GetArrayLength(e, tpl) < rl) return -3;
    (*e)->SetByteArrayRegion(e, tpl, 0, rl, (jbyte *)res);
    if (len && (*e)->GetArrayLength(e, len) > 0) (*e)->SetIntArrayRegion(e, len, 0, 1, &rl);
    if (num && (*e)->GetArrayLength(e, num) > 0) (*e)->SetIntArrayRegion(e, num, 0, 1, &qq);
    return lo;
}

/* ---- RedFiner only ---- */
#define RED(name) JNIEXPORT jint JNICALL Java_cn_meldavik_algo_redfiner_##name

JNIEXPORT jstring JNICALL Java_cn_meldavik_algo_redfiner_EcEnter(JNIEnv *e, jobject o, jint pos,
        jstring dat, jintArray cfg, jintArray ret) {
    jint zero = 0;
    if (ret && (*e)->GetArrayLength(e, ret) > 0) (*e)->SetIntArrayRegion(e, ret, 0, 1, &zero);
    return (*e)->NewStringUTF(e, "0");
}

static void fill512(JNIEnv *e, jbyteArray feat, const u8 *f) {
    u8 buf[512] = {0};
    int n = (*e)->GetArrayLength(e, feat);
    memcpy(buf, f, FLEN);
    (*e)->SetByteArrayRegion(e, feat, 0, n < 512 ? n : 512, (jbyte *)buf);
}

RED(FP_1FeatureExtract)(JNIEnv *e, jobject o, jbyte scanner, jbyte finger, jbyteArray img, jbyteArray feat) {
    int w = 0, h = 0; u8 f[FLEN], *p = img_in(e, img, &w, &h);
    if (!p) return -1;
    extract(p, w, h, (u8)finger, f);
    free(p);
    if (!feat || (*e)->GetArrayLength(e, feat) < FLEN) return -2;
    fill512(e, feat, f);
    return 0;
}

static jint put_score(JNIEnv *e, jfloatArray s, double v) {
    jfloat x = (jfloat)v;
    if (!s || (*e)->GetArrayLength(e, s) < 1) return -1;
    (*e)->SetFloatArrayRegion(e, s, 0, 1, &x);
    return 0;
}

RED(FP_1FeatureMatch)(JNIEnv *e, jobject o, jbyteArray f1, jbyteArray f2, jfloatArray s) {
    feat_t a, b;
    if (parse_arr(e, f1, &a) || parse_arr(e, f2, &b)) { put_score(e, s, 0); return -1; }
    return put_score(e, s, corr(&a, &b));
}

RED(FP_1ImageMatch)(JNIEnv *e, jobject o, jbyteArray img, jbyteArray feat, jfloatArray s) {
    int w = 0, h = 0; u8 f[FLEN], *p = img_in(e, img, &w, &h); feat_t a, b;
    if (!p) { put_score(e, s, 0); return -1; }
    extract(p, w, h, 0, f);
    free(p);
    parse(f, FLEN, &a);
    if (parse_arr(e, feat, &b)) { put_score(e, s, 0); return -1; }
    return put_score(e, s, corr(&a, &b));
}

static jint gen_empty(JNIEnv *e, int finger, jbyteArray feat) {
    u8 f[FLEN] = {'T', 'F', 1, FN, FLEN & 0xFF, FLEN >> 8, 0, (u8)finger};
    memset(f + FH, 128, FN);
    if (!feat || (*e)->GetArrayLength(e, feat) < FLEN) return -2;
    fill512(e, feat, f);
    return 0;
}
RED(FP_1GenFeatureFromEmpty1)(JNIEnv *e, jobject o, jbyte first, jbyte finger, jbyteArray f) { return gen_empty(e, (u8)finger, f); }
RED(FP_1GenFeatureFromEmpty2)(JNIEnv *e, jobject o, jbyte finger, jbyteArray f) { return gen_empty(e, (u8)finger, f); }

static int packbits(const u8 *s, int n, u8 *d, int cap) {
    int i = 0, o = 0;
    while (i < n) {
        int r = 1;
        while (i + r < n && r < 128 && s[i + r] == s[i]) r++;
        if (r >= 2) {
            if (o + 2 > cap) return -1;
            d[o++] = (u8)(257 - r); d[o++] = s[i]; i += r;
        } else {
            int j = i + 1;
            while (j < n && j - i < 128 && !(j + 1 < n && s[j] == s[j + 1])) j++;
            if (o + 1 + (j - i) > cap) return -1;
            d[o++] = (u8)(j - i - 1); memcpy(d + o, s + i, j - i); o += j - i; i = j;
        }
    }
    return o;
}

RED(FP_1Compress)(JNIEnv *e, jobject o, jbyte scanner, jbyte enroll, jbyte finger, jbyteArray raw,
        jint ratio, jbyteArray out, jbyteArray err) {
    if (!raw || !out) return -1;
    int n = (*e)->GetArrayLength(e, raw), cap = (*e)->GetArrayLength(e, out) - 12, r = -1, step;
    if (n < 1 || cap < 2) return -2;
    u8 *s = malloc(n), *v = malloc(n), *d = malloc(cap);
    if (!s || !v || !d) { free(s); free(v); free(d); return -3; }
    (*e)->GetByteArrayRegion(e, raw, 0, n, (jbyte *)s);
    for (step = 1; step <= 255 && r < 0; step++) {
        int m = 0;
        for (int i = 0; i < n; i += step) {
            int t = 0, c = 0;
            for (int k = i; k < n && k < i + step; k++, c++) t += s[k];
            v[m++] = (u8)((t + c / 2) / c);
        }
        r = packbits(v, m, d, cap);
    }
    step--;
    if (r >= 0) {
        u8 h[12] = {'T', 'Z', (u8)step, (u8)finger, n, n >> 8, n >> 16, n >> 24, r, r >> 8, r >> 16, r >> 24};
        (*e)->SetByteArrayRegion(e, out, 0, 12, (jbyte *)h);
        (*e)->SetByteArrayRegion(e, out, 12, r, (jbyte *)d);
        r += 12;
    } else r = -4;
    free(s); free(v); free(d);
    return r;
}

RED(FP_1Decompress)(JNIEnv *e, jobject o, jbyteArray in, jbyteArray out, jbyteArray err) {
    if (!in || !out) return -1;
    int n = (*e)->GetArrayLength(e, in), cap = (*e)->GetArrayLength(e, out), i = 12, o2 = 0;
    u8 h[12];
    if (n < 12) return -2;
    (*e)->GetByteArrayRegion(e, in, 0, 12, (jbyte *)h);
    unsigned raw = h[4] | h[5] << 8 | h[6] << 16 | (unsigned)h[7] << 24, pl = h[8] | h[9] << 8 | h[10] << 16 | (unsigned)h[11] << 24;
    int step = h[2];
    if (h[0] != 'T' || h[1] != 'Z' || step < 1 || pl > (unsigned)n - 12 || raw > (unsigned)cap) return -2;
    u8 *s = malloc(pl + 1), *d = malloc(raw + 1);
    if (!s || !d) { free(s); free(d); return -3; }
    (*e)->GetByteArrayRegion(e, in, 12, pl, (jbyte *)s);
    for (i = 0; i < (int)pl && o2 < (int)raw;) {
        int c = s[i++];
        if (c < 128) for (int k = 0; k <= c && i < (int)pl; k++) { u8 b = s[i++]; for (int t = 0; t < step && o2 < (int)raw; t++) d[o2++] = b; }
        else if (c > 128 && i < (int)pl) { u8 b = s[i++]; for (int k = 0; k < 257 - c; k++) for (int t = 0; t < step && o2 < (int)raw; t++) d[o2++] = b; }
    }
    int r = o2 == (int)raw ? (int)raw : -4;
    if (r >= 0) (*e)->SetByteArrayRegion(e, out, 0, raw, (jbyte *)d);
    free(s); free(d);
    return r;
}

/* ---- tesosafe ---- */
JNIEXPORT jstring JNICALL Java_cn_meldavik_tesosafe_TCSafe_decryptData(JNIEnv *e, jclass cls, jstring key, jbyteArray data, jint len) {
    char k[16] = {0};
    int n = data ? (*e)->GetArrayLength(e, data) : 0, m = 0;
    u8 *plain = NULL;
    if (key) {
        const char *s = (*e)->GetStringUTFChars(e, key, NULL);
        if (s) { memcpy(k, s, strnlen(s, 16)); (*e)->ReleaseStringUTFChars(e, key, s); }
    }
    if (len < n) n = len < 0 ? 0 : len;
    n -= n % 16;
    if (n > 0) {
        jclass ks = (*e)->FindClass(e, "javax/crypto/spec/SecretKeySpec"), cc = (*e)->FindClass(e, "javax/crypto/Cipher");
        jbyteArray kb = (*e)->NewByteArray(e, 16);
        (*e)->SetByteArrayRegion(e, kb, 0, 16, (jbyte *)k);
        jobject sk = (*e)->NewObject(e, ks, (*e)->GetMethodID(e, ks, "<init>", "([BLjava/lang/String;)V"), kb, (*e)->NewStringUTF(e, "AES"));
        jobject c = (*e)->CallStaticObjectMethod(e, cc, (*e)->GetStaticMethodID(e, cc, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;"),
                                                 (*e)->NewStringUTF(e, "AES/ECB/NoPadding"));
        jbyteArray r = NULL;
        if (!(*e)->ExceptionCheck(e)) (*e)->CallVoidMethod(e, c, (*e)->GetMethodID(e, cc, "init", "(ILjava/security/Key;)V"), 2, sk);
        if (!(*e)->ExceptionCheck(e)) r = (*e)->CallObjectMethod(e, c, (*e)->GetMethodID(e, cc, "doFinal", "([BII)[B"), data, 0, n);
        if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); r = NULL; }
        if (r && (m = (*e)->GetArrayLength(e, r)) > 0 && (plain = malloc(m))) {
            (*e)->GetByteArrayRegion(e, r, 0, m, (jbyte *)plain);
            int p = plain[m - 1], ok = p >= 1 && p <= 16 && p <= m;
            for (int i = 0; ok && i < p; i++) ok = plain[m - 1 - i] == p;
            if (ok) m -= p;
            else while (m > 0 && plain[m - 1] == 0) m--;
        } else m = 0;
    }
    jbyteArray b = (*e)->NewByteArray(e, m);
    if (m > 0) (*e)->SetByteArrayRegion(e, b, 0, m, (jbyte *)plain);
    free(plain);
    jclass sc = (*e)->FindClass(e, "java/lang/String");
    return (jstring)(*e)->NewObject(e, sc, (*e)->GetMethodID(e, sc, "<init>", "([B)V"), b);
}
