/*
 * Stand-in for the native chiptune library "tvchip" that ChipSource loads. It does not emulate any
 * sound chip: it reads the length from the data's header and renders a plain tone whose pitch is
 * taken from the data, as 16-bit stereo PCM at 44100 Hz.
 *   "Vgm "     : total samples (frames) as a little-endian 32-bit value at 0x18.
 *   "ISVSNES1" : frames as a little-endian 32-bit value at 8.
 * Anything else, or data that does not match the snes flag, is refused with 0.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define RATE 44100

typedef struct {
    uint32_t frames;
    double step;
} chip;

static uint32_t le32(const unsigned char *p) {
    return (uint32_t) p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24;
}

JNIEXPORT jlong JNICALL Java_ru_melredor_imperialschool_viewstv_ChipSource_open(
        JNIEnv *env, jclass type, jbyteArray data, jboolean snes) {
    jsize length = (*env)->GetArrayLength(env, data);
    if (length < 0x1c) return 0;
    unsigned char *bytes = malloc((size_t) length);
    if (bytes == NULL) return 0;
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) bytes);
    uint32_t frames = 0;
    if (!snes && memcmp(bytes, "Vgm ", 4) == 0) frames = le32(bytes + 0x18);
    else if (snes && memcmp(bytes, "ISVSNES1", 8) == 0) frames = le32(bytes + 8);
    unsigned sum = 0;
    for (jsize i = 0; i < length; i++) sum = sum * 31 + bytes[i];
    free(bytes);
    if (frames == 0 || frames > 0x7fffffff / 4) return 0;
    chip *value = malloc(sizeof(chip));
    if (value == NULL) return 0;
    value->frames = frames;
    value->step = 2.0 * M_PI * (220.0 + sum % 440) / RATE;
    return (jlong) (intptr_t) value;
}

JNIEXPORT jlong JNICALL Java_ru_melredor_imperialschool_viewstv_ChipSource_info(
        JNIEnv *env, jclass type, jlong handle) {
    chip *value = (chip *) (intptr_t) handle;
    return (jlong) RATE << 32 | value->frames;
}

JNIEXPORT jboolean JNICALL Java_ru_melredor_imperialschool_viewstv_ChipSource_render(
        JNIEnv *env, jclass type, jlong handle, jint first, jint frames, jbyteArray pcm) {
    chip *value = (chip *) (intptr_t) handle;
    jsize size = (*env)->GetArrayLength(env, pcm);
    if (first < 0 || frames < 0 || (uint32_t) first + (uint32_t) frames > value->frames || frames * 4 > size)
        return JNI_FALSE;
    jbyte *out = (*env)->GetByteArrayElements(env, pcm, NULL);
    for (jint i = 0; i < frames; i++) {
        int16_t sample = (int16_t) (6000.0 * sin(value->step * (double) (first + i)));
        for (int channel = 0; channel < 2; channel++) {
            out[i * 4 + channel * 2] = (jbyte) (sample & 0xff);
            out[i * 4 + channel * 2 + 1] = (jbyte) ((sample >> 8) & 0xff);
        }
    }
    (*env)->ReleaseByteArrayElements(env, pcm, out, 0);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_ru_melredor_imperialschool_viewstv_ChipSource_dispose(
        JNIEnv *env, jclass type, jlong handle) {
    free((void *) (intptr_t) handle);
}
