#extension GL_OES_EGL_image_external : require
precision mediump float;

uniform sampler2D uSampler;
uniform samplerExternalOES uSamplerView;

varying vec2 vTextureCoord;
varying vec2 vTextureObjectCoord;

void main() {
  vec4 color = texture2D(uSampler, vTextureCoord);
  vec4 view = texture2D(uSamplerView, vTextureObjectCoord);
  bool inside = vTextureObjectCoord.x >= 0.0 && vTextureObjectCoord.x <= 1.0
      && vTextureObjectCoord.y >= 0.0 && vTextureObjectCoord.y <= 1.0;
  gl_FragColor = inside ? mix(color, view, view.a) : color;
}
