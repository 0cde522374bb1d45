// Stand-in for the engine's native physics glue: the collision shapes and the indexed triangle
// array, handed on to Bullet's shapes.
#include "bullet_glue.h"

#include <vector>

using namespace bullet_glue;

namespace
{
	void calculateLocalInertia(JNIEnv* env, jlong shape, jfloat mass, jfloatArray localInertia)
	{
		btVector3 inertia(0, 0, 0);
		from<btCollisionShape>(shape)->calculateLocalInertia(mass, inertia);
		writeVector(env, localInertia, inertia);
	}

	// Owns copies of the 16-bit indices and the xyz float vertices it hands Bullet.
	class MeshArray : public btTriangleIndexVertexArray
	{
	public:
		std::vector<unsigned short> indices;
		std::vector<float> vertices;

		MeshArray(std::vector<unsigned short>&& theIndices, std::vector<float>&& theVertices)
			: indices(std::move(theIndices)), vertices(std::move(theVertices))
		{
			btIndexedMesh mesh;
			mesh.m_numTriangles = (int)(indices.size() / 3);
			mesh.m_triangleIndexBase = reinterpret_cast<const unsigned char*>(indices.data());
			mesh.m_triangleIndexStride = 3 * sizeof(unsigned short);
			mesh.m_numVertices = (int)(vertices.size() / 3);
			mesh.m_vertexBase = reinterpret_cast<const unsigned char*>(vertices.data());
			mesh.m_vertexStride = 3 * sizeof(float);
			mesh.m_vertexType = PHY_FLOAT;
			addIndexedMesh(mesh, PHY_SHORT);
		}
	};
}

