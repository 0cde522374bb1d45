// Stand-in for the engine's sound device (libcsleft): the natives of SoundEffect and SoundFile.
// The device is silent. Each sound's length comes from its file: an Ogg Vorbis stream's sample
// rate and channel count from its identification header and its frame count from the granule
// position of its last page. An instance reports playing only while that length runs on the wall
// clock (scaled by its pitch, and forever while it loops), and its current time follows the same
// clock, wrapping between its loop times.
#include "common/native_resource.h"

#include <math.h>
#include <mutex>
#include <time.h>

namespace
{
struct SoundInfo
{
	int sampleRate = 0;
	int channels = 0;
	int64_t frames = 0;
};

uint32_t le32(const unsigned char *p)
{
	return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t)p[3] << 24);
}

// Walks the Ogg pages of the first logical stream; anything that is not Ogg Vorbis gives no info.
SoundInfo parseOggVorbis(const unsigned char *data, size_t length)
{
	SoundInfo info;
	size_t pos = 0;
	bool first = true;
	uint32_t serial = 0;
	while (pos + 27 <= length && memcmp(data + pos, "OggS", 4) == 0)
	{
		const unsigned char *page = data + pos;
		int segments = page[26];
		if (pos + 27 + segments > length)
			break;
		size_t body = 0;
		for (int i = 0; i < segments; i++)
			body += page[27 + i];
		const unsigned char *packet = page + 27 + segments;
		if (pos + 27 + segments + body > length)
			break;
		uint32_t pageSerial = le32(page + 14);
		if (first)
		{
			if (body < 16 || packet[0] != 1 || memcmp(packet + 1, "vorbis", 6) != 0)
				return SoundInfo();
			serial = pageSerial;
			info.channels = packet[11];
			info.sampleRate = (int)le32(packet + 12);
			first = false;
		}
		else if (pageSerial == serial)
		{
			int64_t granule = (int64_t)(le32(page + 6) | ((uint64_t)le32(page + 10) << 32));
			if (granule >= 0)
				info.frames = granule;
		}
		pos += 27 + segments + body;
	}
	return info;
}

SoundInfo readSoundInfo(JNIEnv *env, jobject resource, bool *opened)
{
	NativeResourceData data;
	*opened = readNativeResource(env, resource, &data);
	SoundInfo info = *opened ? parseOggVorbis(data.data, data.length) : SoundInfo();
	free(data.data);
	return info;
}

double now()
{
	timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

std::mutex soundLock;

struct Effect
{
	SoundInfo info;
	double duration;
};

enum PlayState
{
	STOPPED,
	PLAYING,
	PAUSED
};

struct Instance
{
	double duration;
	int sampleRate;
	PlayState state = STOPPED;
	bool loop = false;
	int introStartFrame = 0, loopStartFrame = 0, loopEndFrame = 0x7fffffff;
	float volume = 1, pitch = 1;
	int priority = 0;
	float position[3] = {0, 0, 0}, velocity[3] = {0, 0, 0};
	double offset = 0;     // sound time when started or paused
	double startClock = 0; // wall clock at the start of the current run

	double loopStart()
	{
		return sampleRate > 0 ? loopStartFrame / (double)sampleRate : 0;
	}
	double loopEnd()
	{
		double end = sampleRate > 0 ? loopEndFrame / (double)sampleRate : duration;
		return end < duration ? end : duration;
	}

	// Brings the state up to the wall clock and returns the current sound time.
	double time()
	{
		if (state != PLAYING)
			return offset;
		double t = offset + (now() - startClock) * pitch;
		if (!loop)
		{
			if (t >= duration)
			{
				state = STOPPED;
				offset = 0;
				return 0;
			}
			return t;
		}
		double start = loopStart(), end = loopEnd();
		if (end <= start)
		{
			start = 0;
			end = duration;
		}
		if (end <= 0)
			return 0;
		if (t >= end)
			t = start + fmod(t - start, end - start);
		return t;
	}

	void setTime(double t)
	{
		offset = t;
		startClock = now();
	}
};

Instance *instance(jlong handle)
{
	return (Instance *)(intptr_t)handle;
}

float listener[12];
float defaultReferenceDistance;
} // namespace

// SoundEffect

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_initEngine(JNIEnv *env, jclass clazz)
{
}

