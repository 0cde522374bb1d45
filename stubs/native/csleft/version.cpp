// Stand-in for the engine library's version check (libcsleft): ConcreteApplication.getLibraryVersion
// answers the build stamp that ConcreteApplication expects.
#include <jni.h>

extern "C" JNIEXPORT jstring JNICALL Java_com_welronix_system_ConcreteApplication_getLibraryVersion(JNIEnv *env, jclass clazz)
{
	return env->NewStringUTF("2017-01-19 13:20:02.331");
}
