// Stand-in for the engine's atlas sprites (libcsleft): the natives of AtlasSprite and
// AtlasSpriteGroup (and so of Label, which is a sprite group). Each sprite keeps its state in a
// native struct (position, scale, rotation, anchor, color, subtexture) and answers its size
// (subtexture size times scale) and bounding box (the axis-aligned box of its transformed quad in
// the group's coordinates); each group keeps its ordered sprite list, vertex format, buffer mode
// and ancestor color. Rendering draws nothing. A buffered group is released on the renderer
// thread, where its vertex buffers live.
#include "jni_fields.h"
#include "renderer_thread.h"

#include <algorithm>
#include <math.h>
#include <vector>

namespace
{
struct Sprite
{
	float x = 0, y = 0;
	float scaleX = 1, scaleY = 1;
	float rotation = 0;
	float anchorX = 0, anchorY = 0;
	float red = 1, green = 1, blue = 1, alpha = 1;
	int width = 0, height = 0;
	float texMinX = 0, texMaxX = 0, texMinY = 0, texMaxY = 0;
};

const int BUFFER_MODE_UNBUFFERED = 2;

struct Group
{
	std::vector<Sprite *> sprites;
	int vertexFormat = 0x2001; // VERTEX_FORMAT_POSITION_FLOAT | VERTEX_FORMAT_TEXTURE_SHORT
	int bufferMode = 0;        // BUFFER_MODE_DOUBLE_BUFFERED
	float ancestorColor[4] = {1, 1, 1, 1};

	void remove(Sprite *sprite)
	{
		auto it = std::find(sprites.begin(), sprites.end(), sprite);
		if (it != sprites.end())
			sprites.erase(it);
	}
};

Sprite *sprite(jlong handle)
{
	return (Sprite *)(intptr_t)handle;
}

Group *group(jlong handle)
{
	return (Group *)(intptr_t)handle;
}

void deleteGroup(void *g)
{
	delete (Group *)g;
}
} // namespace

#define SPRITE_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_welronix_ui_view_AtlasSprite_##name
#define GROUP_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_welronix_ui_view_AtlasSpriteGroup_##name

// AtlasSprite

SPRITE_FN(jlong, allocateAndInitializeNativeObject)(JNIEnv *env, jobject self)
{
	return (jlong)(intptr_t) new Sprite();
}

SPRITE_FN(void, destroySprite)(JNIEnv *env, jclass clazz, jlong s)
{
	delete sprite(s);
}

SPRITE_FN(void, setSubtextureInfo)(JNIEnv *env, jobject self, jlong s, jint width, jint height, jfloat texMinX, jfloat texMaxX, jfloat texMinY, jfloat texMaxY)
{
	Sprite *p = sprite(s);
	p->width = width;
	p->height = height;
	p->texMinX = texMinX;
	p->texMaxX = texMaxX;
	p->texMinY = texMinY;
	p->texMaxY = texMaxY;
}

SPRITE_FN(void, setPosition)(JNIEnv *env, jobject self, jlong s, jfloat x, jfloat y)
{
	sprite(s)->x = x;
	sprite(s)->y = y;
}

SPRITE_FN(void, getPosition)(JNIEnv *env, jobject self, jlong s, jobject pos)
{
	setPoint(env, pos, sprite(s)->x, sprite(s)->y);
}

SPRITE_FN(jfloat, getRotation)(JNIEnv *env, jobject self, jlong s)
{
	return sprite(s)->rotation;
}

SPRITE_FN(void, setRotation)(JNIEnv *env, jobject self, jlong s, jfloat rads)
{
	sprite(s)->rotation = rads;
}

SPRITE_FN(jfloat, getOpacity)(JNIEnv *env, jobject self, jlong s)
{
	return sprite(s)->alpha;
}

SPRITE_FN(void, setOpacity)(JNIEnv *env, jobject self, jlong s, jfloat opacity)
{
	sprite(s)->alpha = opacity;
}

SPRITE_FN(void, setAnchorPoint)(JNIEnv *env, jobject self, jlong s, jfloat x, jfloat y)
{
	sprite(s)->anchorX = x;
	sprite(s)->anchorY = y;
}

SPRITE_FN(void, getAnchorPoint)(JNIEnv *env, jobject self, jlong s, jobject p)
{
	setPoint(env, p, sprite(s)->anchorX, sprite(s)->anchorY);
}

SPRITE_FN(void, setColor)(JNIEnv *env, jobject self, jlong s, jfloat red, jfloat green, jfloat blue, jfloat alpha)
{
	Sprite *p = sprite(s);
	p->red = red;
	p->green = green;
	p->blue = blue;
	p->alpha = alpha;
}

SPRITE_FN(jfloat, getRed)(JNIEnv *env, jobject self, jlong s)
{
	return sprite(s)->red;
}

SPRITE_FN(jfloat, getGreen)(JNIEnv *env, jobject self, jlong s)
{
	return sprite(s)->green;
}

SPRITE_FN(jfloat, getBlue)(JNIEnv *env, jobject self, jlong s)
{
	return sprite(s)->blue;
}

SPRITE_FN(void, setRed)(JNIEnv *env, jobject self, jlong s, jfloat red)
{
	sprite(s)->red = red;
}

SPRITE_FN(void, setGreen)(JNIEnv *env, jobject self, jlong s, jfloat green)
{
	sprite(s)->green = green;
}

SPRITE_FN(void, setBlue)(JNIEnv *env, jobject self, jlong s, jfloat blue)
{
	sprite(s)->blue = blue;
}

