/*
 * Stand-in for librtk-display_ctrl_jni, the HDMI receiver's device layer: the one receiver's state
 * in memory. HDMISource.java beside it is the HDMI source.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE(type, class, name) JNIEXPORT type JNICALL Java_com_tordalia_hardware_##class##_##name
#define MAX_SOURCES 64
#define EVENT_DATA_AVAILABLE     1
#define EVENT_HDMIRX_HOTPLUG_IN  2
#define EVENT_HDMIRX_HOTPULL_OUT 3

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static jweak sSources[MAX_SOURCES];
static jmethodID sPostEvent;
static int sInstance, sRender, sRecord, sVolume;
/* The source's signal: plugged (status 1 ready), width, height and frame rate. */
static jint sSignal[4];
static jbyte *sData;
static jsize sDataLength;

/* To every live RtkAudioRxSource. */
static void postEvent(JNIEnv *env, int what, int arg1, int arg2, jobject obj) {
    for (int i = 0; i < MAX_SOURCES && !(*env)->ExceptionCheck(env); i++) {
        pthread_mutex_lock(&sLock);
        jobject source = sSources[i] ? (*env)->NewLocalRef(env, sSources[i]) : NULL;
        pthread_mutex_unlock(&sLock);
        if (source) {
            (*env)->CallVoidMethod(env, source, sPostEvent, what, arg1, arg2, obj);
        }
    }
}

NATIVE(void, RtkAudioRxSource, _1nativeInit)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&sLock);
    sPostEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "postEventFromNative",
            "(IIILjava/lang/Object;)V");
    for (int i = 0; i < MAX_SOURCES; i++) {
        if (!sSources[i]) {
            sSources[i] = (*env)->NewWeakGlobalRef(env, thiz);
            break;
        }
    }
    pthread_mutex_unlock(&sLock);
}

NATIVE(void, RtkAudioRxSource, _1nativeFinalize)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&sLock);
    for (int i = 0; i < MAX_SOURCES; i++) {
        if (sSources[i] && (*env)->IsSameObject(env, sSources[i], thiz)) {
            (*env)->DeleteWeakGlobalRef(env, sSources[i]);
            sSources[i] = NULL;
        }
    }
    pthread_mutex_unlock(&sLock);
}

NATIVE(jboolean, RtkAudioRxSource, _1createHDMIRxAudioInstance)(JNIEnv *env, jobject thiz, jint samplerate,
        jint channel, jint mode) {
    if (sInstance || samplerate <= 0 || channel <= 0 || (mode != 0 && mode != 1)) {
        return JNI_FALSE;
    }
    return sInstance = JNI_TRUE;
}

NATIVE(jboolean, RtkAudioRxSource, _1deleteHDMIRxAudioInstance)(JNIEnv *env, jobject thiz) {
    if (!sInstance) {
        return JNI_FALSE;
    }
    sInstance = sRender = sRecord = sVolume = sDataLength = 0;
    return JNI_TRUE;
}

NATIVE(jboolean, RtkAudioRxSource, _1setHDMIRxAudioRender)(JNIEnv *env, jobject thiz, jboolean on) {
    sRender = sInstance && on;
    return sInstance;
}

NATIVE(jboolean, RtkAudioRxSource, _1setHDMIRxAudioRecord)(JNIEnv *env, jobject thiz, jboolean on) {
    sRecord = sInstance && on;
    return sInstance;
}

NATIVE(jboolean, RtkAudioRxSource, _1setHDMIRxAudioVolume)(JNIEnv *env, jobject thiz, jint vol) {
    if (!sInstance || vol < 0 || vol > 100) {
        return JNI_FALSE;
    }
    sVolume = vol;
    return JNI_TRUE;
}

/* The audio played while recording, in order. */
NATIVE(jint, RtkAudioRxSource, _1captureHDMIRxAudioData)(JNIEnv *env, jobject thiz, jbyteArray audioData) {
    jsize count = (*env)->GetArrayLength(env, audioData);
    if (count > sDataLength) {
        count = sDataLength;
    }
    (*env)->SetByteArrayRegion(env, audioData, 0, count, sData);
    sDataLength -= count;
    memmove(sData, sData + count, sDataLength);
    return count;
}

NATIVE(jboolean, RtkHDMIRxRecorder, _1isHDMIRxPlugged)(JNIEnv *env, jobject thiz) {
    return sSignal[0];
}

NATIVE(jintArray, HDMIRxStatus, _1getHDMIRxInfo)(JNIEnv *env, jobject thiz) {
    jintArray array = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, array, 0, 4, sSignal);
    return array;
}

NATIVE(void, HDMISource, plug)(JNIEnv *env, jclass clazz, jint width, jint height, jint fps) {
    sSignal[0] = 1;
    sSignal[1] = width;
    sSignal[2] = height;
    sSignal[3] = fps;
    postEvent(env, EVENT_HDMIRX_HOTPLUG_IN, 0, 0, NULL);
}

NATIVE(void, HDMISource, unplug)(JNIEnv *env, jclass clazz) {
    memset(sSignal, 0, sizeof(sSignal));
    postEvent(env, EVENT_HDMIRX_HOTPULL_OUT, 0, 0, NULL);
}

NATIVE(void, HDMISource, play)(JNIEnv *env, jclass clazz, jbyteArray pcm, jlong timestampUs) {
    if (!sInstance || !sRecord) {
        return;
    }
    jsize length = (*env)->GetArrayLength(env, pcm);
    sData = realloc(sData, sDataLength + length);
    (*env)->GetByteArrayRegion(env, pcm, 0, length, sData + sDataLength);
    jbyteArray copy = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, copy, 0, length, sData + sDataLength);
    sDataLength += length;
    jclass byteBuffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject buffer = (*env)->CallStaticObjectMethod(env, byteBuffer,
            (*env)->GetStaticMethodID(env, byteBuffer, "wrap", "([B)Ljava/nio/ByteBuffer;"), copy);
    postEvent(env, EVENT_DATA_AVAILABLE, timestampUs / 1000000, timestampUs % 1000000, buffer);
}

NATIVE(jboolean, HDMISource, isRendering)(JNIEnv *env, jclass clazz) {
    return sRender;
}

NATIVE(jint, HDMISource, getVolume)(JNIEnv *env, jclass clazz) {
    return sVolume;
}
