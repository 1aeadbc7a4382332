// Drop shadow under the model.
uniform mat4 uMVPMatrix;
uniform float uVertexBlendFactor;
attribute vec4 aShadowPosition;
attribute vec2 aShadowTexCoord;
varying vec2 vTexCoord;
varying float vBlend;

void main() {
    gl_Position = uMVPMatrix * aShadowPosition;
    vTexCoord = aShadowTexCoord;
    vBlend = uVertexBlendFactor;
}
