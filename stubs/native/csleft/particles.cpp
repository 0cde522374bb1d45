// Stand-in for the engine's particle engine (libcsleft): the natives of ParticleProducer,
// ParticleSystem2D and ParticleSystem3D. A producer keeps its key frames per property (linearly
// interpolated, held before the first and after the last), its non-animatable settings, position
// and sequence clock natively. A system keeps its producers; its update advances each producer's
// sequence, asks the Java system for the image size and texture rect of each textured producer's
// sprite (cached until invalidateTextureAtlasCache), and drops a non-looping producer once its
// sequence and the lifespan of its last particles have run out, reporting it through
// producerRemoved. No particles are simulated or drawn. Systems are released on the renderer
// thread, where their vertex buffers live.
#include "jni_fields.h"
#include "renderer_thread.h"

#include <algorithm>
#include <map>
#include <math.h>
#include <string>
#include <vector>

namespace
{
const int NUMBER_OF_PROPERTIES = 26;
const int PROPERTY_PARTICLE_LIFESPAN = 18;
const int PROPERTY_PARTICLE_LIFESPAN_VARIATION = 19;
const int PARTICLE_TYPE_SPRITE = 1;

struct KeyFrame
{
	float time;
	float value;
	unsigned char color[4];
};

struct Producer
{
	std::vector<KeyFrame> frames[NUMBER_OF_PROPERTIES];
	int particleType = 0;
	int blendingMode = 0;
	bool hasTextureName = false;
	std::string textureName;
	int sortOrder = 0;
	bool randomizesVelocity = false;
	int animationStyle = 0;
	bool rotationFollowsVelocity = false;
	float sequenceLength = 0;
	bool loops = false;
	float currentTime = 0;
	float position[3] = {0, 0, 0};
	int randomSeed = 0;

	// Inserted after any frames at the same time, keeping the list ordered by time.
	void add(int property, const KeyFrame &frame)
	{
		std::vector<KeyFrame> &list = frames[property];
		auto at = std::upper_bound(list.begin(), list.end(), frame.time, [](float t, const KeyFrame &k) { return t < k.time; });
		list.insert(at, frame);
	}

	void set(int property, const KeyFrame &frame)
	{
		for (KeyFrame &existing : frames[property])
			if (existing.time == frame.time)
			{
				existing = frame;
				return;
			}
		add(property, frame);
	}

	// Interpolation weight between the frames around time: the value lies between list[i] and list[j].
	void locate(int property, float time, int *i, int *j, float *w)
	{
		std::vector<KeyFrame> &list = frames[property];
		int n = (int)list.size();
		*w = 0;
		if (time <= list[0].time)
			*i = *j = 0;
		else if (time >= list[n - 1].time)
			*i = *j = n - 1;
		else
		{
			int k = 1;
			while (list[k].time < time)
				k++;
			*i = k - 1;
			*j = k;
			float span = list[k].time - list[k - 1].time;
			*w = span > 0 ? (time - list[k - 1].time) / span : 1;
		}
	}

	float floatAt(int property, float time)
	{
		if (frames[property].empty())
			return 0;
		int i, j;
		float w;
		locate(property, time, &i, &j, &w);
		return frames[property][i].value + (frames[property][j].value - frames[property][i].value) * w;
	}

	void colorAt(int property, float time, float rgba[4])
	{
		if (frames[property].empty())
		{
			for (int c = 0; c < 4; c++)
				rgba[c] = 1;
			return;
		}
		int i, j;
		float w;
		locate(property, time, &i, &j, &w);
		for (int c = 0; c < 4; c++)
		{
			float a = frames[property][i].color[c], b = frames[property][j].color[c];
			rgba[c] = (a + (b - a) * w) / 255.0f;
		}
	}

