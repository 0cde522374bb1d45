// Stand-in helper (libcsjpeg) for the engine's JPEG images: a JPEG handle holds the compressed
// bytes of a resource read through NativeResource and its size from the JPEG header; its RGB
// pixels are decoded with libjpeg when asked for.
#ifndef CSJPEG_JPEG_IMAGE_H
#define CSJPEG_JPEG_IMAGE_H

#include "common/native_resource.h"

#include <setjmp.h>
#include <stdio.h>
#include <jpeglib.h>

#include <vector>

struct JPEGImage
{
	NativeResourceData data;
	int width;
	int height;
};

struct JPEGError
{
	jpeg_error_mgr manager;
	jmp_buf escape;
};

static void jpegErrorExit(j_common_ptr info)
{
	longjmp(((JPEGError *)info->err)->escape, 1);
}

// Reads the header (decodeRows false) or the whole image as tightly packed RGB rows.
static bool decodeJPEG(JPEGImage *image, bool decodeRows, std::vector<unsigned char> *rgb)
{
	jpeg_decompress_struct info;
	JPEGError error;
	info.err = jpeg_std_error(&error.manager);
	error.manager.error_exit = jpegErrorExit;
	if (setjmp(error.escape))
	{
		jpeg_destroy_decompress(&info);
		return false;
	}
	jpeg_create_decompress(&info);
	jpeg_mem_src(&info, image->data.data, image->data.length);
	jpeg_read_header(&info, TRUE);
	image->width = info.image_width;
	image->height = info.image_height;
	if (decodeRows)
	{
		info.out_color_space = JCS_RGB;
		jpeg_start_decompress(&info);
		size_t stride = (size_t)info.output_width * 3;
		rgb->resize(stride * info.output_height);
		while (info.output_scanline < info.output_height)
		{
			JSAMPROW row = rgb->data() + stride * info.output_scanline;
			jpeg_read_scanlines(&info, &row, 1);
		}
		jpeg_finish_decompress(&info);
	}
	jpeg_destroy_decompress(&info);
	return true;
}

// Opens the resource and reads its header; null if it can't be read or isn't a JPEG.
static JPEGImage *openJPEGImage(JNIEnv *env, jobject resource)
{
	JPEGImage *image = new JPEGImage();
	if (!readNativeResource(env, resource, &image->data) || !decodeJPEG(image, false, nullptr))
	{
		free(image->data.data);
		delete image;
		return nullptr;
	}
	return image;
}

static void closeJPEGImage(JPEGImage *image)
{
	if (image)
		free(image->data.data);
	delete image;
}

#endif
