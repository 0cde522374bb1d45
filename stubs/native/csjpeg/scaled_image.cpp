// Stand-in for the engine's image scaler (libcsjpeg): the natives of ScaledImageDataProvider. A
// JPEG (decoded with libjpeg), a Bitmap (read through getPixels) or a .ctx image (see
// common/compressed_texture.h) is scaled to the asked size by averaging the source pixels each
// target pixel covers, and kept as real pixels: RGB888 for JPEGs and opaque images, RGBA8888 with
// alpha, LA88, L8 and A8 as they come. PVRTC blocks are not decoded, so they can't be scaled. The
// texture size is the next power of two, which every GL takes. The .stex cache file holds a
// 12-byte header (little-endian int32 image width, image height and format ordinal) and the
// image's rows, tightly packed. Uploading goes to a GL that draws nothing.
#include "common/compressed_texture.h"
#include "jpeg_image.h"

#include <stdio.h>

namespace
{
struct ScaledImage
{
	int imageWidth, imageHeight;
	int textureWidth, textureHeight;
	int format;
	std::vector<unsigned char> pixels;
};

int nextPowerOfTwo(int n)
{
	int p = 1;
	while (p < n)
		p <<= 1;
	return p;
}

int channelsOf(int format)
{
	switch (format)
	{
	case CTX_RGBA8888: return 4;
	case CTX_RGB888: return 3;
	case CTX_LA88: return 2;
	case CTX_L8:
	case CTX_A8: return 1;
	}
	return 0;
}

// Box-filters a width x height image of the given channels to the target size.
ScaledImage *scale(const unsigned char *source, int width, int height, int format, int targetWidth, int targetHeight)
{
	int channels = channelsOf(format);
	ScaledImage *image = new ScaledImage();
	image->imageWidth = targetWidth;
	image->imageHeight = targetHeight;
	image->textureWidth = nextPowerOfTwo(targetWidth);
	image->textureHeight = nextPowerOfTwo(targetHeight);
	image->format = format;
	image->pixels.resize((size_t)targetWidth * targetHeight * channels);
	for (int ty = 0; ty < targetHeight; ty++)
	{
		int y0 = (int)((long long)ty * height / targetHeight);
		int y1 = (int)((long long)(ty + 1) * height / targetHeight);
		if (y1 <= y0)
			y1 = y0 + 1;
		for (int tx = 0; tx < targetWidth; tx++)
		{
			int x0 = (int)((long long)tx * width / targetWidth);
			int x1 = (int)((long long)(tx + 1) * width / targetWidth);
			if (x1 <= x0)
				x1 = x0 + 1;
			for (int c = 0; c < channels; c++)
			{
				unsigned long sum = 0;
				for (int y = y0; y < y1; y++)
					for (int x = x0; x < x1; x++)
						sum += source[((size_t)y * width + x) * channels + c];
				unsigned long count = (unsigned long)(y1 - y0) * (x1 - x0);
				image->pixels[((size_t)ty * targetWidth + tx) * channels + c] = (unsigned char)((sum + count / 2) / count);
			}
		}
	}
	return image;
}

// The image part of a .ctx texture as 8-bit channels of the format it scales to.
bool expandCompressedTexture(const CompressedTexture *texture, std::vector<unsigned char> *out, int *format)
{
	int bpp = compressedTextureEntrySize(texture->format);
	if (bpp == 0 || (size_t)bpp * texture->textureWidth * (texture->imageHeight - 1) + (size_t)bpp * texture->imageWidth > texture->length)
		return false;
	switch (texture->format)
	{
	case CTX_RGBA8888: case CTX_RGBA5551: case CTX_RGBA4444: *format = CTX_RGBA8888; break;
	case CTX_RGB888: case CTX_RGB565: *format = CTX_RGB888; break;
	default: *format = texture->format;
	}
	int channels = channelsOf(*format);
	out->resize((size_t)texture->imageWidth * texture->imageHeight * channels);
	for (int y = 0; y < texture->imageHeight; y++)
		for (int x = 0; x < texture->imageWidth; x++)
		{
			const unsigned char *p = texture->pixels + ((size_t)y * texture->textureWidth + x) * bpp;
			unsigned char *q = out->data() + ((size_t)y * texture->imageWidth + x) * channels;
			unsigned v = p[0] | (bpp > 1 ? p[1] << 8 : 0);
			switch (texture->format)
			{
			case CTX_RGB565:
				q[0] = (v >> 11) * 255 / 31;
				q[1] = ((v >> 5) & 63) * 255 / 63;
				q[2] = (v & 31) * 255 / 31;
				break;
			case CTX_RGBA5551:
				q[0] = (v >> 11) * 255 / 31;
				q[1] = ((v >> 6) & 31) * 255 / 31;
				q[2] = ((v >> 1) & 31) * 255 / 31;
				q[3] = (v & 1) * 255;
				break;
			case CTX_RGBA4444:
				q[0] = (v >> 12) * 17;
				q[1] = ((v >> 8) & 15) * 17;
				q[2] = ((v >> 4) & 15) * 17;
				q[3] = (v & 15) * 17;
				break;
			default:
				memcpy(q, p, channels);
			}
		}
	return true;
}

ScaledImage *provider(jlong handle)
{
	return (ScaledImage *)(intptr_t)handle;
}

JPEGImage *jpegImage(jlong handle)
{
	return (JPEGImage *)(intptr_t)handle;
}
} // namespace