	// A non-looping sequence is over once its last particles, born at its end, have died.
	bool finished()
	{
		if (loops)
			return false;
		float lifespan = floatAt(PROPERTY_PARTICLE_LIFESPAN, sequenceLength) * (1 + floatAt(PROPERTY_PARTICLE_LIFESPAN_VARIATION, sequenceLength));
		return currentTime >= sequenceLength + lifespan;
	}
};

struct SpriteInfo
{
	float width, height;
	float texX, texY, texWidth, texHeight;
};

struct System
{
	std::vector<Producer *> producers;
	std::map<std::string, SpriteInfo> textureCache;
};

Producer *producer(jlong handle)
{
	return (Producer *)(intptr_t)handle;
}

System *particleSystem(jlong handle)
{
	return (System *)(intptr_t)handle;
}

void deleteSystem(void *system)
{
	delete (System *)system;
}

void reportRemoved(JNIEnv *env, jobject self, Producer *p)
{
	jclass cls = env->GetObjectClass(self);
	jmethodID removed = env->GetMethodID(cls, "producerRemoved", "(J)V");
	env->DeleteLocalRef(cls);
	if (removed)
		env->CallVoidMethod(self, removed, (jlong)(intptr_t)p);
}

// Fetches the sprite's size and texture rect from the Java system; false if that threw.
bool cacheSprite(JNIEnv *env, jobject self, System *system, const std::string &name)
{
	jclass cls = env->GetObjectClass(self);
	jmethodID imageSize = env->GetMethodID(cls, "getImageSize", "(Ljava/lang/String;)Lcom/welronix/util/Size;");
	jmethodID textureRect = env->GetMethodID(cls, "getTextureRect", "(Ljava/lang/String;)Lcom/welronix/util/Rect;");
	env->DeleteLocalRef(cls);
	if (!imageSize || !textureRect)
		return false;
	jstring jname = env->NewStringUTF(name.c_str());
	jobject size = env->CallObjectMethod(self, imageSize, jname);
	if (env->ExceptionCheck())
		return false;
	jobject rect = env->CallObjectMethod(self, textureRect, jname);
	if (env->ExceptionCheck())
		return false;
	system->textureCache[name] = {getNumberField(env, size, "width"), getNumberField(env, size, "height"),
		getNumberField(env, rect, "x"), getNumberField(env, rect, "y"), getNumberField(env, rect, "width"), getNumberField(env, rect, "height")};
	env->DeleteLocalRef(size);
	env->DeleteLocalRef(rect);
	env->DeleteLocalRef(jname);
	return true;
}

void update(JNIEnv *env, jobject self, System *system, float dt)
{
	std::vector<Producer *> done;
	for (Producer *p : system->producers)
	{
		if (p->particleType == PARTICLE_TYPE_SPRITE && p->hasTextureName && !system->textureCache.count(p->textureName))
			if (!cacheSprite(env, self, system, p->textureName))
				return;
		p->currentTime += dt;
		if (p->loops && p->sequenceLength > 0 && p->currentTime >= p->sequenceLength)
			p->currentTime = fmodf(p->currentTime, p->sequenceLength);
		if (p->finished())
			done.push_back(p);
	}
	for (Producer *p : done)
	{
		system->producers.erase(std::find(system->producers.begin(), system->producers.end(), p));
		reportRemoved(env, self, p);
		if (env->ExceptionCheck())
			return;
	}
}

void removeProducer(JNIEnv *env, jobject self, System *system, Producer *p)
{
	auto it = std::find(system->producers.begin(), system->producers.end(), p);
	if (it != system->producers.end())
	{
		system->producers.erase(it);
		reportRemoved(env, self, p);
	}
}

void removeAllProducers(JNIEnv *env, jobject self, System *system)
{
	std::vector<Producer *> all;
	all.swap(system->producers);
	for (Producer *p : all)
	{
		reportRemoved(env, self, p);
		if (env->ExceptionCheck())
			return;
	}
}

void addProducer(System *system, Producer *p)
{
	auto it = std::find(system->producers.begin(), system->producers.end(), p);
	if (it != system->producers.end())
		system->producers.erase(it);
	system->producers.push_back(p);
}
} // namespace

