attribute vec4 cs_Vertex;
attribute vec3 cs_Normal;
uniform mat4 cs_ModelViewProjectionMatrix;
varying float light;
void main()
{
	gl_Position = cs_ModelViewProjectionMatrix * cs_Vertex;
	light = 0.6 + 0.4 * max(cs_Normal.y, 0.0);
}
