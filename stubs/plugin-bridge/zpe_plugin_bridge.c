/*
 * A stand-in for the native plugin bridge (libzpe_plugin_bridge.so): the JNI side of
 * ZPEJNIBinaryPluginRuntime. nativeLoadPlugin opens a plugin library with dlopen; every other
 * native method hands its strings to the matching function of zpe_plugin.h in that library and its
 * answer back. A failure raises solnotra.zpe.core.exceptions.ZPERuntimeException with the reason.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include "zpe_plugin.h"

#define NATIVE(name) JNICALL Java_solnotra_zpe_core_plugins_ZPEJNIBinaryPluginRuntime_##name
#define TEXT(string) (*env)->GetStringUTFChars(env, string, NULL)
#define RELEASE(string, text) (*env)->ReleaseStringUTFChars(env, string, text)

static void fail(JNIEnv *env, const char *reason, const char *detail) {
    char message[1024];
    snprintf(message, sizeof message, "%s%s", reason, detail ? detail : "no reason given");
    jclass type = (*env)->FindClass(env, "solnotra/zpe/core/exceptions/ZPERuntimeException");
    if (type != NULL) {
        (*env)->ThrowNew(env, type, message);
    }
}

/* The plugin's function of that name, else NULL with the exception raised. */
static void *function(JNIEnv *env, jlong plugin, const char *name) {
    void *found = dlsym((void *) (intptr_t) plugin, name);
    if (found == NULL) {
        fail(env, "The binary plugin has no function ", name);
    }
    return found;
}

static void plugin_failed(JNIEnv *env, jlong plugin) {
    const char *(*error)(void) = function(env, plugin, "zpe_plugin_error");
    if (error != NULL) {
        fail(env, "The binary plugin failed: ", error());
    }
}

static jstring answer(JNIEnv *env, jlong plugin, char *json) {
    if (json == NULL) {
        plugin_failed(env, plugin);
        return NULL;
    }
    jstring text = (*env)->NewStringUTF(env, json);
    free(json);
    return text;
}

JNIEXPORT jlong NATIVE(nativeLoadPlugin)(JNIEnv *env, jclass owner, jstring path) {
    const char *file = TEXT(path);
    void *plugin = dlopen(file, RTLD_NOW | RTLD_LOCAL);
    RELEASE(path, file);
    if (plugin == NULL) {
        fail(env, "The binary plugin could not be loaded: ", dlerror());
    }
    return (jlong) (intptr_t) plugin;
}

JNIEXPORT jint NATIVE(nativeAbiVersion)(JNIEnv *env, jclass owner, jlong plugin) {
    int (*version)(void) = function(env, plugin, "zpe_plugin_abi_version");
    return version == NULL ? 0 : version();
}

JNIEXPORT jstring NATIVE(nativeDescriptor)(JNIEnv *env, jclass owner, jlong plugin) {
    const char *(*descriptor)(void) = function(env, plugin, "zpe_plugin_descriptor");
    return descriptor == NULL ? NULL : (*env)->NewStringUTF(env, descriptor());
}

JNIEXPORT jlong NATIVE(nativeCreate)(JNIEnv *env, jclass owner, jlong plugin, jstring type, jstring arguments) {
    long long (*create)(const char *, const char *) = function(env, plugin, "zpe_plugin_create");
    if (create == NULL) {
        return 0;
    }
    const char *typeText = TEXT(type), *argumentsText = TEXT(arguments);
    long long object = create(typeText, argumentsText);
    RELEASE(type, typeText);
    RELEASE(arguments, argumentsText);
    if (object == 0) {
        plugin_failed(env, plugin);
    }
    return object;
}

JNIEXPORT jstring NATIVE(nativeInvoke)(JNIEnv *env, jclass owner, jlong plugin, jlong object, jstring type,
                                       jstring method, jstring arguments) {
    char *(*invoke)(long long, const char *, const char *, const char *) = function(env, plugin, "zpe_plugin_invoke");
    if (invoke == NULL) {
        return NULL;
    }
    const char *typeText = TEXT(type), *methodText = TEXT(method), *argumentsText = TEXT(arguments);
    char *json = invoke(object, typeText, methodText, argumentsText);
    RELEASE(type, typeText);
    RELEASE(method, methodText);
    RELEASE(arguments, argumentsText);
    return answer(env, plugin, json);
}

JNIEXPORT jstring NATIVE(nativeInvokeFunction)(JNIEnv *env, jclass owner, jlong plugin, jstring name,
                                               jstring arguments) {
    char *(*invoke)(const char *, const char *) = function(env, plugin, "zpe_plugin_invoke_function");
    if (invoke == NULL) {
        return NULL;
    }
    const char *nameText = TEXT(name), *argumentsText = TEXT(arguments);
    char *json = invoke(nameText, argumentsText);
    RELEASE(name, nameText);
    RELEASE(arguments, argumentsText);
    return answer(env, plugin, json);
}

JNIEXPORT jstring NATIVE(nativeGetProperty)(JNIEnv *env, jclass owner, jlong plugin, jlong object, jstring type,
                                            jstring property) {
    char *(*get)(long long, const char *, const char *) = function(env, plugin, "zpe_plugin_get_property");
    if (get == NULL) {
        return NULL;
    }
    const char *typeText = TEXT(type), *propertyText = TEXT(property);
    char *json = get(object, typeText, propertyText);
    RELEASE(type, typeText);
    RELEASE(property, propertyText);
    return answer(env, plugin, json);
}

JNIEXPORT void NATIVE(nativeSetProperty)(JNIEnv *env, jclass owner, jlong plugin, jlong object, jstring type,
                                         jstring property, jstring value) {
    int (*set)(long long, const char *, const char *, const char *) = function(env, plugin, "zpe_plugin_set_property");
    if (set == NULL) {
        return;
    }
    const char *typeText = TEXT(type), *propertyText = TEXT(property), *valueText = TEXT(value);
    int failed = set(object, typeText, propertyText, valueText);
    RELEASE(type, typeText);
    RELEASE(property, propertyText);
    RELEASE(value, valueText);
    if (failed) {
        plugin_failed(env, plugin);
    }
}

JNIEXPORT void NATIVE(nativeDestroy)(JNIEnv *env, jclass owner, jlong plugin, jlong object, jstring type) {
    void (*destroy)(long long, const char *) = function(env, plugin, "zpe_plugin_destroy");
    if (destroy != NULL) {
        const char *typeText = TEXT(type);
        destroy(object, typeText);
        RELEASE(type, typeText);
    }
}
