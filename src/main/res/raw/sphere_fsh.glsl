#extension GL_OES_EGL_image_external : require
precision mediump float;

// type 0 and 1: fisheye video, read at the mesh's own coordinates; 13: equirectangular;
// 11: side-by-side stereo equirectangular seen through its left half, 110 / 111: the left / right
// half for each eye.
uniform samplerExternalOES videoTexture;
uniform sampler2D poleTexture;
uniform int type;
varying vec2 vTextureCoord;
varying vec3 vDirection;

void main() {
    vec3 d = normalize(vDirection);
    vec2 uv = vTextureCoord;
    if (type == 13 || type == 11 || type == 110 || type == 111)
        uv = vec2(0.5 + atan(d.z, d.x) / 6.2831853, acos(clamp(d.y, -1.0, 1.0)) / 3.1415927);
    if (type == 11 || type == 110)
        uv.x *= 0.5;
    else if (type == 111)
        uv.x = 0.5 + uv.x * 0.5;
    vec4 color = texture2D(videoTexture, uv);

    // Types 1 and 13 cover the cap below the viewer with the pole image.
    float cap = (type == 1 || type == 13) ? 1.0 - smoothstep(-0.97, -0.90, d.y) : 0.0;
    vec4 pole = texture2D(poleTexture, vec2(0.5) + d.xz * 1.1);
    gl_FragColor = mix(color, pole, cap * pole.a);
}
