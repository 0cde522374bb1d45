// Stand-in for the engine's native physics glue: Constraint, Point2PointConstraint and
// SliderConstraint, handed on to Bullet's btPoint2PointConstraint and btSliderConstraint.
#include "bullet_glue.h"

using namespace bullet_glue;

namespace
{
	jlong wrap(btTypedConstraint* constraint)
	{
		// The user constraint pointer names the world the constraint is in (see bullet_world.cpp).
		constraint->setUserConstraintPtr(nullptr);
		return handle(constraint);
	}

	btPoint2PointConstraint* point2Point(jlong constraint)
	{
		return static_cast<btPoint2PointConstraint*>(from<btTypedConstraint>(constraint));
	}

	btSliderConstraint* slider(jlong constraint)
	{
		return static_cast<btSliderConstraint*>(from<btTypedConstraint>(constraint));
	}
}

extern "C"
{

// From the cleanup thread: a constraint still in a world leaves it first.
JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_Constraint_destroyConstraint(JNIEnv* env, jclass cls, jlong constraint)
{
	btTypedConstraint* typed = from<btTypedConstraint>(constraint);
	leaveWorld(typed);
	delete typed;
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_Point2PointConstraint_makeConstraint(JNIEnv* env, jclass cls, jlong collisionObjectA, jlong collisionObjectB, jfloatArray pivotInA, jfloatArray pivotInB)
{
	return wrap(new btPoint2PointConstraint(*body(collisionObjectA), *body(collisionObjectB), readVector(env, pivotInA), readVector(env, pivotInB)));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_Point2PointConstraint_setPivotA(JNIEnv* env, jobject thiz, jlong constraint, jfloatArray pivotInA)
{
	point2Point(constraint)->setPivotA(readVector(env, pivotInA));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_Point2PointConstraint_setPivotB(JNIEnv* env, jobject thiz, jlong constraint, jfloatArray pivotInB)
{
	point2Point(constraint)->setPivotB(readVector(env, pivotInB));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_Point2PointConstraint_getPivotInA(JNIEnv* env, jobject thiz, jlong constraint, jfloatArray out)
{
	writeVector(env, out, point2Point(constraint)->getPivotInA());
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_Point2PointConstraint_getPivotInB(JNIEnv* env, jobject thiz, jlong constraint, jfloatArray out)
{
	writeVector(env, out, point2Point(constraint)->getPivotInB());
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_SliderConstraint_makeConstraint__JJJJZ(JNIEnv* env, jclass cls, jlong rigidBodyA, jlong rigidBodyB, jlong frameInA, jlong frameInB, jboolean useLinearReferenceFrameA)
{
	return wrap(new btSliderConstraint(*body(rigidBodyA), *body(rigidBodyB), *from<btTransform>(frameInA), *from<btTransform>(frameInB), useLinearReferenceFrameA));
}

// Body A is the world: Bullet fixes frame A where frame B is now.
JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_SliderConstraint_makeConstraint__JJZ(JNIEnv* env, jclass cls, jlong rigidBodyB, jlong frameInB, jboolean useLinearReferenceFrameA)
{
	return wrap(new btSliderConstraint(*body(rigidBodyB), *from<btTransform>(frameInB), useLinearReferenceFrameA));
}

JNIEXPORT jfloat JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_SliderConstraint_getLowerLinLimit(JNIEnv* env, jobject thiz, jlong constraint)
{
	return slider(constraint)->getLowerLinLimit();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_SliderConstraint_setLowerLinLimit(JNIEnv* env, jobject thiz, jlong constraint, jfloat limit)
{
	slider(constraint)->setLowerLinLimit(limit);
}

JNIEXPORT jfloat JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_SliderConstraint_getUpperLinLimit(JNIEnv* env, jobject thiz, jlong constraint)
{
	return slider(constraint)->getUpperLinLimit();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_SliderConstraint_setUpperLinLimit(JNIEnv* env, jobject thiz, jlong constraint, jfloat limit)
{
	slider(constraint)->setUpperLinLimit(limit);
}

JNIEXPORT jfloat JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_SliderConstraint_getLowerAngLimit(JNIEnv* env, jobject thiz, jlong constraint)
{
	return slider(constraint)->getLowerAngLimit();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_SliderConstraint_setLowerAngLimit(JNIEnv* env, jobject thiz, jlong constraint, jfloat limit)
{
	slider(constraint)->setLowerAngLimit(limit);
}

JNIEXPORT jfloat JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_SliderConstraint_getUpperAngLimit(JNIEnv* env, jobject thiz, jlong constraint)
{
	return slider(constraint)->getUpperAngLimit();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_dynamics_constraintsolver_SliderConstraint_setUpperAngLimit(JNIEnv* env, jobject thiz, jlong constraint, jfloat limit)
{
	slider(constraint)->setUpperAngLimit(limit);
}

}
