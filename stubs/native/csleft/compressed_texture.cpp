// Stand-in for the engine's .ctx texture natives (libcsleft): CompressedTextureReader's native
// object (see common/compressed_texture.h) and CompressedTextureDataProvider's prepared pixel
// data: the image's rows copied out of the texture-wide rows of the file into rows padded to 4
// bytes and, when the GL needs power-of-two textures, to the next power-of-two size. Uploading
// goes to a GL that draws nothing.
#include "common/compressed_texture.h"

#include <stdlib.h>
#include <string.h>

namespace
{
struct PreparedData
{
	size_t size;
	unsigned char *pixels;
};

int nextPowerOfTwo(int n)
{
	int p = 1;
	while (p < n)
		p <<= 1;
	return p;
}
} // namespace

extern "C" JNIEXPORT jlong JNICALL Java_com_welronix_ui_CompressedTextureReader_nativeCreate(JNIEnv *env, jclass clazz, jobject data, jint format, jint bitsPerPixel, jint imageWidth, jint imageHeight, jint textureWidth, jint textureHeight)
{
	CompressedTexture *texture = new CompressedTexture();
	texture->buffer = env->NewGlobalRef(data);
	texture->pixels = (const unsigned char *)env->GetDirectBufferAddress(data);
	texture->length = texture->pixels ? (size_t)env->GetDirectBufferCapacity(data) : 0;
	texture->format = format;
	texture->bitsPerPixel = bitsPerPixel;
	texture->imageWidth = imageWidth;
	texture->imageHeight = imageHeight;
	texture->textureWidth = textureWidth;
	texture->textureHeight = textureHeight;
	return (jlong)(intptr_t)texture;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_CompressedTextureReader_nativeDestroy(JNIEnv *env, jclass clazz, jlong nativeObject)
{
	CompressedTexture *texture = (CompressedTexture *)(intptr_t)nativeObject;
	env->DeleteGlobalRef(texture->buffer);
	delete texture;
}

extern "C" JNIEXPORT jlong JNICALL Java_com_welronix_ui_gl_CompressedTextureDataProvider_prepareNativeData(JNIEnv *env, jclass clazz, jlong nativeData, jint pixelDataSize, jboolean needsTweaking)
{
	const CompressedTexture *texture = (const CompressedTexture *)(intptr_t)nativeData;
	int bpp = compressedTextureEntrySize(texture->format);
	int width = needsTweaking ? nextPowerOfTwo(texture->imageWidth) : texture->imageWidth;
	size_t stride = (size_t)bpp * width;
	stride = (stride + 3) & ~(size_t)3;
	size_t sourceStride = (size_t)bpp * texture->textureWidth;
	size_t rowBytes = (size_t)bpp * texture->imageWidth;

	PreparedData *prepared = new PreparedData{(size_t)pixelDataSize, (unsigned char *)calloc(pixelDataSize > 0 ? pixelDataSize : 1, 1)};
	for (int row = 0; row < texture->imageHeight; row++)
	{
		size_t from = sourceStride * row, to = stride * row;
		if (from + rowBytes > texture->length || to + rowBytes > prepared->size)
			break;
		memcpy(prepared->pixels + to, texture->pixels + from, rowBytes);
	}
	return (jlong)(intptr_t)prepared;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_gl_CompressedTextureDataProvider_deleteNativeData(JNIEnv *env, jclass clazz, jlong nativeData)
{
	PreparedData *prepared = (PreparedData *)(intptr_t)nativeData;
	free(prepared->pixels);
	delete prepared;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_gl_CompressedTextureDataProvider_nativeCopyTexture(JNIEnv *env, jclass clazz, jlong nativeData, jlong preparedNativeData, jboolean compressed, jint target, jint textureWidth, jint textureHeight, jint unpackAlignment, jint glFormat, jint glType)
{
}
