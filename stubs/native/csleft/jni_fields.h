// Stand-in helpers (libcsleft) for filling the engine's small value objects (Point, Point3D, Size,
// Rect) from native code and reading them back. Their numeric fields are accessed whatever their
// Java type is (float, int or double), since the native side only knows their names.
#ifndef CSLEFT_JNI_FIELDS_H
#define CSLEFT_JNI_FIELDS_H

#include <jni.h>

static inline void setNumberField(JNIEnv *env, jobject object, const char *name, float value)
{
	jclass cls = env->GetObjectClass(object);
	jfieldID field = env->GetFieldID(cls, name, "F");
	if (field)
		env->SetFloatField(object, field, value);
	else
	{
		env->ExceptionClear();
		if ((field = env->GetFieldID(cls, name, "I")))
			env->SetIntField(object, field, (jint)value);
		else
		{
			env->ExceptionClear();
			if ((field = env->GetFieldID(cls, name, "D")))
				env->SetDoubleField(object, field, value);
		}
	}
	env->DeleteLocalRef(cls);
}

static inline float getNumberField(JNIEnv *env, jobject object, const char *name)
{
	jclass cls = env->GetObjectClass(object);
	float value = 0;
	jfieldID field = env->GetFieldID(cls, name, "F");
	if (field)
		value = env->GetFloatField(object, field);
	else
	{
		env->ExceptionClear();
		if ((field = env->GetFieldID(cls, name, "I")))
			value = (float)env->GetIntField(object, field);
		else
		{
			env->ExceptionClear();
			if ((field = env->GetFieldID(cls, name, "D")))
				value = (float)env->GetDoubleField(object, field);
		}
	}
	env->DeleteLocalRef(cls);
	return value;
}

static inline void setFields(JNIEnv *env, jobject object, const char *const *names, const float *values, int count)
{
	for (int i = 0; i < count; i++)
		setNumberField(env, object, names[i], values[i]);
}

static inline void setPoint(JNIEnv *env, jobject point, float x, float y)
{
	static const char *const names[] = {"x", "y"};
	const float values[] = {x, y};
	setFields(env, point, names, values, 2);
}

static inline void setPoint3D(JNIEnv *env, jobject point, float x, float y, float z)
{
	static const char *const names[] = {"x", "y", "z"};
	const float values[] = {x, y, z};
	setFields(env, point, names, values, 3);
}

static inline void setSize(JNIEnv *env, jobject size, float width, float height)
{
	static const char *const names[] = {"width", "height"};
	const float values[] = {width, height};
	setFields(env, size, names, values, 2);
}

static inline void setRect(JNIEnv *env, jobject rect, float x, float y, float width, float height)
{
	static const char *const names[] = {"x", "y", "width", "height"};
	const float values[] = {x, y, width, height};
	setFields(env, rect, names, values, 4);
}

#endif
