// Stand-in for the engine's native physics glue: DiscreteDynamicsWorld, handed on to Bullet's
// btDiscreteDynamicsWorld. Java actions run once per substep through a btActionInterface that
// calls DiscreteDynamicsWorld.nativeActionCallback.
#include "bullet_glue.h"

#include <mutex>
#include <vector>

using namespace bullet_glue;

namespace
{
	// Constraints keep references in their bodies, and the fixed body of one-body constraints is
	// shared by every world; the cleanup thread may change them while the game thread steps.
	std::mutex constraintLock;

	void removeConstraintLocked(btTypedConstraint* constraint)
	{
		World* world = static_cast<World*>(constraint->getUserConstraintPtr());
		if (world != nullptr)
		{
			world->dynamicsWorld.removeConstraint(constraint);
			constraint->setUserConstraintPtr(nullptr);
		}
	}

	// The zero-terminated handle list; null stands for any object.
	bool listed(const std::vector<jlong>* list, const btCollisionObject* object)
	{
		if (list == nullptr)
			return true;
		for (jlong entry : *list)
		{
			if (from<btCollisionObject>(entry) == object)
				return true;
		}
		return false;
	}

	bool readList(JNIEnv* env, jlongArray array, std::vector<jlong>& list)
	{
		if (array == nullptr)
			return false;
		jsize length = env->GetArrayLength(array);
		jlong* values = env->GetLongArrayElements(array, nullptr);
		for (jsize i = 0; i < length && values[i] != 0; i++)
			list.push_back(values[i]);
		env->ReleaseLongArrayElements(array, values, JNI_ABORT);
		return true;
	}
}

namespace bullet_glue
{
	World::World()
		: dispatcher(&configuration),
		  dynamicsWorld(&dispatcher, &broadphase, &solver, &configuration),
		  action(this),
		  actionInstalled(false),
		  actionCallback(nullptr),
		  env(nullptr),
		  javaWorld(nullptr)
	{
		dynamicsWorld.setGravity(btVector3(0, -10, 0));
	}

	World::~World()
	{
		{
			std::lock_guard<std::mutex> lock(constraintLock);
			for (int i = dynamicsWorld.getNumConstraints() - 1; i >= 0; i--)
				removeConstraintLocked(dynamicsWorld.getConstraint(i));
		}
		btCollisionObjectArray& objects = dynamicsWorld.getCollisionObjectArray();
		for (int i = objects.size() - 1; i >= 0; i--)
		{
			btCollisionObject* object = objects[i];
			dynamicsWorld.removeCollisionObject(object);
			object->setUserPointer(nullptr);
		}
		if (actionInstalled)
			dynamicsWorld.removeAction(&action);
	}

	void JavaAction::updateAction(btCollisionWorld* collisionWorld, btScalar deltaTimeStep)
	{
		JNIEnv* env = world->env;
		// After a Java exception no more callbacks run; it surfaces when the step returns.
		if (env == nullptr || world->javaWorld == nullptr || env->ExceptionCheck())
			return;
		env->CallVoidMethod(world->javaWorld, world->actionCallback, (jfloat)deltaTimeStep);
	}

	void leaveWorld(btRigidBody* body)
	{
		World* world = static_cast<World*>(body->getUserPointer());
		if (world == nullptr)
			return;
		{
			std::lock_guard<std::mutex> lock(constraintLock);
			for (int i = body->getNumConstraintRefs() - 1; i >= 0; i--)
				removeConstraintLocked(body->getConstraintRef(i));
		}
		world->dynamicsWorld.removeRigidBody(body);
		body->setUserPointer(nullptr);
	}

	void leaveWorld(btTypedConstraint* constraint)
	{
		std::lock_guard<std::mutex> lock(constraintLock);
		removeConstraintLocked(constraint);
	}
}

