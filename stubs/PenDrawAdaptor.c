/*
 * A stand-in for the native pen-smoothing library libPenDrawAdaptor that
 * cn.renrador.views.adapter.PenDrawAdaptor loads, written from its callers
 * (ScenePointAdaptor.in, PenDataUtil.smoothPoints, PenDrawView). Only the
 * members they call are here: initPoints, toTrailsAndPredict,
 * toLinesAndPredict and getLinesAndPredict.
 *
 * Every returned array is exactly as long as its end index, held at [0], then
 * groups of x, y, width, speed (0..1). The raw positions are smoothed
 * exponentially and groups are interpolated a few units apart between the
 * previous output point and the new smoothed one, the width easing between
 * them. Each array ends with a predicted group (negative width), except the
 * lone start group of a tap; a zero width closes the stroke. At pressure 0 or
 * less toTrailsAndPredict inks nothing and the stroke stays where it is: only
 * the pending start group, if any, and a predicted group at the stroke's end
 * come back, and getLinesAndPredict closes at the last point that had pressure.
 *
 * Build: gcc -O2 -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libPenDrawAdaptor.so stubs/PenDrawAdaptor.c -lm
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define SMOOTH 0.5f      /* weight of a new raw point in the smoothed position */
#define STEP 3.0f        /* distance between interpolated groups */
#define MAX_STEPS 32     /* most interpolated groups per call */
#define MIN_MOVE 0.5f    /* a smaller move yields no new group */
#define SPEED_SPAN 30.0f /* raw move per call that counts as full speed */

static float base_w;               /* width given to initPoints */
static float raw_x, raw_y;         /* last raw point */
static float sm_x, sm_y, sm_w;     /* smoothed point and width */
static float prev_sm_x, prev_sm_y; /* smoothed point before the last call */
static float out_x, out_y, out_w, out_s; /* last output group */
static float start_w;
static int start_pending;          /* the start group has not been returned yet */

static float *last;                /* the last returned array */
static int last_len;

static float *buf;
static int len;

static void put(float x, float y, float w, float s)
{
    buf[len++] = x;
    buf[len++] = y;
    buf[len++] = w;
    buf[len++] = s;
}

static void begin(int groups)
{
    buf = malloc(sizeof(float) * (1 + 4 * groups));
    len = 1;
}

/* Puts the start group if it has not been returned yet; says whether it did. */
static int put_start(void)
{
    if (!start_pending) {
        return 0;
    }
    start_pending = 0;
    put(out_x, out_y, out_w, 0);
    return 1;
}

/* Puts the groups from the last output point to (x, y, w), ending on it. */
static void interpolate(float x, float y, float w, float s)
{
    float d = hypotf(x - out_x, y - out_y);
    int n = (int) ceilf(d / STEP);
    int k;

    if (n > MAX_STEPS) {
        n = MAX_STEPS;
    }
    if (n < 1) {
        n = 1;
    }
    for (k = 1; k <= n; k++) {
        float t = (float) k / n;
        put(out_x + (x - out_x) * t, out_y + (y - out_y) * t, out_w + (w - out_w) * t, s);
    }
    out_x = x;
    out_y = y;
    out_w = w;
    out_s = s;
}

/* Hands buf to Java and keeps it as the last returned array. */
static jfloatArray finish(JNIEnv *env)
{
    jfloatArray result;

    buf[0] = (float) len;
    result = (*env)->NewFloatArray(env, len);
    (*env)->SetFloatArrayRegion(env, result, 0, len, buf);
    free(last);
    last = buf;
    last_len = len;
    buf = NULL;
    return result;
}

static jfloatArray add_point(JNIEnv *env, float x, float y, float w)
{
    float s = hypotf(x - raw_x, y - raw_y) / SPEED_SPAN;

    if (s > 1) {
        s = 1;
    }
    raw_x = x;
    raw_y = y;
    prev_sm_x = sm_x;
    prev_sm_y = sm_y;
    sm_x += SMOOTH * (x - sm_x);
    sm_y += SMOOTH * (y - sm_y);
    sm_w += SMOOTH * (w - sm_w);

    begin(2 + MAX_STEPS);
    if (put_start() && hypotf(sm_x - out_x, sm_y - out_y) < MIN_MOVE) {
        /* a tap: the lone start group */
        return finish(env);
    }
    if (hypotf(sm_x - out_x, sm_y - out_y) >= MIN_MOVE) {
        interpolate(sm_x, sm_y, sm_w, s);
    }
    put(2 * sm_x - prev_sm_x, 2 * sm_y - prev_sm_y, -sm_w, s);
    return finish(env);
}

JNIEXPORT void JNICALL
Java_cn_renrador_views_adapter_PenDrawAdaptor_initPoints(JNIEnv *env, jclass cls,
        jfloat x, jfloat y, jfloat w, jfloat p)
{
    base_w = w;
    /* p is -1 when pressure is off */
    start_w = p < 0 ? w : w * (0.3f + 0.7f * fminf(p, 1));
    raw_x = sm_x = prev_sm_x = out_x = x;
    raw_y = sm_y = prev_sm_y = out_y = y;
    sm_w = out_w = start_w;
    out_s = 0;
    start_pending = 1;
    free(last);
    last = NULL;
    last_len = 0;
}

/* Width follows pressure; at pressure 0 the pen is off the paper. */
JNIEXPORT jfloatArray JNICALL
Java_cn_renrador_views_adapter_PenDrawAdaptor_toTrailsAndPredict(JNIEnv *env, jclass cls,
        jfloat x, jfloat y, jfloat p)
{
    if (p <= 0) {
        begin(2);
        put_start();
        put(out_x, out_y, -sm_w, 0);
        return finish(env);
    }
    return add_point(env, x, y, base_w * (0.3f + 0.7f * fminf(p, 1)));
}

JNIEXPORT jfloatArray JNICALL
Java_cn_renrador_views_adapter_PenDrawAdaptor_toLinesAndPredict(JNIEnv *env, jclass cls,
        jfloat x, jfloat y, jfloat p)
{
    return add_point(env, x, y, base_w);
}

/*
 * Ends the stroke: the last array's groups at the same positions (or the start
 * group when nothing was returned), the groups reaching the last raw point,
 * then a zero-width group there.
 */
JNIEXPORT jfloatArray JNICALL
Java_cn_renrador_views_adapter_PenDrawAdaptor_getLinesAndPredict(JNIEnv *env, jclass cls)
{
    begin((last_len > 0 ? last_len / 4 : 1) + MAX_STEPS + 1);
    if (last_len > 0) {
        memcpy(buf + 1, last + 1, sizeof(float) * (last_len - 1));
        len = last_len;
    }
    put_start();
    if (hypotf(raw_x - out_x, raw_y - out_y) >= MIN_MOVE) {
        interpolate(raw_x, raw_y, sm_w, out_s);
    }
    put(raw_x, raw_y, 0, 0);
    return finish(env);
}
