// Scales a rectangle texture (tex, addressed in texels) into the target rectangle of the view:
// each target pixel averages the source texels it covers, SCALE_X by SCALE_Y of them, starting at
// SOURCE_OFFSET. Fragments outside the target are discarded. flip 1 turns the source upside down
// (frames read back from GL for the screen cast), flip 2 too for PDF pages, whose images are
// stored top row first and end at PAGE_WIDTH by PAGE_HEIGHT.
#extension GL_ARB_texture_rectangle : enable
uniform sampler2DRect tex;
uniform float TARGET_X0;
uniform float TARGET_Y0;
uniform float TARGET_WIDTH;
uniform float TARGET_HEIGHT;
uniform float PAGE_WIDTH;
uniform float PAGE_HEIGHT;
uniform float SOURCE_OFFSET_X;
uniform float SOURCE_OFFSET_Y;
uniform float SCALE_X;
uniform float SCALE_Y;
uniform int flip;

void main()
{
    float dx = gl_FragCoord.x - TARGET_X0;
    float dy = gl_FragCoord.y - TARGET_Y0;
    if (dx < 0.0 || dy < 0.0 || dx > TARGET_WIDTH || dy > TARGET_HEIGHT) discard;
    if (flip != 0) dy = TARGET_HEIGHT - dy;
    float x0 = (dx - 0.5) * SCALE_X + SOURCE_OFFSET_X;
    float y0 = (dy - 0.5) * SCALE_Y + SOURCE_OFFSET_Y;
    int nx = int(clamp(ceil(SCALE_X), 1.0, 8.0));
    int ny = int(clamp(ceil(SCALE_Y), 1.0, 8.0));
    vec3 sum = vec3(0.0);
    for (int j = 0; j < 8; j++)
    {
        if (j >= ny) break;
        float y = y0 + (float(j) + 0.5) * SCALE_Y / float(ny);
        if (flip == 2) y = clamp(y, 0.5, PAGE_HEIGHT - 0.5);
        for (int i = 0; i < 8; i++)
        {
            if (i >= nx) break;
            float x = x0 + (float(i) + 0.5) * SCALE_X / float(nx);
            if (flip == 2) x = clamp(x, 0.5, PAGE_WIDTH - 0.5);
            sum += texture2DRect(tex, vec2(x, y)).rgb;
        }
    }
    gl_FragColor = vec4(sum / float(nx * ny), 1.0);
}
