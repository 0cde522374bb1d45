// Stand-in for the engine's native resource handle, shared by csleft (which holds the natives of
// com.welronix.system.NativeResource that fill it) and csjpeg (which reads images through it).
// Reading goes the way the Java side lays out: the native side passes the handle's address to
// NativeResource.openNativeResource(long), Java answers through one of the finishOpenWith*
// natives, and the native side calls closeNativeResource() once it holds the bytes.
#ifndef NATIVE_RESOURCE_H
#define NATIVE_RESOURCE_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct NativeResourceData
{
	unsigned char *data;
	size_t length;
	int opened;
} NativeResourceData;

// Reads the whole resource into out (free out->data with free()). Returns non-zero on success; a
// Java exception, if one was thrown, is left pending.
static inline int readNativeResource(JNIEnv *env, jobject resource, NativeResourceData *out)
{
	memset(out, 0, sizeof(*out));
	jclass cls = env->GetObjectClass(resource);
	jmethodID open = env->GetMethodID(cls, "openNativeResource", "(J)V");
	jmethodID close = env->GetMethodID(cls, "closeNativeResource", "()V");
	env->DeleteLocalRef(cls);
	if (!open || !close)
		return 0;
	env->CallVoidMethod(resource, open, (jlong)(intptr_t)out);
	if (env->ExceptionCheck())
	{
		free(out->data);
		memset(out, 0, sizeof(*out));
		return 0;
	}
	env->CallVoidMethod(resource, close);
	if (env->ExceptionCheck() || !out->opened)
	{
		free(out->data);
		memset(out, 0, sizeof(*out));
		return 0;
	}
	return 1;
}

#endif
