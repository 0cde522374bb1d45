/* Stand-in for the Android framework's EGL and GL ES class set-up (the _nativeClassInit natives
 * of com.google.android.gles_jni.EGLImpl and GLImpl), for the program host under Robolectric
 * (src/test/java/com/welronix/pbachallenge/host): there javax.microedition.khronos.egl is loaded
 * outside the sandbox, with these natives missing, so the EGL10 constants and any EGLContext could
 * not even be made. The set-up has nothing to set up; the host hands GLView its own EGL. */
#include <jni.h>

static void nothing_to_set_up(JNIEnv *env, jclass type)
{
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_host_HostEGL_registerClassInit(JNIEnv *env, jclass self, jclass type)
{
	JNINativeMethod method = { "_nativeClassInit", "()V", (void *) nothing_to_set_up };
	(*env)->RegisterNatives(env, type, &method, 1);
}
