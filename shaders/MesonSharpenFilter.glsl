// Sharpens the view (MesonGLScreenFilter over the PDF pages): tex is a copy of the back buffer,
// a rectangle texture addressed in pixels, and each pixel is pushed away from the average of its
// four neighbours.
#extension GL_ARB_texture_rectangle : enable
uniform sampler2DRect tex;

void main()
{
    vec2 p = gl_FragCoord.xy;
    vec3 c = texture2DRect(tex, p).rgb;
    vec3 around = texture2DRect(tex, p + vec2(1.0, 0.0)).rgb + texture2DRect(tex, p - vec2(1.0, 0.0)).rgb
        + texture2DRect(tex, p + vec2(0.0, 1.0)).rgb + texture2DRect(tex, p - vec2(0.0, 1.0)).rgb;
    gl_FragColor = vec4(clamp(2.0 * c - 0.25 * around, 0.0, 1.0), 1.0);
}
