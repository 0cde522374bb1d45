// Stand-in for the OpenGL ES 2.0 bridge library (libcsglbridge20): the natives of GLBridge and
// GLBridge20. Nothing is drawn; the fixed-function emulation keeps its matrix stacks (real 4x4
// matrices), answers the derived projection-modelview and normal matrices, and runs the custom
// prepare-to-draw hook through GLBridge20.runCustomPrepareToDrawRunnable when one is installed.
#define BRIDGE_PREFIX Java_com_welronix_ui_gl_GLBridge20
#include "common/gl_bridge_common.inc"

static bool customPrepareToDraw = false;
static int maxActiveAttribute = 0;
static std::map<int, int> standardAttributeLocations;

GLFN(void, getMatrix)(JNIEnv *env, jobject self, jint matrixType, jfloatArray matrix)
{
	if (matrixType >= MODELVIEW && matrixType <= TEXTURE)
		env->SetFloatArrayRegion(matrix, 0, 16, state().top(matrixType).m);
}

GLFN(void, getProjectionModelViewMatrix)(JNIEnv *env, jobject self, jfloatArray matrix)
{
	Matrix pmv = multiply(state().top(PROJECTION), state().top(MODELVIEW));
	env->SetFloatArrayRegion(matrix, 0, 16, pmv.m);
}

// The 3x3 inverse transpose of the modelview's upper left part, column-major.
GLFN(void, getNormalMatrix)(JNIEnv *env, jobject self, jfloatArray matrix)
{
	const float *m = state().top(MODELVIEW).m;
	float a[3][3];
	for (int row = 0; row < 3; row++)
		for (int col = 0; col < 3; col++)
			a[row][col] = m[col * 4 + row];
	float cof[3][3];
	for (int row = 0; row < 3; row++)
		for (int col = 0; col < 3; col++)
		{
			int r1 = (row + 1) % 3, r2 = (row + 2) % 3, c1 = (col + 1) % 3, c2 = (col + 2) % 3;
			cof[row][col] = a[r1][c1] * a[r2][c2] - a[r1][c2] * a[r2][c1];
		}
	float det = a[0][0] * cof[0][0] + a[0][1] * cof[0][1] + a[0][2] * cof[0][2];
	float n[9];
	for (int row = 0; row < 3; row++)
		for (int col = 0; col < 3; col++)
			n[col * 3 + row] = det != 0 ? cof[row][col] / det : 0;
	env->SetFloatArrayRegion(matrix, 0, 9, n);
}

GLFN(void, setCustomPrepareToDraw)(JNIEnv *env, jobject self, jboolean set)
{
	customPrepareToDraw = set;
}

GLFN(void, prepareToDraw)(JNIEnv *env, jobject self)
{
	// With a custom hook the Java runnable replaces the standard program setup, which draws
	// nothing here.
	if (customPrepareToDraw)
	{
		jclass bridge = env->GetObjectClass(self);
		jmethodID run = env->GetStaticMethodID(bridge, "runCustomPrepareToDrawRunnable", "()V");
		if (run)
			env->CallStaticVoidMethod(bridge, run);
		env->DeleteLocalRef(bridge);
	}
}

GLFN(void, setVerboseLoggingEnabled)(JNIEnv *env, jobject self, jboolean enable) {}
GLFN(void, clearProgramHistory)(JNIEnv *env, jobject self) {}

GLFN(void, bindStandardAttributeToLocation)(JNIEnv *env, jobject self, jint attribute, jint location)
{
	standardAttributeLocations[attribute] = location;
}

GLFN(void, setMaxActiveAttribute)(JNIEnv *env, jobject self, jint index)
{
	maxActiveAttribute = index;
}

GLFN(jint, getMaxActiveAttribute)(JNIEnv *env, jobject self)
{
	return maxActiveAttribute;
}

GLFN(void, glBlendFuncSeparate)(JNIEnv *env, jobject self, jint srcRGB, jint dstRGB, jint srcAlpha, jint dstAlpha) {}
GLFN(void, glStencilFuncSeparate)(JNIEnv *env, jobject self, jint face, jint func, jint ref, jint mask) {}
GLFN(void, glStencilOpSeparate)(JNIEnv *env, jobject self, jint face, jint sfail, jint dpfail, jint dppass) {}
GLFN(void, glStencilMaskSeparate)(JNIEnv *env, jobject self, jint face, jint mask) {}
GLFN(void, glVertexAttribPointer__IIIZIILjava_nio_Buffer_2)(JNIEnv *env, jobject self, jint index, jint size, jint type, jboolean normalized, jint stride, jint offset, jobject pointer) {}
GLFN(void, glVertexAttribPointer__IIIZIII)(JNIEnv *env, jobject self, jint index, jint size, jint type, jboolean normalized, jint stride, jint offset, jint vbo) {}
