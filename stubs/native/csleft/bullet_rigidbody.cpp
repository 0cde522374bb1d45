// Stand-in for the engine's native physics glue: RigidBody, handed on to Bullet's btRigidBody.
#include "bullet_glue.h"

using namespace bullet_glue;

extern "C"
{

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_createRigidBody(JNIEnv* env, jclass cls,
		jfloat mass, jlong motionState, jlong startTransform, jlong shape, jfloatArray localInertia, jfloat linearDamping,
		jfloat angularDamping, jfloat friction, jfloat restitution, jfloat linearSleepingThreshold, jfloat angularSleepingThreshold,
		jboolean additionalDamping, jfloat additionalDampingFactor, jfloat additionalLinearDampingThresholdSqr,
		jfloat additionalAngularDampingThresholdSqr, jfloat additionalAngularDampingFactor)
{
	btRigidBody::btRigidBodyConstructionInfo info(mass, from<btMotionState>(motionState), from<btCollisionShape>(shape),
			readVector(env, localInertia));
	info.m_startWorldTransform = *from<btTransform>(startTransform);
	info.m_linearDamping = linearDamping;
	info.m_angularDamping = angularDamping;
	info.m_friction = friction;
	info.m_restitution = restitution;
	info.m_linearSleepingThreshold = linearSleepingThreshold;
	info.m_angularSleepingThreshold = angularSleepingThreshold;
	info.m_additionalDamping = additionalDamping;
	info.m_additionalDampingFactor = additionalDampingFactor;
	info.m_additionalLinearDampingThresholdSqr = additionalLinearDampingThresholdSqr;
	info.m_additionalAngularDampingThresholdSqr = additionalAngularDampingThresholdSqr;
	info.m_additionalAngularDampingFactor = additionalAngularDampingFactor;
	btRigidBody* body = new btRigidBody(info);
	// The user pointer names the world the body is in (see bullet_world.cpp).
	body->setUserPointer(nullptr);
	return handle<btCollisionObject>(body);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_getLinearVelocity(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray outVelocity)
{
	writeVector(env, outVelocity, body(ptr)->getLinearVelocity());
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_getAngularVelocity(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray outVelocity)
{
	writeVector(env, outVelocity, body(ptr)->getAngularVelocity());
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_setLinearVelocity(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray velocity)
{
	body(ptr)->setLinearVelocity(readVector(env, velocity));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_setAngularVelocity(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray velocity)
{
	body(ptr)->setAngularVelocity(readVector(env, velocity));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_getCenterOfMassTransform(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray result)
{
	writeMatrix(env, result, body(ptr)->getCenterOfMassTransform());
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_getCenterOfMassPosition(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray result)
{
	writeVector(env, result, body(ptr)->getCenterOfMassPosition());
}

// x, y, z, w
JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_getOrientation(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray result)
{
	btQuaternion q = body(ptr)->getOrientation();
	jfloat v[4] = { q.x(), q.y(), q.z(), q.w() };
	env->SetFloatArrayRegion(result, 0, 4, v);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_setCenterOfMassTransform__J_3F(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray openglTransformMatrix)
{
	body(ptr)->setCenterOfMassTransform(readMatrix(env, openglTransformMatrix));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_setCenterOfMassTransform__JJ(JNIEnv* env, jobject thiz, jlong ptr, jlong transform)
{
	body(ptr)->setCenterOfMassTransform(*from<btTransform>(transform));
}

// Moves the body, keeping its rotation.
JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_setCenterOfMassPosition(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray position)
{
	btRigidBody* rigidBody = body(ptr);
	btTransform transform = rigidBody->getCenterOfMassTransform();
	transform.setOrigin(readVector(env, position));
	rigidBody->setCenterOfMassTransform(transform);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_applyCentralForce(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray force)
{
	body(ptr)->applyCentralForce(readVector(env, force));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_applyForce(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray force, jfloatArray relativePosition)
{
	body(ptr)->applyForce(readVector(env, force), readVector(env, relativePosition));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_applyTorque(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray torque)
{
	body(ptr)->applyTorque(readVector(env, torque));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_clearForces(JNIEnv* env, jobject thiz, jlong ptr)
{
	body(ptr)->clearForces();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_applyCentralImpulse(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray impulse)
{
	body(ptr)->applyCentralImpulse(readVector(env, impulse));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_applyImpulse(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray impulse, jfloatArray relativePosition)
{
	body(ptr)->applyImpulse(readVector(env, impulse), readVector(env, relativePosition));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_applyTorqueImpulse(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray torque)
{
	body(ptr)->applyTorqueImpulse(readVector(env, torque));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_setGravity(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray gravity)
{
	body(ptr)->setGravity(readVector(env, gravity));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_getGravity(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray outGravity)
{
	writeVector(env, outGravity, body(ptr)->getGravity());
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_applyGravity(JNIEnv* env, jobject thiz, jlong ptr)
{
	body(ptr)->applyGravity();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_setDamping(JNIEnv* env, jobject thiz, jlong ptr, jfloat linearDamping, jfloat angularDamping)
{
	body(ptr)->setDamping(linearDamping, angularDamping);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_translate(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray v)
{
	body(ptr)->translate(readVector(env, v));
}

JNIEXPORT jboolean JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_isInWorld(JNIEnv* env, jobject thiz, jlong ptr)
{
	return body(ptr)->isInWorld();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_setMotionState(JNIEnv* env, jobject thiz, jlong ptr, jlong motionState)
{
	body(ptr)->setMotionState(from<btMotionState>(motionState));
}

// The 13 floats of RigidBody.PhysicsState: linear velocity, angular velocity, position (z at 8),
// rotation as x, y, z, w.
JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_getPhysicsState(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray result)
{
	btRigidBody* rigidBody = body(ptr);
	const btVector3& linear = rigidBody->getLinearVelocity();
	const btVector3& angular = rigidBody->getAngularVelocity();
	const btVector3& origin = rigidBody->getCenterOfMassPosition();
	btQuaternion rotation = rigidBody->getOrientation();
	jfloat state[13] = {
		linear.x(), linear.y(), linear.z(),
		angular.x(), angular.y(), angular.z(),
		origin.x(), origin.y(), origin.z(),
		rotation.x(), rotation.y(), rotation.z(), rotation.w() };
	env->SetFloatArrayRegion(result, 0, 13, state);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_dynamics_RigidBody_setPhysicsState(JNIEnv* env, jobject thiz, jlong ptr, jfloatArray stateArray, jint activationState)
{
	jfloat state[13];
	env->GetFloatArrayRegion(stateArray, 0, 13, state);
	btRigidBody* rigidBody = body(ptr);
	rigidBody->setCenterOfMassTransform(btTransform(btQuaternion(state[9], state[10], state[11], state[12]),
			btVector3(state[6], state[7], state[8])));
	rigidBody->setLinearVelocity(btVector3(state[0], state[1], state[2]));
	rigidBody->setAngularVelocity(btVector3(state[3], state[4], state[5]));
	rigidBody->setActivationState(activationState);
}

}
