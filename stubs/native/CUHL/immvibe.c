/* Stand-in for the haptics device library (libCUHL): the natives of
 * com.dortara.uhl.internal.ImmVibe. A silent device: one actuator, non-zero device and effect
 * handles, nothing vibrates. */
#include <jni.h>

static jint nextHandle = 1;

JNIEXPORT void JNICALL Java_com_dortara_uhl_internal_ImmVibe_Initialize2(JNIEnv *env, jobject self, jobject context)
{
}

JNIEXPORT jint JNICALL Java_com_dortara_uhl_internal_ImmVibe_GetDeviceCount(JNIEnv *env, jobject self)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_com_dortara_uhl_internal_ImmVibe_OpenDevice2(JNIEnv *env, jobject self, jint deviceIndex)
{
	return nextHandle++;
}

JNIEXPORT jint JNICALL Java_com_dortara_uhl_internal_ImmVibe_OpenCompositeDevice2(JNIEnv *env, jobject self, jintArray array, jint maxforce)
{
	return nextHandle++;
}

JNIEXPORT jint JNICALL Java_com_dortara_uhl_internal_ImmVibe_PlayUHLEffect(JNIEnv *env, jobject self, jint hNativeDevice, jint effectId)
{
	return nextHandle++;
}

JNIEXPORT void JNICALL Java_com_dortara_uhl_internal_ImmVibe_StopAllPlayingEffects(JNIEnv *env, jobject self, jint hNativeDevice)
{
}
