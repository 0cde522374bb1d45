// Stand-in for the engine's native physics glue: CollisionObject, BroadphaseProxy, Manifold and
// ManifoldPoint, handed on to Bullet's btCollisionObject, btBroadphaseProxy and
// btPersistentManifold.
#include "bullet_glue.h"

using namespace bullet_glue;

extern "C"
{

// From the cleanup thread: a body still in a world leaves it first.
JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_dispatch_CollisionObject_destroyObject(JNIEnv* env, jclass cls, jlong nativeObject)
{
	btCollisionObject* object = from<btCollisionObject>(nativeObject);
	btRigidBody* body = btRigidBody::upcast(object);
	if (body != nullptr)
		leaveWorld(body);
	delete object;
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_dispatch_CollisionObject_setFriction(JNIEnv* env, jobject thiz, jlong nativeObject, jfloat f)
{
	from<btCollisionObject>(nativeObject)->setFriction(f);
}

JNIEXPORT jfloat JNICALL Java_com_welronix_pbachallenge_bullet_collision_dispatch_CollisionObject_getFriction(JNIEnv* env, jobject thiz, jlong nativeObject)
{
	return from<btCollisionObject>(nativeObject)->getFriction();
}

JNIEXPORT jint JNICALL Java_com_welronix_pbachallenge_bullet_collision_dispatch_CollisionObject_getActivationState(JNIEnv* env, jobject thiz, jlong nativeObject)
{
	return from<btCollisionObject>(nativeObject)->getActivationState();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_dispatch_CollisionObject_setActivationState(JNIEnv* env, jobject thiz, jlong nativeObject, jint newState)
{
	from<btCollisionObject>(nativeObject)->setActivationState(newState);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_dispatch_CollisionObject_forceActivationState(JNIEnv* env, jobject thiz, jlong nativeObject, jint newState)
{
	from<btCollisionObject>(nativeObject)->forceActivationState(newState);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_dispatch_CollisionObject_activate(JNIEnv* env, jobject thiz, jlong nativeObject, jboolean force)
{
	from<btCollisionObject>(nativeObject)->activate(force);
}

JNIEXPORT jfloat JNICALL Java_com_welronix_pbachallenge_bullet_collision_dispatch_CollisionObject_getCCDSweptSphereRadius(JNIEnv* env, jobject thiz, jlong nativeObject)
{
	return from<btCollisionObject>(nativeObject)->getCcdSweptSphereRadius();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_dispatch_CollisionObject_setCCDSweptSphereRadius(JNIEnv* env, jobject thiz, jlong nativeObject, jfloat radius)
{
	from<btCollisionObject>(nativeObject)->setCcdSweptSphereRadius(radius);
}

JNIEXPORT jfloat JNICALL Java_com_welronix_pbachallenge_bullet_collision_dispatch_CollisionObject_getCCDMotionThreshold(JNIEnv* env, jobject thiz, jlong nativeObject)
{
	return from<btCollisionObject>(nativeObject)->getCcdMotionThreshold();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_dispatch_CollisionObject_setCCDMotionThreshold(JNIEnv* env, jobject thiz, jlong nativeObject, jfloat threshold)
{
	from<btCollisionObject>(nativeObject)->setCcdMotionThreshold(threshold);
}

// The filters live on the broadphase proxy, which exists only while the object is in a world.
JNIEXPORT jshort JNICALL Java_com_welronix_pbachallenge_bullet_collision_broadphase_BroadphaseProxy_getCollisionFilterGroup(JNIEnv* env, jobject thiz, jlong nativeObject)
{
	btBroadphaseProxy* proxy = from<btCollisionObject>(nativeObject)->getBroadphaseHandle();
	return proxy != nullptr ? (jshort)proxy->m_collisionFilterGroup : 0;
}

JNIEXPORT jshort JNICALL Java_com_welronix_pbachallenge_bullet_collision_broadphase_BroadphaseProxy_getCollisionFilterMask(JNIEnv* env, jobject thiz, jlong nativeObject)
{
	btBroadphaseProxy* proxy = from<btCollisionObject>(nativeObject)->getBroadphaseHandle();
	return proxy != nullptr ? (jshort)proxy->m_collisionFilterMask : 0;
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_broadphase_BroadphaseProxy_setCollisionFilterGroup(JNIEnv* env, jobject thiz, jlong nativeObject, jshort group)
{
	btBroadphaseProxy* proxy = from<btCollisionObject>(nativeObject)->getBroadphaseHandle();
	if (proxy != nullptr)
		proxy->m_collisionFilterGroup = group;
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_broadphase_BroadphaseProxy_setCollisionFilterMask(JNIEnv* env, jobject thiz, jlong nativeObject, jshort mask)
{
	btBroadphaseProxy* proxy = from<btCollisionObject>(nativeObject)->getBroadphaseHandle();
	if (proxy != nullptr)
		proxy->m_collisionFilterMask = mask;
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_narrowphase_Manifold_getBody0(JNIEnv* env, jobject thiz, jlong nativeManifold)
{
	return handle(const_cast<btCollisionObject*>(from<btPersistentManifold>(nativeManifold)->getBody0()));
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_narrowphase_Manifold_getBody1(JNIEnv* env, jobject thiz, jlong nativeManifold)
{
	return handle(const_cast<btCollisionObject*>(from<btPersistentManifold>(nativeManifold)->getBody1()));
}

JNIEXPORT jint JNICALL Java_com_welronix_pbachallenge_bullet_collision_narrowphase_Manifold_getNumContacts(JNIEnv* env, jobject thiz, jlong nativeManifold)
{
	return from<btPersistentManifold>(nativeManifold)->getNumContacts();
}

JNIEXPORT jfloat JNICALL Java_com_welronix_pbachallenge_bullet_collision_narrowphase_ManifoldPoint_getDistance(JNIEnv* env, jobject thiz, jlong nativeManifold, jint index)
{
	return from<btPersistentManifold>(nativeManifold)->getContactPoint(index).getDistance();
}

JNIEXPORT jfloat JNICALL Java_com_welronix_pbachallenge_bullet_collision_narrowphase_ManifoldPoint_getAppliedImpulse(JNIEnv* env, jobject thiz, jlong nativeManifold, jint index)
{
	return from<btPersistentManifold>(nativeManifold)->getContactPoint(index).getAppliedImpulse();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_narrowphase_ManifoldPoint_getWorldPositionOnA(JNIEnv* env, jobject thiz, jlong nativeManifold, jint index, jfloatArray output)
{
	writeVector(env, output, from<btPersistentManifold>(nativeManifold)->getContactPoint(index).getPositionWorldOnA());
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_narrowphase_ManifoldPoint_getWorldPositionOnB(JNIEnv* env, jobject thiz, jlong nativeManifold, jint index, jfloatArray output)
{
	writeVector(env, output, from<btPersistentManifold>(nativeManifold)->getContactPoint(index).getPositionWorldOnB());
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_narrowphase_ManifoldPoint_getNormalWorldOnB(JNIEnv* env, jobject thiz, jlong nativeManifold, jint index, jfloatArray output)
{
	writeVector(env, output, from<btPersistentManifold>(nativeManifold)->getContactPoint(index).m_normalWorldOnB);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_narrowphase_ManifoldPoint_getLocalPointA(JNIEnv* env, jobject thiz, jlong nativeManifold, jint index, jfloatArray output)
{
	writeVector(env, output, from<btPersistentManifold>(nativeManifold)->getContactPoint(index).m_localPointA);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_narrowphase_ManifoldPoint_getLocalPointB(JNIEnv* env, jobject thiz, jlong nativeManifold, jint index, jfloatArray output)
{
	writeVector(env, output, from<btPersistentManifold>(nativeManifold)->getContactPoint(index).m_localPointB);
}

}
