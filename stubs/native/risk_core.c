/*
 * Stand-in for the SDK's native core, the maker's closed library, which can't be had. It implements
 * the natives of com.dx.mobile.risk.core.RiskBridge plainly: start hands out a new handle, app
 * lists are kept by handle and key, and every other call is written as one line through
 * android.util.Log; report and the upload add RiskSdkImpl.extraHeaders as a request would carry them.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct entry {
    jlong handle;
    char *key;
    char *value;
    struct entry *next;
};

static jlong last_handle;
static struct entry *app_lists;

static jobject text_of_array(JNIEnv *env, jobjectArray array) {
    jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
    jmethodID to_string = (*env)->GetStaticMethodID(env, arrays, "toString",
            "([Ljava/lang/Object;)Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, arrays, to_string, array);
}

static jobject extra_headers(JNIEnv *env) {
    jclass sdk = (*env)->FindClass(env, "com/dx/mobile/risk/core/RiskSdkImpl");
    jfieldID field = (*env)->GetStaticFieldID(env, sdk, "extraHeaders", "Ljava/util/Map;");
    return (*env)->GetStaticObjectField(env, sdk, field);
}

/* Formats the line with String.format, each %s taking one of the count objects, and logs it. */
static void log_line(JNIEnv *env, const char *format, int count, jobject *values) {
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray args = (*env)->NewObjectArray(env, count, object, NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, args, i, values[i]);
    }
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID format_method = (*env)->GetStaticMethodID(env, string, "format",
            "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;");
    jobject line = (*env)->CallStaticObjectMethod(env, string, format_method,
            (*env)->NewStringUTF(env, format), args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "RiskCore"), line);
}

static char *copy_string(JNIEnv *env, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static struct entry *find_list(JNIEnv *env, jlong handle, jstring key) {
    const char *chars = (*env)->GetStringUTFChars(env, key, NULL);
    struct entry *e = app_lists;
    while (e != NULL && (e->handle != handle || strcmp(e->key, chars) != 0)) {
        e = e->next;
    }
    (*env)->ReleaseStringUTFChars(env, key, chars);
    return e;
}

JNIEXPORT jlong JNICALL Java_com_dx_mobile_risk_core_RiskBridge_start(JNIEnv *env, jclass cls,
        jint version, jobject context) {
    return ++last_handle;
}

JNIEXPORT jstring JNICALL Java_com_dx_mobile_risk_core_RiskBridge_queryApps(JNIEnv *env,
        jclass cls, jlong handle, jstring key) {
    struct entry *e = find_list(env, handle, key);
    return e == NULL ? NULL : (*env)->NewStringUTF(env, e->value);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_RiskBridge_sendAppList(JNIEnv *env, jclass cls,
        jlong handle, jstring key, jstring packages) {
    struct entry *e = find_list(env, handle, key);
    if (e == NULL) {
        e = calloc(1, sizeof *e);
        e->handle = handle;
        e->key = copy_string(env, key);
        e->next = app_lists;
        app_lists = e;
    } else {
        free(e->value);
    }
    e->value = copy_string(env, packages);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_RiskBridge_report(JNIEnv *env, jclass cls,
        jlong handle, jstring title, jobjectArray args, jlong rate_delay) {
    char format[128];
    snprintf(format, sizeof format, "report handle=%lld title=%%s args=%%s delay=%lld headers=%%s",
            (long long) handle, (long long) rate_delay);
    jobject values[] = {title, text_of_array(env, args), extra_headers(env)};
    log_line(env, format, 3, values);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_RiskBridge_setPrivacyList(JNIEnv *env,
        jclass cls, jlong privacy_list) {
    char format[64];
    snprintf(format, sizeof format, "privacy list=0x%llx", (unsigned long long) privacy_list);
    log_line(env, format, 0, NULL);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_RiskBridge_recordStatus(JNIEnv *env,
        jclass cls, jint type, jint code, jstring message) {
    char format[64];
    snprintf(format, sizeof format, "status type=%d code=%d message=%%s", (int) type, (int) code);
    jobject values[] = {message};
    log_line(env, format, 1, values);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_RiskBridge_uploadAppList(JNIEnv *env,
        jclass cls, jlong handle, jobjectArray pairs) {
    char format[96];
    snprintf(format, sizeof format, "upload handle=%lld apps=%%s headers=%%s", (long long) handle);
    jobject values[] = {text_of_array(env, pairs), extra_headers(env)};
    log_line(env, format, 2, values);
}
