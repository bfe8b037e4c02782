/*
 * Stand-in for the native library loilorender (the ink and GL renderer that
 * tv.dratenix.rendering.NativeContext loads), built by the Maven build for this machine as
 * target/native/libloilorender.so. It has just the native methods that the Java classes declare:
 * a stroke keeps, counts, saves and loads its points for real; the canvas and trajectory pointer
 * keep what the Java side reads back; drawing is left out, so nothing is drawn and no area is reported dirty.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---- Stroke: points of x, y and width; saved as little-endian floats. ---- */

typedef struct {
    float *points;      /* x, y, width per point */
    int count;
    int capacity;
    float lastRaw[3];   /* the pending raw point the drawer shows at the tip; never saved */
    int hasLastRaw;
    int segments;       /* segments computed so far */
} Stroke;

static void stroke_add(Stroke *s, float x, float y, float width) {
    if (s->count == s->capacity) {
        int capacity = s->capacity ? s->capacity * 2 : 64;
        float *points = realloc(s->points, sizeof(float) * 3 * capacity);
        if (!points) return;
        s->points = points;
        s->capacity = capacity;
    }
    float *p = s->points + 3 * s->count++;
    p[0] = x;
    p[1] = y;
    p[2] = width;
}

static void put_le(jbyte *out, float value) {
    uint32_t bits;
    memcpy(&bits, &value, 4);
    for (int i = 0; i < 4; ++i) out[i] = (jbyte)((bits >> (8 * i)) & 0xFF);
}

static float get_le(const jbyte *in) {
    uint32_t bits = 0;
    for (int i = 0; i < 4; ++i) bits |= (uint32_t)(uint8_t)in[i] << (8 * i);
    float value;
    memcpy(&value, &bits, 4);
    return value;
}

/* Reads len / (4 * floatsPerPoint) whole points; a trailing partial point is dropped. */
static Stroke *stroke_load(JNIEnv *env, jbyteArray data, int floatsPerPoint, float width) {
    Stroke *s = calloc(1, sizeof(Stroke));
    if (!s || !data) return s;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int n = len / (4 * floatsPerPoint);
    for (int i = 0; i < n; ++i) {
        const jbyte *p = bytes + i * 4 * floatsPerPoint;
        stroke_add(s, get_le(p), get_le(p + 4), floatsPerPoint == 3 ? get_le(p + 8) : width);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    s->segments = s->count > 1 ? s->count - 1 : s->count;
    return s;
}

static jbyteArray stroke_save(JNIEnv *env, Stroke *s, int floatsPerPoint) {
    jsize len = s->count * 4 * floatsPerPoint;
    jbyteArray result = (*env)->NewByteArray(env, len);
    if (!result || len == 0) return result;
    jbyte *bytes = malloc(len);
    if (!bytes) return result;
    for (int i = 0; i < s->count; ++i)
        for (int k = 0; k < floatsPerPoint; ++k)
            put_le(bytes + (i * floatsPerPoint + k) * 4, s->points[3 * i + k]);
    (*env)->SetByteArrayRegion(env, result, 0, len, bytes);
    free(bytes);
    return result;
}

/* Segments join neighbouring points; a lone point is one segment (a dot). Returns whether the
 * call computed new ones. */
static jboolean stroke_compute(Stroke *s, int points) {
    int segments = points > 1 ? points - 1 : points;
    if (segments <= s->segments) return JNI_FALSE;
    s->segments = segments;
    return JNI_TRUE;
}

#define STROKE(h) ((Stroke *)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeCreate(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)calloc(1, sizeof(Stroke));
}

JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    Stroke *s = STROKE(handle);
    if (!s) return;
    free(s->points);
    free(s);
}

JNIEXPORT jint JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeGetPointCount(JNIEnv *env, jclass cls, jlong handle) {
    return STROKE(handle)->count;
}

JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeAddPoint(JNIEnv *env, jclass cls, jlong handle, jfloat x, jfloat y, jfloat width, jfloat vx, jfloat vy) {
    stroke_add(STROKE(handle), x, y, width);
}

JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeSetLastRawPoint(JNIEnv *env, jclass cls, jlong handle, jfloat x, jfloat y, jfloat width) {
    Stroke *s = STROKE(handle);
    s->lastRaw[0] = x;
    s->lastRaw[1] = y;
    s->lastRaw[2] = width;
    s->hasLastRaw = 1;
}

JNIEXPORT jboolean JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeComputeSegmentsWithoutLast(JNIEnv *env, jclass cls, jlong handle) {
    Stroke *s = STROKE(handle);
    return stroke_compute(s, s->count - 1);
}

JNIEXPORT jboolean JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeComputeSegmentsUntilLast(JNIEnv *env, jclass cls, jlong handle) {
    Stroke *s = STROKE(handle);
    return stroke_compute(s, s->count);
}

JNIEXPORT jlong JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeLoadConstantWidthStroke(JNIEnv *env, jclass cls, jfloat width, jbyteArray data) {
    return (jlong)(intptr_t)stroke_load(env, data, 2, width);
}

JNIEXPORT jlong JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeLoadVariableWidthStroke(JNIEnv *env, jclass cls, jbyteArray data) {
    return (jlong)(intptr_t)stroke_load(env, data, 3, 0);
}

JNIEXPORT jbyteArray JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeSaveConstantWidthStroke(JNIEnv *env, jclass cls, jlong handle) {
    return stroke_save(env, STROKE(handle), 2);
}

