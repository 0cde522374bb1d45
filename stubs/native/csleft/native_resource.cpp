// Stand-in for the engine's native resource opening (libcsleft): the natives of
// com.welronix.system.NativeResource, which hand the resource's bytes to the handle that native
// code passed to openNativeResource (see common/native_resource.h). There is no native asset
// manager on this host, so finishOpenWithAssetManager answers false and Java streams the asset in.
#include "common/native_resource.h"

#include <fcntl.h>
#include <stdio.h>
#include <unistd.h>

static NativeResourceData *handle(jlong fd)
{
	return (NativeResourceData *)(intptr_t)fd;
}

// Reads length bytes at offset (length < 0: up to the end of the file).
static void readDescriptor(NativeResourceData *resource, int descriptor, jlong offset, jlong length)
{
	if (length < 0)
	{
		off_t end = lseek(descriptor, 0, SEEK_END);
		if (end < 0)
			return;
		length = end - offset;
	}
	unsigned char *data = (unsigned char *)malloc(length > 0 ? length : 1);
	jlong done = 0;
	while (done < length)
	{
		ssize_t n = pread(descriptor, data + done, length - done, offset + done);
		if (n <= 0)
			break;
		done += n;
	}
	if (done < length)
	{
		free(data);
		return;
	}
	free(resource->data);
	resource->data = data;
	resource->length = length;
	resource->opened = 1;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_NativeResource_finishOpenWithFileDescriptor(JNIEnv *env, jobject self, jlong fd, jobject fileDescriptor, jlong offset, jlong length)
{
	jclass cls = env->GetObjectClass(fileDescriptor);
	jfieldID descriptor = env->GetFieldID(cls, "descriptor", "I");
	env->DeleteLocalRef(cls);
	if (descriptor)
		readDescriptor(handle(fd), env->GetIntField(fileDescriptor, descriptor), offset, length);
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_NativeResource_finishOpenWithNativeFileDescriptor(JNIEnv *env, jobject self, jlong fd, jint nativeFileDescriptor, jlong offset, jlong length)
{
	readDescriptor(handle(fd), nativeFileDescriptor, offset, length);
}

extern "C" JNIEXPORT jboolean JNICALL Java_com_welronix_system_NativeResource_finishOpenWithAssetManager(JNIEnv *env, jobject self, jlong fd, jobject assets, jstring fileName)
{
	return JNI_FALSE;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_NativeResource_finishOpenWithData(JNIEnv *env, jobject self, jlong fd, jbyteArray data, jlong dataLength)
{
	NativeResourceData *resource = handle(fd);
	unsigned char *copy = (unsigned char *)malloc(dataLength > 0 ? dataLength : 1);
	env->GetByteArrayRegion(data, 0, (jsize)dataLength, (jbyte *)copy);
	if (env->ExceptionCheck())
	{
		free(copy);
		return;
	}
	free(resource->data);
	resource->data = copy;
	resource->length = dataLength;
	resource->opened = 1;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_NativeResource_finishOpenWithPath(JNIEnv *env, jobject self, jlong fd, jstring path)
{
	const char *chars = env->GetStringUTFChars(path, nullptr);
	int descriptor = open(chars, O_RDONLY);
	env->ReleaseStringUTFChars(path, chars);
	if (descriptor < 0)
		return;
	readDescriptor(handle(fd), descriptor, 0, -1);
	close(descriptor);
}
