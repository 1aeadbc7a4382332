precision mediump float;

// Translucent black, or the texture when uIsTexture is 1; faded by the blend factor.
uniform sampler2D tex;
uniform float uIsTexture;
varying vec2 vTexCoord;
varying float vBlend;

void main() {
    vec4 color = mix(vec4(0.0, 0.0, 0.0, 0.5), texture2D(tex, vTexCoord), uIsTexture);
    gl_FragColor = vec4(color.rgb, color.a * vBlend);
}