extern "C"
{

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_createWorld(JNIEnv* env, jclass cls)
{
	return handle(new World());
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_destroyWorld(JNIEnv* env, jclass cls, jlong world)
{
	delete from<World>(world);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_setGravity(JNIEnv* env, jobject thiz, jlong world, jfloat x, jfloat y, jfloat z)
{
	from<World>(world)->dynamicsWorld.setGravity(btVector3(x, y, z));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_addRigidBody__JJ(JNIEnv* env, jobject thiz, jlong world, jlong rigidBody)
{
	btRigidBody* body = bullet_glue::body(rigidBody);
	from<World>(world)->dynamicsWorld.addRigidBody(body);
	body->setUserPointer(from<World>(world));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_addRigidBody__JJSS(JNIEnv* env, jobject thiz, jlong world, jlong rigidBody, jshort group, jshort mask)
{
	btRigidBody* body = bullet_glue::body(rigidBody);
	from<World>(world)->dynamicsWorld.addRigidBody(body, group, mask);
	body->setUserPointer(from<World>(world));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_removeRigidBody(JNIEnv* env, jobject thiz, jlong world, jlong rigidBody)
{
	// A body that is not in this world is left alone.
	btRigidBody* body = bullet_glue::body(rigidBody);
	if (body->getUserPointer() == from<World>(world))
	{
		from<World>(world)->dynamicsWorld.removeRigidBody(body);
		body->setUserPointer(nullptr);
	}
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_addConstraint(JNIEnv* env, jobject thiz, jlong world, jlong constraint, jboolean disableCollisionsBetweenLinkedBodies)
{
	btTypedConstraint* typed = from<btTypedConstraint>(constraint);
	std::lock_guard<std::mutex> lock(constraintLock);
	from<World>(world)->dynamicsWorld.addConstraint(typed, disableCollisionsBetweenLinkedBodies);
	typed->setUserConstraintPtr(from<World>(world));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_removeConstraint(JNIEnv* env, jobject thiz, jlong world, jlong constraint)
{
	btTypedConstraint* typed = from<btTypedConstraint>(constraint);
	std::lock_guard<std::mutex> lock(constraintLock);
	if (typed->getUserConstraintPtr() == from<World>(world))
		removeConstraintLocked(typed);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_stepSimulation(JNIEnv* env, jobject thiz, jlong world, jfloat timeStep, jint maxSubSteps, jfloat fixedTimeStep)
{
	World* w = from<World>(world);
	w->env = env;
	w->javaWorld = thiz;
	w->dynamicsWorld.stepSimulation(timeStep, maxSubSteps, fixedTimeStep);
	w->env = nullptr;
	w->javaWorld = nullptr;
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_installNativeAction(JNIEnv* env, jobject thiz, jlong world)
{
	World* w = from<World>(world);
	if (w->actionCallback == nullptr)
	{
		jclass worldClass = env->FindClass("com/welronix/pbachallenge/bullet/dynamics/dynamics/DiscreteDynamicsWorld");
		w->actionCallback = env->GetMethodID(worldClass, "nativeActionCallback", "(F)V");
		env->DeleteLocalRef(worldClass);
	}
	if (!w->actionInstalled)
	{
		w->dynamicsWorld.addAction(&w->action);
		w->actionInstalled = true;
	}
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_removeNativeAction(JNIEnv* env, jobject thiz, jlong world)
{
	World* w = from<World>(world);
	if (w->actionInstalled)
	{
		w->dynamicsWorld.removeAction(&w->action);
		w->actionInstalled = false;
	}
}

// Manifolds with at least one contact between an object of the first list and one of the second,
// as DiscreteDynamicsWorld.InternalManifold objects; null when there are none.
JNIEXPORT jobjectArray JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_DiscreteDynamicsWorld_getContacts(JNIEnv* env, jobject thiz, jlong world, jlongArray objects1, jlongArray objects2)
{
	std::vector<jlong> list1, list2;
	const std::vector<jlong>* first = readList(env, objects1, list1) ? &list1 : nullptr;
	const std::vector<jlong>* second = readList(env, objects2, list2) ? &list2 : nullptr;

	btDispatcher* dispatcher = from<World>(world)->dynamicsWorld.getDispatcher();
	std::vector<btPersistentManifold*> found;
	int count = dispatcher->getNumManifolds();
	for (int i = 0; i < count; i++)
	{
		btPersistentManifold* manifold = dispatcher->getManifoldByIndexInternal(i);
		if (manifold->getNumContacts() == 0)
			continue;
		const btCollisionObject* body0 = manifold->getBody0();
		const btCollisionObject* body1 = manifold->getBody1();
		if ((listed(first, body0) && listed(second, body1)) || (listed(first, body1) && listed(second, body0)))
			found.push_back(manifold);
	}
	if (found.empty())
		return nullptr;

	jclass manifoldClass = env->FindClass("com/welronix/pbachallenge/bullet/dynamics/dynamics/DiscreteDynamicsWorld$InternalManifold");
	if (manifoldClass == nullptr)
		return nullptr;
	jmethodID constructor = env->GetMethodID(manifoldClass, "<init>", "(J)V");
	jobjectArray result = env->NewObjectArray((jsize)found.size(), manifoldClass, nullptr);
	for (size_t i = 0; i < found.size(); i++)
	{
		jobject manifold = env->NewObject(manifoldClass, constructor, handle(found[i]));
		env->SetObjectArrayElement(result, (jsize)i, manifold);
		env->DeleteLocalRef(manifold);
	}
	env->DeleteLocalRef(manifoldClass);
	return result;
}

}
