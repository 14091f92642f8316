// Materials of the GL player's scenes (MesonGLApplet): the colour of the fixed pipeline, lit or
// not and premultiplied by alpha, times the material's texture when it has one.
// With DEPTH_PEELING defined (MesonGLDepthPeelingAA10) only the fragments of the layer whose
// depth gammaDepthMap holds are kept.
uniform sampler2D tex;
uniform int useTexture;
#ifdef DEPTH_PEELING
uniform sampler2D gammaDepthMap;
uniform float DEPTH_EPS;
#endif

void main()
{
#ifdef DEPTH_PEELING
    vec2 screenCoord = vec2(gl_FragCoord.x / VIEWPORT_WIDTH, gl_FragCoord.y / VIEWPORT_HEIGHT);
    float depth = texture2D(gammaDepthMap, screenCoord).r;
    if (abs(gl_FragCoord.z - depth) > DEPTH_EPS) discard;
#endif
    vec4 color = gl_Color;
    if (useTexture != 0) color *= texture2D(tex, gl_TexCoord[0].st);
    gl_FragColor = color;
}