// ParticleSystem2D and ParticleSystem3D share one native system.

#define SYSTEM_NATIVES(CLASS)                                                                                         \
	extern "C" JNIEXPORT jlong JNICALL Java_com_welronix_ui_particles_##CLASS##_createNativeObject(JNIEnv *env, jclass clazz) \
	{                                                                                                                 \
		return (jlong)(intptr_t) new System();                                                                        \
	}                                                                                                                 \
	extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_particles_##CLASS##_destroyNativeObject(JNIEnv *env, jclass clazz, jlong system) \
	{                                                                                                                 \
		runOnRendererThread(env, deleteSystem, particleSystem(system));                                               \
	}                                                                                                                 \
	extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_particles_##CLASS##_addProducer(JNIEnv *env, jclass clazz, jlong system, jlong p) \
	{                                                                                                                 \
		addProducer(particleSystem(system), producer(p));                                                             \
	}                                                                                                                 \
	extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_particles_##CLASS##_invalidateTextureAtlasCache(JNIEnv *env, jclass clazz, jlong system) \
	{                                                                                                                 \
		particleSystem(system)->textureCache.clear();                                                                 \
	}                                                                                                                 \
	extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_particles_##CLASS##_update(JNIEnv *env, jobject self, jlong system, jfloat dt) \
	{                                                                                                                 \
		update(env, self, particleSystem(system), dt);                                                                \
	}                                                                                                                 \
	extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_particles_##CLASS##_render(JNIEnv *env, jobject self, jlong system) \
	{                                                                                                                 \
	}                                                                                                                 \
	extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_particles_##CLASS##_removeAllProducers(JNIEnv *env, jobject self, jlong system) \
	{                                                                                                                 \
		removeAllProducers(env, self, particleSystem(system));                                                        \
	}                                                                                                                 \
	extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_particles_##CLASS##_removeProducer(JNIEnv *env, jobject self, jlong system, jlong p) \
	{                                                                                                                 \
		removeProducer(env, self, particleSystem(system), producer(p));                                               \
	}

SYSTEM_NATIVES(ParticleSystem2D)
SYSTEM_NATIVES(ParticleSystem3D)

// ParticleProducer

