/*
 * Stand-in for MTCMSJ.DLL, the JNI bridge of com.syvivia.cmslib.MTCMS, and for the card reader
 * behind it. The reader is driven by a device script: the text file named by MTCMS_DEVICE, read
 * anew on each call, one rule a line ("#" comments and blank lines skipped):
 *   LIST <type> <id>,<name>,<address>,<productId>   a reader that requestDeviceList(type) reports
 *   <hex prefix> <reply> [<reply> ...]            a message sent while connected that begins with
 *                                                 the prefix is answered with each reply, in order
 * The device list is reported on a thread of the stand-in's own, as the reader's library does;
 * requestDeviceList returns once it is reported. What is opened, each message received and each
 * reply sent are traced on stderr.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <pthread.h>

static jobject handler;
static int connected;
static long connectionType;
static char address[1024];
static char deviceId[256];

/* The script's rules, comments and blank lines left out; NULL when there is no script. */
static char *nextRule(FILE *f, char *line, size_t size)
{
    while (f && fgets(line, size, f)) {
        char *s = line;
        while (isspace((unsigned char)*s)) s++;
        s[strcspn(s, "\r\n")] = 0;
        if (*s && *s != '#') return s;
    }
    return NULL;
}

static FILE *openScript(void)
{
    const char *path = getenv("MTCMS_DEVICE");
    return path ? fopen(path, "r") : NULL;
}

static void callBack(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    if (!handler) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), name, sig);
    if (!m) { (*env)->ExceptionDescribe(env); return; }
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, handler, m, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

JNIEXPORT void JNICALL Java_com_syvivia_cmslib_MTCMS_MTCMSJ_1setEventHandler(JNIEnv *env, jclass c, jobject o)
{
    if (handler) (*env)->DeleteGlobalRef(env, handler);
    handler = o ? (*env)->NewGlobalRef(env, o) : NULL;
    fprintf(stderr, "[MTCMS stand-in] event handler set\n");
}

static JavaVM *vm;

struct deviceList { jint type, count; const char *list; };

static void *reportDeviceList(void *p)
{
    struct deviceList *d = p;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    callBack(env, "onDeviceListJ", "(IILjava/lang/String;)V", d->type, d->count, (*env)->NewStringUTF(env, d->list));
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_syvivia_cmslib_MTCMS_MTCMSJ_1requestDeviceList(JNIEnv *env, jclass c, jlong type)
{
    char line[4096], list[16384] = "";
    int count = 0;
    FILE *f = openScript();
    char *rule;
    while ((rule = nextRule(f, line, sizeof line))) {
        char *end;
        if (strncmp(rule, "LIST", 4) != 0 || !isspace((unsigned char)rule[4])) continue;
        long t = strtol(rule + 4, &end, 10);
        while (isspace((unsigned char)*end)) end++;
        if (t != type || !*end || strlen(list) + strlen(end) + 2 > sizeof list) continue;
        if (count++) strcat(list, ";");
        strcat(list, end);
    }
    if (f) fclose(f);
    fprintf(stderr, "[MTCMS stand-in] requestDeviceList(%ld): %d reader(s) %s\n", (long)type, count, list);
    struct deviceList d = { (jint)type, count, list };
    pthread_t reporter;
    (*env)->GetJavaVM(env, &vm);
    pthread_create(&reporter, NULL, reportDeviceList, &d);
    pthread_join(reporter, NULL);
}

static void keep(JNIEnv *env, jstring s, char *into, size_t size)
{
    const char *v = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(into, size, "%s", v);
    (*env)->ReleaseStringUTFChars(env, s, v);
}

JNIEXPORT void JNICALL Java_com_syvivia_cmslib_MTCMS_MTCMSJ_1setAddress(JNIEnv *env, jclass c, jstring s)
{
    keep(env, s, address, sizeof address);
}

JNIEXPORT void JNICALL Java_com_syvivia_cmslib_MTCMS_MTCMSJ_1setDeviceID(JNIEnv *env, jclass c, jstring s)
{
    keep(env, s, deviceId, sizeof deviceId);
}

JNIEXPORT void JNICALL Java_com_syvivia_cmslib_MTCMS_MTCMSJ_1setConnectionType(JNIEnv *env, jclass c, jlong type)
{
    connectionType = type;
}

JNIEXPORT void JNICALL Java_com_syvivia_cmslib_MTCMS_MTCMSJ_1openDevice(JNIEnv *env, jclass c)
{
    connected = 1;
    fprintf(stderr, "[MTCMS stand-in] openDevice type=%ld address=%s id=%s\n", connectionType, address, deviceId);
    callBack(env, "onDeviceConnectionStateChangedJ", "(I)V", (jint)3);
}

JNIEXPORT void JNICALL Java_com_syvivia_cmslib_MTCMS_MTCMSJ_1closeDevice(JNIEnv *env, jclass c)
{
    connected = 0;
    fprintf(stderr, "[MTCMS stand-in] closeDevice\n");
    callBack(env, "onDeviceConnectionStateChangedJ", "(I)V", (jint)0);
}

JNIEXPORT jboolean JNICALL Java_com_syvivia_cmslib_MTCMS_MTCMSJ_1isDeviceConnected(JNIEnv *env, jclass c)
{
    return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_syvivia_cmslib_MTCMS_MTCMSJ_1sendDataString(JNIEnv *env, jclass c, jstring s)
{
    char line[65536], *replies = NULL, *rule;
    const char *v = (*env)->GetStringUTFChars(env, s, NULL);
    fprintf(stderr, "[MTCMS stand-in] received %s%s\n", v, connected ? "" : " (not connected)");
    if (!connected) {
        (*env)->ReleaseStringUTFChars(env, s, v);
        return -1;
    }
    /* the first rule whose prefix begins the message; its replies are kept, since answering them
       may send again */
    FILE *f = openScript();
    while (!replies && (rule = nextRule(f, line, sizeof line))) {
        size_t n = strcspn(rule, " \t");
        if (strncmp(rule, "LIST", 4) != 0 && n <= strlen(v) && strncasecmp(rule, v, n) == 0)
            replies = strdup(rule + n);
    }
    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, s, v);

    if (replies) {
        char *save, *reply;
        for (reply = strtok_r(replies, " \t", &save); reply; reply = strtok_r(NULL, " \t", &save)) {
            fprintf(stderr, "[MTCMS stand-in] reply %s\n", reply);
            callBack(env, "onDeviceDataStringJ", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, reply));
        }
        free(replies);
    }
    return 0;
}