#define SCALED_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_welronix_ui_gl_ScaledImageDataProvider_##name

SCALED_FN(jlong, openJPEG)(JNIEnv *env, jobject self, jobject nativeResource)
{
	return (jlong)(intptr_t)openJPEGImage(env, nativeResource);
}

SCALED_FN(jint, getJPEGWidth)(JNIEnv *env, jobject self, jlong inputJpeg)
{
	return jpegImage(inputJpeg)->width;
}

SCALED_FN(jint, getJPEGHeight)(JNIEnv *env, jobject self, jlong inputJpeg)
{
	return jpegImage(inputJpeg)->height;
}

SCALED_FN(void, destroyJPEG)(JNIEnv *env, jobject self, jlong inputJpeg)
{
	closeJPEGImage(jpegImage(inputJpeg));
}

SCALED_FN(jint, getTextureWidth)(JNIEnv *env, jobject self, jlong handle)
{
	return provider(handle)->textureWidth;
}

SCALED_FN(jint, getTextureHeight)(JNIEnv *env, jobject self, jlong handle)
{
	return provider(handle)->textureHeight;
}

SCALED_FN(jint, getImageWidth)(JNIEnv *env, jobject self, jlong handle)
{
	return provider(handle)->imageWidth;
}

SCALED_FN(jint, getImageHeight)(JNIEnv *env, jobject self, jlong handle)
{
	return provider(handle)->imageHeight;
}

SCALED_FN(jint, getFormat)(JNIEnv *env, jobject self, jlong handle)
{
	return provider(handle)->format;
}

SCALED_FN(void, copyTexture)(JNIEnv *env, jobject self, jlong handle, jint maxSize)
{
}

SCALED_FN(jlong, createProviderFromBitmap)(JNIEnv *env, jobject self, jobject bitmap, jint width, jint height)
{
	jclass cls = env->GetObjectClass(bitmap);
	jmethodID getWidth = env->GetMethodID(cls, "getWidth", "()I");
	jmethodID getHeight = env->GetMethodID(cls, "getHeight", "()I");
	jmethodID hasAlpha = env->GetMethodID(cls, "hasAlpha", "()Z");
	jmethodID getPixels = env->GetMethodID(cls, "getPixels", "([IIIIIII)V");
	env->DeleteLocalRef(cls);
	if (!getWidth || !getHeight || !hasAlpha || !getPixels)
		return 0;
	jint w = env->CallIntMethod(bitmap, getWidth), h = env->CallIntMethod(bitmap, getHeight);
	bool alpha = env->CallBooleanMethod(bitmap, hasAlpha);
	if (env->ExceptionCheck() || w <= 0 || h <= 0)
		return 0;
	jintArray argb = env->NewIntArray(w * h);
	if (!argb)
		return 0;
	env->CallVoidMethod(bitmap, getPixels, argb, 0, w, 0, 0, w, h);
	if (env->ExceptionCheck())
		return 0;
	std::vector<jint> colors((size_t)w * h);
	env->GetIntArrayRegion(argb, 0, w * h, colors.data());
	env->DeleteLocalRef(argb);
	int format = alpha ? CTX_RGBA8888 : CTX_RGB888, channels = channelsOf(format);
	std::vector<unsigned char> source(colors.size() * channels);
	for (size_t i = 0; i < colors.size(); i++)
	{
		unsigned c = (unsigned)colors[i];
		source[i * channels] = c >> 16;
		source[i * channels + 1] = c >> 8;
		source[i * channels + 2] = c;
		if (alpha)
			source[i * channels + 3] = c >> 24;
	}
	return (jlong)(intptr_t)scale(source.data(), w, h, format, width, height);
}

