/*
 * Stand-in for the app's native voice library "dpvoice", which is not in the tree: the JNI glue
 * that voice/Codec2.kt declares, over Debian's libcodec2 (libcodec2-dev), which does the real
 * encoding and decoding. The build compiles it with gcc for the machine's own architecture into
 * target/native/libdpvoice.so, which the tests load.
 */
#include <jni.h>
#include <stdint.h>
#include <codec2/codec2.h>

#define CODEC(h) ((struct CODEC2 *)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_hu_dorretro_ridershare_voice_Codec2_nativeCreate(JNIEnv *env, jclass cls, jint mode) {
    return (jlong)(intptr_t)codec2_create(mode);
}

JNIEXPORT void JNICALL Java_hu_dorretro_ridershare_voice_Codec2_nativeDestroy(JNIEnv *env, jclass cls, jlong h) {
    if (h) codec2_destroy(CODEC(h));
}

JNIEXPORT jint JNICALL Java_hu_dorretro_ridershare_voice_Codec2_nativeSamplesPerFrame(JNIEnv *env, jclass cls, jlong h) {
    return codec2_samples_per_frame(CODEC(h));
}

JNIEXPORT jint JNICALL Java_hu_dorretro_ridershare_voice_Codec2_nativeBytesPerFrame(JNIEnv *env, jclass cls, jlong h) {
    return codec2_bytes_per_frame(CODEC(h));
}

/* One frame of samples in, one frame of bits out; null when fewer samples than a frame come in. */
JNIEXPORT jbyteArray JNICALL Java_hu_dorretro_ridershare_voice_Codec2_nativeEncode(JNIEnv *env, jclass cls, jlong h, jshortArray pcm) {
    int n = codec2_samples_per_frame(CODEC(h)), nb = codec2_bytes_per_frame(CODEC(h));
    if ((*env)->GetArrayLength(env, pcm) < n) return NULL;
    unsigned char bits[nb];
    jshort *speech = (*env)->GetShortArrayElements(env, pcm, NULL);
    codec2_encode(CODEC(h), bits, speech);
    (*env)->ReleaseShortArrayElements(env, pcm, speech, JNI_ABORT);
    jbyteArray out = (*env)->NewByteArray(env, nb);
    (*env)->SetByteArrayRegion(env, out, 0, nb, (jbyte *)bits);
    return out;
}

/* One frame of bits from offset in, one frame of samples out; null when the frame is cut short. */
JNIEXPORT jshortArray JNICALL Java_hu_dorretro_ridershare_voice_Codec2_nativeDecode(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint offset) {
    int n = codec2_samples_per_frame(CODEC(h)), nb = codec2_bytes_per_frame(CODEC(h));
    if (offset < 0 || (*env)->GetArrayLength(env, data) - offset < nb) return NULL;
    unsigned char bits[nb];
    short speech[n];
    (*env)->GetByteArrayRegion(env, data, offset, nb, (jbyte *)bits);
    codec2_decode(CODEC(h), speech, bits);
    jshortArray out = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, out, 0, n, speech);
    return out;
}