extern "C" JNIEXPORT jlong JNICALL Java_com_welronix_system_sound_SoundEffect_createSoundEffect(JNIEnv *env, jclass clazz, jobject nr, jstring soundName, jboolean isStreamed)
{
	bool opened;
	SoundInfo info = readSoundInfo(env, nr, &opened);
	if (!opened)
		return 0;
	Effect *effect = new Effect{info, info.sampleRate > 0 ? info.frames / (double)info.sampleRate : 0};
	return (jlong)(intptr_t)effect;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_destroySoundEffect(JNIEnv *env, jclass clazz, jlong soundEffect)
{
	delete (Effect *)(intptr_t)soundEffect;
}

extern "C" JNIEXPORT jlong JNICALL Java_com_welronix_system_sound_SoundEffect_createInstance(JNIEnv *env, jclass clazz, jlong soundEffect)
{
	Effect *effect = (Effect *)(intptr_t)soundEffect;
	Instance *created = new Instance();
	created->duration = effect->duration;
	created->sampleRate = effect->info.sampleRate;
	return (jlong)(intptr_t)created;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_destroyInstance(JNIEnv *env, jclass clazz, jlong handle)
{
	std::lock_guard<std::mutex> lock(soundLock);
	delete instance(handle);
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_releaseUnusedResources(JNIEnv *env, jclass clazz)
{
}

extern "C" JNIEXPORT jfloat JNICALL Java_com_welronix_system_sound_SoundEffect_getDuration(JNIEnv *env, jclass clazz, jlong soundEffect)
{
	return (jfloat)((Effect *)(intptr_t)soundEffect)->duration;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_setLoop(JNIEnv *env, jclass clazz, jlong handle, jboolean loop)
{
	std::lock_guard<std::mutex> lock(soundLock);
	Instance *i = instance(handle);
	i->setTime(i->time());
	i->loop = loop;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_setLoopTimes(JNIEnv *env, jclass clazz, jlong handle, jint introStartFrame, jint loopStartFrame, jint loopEndFrame)
{
	std::lock_guard<std::mutex> lock(soundLock);
	Instance *i = instance(handle);
	i->introStartFrame = introStartFrame;
	i->loopStartFrame = loopStartFrame;
	i->loopEndFrame = loopEndFrame;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_setVolume(JNIEnv *env, jclass clazz, jlong handle, jfloat volume)
{
	std::lock_guard<std::mutex> lock(soundLock);
	instance(handle)->volume = volume;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_setPitch(JNIEnv *env, jclass clazz, jlong handle, jfloat pitch)
{
	std::lock_guard<std::mutex> lock(soundLock);
	Instance *i = instance(handle);
	i->setTime(i->time());
	i->pitch = pitch;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_setPosition(JNIEnv *env, jclass clazz, jlong handle, jfloat x, jfloat y, jfloat z)
{
	std::lock_guard<std::mutex> lock(soundLock);
	float *p = instance(handle)->position;
	p[0] = x;
	p[1] = y;
	p[2] = z;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_setVelocity(JNIEnv *env, jclass clazz, jlong handle, jfloat x, jfloat y, jfloat z)
{
	std::lock_guard<std::mutex> lock(soundLock);
	float *v = instance(handle)->velocity;
	v[0] = x;
	v[1] = y;
	v[2] = z;
}

extern "C" JNIEXPORT jboolean JNICALL Java_com_welronix_system_sound_SoundEffect_getPlaying(JNIEnv *env, jclass clazz, jlong handle)
{
	std::lock_guard<std::mutex> lock(soundLock);
	Instance *i = instance(handle);
	i->time();
	return i->state == PLAYING ? JNI_TRUE : JNI_FALSE;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_play(JNIEnv *env, jclass clazz, jlong handle)
{
	std::lock_guard<std::mutex> lock(soundLock);
	Instance *i = instance(handle);
	double t = i->time();
	// A paused instance resumes; a playing one starts over, and a stopped one starts at its
	// intro frame unless a current time was set on it.
	if (i->state == PLAYING)
		t = 0;
	else if (i->state == STOPPED && t == 0 && i->sampleRate > 0)
		t = i->introStartFrame / (double)i->sampleRate;
	i->setTime(t);
	i->state = PLAYING;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_pause(JNIEnv *env, jclass clazz, jlong handle)
{
	std::lock_guard<std::mutex> lock(soundLock);
	Instance *i = instance(handle);
	double t = i->time();
	if (i->state == PLAYING)
	{
		i->offset = t;
		i->state = PAUSED;
	}
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_stop(JNIEnv *env, jclass clazz, jlong handle)
{
	std::lock_guard<std::mutex> lock(soundLock);
	Instance *i = instance(handle);
	i->state = STOPPED;
	i->offset = 0;
}

extern "C" JNIEXPORT jfloat JNICALL Java_com_welronix_system_sound_SoundEffect_getCurrentTime(JNIEnv *env, jclass clazz, jlong handle)
{
	std::lock_guard<std::mutex> lock(soundLock);
	return (jfloat)instance(handle)->time();
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_setCurrentTime(JNIEnv *env, jclass clazz, jlong handle, jfloat currentTime)
{
	std::lock_guard<std::mutex> lock(soundLock);
	Instance *i = instance(handle);
	i->time();
	i->setTime(currentTime);
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_setConfiguration(JNIEnv *env, jclass clazz, jlong handle, jfloat volume, jfloat pitch, jboolean loop, jint priority, jfloat x, jfloat y, jfloat z, jfloat vx, jfloat vy, jfloat vz)
{
	std::lock_guard<std::mutex> lock(soundLock);
	Instance *i = instance(handle);
	i->setTime(i->time());
	i->volume = volume;
	i->pitch = pitch;
	i->loop = loop;
	i->priority = priority;
	i->position[0] = x;
	i->position[1] = y;
	i->position[2] = z;
	i->velocity[0] = vx;
	i->velocity[1] = vy;
	i->velocity[2] = vz;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_setPriority(JNIEnv *env, jclass clazz, jlong handle, jint priority)
{
	std::lock_guard<std::mutex> lock(soundLock);
	instance(handle)->priority = priority;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_doSetDefaultReferenceDistance(JNIEnv *env, jclass clazz, jfloat referenceDistance)
{
	defaultReferenceDistance = referenceDistance;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_doSetListenerPosition(JNIEnv *env, jclass clazz, jfloat x, jfloat y, jfloat z)
{
	listener[0] = x;
	listener[1] = y;
	listener[2] = z;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_doSetListenerVelocity(JNIEnv *env, jclass clazz, jfloat x, jfloat y, jfloat z)
{
	listener[3] = x;
	listener[4] = y;
	listener[5] = z;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundEffect_doSetListenerOrientation(JNIEnv *env, jclass clazz, jfloat dx, jfloat dy, jfloat dz, jfloat ux, jfloat uy, jfloat uz)
{
	const float values[] = {dx, dy, dz, ux, uy, uz};
	memcpy(listener + 6, values, sizeof(values));
}

// SoundFile: a silent decoder; frames read are 16-bit samples of silence, as many as the file holds.

namespace
{
struct File
{
	SoundInfo info;
	int64_t position = 0;
};

File *file(jlong handle)
{
	return (File *)(intptr_t)handle;
}
} // namespace

extern "C" JNIEXPORT jlong JNICALL Java_com_welronix_system_sound_SoundFile_doNativeInit(JNIEnv *env, jclass clazz, jobject resource)
{
	bool opened;
	SoundInfo info = readSoundInfo(env, resource, &opened);
	if (!opened || info.sampleRate == 0)
		return 0;
	File *created = new File();
	created->info = info;
	return (jlong)(intptr_t)created;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundFile_destroySoundFile(JNIEnv *env, jclass clazz, jlong handle)
{
	delete file(handle);
}

extern "C" JNIEXPORT jint JNICALL Java_com_welronix_system_sound_SoundFile_getSampleRate(JNIEnv *env, jobject self, jlong handle)
{
	return file(handle)->info.sampleRate;
}

extern "C" JNIEXPORT jint JNICALL Java_com_welronix_system_sound_SoundFile_getChannelCount(JNIEnv *env, jobject self, jlong handle)
{
	return file(handle)->info.channels;
}

extern "C" JNIEXPORT jint JNICALL Java_com_welronix_system_sound_SoundFile_getDuration(JNIEnv *env, jobject self, jlong handle)
{
	return (jint)file(handle)->info.frames;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_sound_SoundFile_seek(JNIEnv *env, jobject self, jlong handle, jint position)
{
	File *f = file(handle);
	f->position = position < 0 ? 0 : position > f->info.frames ? f->info.frames : position;
}

extern "C" JNIEXPORT jint JNICALL Java_com_welronix_system_sound_SoundFile_tell(JNIEnv *env, jobject self, jlong handle)
{
	return (jint)file(handle)->position;
}

extern "C" JNIEXPORT jint JNICALL Java_com_welronix_system_sound_SoundFile_readFrames(JNIEnv *env, jobject self, jlong handle, jbyteArray array, jint arrayOffset, jint count)
{
	File *f = file(handle);
	int frameBytes = 2 * f->info.channels;
	int64_t left = f->info.frames - f->position;
	int64_t room = (env->GetArrayLength(array) - arrayOffset) / frameBytes;
	int64_t frames = count;
	if (frames > left)
		frames = left;
	if (frames > room)
		frames = room;
	if (frames <= 0)
		return 0;
	jbyte *bytes = (jbyte *)calloc(frames, frameBytes);
	env->SetByteArrayRegion(array, arrayOffset, (jsize)(frames * frameBytes), bytes);
	free(bytes);
	f->position += frames;
	return (jint)frames;
}
