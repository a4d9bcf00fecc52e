/*
 * Stand-in for libwinrest, the app's native engine, which is not part of this code. It implements
 * WinrestApplication.sendNativeDeviceMessage by keeping each message (device code and bytes) it is
 * sent, in order, and gives them back through com.cysavio.stubs.NativeEngine.take.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

typedef struct message {
    jint device;
    jsize length;
    jbyte *data;
    struct message *next;
} message;

static message *first, *last;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL
Java_com_cysavio_winrest_WinrestApplication_sendNativeDeviceMessage(JNIEnv *env, jclass cls,
                                                                     jint device, jbyteArray bytes)
{
    message *m = calloc(1, sizeof *m);
    m->device = device;
    m->length = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    m->data = malloc(m->length + 1);
    if (m->length > 0)
        (*env)->GetByteArrayRegion(env, bytes, 0, m->length, m->data);

    pthread_mutex_lock(&lock);
    if (last)
        last->next = m;
    else
        first = m;
    last = m;
    pthread_mutex_unlock(&lock);
}

/* The oldest kept message, removed, with its device code in device[0]; NULL when none is kept. */
JNIEXPORT jbyteArray JNICALL
Java_com_cysavio_stubs_NativeEngine_take(JNIEnv *env, jclass cls, jintArray device)
{
    pthread_mutex_lock(&lock);
    message *m = first;
    if (m) {
        first = m->next;
        if (!first)
            last = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (!m)
        return NULL;

    jbyteArray bytes = (*env)->NewByteArray(env, m->length);
    (*env)->SetByteArrayRegion(env, bytes, 0, m->length, m->data);
    (*env)->SetIntArrayRegion(env, device, 0, 1, &m->device);
    free(m->data);
    free(m);
    return bytes;
}