JNIEXPORT jbyteArray JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeSaveVariableWidthStroke(JNIEnv *env, jclass cls, jlong handle) {
    return stroke_save(env, STROKE(handle), 3);
}

/* Draws nothing: reports every point as handled and an empty dirty area. */
JNIEXPORT jint JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeDraw(JNIEnv *env, jclass cls, jlong handle, jlong targetHandle, jint backgroundColor, jint color, jboolean clear, jfloatArray crop, jfloat lineWidthScale, jfloat clipLeft, jfloat clipTop, jfloat clipRight, jfloat clipBottom, jfloatArray dirty) {
    if (dirty && (*env)->GetArrayLength(env, dirty) >= 4) {
        const jfloat empty[4] = {0, 0, 0, 0};
        (*env)->SetFloatArrayRegion(env, dirty, 0, 4, empty);
    }
    return STROKE(handle)->count;
}

JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkStroke_nativeDrawPendings(JNIEnv *env, jclass cls, jlong handle, jlong targetHandle, jint backgroundColor, jint color, jfloatArray crop, jfloat lineWidthScale, jfloat clipLeft, jfloat clipTop, jfloat clipRight, jfloat clipBottom) {
}

/* ---- Index budget of the stroke tessellation (see PathUtils.countIndexedVertices). ---- */

/* Every fan of n vertices (centre included) gives n - 1 triangles, so a batch of v vertices needs
 * at most 3 * (v - 1) indices. */
JNIEXPORT jint JNICALL Java_tv_dratenix_rendering_gl_ink_GLInkMath_nativeCalcMaxIndices(JNIEnv *env, jclass cls, jint vertices) {
    return vertices > 1 ? 3 * (vertices - 1) : 0;
}

/* ---- Trajectory pointer: tells the next frame whether points came or went. ---- */

typedef struct {
    int changed;        /* set by a push or clear, taken by nextFrame */
} Trajectory;

#define TRAJECTORY(h) ((Trajectory *)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_tv_dratenix_rendering_gl_ink_GLTrajectoryPointer_nativeCreate(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)calloc(1, sizeof(Trajectory));
}

JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_ink_GLTrajectoryPointer_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    free(TRAJECTORY(handle));
}

JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_ink_GLTrajectoryPointer_nativePushPoint(JNIEnv *env, jclass cls, jlong handle, jstring id, jint type, jint color, jlong basePoint, jfloat x, jfloat y, jfloat radX, jfloat radY, jlong appearMills) {
    TRAJECTORY(handle)->changed = 1;
}

JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_ink_GLTrajectoryPointer_nativePushPoints(JNIEnv *env, jclass cls, jlong handle, jstring id, jint type, jint color, jlong basePoint, jfloat lastX, jfloat lastY, jbyteArray points) {
    TRAJECTORY(handle)->changed = 1;
}

JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_ink_GLTrajectoryPointer_nativeClear(JNIEnv *env, jclass cls, jlong handle) {
    TRAJECTORY(handle)->changed = 1;
}

JNIEXPORT jboolean JNICALL Java_tv_dratenix_rendering_gl_ink_GLTrajectoryPointer_nativeNextFrame(JNIEnv *env, jclass cls, jlong handle, jlong mills) {
    Trajectory *t = TRAJECTORY(handle);
    jboolean changed = t->changed ? JNI_TRUE : JNI_FALSE;
    t->changed = 0;
    return changed;
}

JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_ink_GLTrajectoryPointer_nativeDrawFrame(JNIEnv *env, jclass cls, jlong handle, jlong mills, jfloatArray matrix, jfloat width, jfloat height, jfloat tailing, jfloat alpha, jfloat scale) {
}

/* ---- GL side: ink canvases keep the names of the GL objects they were given. ---- */

typedef struct {
    jint objects[6];
} InkCanvas;

static jlong canvas_create(jint a, jint b, jint c, jint d, jint e, jint f) {
    InkCanvas *canvas = malloc(sizeof(InkCanvas));
    if (!canvas) return 0;
    jint objects[6] = {a, b, c, d, e, f};
    memcpy(canvas->objects, objects, sizeof(objects));
    return (jlong)(intptr_t)canvas;
}

JNIEXPORT jlong JNICALL Java_tv_dratenix_rendering_gl_core_es30_GLInkCanvas30_nativeCreate(JNIEnv *env, jclass cls, jint a, jint b, jint c, jint d, jint e, jint f) {
    return canvas_create(a, b, c, d, e, f);
}

JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_core_es30_GLInkCanvas30_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    free((InkCanvas *)(intptr_t)handle);
}

JNIEXPORT jlong JNICALL Java_tv_dratenix_rendering_gl_core_es20_GLInkCanvas20_nativeCreate(JNIEnv *env, jclass cls, jint a, jint b, jint c, jint d, jint e, jint f) {
    return canvas_create(a, b, c, d, e, f);
}

JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_core_es20_GLInkCanvas20_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    free((InkCanvas *)(intptr_t)handle);
}

/* No GL here: the bitmap is not copied into the buffer. */
JNIEXPORT void JNICALL Java_tv_dratenix_rendering_gl_core_es30_GLUtils30_copyBitmapToGLBuffer(JNIEnv *env, jclass cls, jobject bitmap, jint glBufferHandle) {
}

/* The stand-in calls no ES 3.0 function, so there are no entry points to load. */
JNIEXPORT jboolean JNICALL Java_tv_dratenix_rendering_gl_core_es30_GLUtils30_gl3stubInit(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}
