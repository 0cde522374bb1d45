// Stand-in for the engine's native physics glue: Bullet, Transform and the motion states, handed on
// to Bullet's btTransform and btMotionState. A bound motion state writes each transform Bullet gives
// it into the Java float[16] (OpenGL matrix) it was created over.
#include "bullet_glue.h"

using namespace bullet_glue;

namespace
{
	// Keeps the transform natively and mirrors it into the Java matrix. With the rotation unbound only
	// the translation (elements 12 to 14) goes to and from the matrix.
	class BoundMotionState : public btMotionState
	{
	public:
		BoundMotionState(JNIEnv* env, jfloatArray glMatrix, bool rotationBound)
			: rotationBound(rotationBound)
		{
			env->GetJavaVM(&vm);
			matrix = static_cast<jfloatArray>(env->NewGlobalRef(glMatrix));
			transform = readMatrix(env, glMatrix);
		}

		~BoundMotionState() override
		{
			JNIEnv* env = currentEnv();
			if (env != nullptr)
				env->DeleteGlobalRef(matrix);
		}

		void getWorldTransform(btTransform& worldTrans) const override
		{
			worldTrans = transform;
		}

		// Called by Bullet while the world steps on a Java thread.
		void setWorldTransform(const btTransform& worldTrans) override
		{
			transform = worldTrans;
			JNIEnv* env = currentEnv();
			if (env == nullptr || env->ExceptionCheck())
				return;
			jfloat m[16];
			worldTrans.getOpenGLMatrix(m);
			if (rotationBound)
				env->SetFloatArrayRegion(matrix, 0, 16, m);
			else
				env->SetFloatArrayRegion(matrix, 12, 3, m + 12);
		}

		// Takes the Java matrix's current values.
		void updateValues(JNIEnv* env)
		{
			btTransform fromMatrix = readMatrix(env, matrix);
			if (rotationBound)
				transform = fromMatrix;
			else
				transform.setOrigin(fromMatrix.getOrigin());
		}

	private:
		JNIEnv* currentEnv() const
		{
			JNIEnv* env = nullptr;
			if (vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK)
				return nullptr;
			return env;
		}

		JavaVM* vm;
		jfloatArray matrix;
		btTransform transform;
		bool rotationBound;
	};
}

extern "C"
{

// The native layer's build stamp (NativeVersion.NATIVE_VERSION).
JNIEXPORT jstring JNICALL Java_com_welronix_pbachallenge_bullet_Bullet_getLibraryVersion(JNIEnv* env, jclass cls)
{
	return env->NewStringUTF("2017-01-19 13:20:02.331");
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_Transform_createTransform__(JNIEnv* env, jclass cls)
{
	return handle(new btTransform(btTransform::getIdentity()));
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_Transform_createTransform__FFFFFFF(JNIEnv* env, jclass cls, jfloat rotX, jfloat rotY, jfloat rotZ, jfloat rotW, jfloat originX, jfloat originY, jfloat originZ)
{
	return handle(new btTransform(btQuaternion(rotX, rotY, rotZ, rotW), btVector3(originX, originY, originZ)));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_Transform_destroyTransform(JNIEnv* env, jclass cls, jlong transform)
{
	delete from<btTransform>(transform);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_Transform_setFromOpenGLMatrix(JNIEnv* env, jobject thiz, jlong transform, jfloatArray glMatrix)
{
	*from<btTransform>(transform) = readMatrix(env, glMatrix);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_Transform_getOpenGLMatrix(JNIEnv* env, jobject thiz, jlong transform, jfloatArray glMatrix)
{
	writeMatrix(env, glMatrix, *from<btTransform>(transform));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_Transform_setIdentity(JNIEnv* env, jobject thiz, jlong transform)
{
	from<btTransform>(transform)->setIdentity();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_Transform_setOrigin(JNIEnv* env, jobject thiz, jlong transform, jfloat x, jfloat y, jfloat z)
{
	from<btTransform>(transform)->setOrigin(btVector3(x, y, z));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_Transform_getOrigin(JNIEnv* env, jobject thiz, jlong transform, jfloatArray origin)
{
	writeVector(env, origin, from<btTransform>(transform)->getOrigin());
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_Transform_setRotation(JNIEnv* env, jobject thiz, jlong transform, jfloat x, jfloat y, jfloat z, jfloat w)
{
	from<btTransform>(transform)->setRotation(btQuaternion(x, y, z, w));
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_MotionState_createMotionState(JNIEnv* env, jclass cls, jlong transform)
{
	return handle<btMotionState>(new btDefaultMotionState(*from<btTransform>(transform)));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_MotionState_destroyMotionState(JNIEnv* env, jclass cls, jlong motionState)
{
	delete from<btMotionState>(motionState);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_MotionState_getWorldTransform(JNIEnv* env, jobject thiz, jlong motionState, jlong transform)
{
	from<btMotionState>(motionState)->getWorldTransform(*from<btTransform>(transform));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_MotionState_setWorldTransform(JNIEnv* env, jobject thiz, jlong motionState, jlong transform)
{
	from<btMotionState>(motionState)->setWorldTransform(*from<btTransform>(transform));
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_BoundMotionState_createMotionState(JNIEnv* env, jclass cls, jfloatArray glMatrix)
{
	return handle<btMotionState>(new BoundMotionState(env, glMatrix, true));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_BoundMotionState_updateValues(JNIEnv* env, jclass cls, jlong motionState)
{
	static_cast<BoundMotionState*>(from<btMotionState>(motionState))->updateValues(env);
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_linearmath_RotationUnboundMotionState_createMotionState(JNIEnv* env, jclass cls, jfloatArray glMatrix)
{
	return handle<btMotionState>(new BoundMotionState(env, glMatrix, false));
}

}
