// Stand-in for the engine's small system natives (libcsleft): Store.fsync syncs the file for real,
// CrashReporting.installSignalHandler installs nothing (no native crash notes are written), and
// CheatCodes.crashOnBackgroundThread crashes the process from a background thread as the cheat asks.
#include <jni.h>

#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>

extern "C" JNIEXPORT jboolean JNICALL Java_com_welronix_system_saving_Store_fsync(JNIEnv *env, jclass clazz, jstring path)
{
	const char *chars = env->GetStringUTFChars(path, nullptr);
	int descriptor = open(chars, O_RDWR);
	env->ReleaseStringUTFChars(path, chars);
	if (descriptor < 0)
		return JNI_FALSE;
	bool synced = fsync(descriptor) == 0;
	close(descriptor);
	return synced ? JNI_TRUE : JNI_FALSE;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_system_crashreport_CrashReporting_installSignalHandler(JNIEnv *env, jclass clazz, jstring writableFilePath)
{
}

static void *crash(void *)
{
	abort();
	return nullptr;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_game_CheatCodes_crashOnBackgroundThread(JNIEnv *env, jclass clazz)
{
	pthread_t thread;
	if (pthread_create(&thread, nullptr, crash, nullptr) == 0)
		pthread_detach(thread);
}
