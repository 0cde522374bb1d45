// Stand-in for the engine's native .ctx texture object, shared by csleft (which holds the natives
// of CompressedTextureReader and CompressedTextureDataProvider) and csjpeg (whose
// ScaledImageDataProvider scales .ctx images). It holds the header values of the file (see
// com.welronix.ui.CompressedTextureReader) and the reader's direct buffer of pixel data: the whole
// texture, rows from the top, tightly packed, 16-bit pixels in the machine's byte order.
#ifndef COMPRESSED_TEXTURE_H
#define COMPRESSED_TEXTURE_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

enum CompressedTextureFormat
{
	CTX_RGBA8888,
	CTX_RGB888,
	CTX_RGB565,
	CTX_RGBA5551,
	CTX_RGBA4444,
	CTX_LA88,
	CTX_L8,
	CTX_A8,
	CTX_PVRTCRGB,
	CTX_PVRTCRGBA
};

typedef struct CompressedTexture
{
	jobject buffer; // global reference keeping the pixel memory alive
	const unsigned char *pixels;
	size_t length;
	int format;
	int bitsPerPixel;
	int imageWidth, imageHeight;
	int textureWidth, textureHeight;
} CompressedTexture;

// Bytes per pixel of the uncompressed formats (0 for PVRTC).
static inline int compressedTextureEntrySize(int format)
{
	static const int sizes[] = {4, 3, 2, 2, 2, 2, 1, 1, 0, 0};
	return format >= 0 && format <= CTX_PVRTCRGBA ? sizes[format] : 0;
}

#endif
