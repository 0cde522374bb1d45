attribute vec4 cs_Vertex;
attribute vec3 cs_Normal;
attribute vec2 cs_MultiTexCoord0;
uniform mat4 cs_ModelViewProjectionMatrix;
varying vec2 uv;
varying float light;
void main()
{
	gl_Position = cs_ModelViewProjectionMatrix * cs_Vertex;
	uv = cs_MultiTexCoord0;
	light = 0.6 + 0.4 * max(cs_Normal.y, 0.0);
}
