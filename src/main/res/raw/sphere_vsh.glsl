// Sphere: unit-sphere positions with the fisheye-disc texture coordinates of the mesh.
uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
attribute vec2 aTextureCoord;
varying vec2 vTextureCoord;
varying vec3 vDirection;

void main() {
    gl_Position = uMVPMatrix * vec4(aPosition.xyz, 1.0);
    vTextureCoord = aTextureCoord;
    vDirection = aPosition.xyz;
}
