precision mediump float;
uniform sampler2D texture;
varying vec2 uv;
varying float light;
void main()
{
	gl_FragColor = texture2D(texture, uv) * vec4(vec3(light), 1.0);
}
