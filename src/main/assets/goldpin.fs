precision mediump float;
uniform vec4 pba_diffuseColor;
varying float light;
void main()
{
	gl_FragColor = pba_diffuseColor * vec4(vec3(light), 1.0);
}
