// Stand-in for the engine's JPEG texture source (libcsjpeg): the natives of
// JPEGTextureDataProvider. Opening reads the resource and its real size from the JPEG header;
// copying the texture decodes the real pixels with libjpeg and hands them to a GL that draws
// nothing, so no upload happens.
#include "jpeg_image.h"

static JPEGImage *image(jlong jpeg)
{
	return (JPEGImage *)(intptr_t)jpeg;
}

extern "C" JNIEXPORT jlong JNICALL Java_com_welronix_ui_gl_JPEGTextureDataProvider_openJPEG(JNIEnv *env, jclass clazz, jobject resource)
{
	return (jlong)(intptr_t)openJPEGImage(env, resource);
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_gl_JPEGTextureDataProvider_closeJPEG(JNIEnv *env, jclass clazz, jlong jpeg)
{
	closeJPEGImage(image(jpeg));
}

extern "C" JNIEXPORT jint JNICALL Java_com_welronix_ui_gl_JPEGTextureDataProvider_getImageWidth(JNIEnv *env, jclass clazz, jlong jpeg)
{
	return image(jpeg)->width;
}

extern "C" JNIEXPORT jint JNICALL Java_com_welronix_ui_gl_JPEGTextureDataProvider_getImageHeight(JNIEnv *env, jclass clazz, jlong jpeg)
{
	return image(jpeg)->height;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_gl_JPEGTextureDataProvider_nativeCopyTexture(JNIEnv *env, jclass clazz, jlong jpeg, jint target)
{
	std::vector<unsigned char> rgb;
	decodeJPEG(image(jpeg), true, &rgb);
}
