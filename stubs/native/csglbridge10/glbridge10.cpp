// Stand-in for the OpenGL ES 1.x bridge library (libcsglbridge10): the natives of GLBridge and
// GLBridge10. Nothing is drawn; the matrix stacks that the fixed-function pipeline would keep are
// kept here and answered through glGetFloatv.
#define BRIDGE_PREFIX Java_com_welronix_ui_gl_GLBridge10
#include "common/gl_bridge_common.inc"