SCALED_FN(jlong, createProviderFromCTX)(JNIEnv *env, jobject self, jlong inputCTX, jint width, jint height)
{
	const CompressedTexture *texture = (const CompressedTexture *)(intptr_t)inputCTX;
	std::vector<unsigned char> source;
	int format;
	if (!expandCompressedTexture(texture, &source, &format))
		return 0;
	return (jlong)(intptr_t)scale(source.data(), texture->imageWidth, texture->imageHeight, format, width, height);
}

SCALED_FN(jlong, createProviderFromJPEG)(JNIEnv *env, jobject self, jlong inputJpeg, jint width, jint height)
{
	JPEGImage *jpeg = jpegImage(inputJpeg);
	std::vector<unsigned char> rgb;
	if (!decodeJPEG(jpeg, true, &rgb))
		return 0;
	return (jlong)(intptr_t)scale(rgb.data(), jpeg->width, jpeg->height, CTX_RGB888, width, height);
}

SCALED_FN(jlong, createProviderFromCache)(JNIEnv *env, jobject self, jstring fileName)
{
	const char *path = env->GetStringUTFChars(fileName, nullptr);
	FILE *file = fopen(path, "rb");
	env->ReleaseStringUTFChars(fileName, path);
	if (!file)
		return 0;
	unsigned char header[12];
	ScaledImage *image = nullptr;
	if (fread(header, 1, 12, file) == 12)
	{
		int values[3];
		for (int i = 0; i < 3; i++)
			values[i] = header[i * 4] | (header[i * 4 + 1] << 8) | (header[i * 4 + 2] << 16) | (header[i * 4 + 3] << 24);
		int channels = channelsOf(values[2]);
		if (values[0] > 0 && values[1] > 0 && channels > 0)
		{
			image = new ScaledImage();
			image->imageWidth = values[0];
			image->imageHeight = values[1];
			image->textureWidth = nextPowerOfTwo(values[0]);
			image->textureHeight = nextPowerOfTwo(values[1]);
			image->format = values[2];
			image->pixels.resize((size_t)values[0] * values[1] * channels);
			if (fread(image->pixels.data(), 1, image->pixels.size(), file) != image->pixels.size())
			{
				delete image;
				image = nullptr;
			}
		}
	}
	fclose(file);
	return (jlong)(intptr_t)image;
}

SCALED_FN(jboolean, writeImageToCacheDirectory)(JNIEnv *env, jobject self, jlong handle, jstring imagePath)
{
	ScaledImage *image = provider(handle);
	const char *path = env->GetStringUTFChars(imagePath, nullptr);
	FILE *file = fopen(path, "wb");
	env->ReleaseStringUTFChars(imagePath, path);
	if (!file)
		return JNI_FALSE;
	unsigned char header[12];
	const int values[3] = {image->imageWidth, image->imageHeight, image->format};
	for (int i = 0; i < 3; i++)
		for (int b = 0; b < 4; b++)
			header[i * 4 + b] = (unsigned char)(values[i] >> (8 * b));
	bool written = fwrite(header, 1, 12, file) == 12 && fwrite(image->pixels.data(), 1, image->pixels.size(), file) == image->pixels.size();
	written = fclose(file) == 0 && written;
	return written ? JNI_TRUE : JNI_FALSE;
}

SCALED_FN(void, nativeDestroy)(JNIEnv *env, jclass clazz, jlong handle)
{
	delete provider(handle);
}
