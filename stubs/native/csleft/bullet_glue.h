// Stand-in for the engine's native physics glue: the pieces the bullet_*.cpp files share. The glue
// hands every call on to Bullet; Java holds the Bullet objects as long handles.
#ifndef BULLET_GLUE_H
#define BULLET_GLUE_H

#include <jni.h>
#include <btBulletDynamicsCommon.h>

namespace bullet_glue
{
	// Handles are the Bullet pointers themselves: a shape is a btCollisionShape*, a body a
	// btCollisionObject*, a constraint a btTypedConstraint*, a motion state a btMotionState*, a
	// transform a btTransform*, a manifold a btPersistentManifold*, a world a World*.
	template <class T> inline T* from(jlong handle)
	{
		return reinterpret_cast<T*>(handle);
	}

	template <class T> inline jlong handle(T* object)
	{
		return reinterpret_cast<jlong>(object);
	}

	inline btRigidBody* body(jlong handle)
	{
		return btRigidBody::upcast(from<btCollisionObject>(handle));
	}

	inline btVector3 readVector(JNIEnv* env, jfloatArray array)
	{
		jfloat v[3];
		env->GetFloatArrayRegion(array, 0, 3, v);
		return btVector3(v[0], v[1], v[2]);
	}

	inline void writeVector(JNIEnv* env, jfloatArray array, const btVector3& vector)
	{
		jfloat v[3] = { vector.x(), vector.y(), vector.z() };
		env->SetFloatArrayRegion(array, 0, 3, v);
	}

	// Column-major OpenGL matrix of 16 floats.
	inline btTransform readMatrix(JNIEnv* env, jfloatArray array)
	{
		jfloat m[16];
		env->GetFloatArrayRegion(array, 0, 16, m);
		btTransform transform;
		transform.setFromOpenGLMatrix(m);
		return transform;
	}

	inline void writeMatrix(JNIEnv* env, jfloatArray array, const btTransform& transform)
	{
		jfloat m[16];
		transform.getOpenGLMatrix(m);
		env->SetFloatArrayRegion(array, 0, 16, m);
	}

	// Calls DiscreteDynamicsWorld.nativeActionCallback once per substep, through the Java world
	// that is stepping.
	struct World;
	struct JavaAction : public btActionInterface
	{
		World* world;
		explicit JavaAction(World* owner) : world(owner) {}
		void updateAction(btCollisionWorld* collisionWorld, btScalar deltaTimeStep) override;
		void debugDraw(btIDebugDraw* debugDrawer) override {}
	};

	// A world owns its broadphase, dispatcher and solver. Bodies and constraints in it point back
	// to it (the body's user pointer, the constraint's user constraint pointer), so either can be
	// destroyed first from the cleanup thread.
	struct World
	{
		btDefaultCollisionConfiguration configuration;
		btCollisionDispatcher dispatcher;
		btDbvtBroadphase broadphase;
		btSequentialImpulseConstraintSolver solver;
		btDiscreteDynamicsWorld dynamicsWorld;
		JavaAction action;
		bool actionInstalled;
		jmethodID actionCallback;
		// Set only while stepSimulation runs.
		JNIEnv* env;
		jobject javaWorld;

		World();
		~World();
	};

	// Takes the body (and the constraints on it) out of the world it is in, if any.
	void leaveWorld(btRigidBody* body);
	// Takes the constraint out of the world it is in, if any.
	void leaveWorld(btTypedConstraint* constraint);
}

#endif
