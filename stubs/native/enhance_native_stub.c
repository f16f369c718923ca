/*
 * Stand-in for the game's native code (the host engine is not rebuilt): the two native
 * onEnhanceEvent entry points that the SDK calls, each handing its arguments back to Java's
 * standin.NativeSide.onEnhanceEvent, so that a run can see what native code would receive.
 * The build compiles it with gcc and the JDK's JNI headers.
 */
#include <jni.h>

static void hand_back(JNIEnv *env, const char *from, jint type, jstring data, jint a, jint b, jint c)
{
    jclass side = (*env)->FindClass(env, "standin/NativeSide");
    if (side == NULL) {
        return;
    }
    jmethodID record = (*env)->GetStaticMethodID(env, side, "onEnhanceEvent",
            "(Ljava/lang/String;ILjava/lang/String;III)V");
    if (record == NULL) {
        return;
    }
    jstring source = (*env)->NewStringUTF(env, from);
    (*env)->CallStaticVoidMethod(env, side, record, source, type, data, a, b, c);
}

JNIEXPORT void JNICALL Java_co_dorlerio_fglenhancejni_onEnhanceEvent(JNIEnv *env, jclass cls,
        jint event_type, jstring param, jint value, jint extra1, jint extra2)
{
    hand_back(env, "co.dorlerio", event_type, param, value, extra1, extra2);
}

JNIEXPORT void JNICALL Java_com_sysafen_enhance_connector_fglenhancejni_onEnhanceEvent(JNIEnv *env,
        jclass cls, jint event_type, jstring data, jint was_sold, jint extra1, jint extra2)
{
    hand_back(env, "com.sysafen.enhance.connector", event_type, data, was_sold, extra1, extra2);
}