extern "C"
{

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_CollisionShape_destroyShape(JNIEnv* env, jclass cls, jlong nativeShape)
{
	delete from<btCollisionShape>(nativeShape);
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_BoxShape_createBox(JNIEnv* env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	return handle<btCollisionShape>(new btBoxShape(btVector3(x, y, z)));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_BoxShape_calculateLocalInertia(JNIEnv* env, jobject thiz, jlong shape, jfloat mass, jfloatArray localInertia)
{
	calculateLocalInertia(env, shape, mass, localInertia);
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_SphereShape_createSphere(JNIEnv* env, jclass cls, jfloat r)
{
	return handle<btCollisionShape>(new btSphereShape(r));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_SphereShape_calculateLocalInertia(JNIEnv* env, jobject thiz, jlong shape, jfloat mass, jfloatArray localInertia)
{
	calculateLocalInertia(env, shape, mass, localInertia);
}

// axis is CylinderShape.Axis's ordinal: 0 X, 1 Y, 2 Z.
JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_CylinderShape_createCylinder(JNIEnv* env, jclass cls, jint axis, jfloat radius, jfloat halfHeight)
{
	btCollisionShape* shape;
	if (axis == 0)
		shape = new btCylinderShapeX(btVector3(halfHeight, radius, radius));
	else if (axis == 2)
		shape = new btCylinderShapeZ(btVector3(radius, radius, halfHeight));
	else
		shape = new btCylinderShape(btVector3(radius, halfHeight, radius));
	return handle(shape);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_CylinderShape_calculateLocalInertia(JNIEnv* env, jobject thiz, jlong shape, jfloat mass, jfloatArray localInertia)
{
	calculateLocalInertia(env, shape, mass, localInertia);
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_MultiSphereShape_createMultiSphereShape(JNIEnv* env, jclass cls, jfloatArray positionsXYZ, jfloatArray radii)
{
	jsize count = env->GetArrayLength(radii);
	std::vector<jfloat> xyz(3 * count);
	std::vector<btScalar> radius(count);
	env->GetFloatArrayRegion(positionsXYZ, 0, 3 * count, xyz.data());
	env->GetFloatArrayRegion(radii, 0, count, radius.data());
	if (env->ExceptionCheck())
		return 0;
	std::vector<btVector3> positions;
	for (jsize i = 0; i < count; i++)
		positions.push_back(btVector3(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]));
	return handle<btCollisionShape>(new btMultiSphereShape(positions.data(), radius.data(), count));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_MultiSphereShape_calculateLocalInertia(JNIEnv* env, jobject thiz, jlong shape, jfloat mass, jfloatArray localInertia)
{
	calculateLocalInertia(env, shape, mass, localInertia);
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_StaticPlaneShape_createPlane(JNIEnv* env, jclass cls, jfloat planeNormalX, jfloat planeNormalY, jfloat planeNormalZ, jfloat planeConstant)
{
	return handle<btCollisionShape>(new btStaticPlaneShape(btVector3(planeNormalX, planeNormalY, planeNormalZ), planeConstant));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_StaticPlaneShape_calculateLocalInertia(JNIEnv* env, jobject thiz, jlong shape, jfloat mass, jfloatArray localInertia)
{
	calculateLocalInertia(env, shape, mass, localInertia);
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_CompoundShape_makeCompoundShape(JNIEnv* env, jclass cls, jboolean useQuantizedAabbCompression)
{
	return handle<btCollisionShape>(new btCompoundShape(useQuantizedAabbCompression));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_CompoundShape_addChildShape(JNIEnv* env, jobject thiz, jlong shape, jlong transform, jlong child)
{
	static_cast<btCompoundShape*>(from<btCollisionShape>(shape))->addChildShape(*from<btTransform>(transform), from<btCollisionShape>(child));
}

// Keeps the order of the remaining children, as the Java list does (Bullet's own removal moves the
// last child into the gap).
JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_CompoundShape_removeChildShape(JNIEnv* env, jobject thiz, jlong shape, jint idx)
{
	btCompoundShape* compound = static_cast<btCompoundShape*>(from<btCollisionShape>(shape));
	std::vector<btTransform> transforms;
	std::vector<btCollisionShape*> children;
	for (int i = idx + 1; i < compound->getNumChildShapes(); i++)
	{
		transforms.push_back(compound->getChildTransform(i));
		children.push_back(compound->getChildShape(i));
	}
	for (int i = compound->getNumChildShapes() - 1; i >= idx; i--)
		compound->removeChildShapeByIndex(i);
	for (size_t i = 0; i < children.size(); i++)
		compound->addChildShape(transforms[i], children[i]);
	compound->recalculateLocalAabb();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_CompoundShape_calculateLocalInertia(JNIEnv* env, jobject thiz, jlong shape, jfloat mass, jfloatArray localInertia)
{
	calculateLocalInertia(env, shape, mass, localInertia);
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_ConvexHullShape_createConvexHull(JNIEnv* env, jclass cls, jfloatArray xyzPoints, jint startVertex, jint numVertices)
{
	btConvexHullShape* hull = new btConvexHullShape();
	if (xyzPoints != nullptr && numVertices > 0)
	{
		std::vector<jfloat> xyz(3 * numVertices);
		env->GetFloatArrayRegion(xyzPoints, 3 * startVertex, 3 * numVertices, xyz.data());
		if (env->ExceptionCheck())
		{
			delete hull;
			return 0;
		}
		for (jint i = 0; i < numVertices; i++)
			hull->addPoint(btVector3(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]), false);
		hull->recalcLocalAabb();
	}
	return handle<btCollisionShape>(hull);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_ConvexHullShape_addPoint(JNIEnv* env, jobject thiz, jlong shape, jfloatArray point)
{
	static_cast<btConvexHullShape*>(from<btCollisionShape>(shape))->addPoint(readVector(env, point));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_PolyhedralConvexAabbCachingShape_recalcLocalAabb(JNIEnv* env, jobject thiz, jlong nativeShape)
{
	static_cast<btPolyhedralConvexAabbCachingShape*>(from<btCollisionShape>(nativeShape))->recalcLocalAabb();
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_PolyhedralConvexAabbCachingShape_calculateLocalInertia(JNIEnv* env, jobject thiz, jlong shape, jfloat mass, jfloatArray localInertia)
{
	calculateLocalInertia(env, shape, mass, localInertia);
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_ConvexShape_setLocalScaling(JNIEnv* env, jobject thiz, jlong nativeShape, jfloatArray scaling)
{
	from<btCollisionShape>(nativeShape)->setLocalScaling(readVector(env, scaling));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_ConvexShape_getLocalScaling(JNIEnv* env, jobject thiz, jlong nativeShape, jfloatArray scaling)
{
	writeVector(env, scaling, from<btCollisionShape>(nativeShape)->getLocalScaling());
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_ConvexShape_setMargin(JNIEnv* env, jobject thiz, jlong nativeShape, jfloat collisionMargin)
{
	from<btCollisionShape>(nativeShape)->setMargin(collisionMargin);
}

JNIEXPORT jfloat JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_ConvexShape_getMargin(JNIEnv* env, jobject thiz, jlong nativeShape)
{
	return from<btCollisionShape>(nativeShape)->getMargin();
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_TriangleIndexVertexArray_makeNativeArray___3S_3F(JNIEnv* env, jclass cls, jshortArray indices, jfloatArray vertices)
{
	std::vector<unsigned short> indexCopy(env->GetArrayLength(indices));
	std::vector<float> vertexCopy(env->GetArrayLength(vertices));
	env->GetShortArrayRegion(indices, 0, (jsize)indexCopy.size(), reinterpret_cast<jshort*>(indexCopy.data()));
	env->GetFloatArrayRegion(vertices, 0, (jsize)vertexCopy.size(), vertexCopy.data());
	return handle<btTriangleIndexVertexArray>(new MeshArray(std::move(indexCopy), std::move(vertexCopy)));
}

// Raw little-endian (native order) bytes: 16-bit indices and xyz floats.
JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_TriangleIndexVertexArray_makeNativeArray___3B_3B(JNIEnv* env, jclass cls, jbyteArray shortIndices, jbyteArray floatVertices)
{
	std::vector<unsigned short> indexCopy(env->GetArrayLength(shortIndices) / 2);
	std::vector<float> vertexCopy(env->GetArrayLength(floatVertices) / 4);
	env->GetByteArrayRegion(shortIndices, 0, (jsize)(2 * indexCopy.size()), reinterpret_cast<jbyte*>(indexCopy.data()));
	env->GetByteArrayRegion(floatVertices, 0, (jsize)(4 * vertexCopy.size()), reinterpret_cast<jbyte*>(vertexCopy.data()));
	return handle<btTriangleIndexVertexArray>(new MeshArray(std::move(indexCopy), std::move(vertexCopy)));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_TriangleIndexVertexArray_destroyNativeArray(JNIEnv* env, jclass cls, jlong nativeObject)
{
	delete from<btTriangleIndexVertexArray>(nativeObject);
}

JNIEXPORT jlong JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_TriangleMeshShape_makeNativeShape(JNIEnv* env, jclass cls, jlong arrayNative, jboolean useQuantizedAabbCompression)
{
	return handle<btCollisionShape>(new btBvhTriangleMeshShape(from<btTriangleIndexVertexArray>(arrayNative), useQuantizedAabbCompression));
}

JNIEXPORT void JNICALL Java_com_welronix_pbachallenge_bullet_collision_shapes_TriangleMeshShape_calculateLocalInertia(JNIEnv* env, jobject thiz, jlong shape, jfloat mass, jfloatArray localInertia)
{
	calculateLocalInertia(env, shape, mass, localInertia);
}

}