SPRITE_FN(void, setPositionScalingAndRotation)(JNIEnv *env, jobject self, jlong s, jfloat x, jfloat y, jfloat scaleX, jfloat scaleY, jfloat rads)
{
	Sprite *p = sprite(s);
	p->x = x;
	p->y = y;
	p->scaleX = scaleX;
	p->scaleY = scaleY;
	p->rotation = rads;
}

SPRITE_FN(void, setScale)(JNIEnv *env, jobject self, jlong s, jfloat x, jfloat y)
{
	sprite(s)->scaleX = x;
	sprite(s)->scaleY = y;
}

SPRITE_FN(void, setScaleX)(JNIEnv *env, jobject self, jlong s, jfloat scaleX)
{
	sprite(s)->scaleX = scaleX;
}

SPRITE_FN(void, setScaleY)(JNIEnv *env, jobject self, jlong s, jfloat scaleY)
{
	sprite(s)->scaleY = scaleY;
}

SPRITE_FN(jfloat, getScaleX)(JNIEnv *env, jobject self, jlong s)
{
	return sprite(s)->scaleX;
}

SPRITE_FN(jfloat, getScaleY)(JNIEnv *env, jobject self, jlong s)
{
	return sprite(s)->scaleY;
}

SPRITE_FN(void, getSize)(JNIEnv *env, jobject self, jlong s, jobject size)
{
	Sprite *p = sprite(s);
	setSize(env, size, p->width * fabsf(p->scaleX), p->height * fabsf(p->scaleY));
}

// The quad spans -anchor..1-anchor of the subtexture size around the position; it is scaled and
// then rotated about the anchor.
SPRITE_FN(void, getBoundingBox)(JNIEnv *env, jobject self, jlong s, jobject r)
{
	Sprite *p = sprite(s);
	float c = cosf(p->rotation), sn = sinf(p->rotation);
	float minX = INFINITY, minY = INFINITY, maxX = -INFINITY, maxY = -INFINITY;
	for (int corner = 0; corner < 4; corner++)
	{
		float u = ((corner & 1) - p->anchorX) * p->width * p->scaleX;
		float v = ((corner >> 1) - p->anchorY) * p->height * p->scaleY;
		float x = p->x + u * c - v * sn;
		float y = p->y + u * sn + v * c;
		minX = fminf(minX, x);
		maxX = fmaxf(maxX, x);
		minY = fminf(minY, y);
		maxY = fmaxf(maxY, y);
	}
	setRect(env, r, minX, minY, maxX - minX, maxY - minY);
}

// AtlasSpriteGroup

GROUP_FN(jlong, allocateAndInitializeNativeObject)(JNIEnv *env, jobject self)
{
	return (jlong)(intptr_t) new Group();
}

GROUP_FN(void, destroyNativeObject)(JNIEnv *env, jclass clazz, jlong g)
{
	if (group(g)->bufferMode != BUFFER_MODE_UNBUFFERED)
		runOnRendererThread(env, deleteGroup, group(g));
	else
		delete group(g);
}

GROUP_FN(jint, getVertexFormat)(JNIEnv *env, jobject self, jlong g)
{
	return group(g)->vertexFormat;
}

GROUP_FN(void, setVertexFormat)(JNIEnv *env, jobject self, jlong g, jint vertexFormat)
{
	group(g)->vertexFormat = vertexFormat;
}

GROUP_FN(jint, getBufferMode)(JNIEnv *env, jobject self, jlong g)
{
	return group(g)->bufferMode;
}

GROUP_FN(void, setBufferMode)(JNIEnv *env, jobject self, jlong g, jint bufferMode)
{
	group(g)->bufferMode = bufferMode;
}

GROUP_FN(void, propagateAncestorColor)(JNIEnv *env, jobject self, jlong g, jfloat red, jfloat green, jfloat blue, jfloat alpha)
{
	float *c = group(g)->ancestorColor;
	c[0] = red;
	c[1] = green;
	c[2] = blue;
	c[3] = alpha;
}

// Nothing is drawn, so no buffer bindings are disturbed.
GROUP_FN(jboolean, doRender)(JNIEnv *env, jobject self, jlong g)
{
	return JNI_FALSE;
}

GROUP_FN(void, insertSprite)(JNIEnv *env, jobject self, jlong g, jlong s, jint index)
{
	std::vector<Sprite *> &sprites = group(g)->sprites;
	size_t at = index < 0 ? 0 : std::min((size_t)index, sprites.size());
	sprites.insert(sprites.begin() + at, sprite(s));
}

GROUP_FN(void, removeSprite__JJ)(JNIEnv *env, jobject self, jlong g, jlong s)
{
	group(g)->remove(sprite(s));
}

GROUP_FN(void, removeSprite__JJI)(JNIEnv *env, jobject self, jlong g, jlong s, jint index)
{
	std::vector<Sprite *> &sprites = group(g)->sprites;
	if (index >= 0 && (size_t)index < sprites.size() && sprites[index] == sprite(s))
		sprites.erase(sprites.begin() + index);
	else
		group(g)->remove(sprite(s));
}

GROUP_FN(void, bringSpriteToFront)(JNIEnv *env, jobject self, jlong g, jlong s)
{
	group(g)->remove(sprite(s));
	group(g)->sprites.push_back(sprite(s));
}

GROUP_FN(void, sendSpriteToBack)(JNIEnv *env, jobject self, jlong g, jlong s)
{
	group(g)->remove(sprite(s));
	group(g)->sprites.insert(group(g)->sprites.begin(), sprite(s));
}

GROUP_FN(void, removeAllSprites)(JNIEnv *env, jobject self, jlong g)
{
	group(g)->sprites.clear();
}
