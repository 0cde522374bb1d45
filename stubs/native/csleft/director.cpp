// Stand-in for the engine's renderer-side natives of com.welronix.ui.Director (libcsleft): native
// runnables scheduled through Director.callOnRendererThread run here, a lost context has no native
// GL resources to reload, and the inline screen dump has no drawn pixels to copy.
#include "renderer_thread.h"

extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_Director_doRunNativeRunnable(JNIEnv *env, jclass clazz, jlong context)
{
	NativeRunnable *runnable = (NativeRunnable *)(intptr_t)context;
	runnable->run(runnable->argument);
	delete runnable;
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_Director_nativeContextLost(JNIEnv *env, jclass clazz)
{
}

extern "C" JNIEXPORT void JNICALL Java_com_welronix_ui_Director_inlineDump(JNIEnv *env, jclass clazz, jobject buffer, jint imageWidth, jint imageHeight, jboolean redAndBlueSwapped)
{
}
