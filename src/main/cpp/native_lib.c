/* native_lib: the baseline filter behind com.zalderia.health.Tools. */
#include <jni.h>
#include <math.h>

static double alpha, lastIn, lastOut;

/* Sets the sample rate in Hz and clears the filter's state. */
JNIEXPORT jint JNICALL Java_com_zalderia_health_Tools_initHeart(JNIEnv *env, jclass cls, jint rate) {
    /* First-order high-pass with its cut-off at 0.5 Hz: removes the DC offset and slow drift. */
    double rc = 1.0 / (2.0 * M_PI * 0.5);
    alpha = rc / (rc + 1.0 / rate);
    lastIn = 0;
    lastOut = 0;
    return 0;
}

/* Takes one raw sample and returns it with the baseline removed. */
JNIEXPORT jint JNICALL Java_com_zalderia_health_Tools_makeValue(JNIEnv *env, jclass cls, jint sample) {
    lastOut = alpha * (lastOut + sample - lastIn);
    lastIn = sample;
    return (jint) lastOut;
}
