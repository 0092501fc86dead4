/*
 * Stand-in for ngjava.dll, the JNI bridge from Win32NGJImpl to the NG Windows client: not the
 * real bridge, and no client behind it. It implements Win32NGJImpl's native methods over its own
 * state: the server and connection name kept by Init, connected from Activate to Deactivate.
 * stubs/win/build compiles it for the running JDK and packs it into ngjava.jar.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#ifndef NG_VERSION
#define NG_VERSION "0.0.0.0"
#endif

static char server[256] = "";
static char name[256] = "";
static int connected = 0;
static time_t connectedAt = 0;

static void keep(JNIEnv *env, jstring from, char *to)
{
    const char *s = (*env)->GetStringUTFChars(env, from, NULL);
    strncpy(to, s, 255);
    to[255] = '\0';
    (*env)->ReleaseStringUTFChars(env, from, s);
}

static jint init(JNIEnv *env, jstring serverAddr, jstring connName)
{
    if (serverAddr == NULL || (*env)->GetStringUTFLength(env, serverAddr) == 0)
        return 1;
    keep(env, serverAddr, server);
    keep(env, connName != NULL ? connName : serverAddr, name);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_Init__Ljava_lang_String_2Ljava_lang_String_2
    (JNIEnv *env, jobject self, jstring serverAddr, jstring authCred)
{
    return init(env, serverAddr, NULL);
}

JNIEXPORT jint JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_Init__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2
    (JNIEnv *env, jobject self, jstring serverAddr, jstring authCred, jstring connName)
{
    return init(env, serverAddr, connName);
}

JNIEXPORT jint JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_Activate(JNIEnv *env, jobject self)
{
    connected = 1;
    connectedAt = time(NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_Deactivate(JNIEnv *env, jobject self)
{
    connected = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_Destroy(JNIEnv *env, jobject self)
{
    connected = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_RefreshStatistics(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_get_1ClientVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, NG_VERSION);
}

JNIEXPORT jstring JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_get_1IpAddress(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "127.0.0.1");
}

JNIEXPORT jstring JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_get_1SubnetMask(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "255.0.0.0");
}

JNIEXPORT jlong JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_get_1RedirectionMode(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_get_1ConnectionName(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jlong JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_get_1SessionLength(JNIEnv *env, jobject self)
{
    return connected ? (jlong) (time(NULL) - connectedAt) : 0;
}

JNIEXPORT jlong JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_get_1DataTransferred(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_get_1ConnectionStatus(JNIEnv *env, jobject self)
{
    return connected;
}

JNIEXPORT jstring JNICALL Java_com_renrivio_ngj_win32_Win32NGJImpl_get_1ConnectionErrorString(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "");
}