#define PRODUCER_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_welronix_ui_particles_ParticleProducer_##name
// A property kept in the producer's struct: its setter and getter.
#define PRODUCER_PROPERTY(type, Name, field)                                                          \
	PRODUCER_FN(void, set##Name)(JNIEnv *env, jclass clazz, jlong context, type value)                \
	{                                                                                                 \
		producer(context)->field = value;                                                             \
	}                                                                                                 \
	PRODUCER_FN(type, get##Name)(JNIEnv *env, jclass clazz, jlong context)                            \
	{                                                                                                 \
		return producer(context)->field;                                                              \
	}

PRODUCER_FN(jlong, createNativeObject)(JNIEnv *env, jclass clazz)
{
	return (jlong)(intptr_t) new Producer();
}

PRODUCER_FN(void, destroyNativeObject)(JNIEnv *env, jclass clazz, jlong context)
{
	delete producer(context);
}

PRODUCER_PROPERTY(jint, ParticleType, particleType)

PRODUCER_PROPERTY(jint, BlendingMode, blendingMode)

PRODUCER_FN(void, setTextureName)(JNIEnv *env, jclass clazz, jlong context, jstring textureName)
{
	Producer *p = producer(context);
	p->hasTextureName = textureName != nullptr;
	p->textureName.clear();
	if (textureName)
	{
		const char *chars = env->GetStringUTFChars(textureName, nullptr);
		p->textureName = chars;
		env->ReleaseStringUTFChars(textureName, chars);
	}
}

PRODUCER_FN(jstring, getTextureName)(JNIEnv *env, jclass clazz, jlong context)
{
	Producer *p = producer(context);
	return p->hasTextureName ? env->NewStringUTF(p->textureName.c_str()) : nullptr;
}

PRODUCER_PROPERTY(jint, SortOrder, sortOrder)

PRODUCER_PROPERTY(jboolean, RandomizesVelocity, randomizesVelocity)

PRODUCER_PROPERTY(jint, AnimationStyle, animationStyle)

PRODUCER_PROPERTY(jboolean, RotationFollowsVelocity, rotationFollowsVelocity)

PRODUCER_PROPERTY(jfloat, SequenceLength, sequenceLength)

PRODUCER_PROPERTY(jboolean, Loops, loops)

PRODUCER_PROPERTY(jfloat, CurrentTime, currentTime)

PRODUCER_FN(void, setPosition)(JNIEnv *env, jclass clazz, jlong context, jfloat x, jfloat y, jfloat z)
{
	float *p = producer(context)->position;
	p[0] = x;
	p[1] = y;
	p[2] = z;
}

PRODUCER_FN(void, getPosition)(JNIEnv *env, jclass clazz, jlong context, jobject position)
{
	float *p = producer(context)->position;
	setPoint3D(env, position, p[0], p[1], p[2]);
}

PRODUCER_PROPERTY(jint, RandomSeed, randomSeed)

// The first key frame after time, or +infinity when there is none.
PRODUCER_FN(jfloat, getNextKeyFrame)(JNIEnv *env, jclass clazz, jlong context, jint propertyID, jfloat time)
{
	for (const KeyFrame &frame : producer(context)->frames[propertyID])
		if (frame.time > time)
			return frame.time;
	return INFINITY;
}

PRODUCER_FN(void, addKeyFrame__JIFBBBB)(JNIEnv *env, jclass clazz, jlong context, jint propertyID, jfloat time, jbyte r, jbyte g, jbyte b, jbyte a)
{
	producer(context)->add(propertyID, {time, 0, {(unsigned char)r, (unsigned char)g, (unsigned char)b, (unsigned char)a}});
}

PRODUCER_FN(void, addKeyFrame__JIFF)(JNIEnv *env, jclass clazz, jlong context, jint propertyID, jfloat time, jfloat value)
{
	producer(context)->add(propertyID, {time, value, {0, 0, 0, 0}});
}

PRODUCER_FN(jboolean, removeKeyFrame)(JNIEnv *env, jclass clazz, jlong context, jint propertyID, jfloat time)
{
	std::vector<KeyFrame> &list = producer(context)->frames[propertyID];
	for (auto it = list.begin(); it != list.end(); ++it)
		if (it->time == time)
		{
			list.erase(it);
			return JNI_TRUE;
		}
	return JNI_FALSE;
}

PRODUCER_FN(void, setProperty__JIFBBBB)(JNIEnv *env, jclass clazz, jlong context, jint propertyID, jfloat time, jbyte r, jbyte g, jbyte b, jbyte a)
{
	producer(context)->set(propertyID, {time, 0, {(unsigned char)r, (unsigned char)g, (unsigned char)b, (unsigned char)a}});
}

PRODUCER_FN(void, setProperty__JIFF)(JNIEnv *env, jclass clazz, jlong context, jint propertyID, jfloat time, jfloat value)
{
	producer(context)->set(propertyID, {time, value, {0, 0, 0, 0}});
}

PRODUCER_FN(jfloat, getFloatProperty)(JNIEnv *env, jclass clazz, jlong context, jint propertyID, jfloat time)
{
	return producer(context)->floatAt(propertyID, time);
}

PRODUCER_FN(jobject, getColorProperty)(JNIEnv *env, jclass clazz, jlong context, jint propertyID, jfloat time)
{
	float rgba[4];
	producer(context)->colorAt(propertyID, time, rgba);
	jclass color = env->FindClass("com/welronix/util/RGBAColor");
	if (!color)
		return nullptr;
	jmethodID init = env->GetMethodID(color, "<init>", "(FFFF)V");
	jobject result = init ? env->NewObject(color, init, rgba[0], rgba[1], rgba[2], rgba[3]) : nullptr;
	env->DeleteLocalRef(color);
	return result;
}
