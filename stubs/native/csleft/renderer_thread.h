// Stand-in helper (libcsleft) for native work that must run on the renderer thread: the work is
// wrapped in a native runnable whose address goes to Director.callOnRendererThread(long); the
// Director later hands it back through doRunNativeRunnable (director.cpp), which runs and frees it.
#ifndef CSLEFT_RENDERER_THREAD_H
#define CSLEFT_RENDERER_THREAD_H

#include <jni.h>
#include <stdint.h>

struct NativeRunnable
{
	void (*run)(void *);
	void *argument;
};

static inline void runOnRendererThread(JNIEnv *env, void (*run)(void *), void *argument)
{
	NativeRunnable *runnable = new NativeRunnable{run, argument};
	jclass director = env->FindClass("com/welronix/ui/Director");
	jmethodID call = director ? env->GetStaticMethodID(director, "callOnRendererThread", "(J)V") : nullptr;
	if (call)
		env->CallStaticVoidMethod(director, call, (jlong)(intptr_t)runnable);
	if (!call || env->ExceptionCheck())
	{
		// Without a Director to take it, the work runs here rather than being lost.
		env->ExceptionClear();
		run(argument);
		delete runnable;
	}
	if (director)
		env->DeleteLocalRef(director);
}

#endif
