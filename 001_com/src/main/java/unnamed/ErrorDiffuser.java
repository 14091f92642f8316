/*
 * Sharpens packed ARGB pixels in place with a 3×3 kernel, leaving every pixel equal to the first
 * pixel's value (the key) untouched. Each new channel is twice the center minus the mean of its
 * eight neighbors, clamped to 0..255, with alpha kept. A row is skipped after a processed row when
 * all pixels scanned from it equal the key, so often only every other row changes. Every neighbor
 * is an original value: the row above comes from a copy, and the current and lower rows are read
 * from data before they are overwritten.
 */
package unnamed;

public class ErrorDiffuser {

    private final int blockWidth = 10, blockHeight = 6;

    public void dither(int[] data, int w, int h) {
        int row, u, v, red, green, blue, topLeft, top, topRight, left, center, right,
                bottomLeft, bottom, bottomRight, newRed, newGreen, newBlue, end;
        // True means the next row is skipped; it is cleared as soon as a pixel scanned from the
        // row below differs from the key.
        boolean gap = false;
        int key = data[0];
        // By the time a row is processed, the row above has already been rewritten in data, so
        // that row is read from this unmodified copy.
        int[] src = (int[])data.clone();
        int lastRow = h - 1;
        int tempRed, tempGreen, tempBlue, p1, p2, p3;

        for (v = 0; v < h; v++) {
            if (gap) {
                gap = false;
                continue;
            }
            gap = true;
            row = v * w;

            // Row above (or the same row at the top edge)
            p1 = v == 0 ? 0 : row - w;
            topLeft = src[p1++];
            top = src[p1++];
            topRight = src[p1++];

            p2 = row;
            left = data[p2++];
            center = data[p2++];
            right = data[p2++];

            // Row below (or the same row at the bottom edge)
            p3 = v == lastRow ? row : row + w;
            bottomLeft = data[p3++];
            bottom = data[p3++];
            bottomRight = data[p3++];
            if (bottom != key || bottomRight != key) {
                gap = false;
            }

            end = row + w - 2;

            // Covers columns 1 to w-3 only, so column 0 and the last two columns keep their
            // values.
            for (u = row + 1; u < end; u++) {
                if (center != key) {
                    // Channels are scaled by 16, so subtracting the eight neighbors and shifting
                    // right by 3 yields 2*center - mean; e.g. red 100 with all neighbors at 80
                    // gives (1600-640)>>3 = 120.
                    red = (center >>> 12) & 0xff0;
                    green = (center >>> 4) & 0xff0;
                    blue = (center << 4) & 0xff0;

                    tempRed = red - (((topLeft >>> 16) & 0xff) + ((top >>> 16) & 0xff) + ((topRight >>> 16) & 0xff));
                    tempGreen = green - (((topLeft >>> 8) & 0xff) + ((top >>> 8) & 0xff) + ((topRight >>> 8) & 0xff));
                    tempBlue = blue - ((topLeft & 0xff) + (top & 0xff) + (topRight & 0xff));

                    tempRed -= ((left >>> 16) & 0xff) + ((right >>> 16) & 0xff);
                    tempGreen -= ((left >>> 8) & 0xff) + ((right >>> 8) & 0xff);
                    tempBlue -= (left & 0xff) + (right & 0xff);

                    tempRed -= ((bottomLeft >>> 16) & 0xff) + ((bottom >>> 16) & 0xff) + ((bottomRight >>> 16) & 0xff);
                    tempGreen -= ((bottomLeft >>> 8) & 0xff) + ((bottom >>> 8) & 0xff) + ((bottomRight >>> 8) & 0xff);
                    tempBlue -= (bottomLeft & 0xff) + (bottom & 0xff) + (bottomRight & 0xff);

                    newRed = tempRed >> 3;
                    if (newRed > 255) newRed = 255;
                    else if (newRed < 0) newRed = 0;
                    newGreen = tempGreen >> 3;
                    if (newGreen > 255) newGreen = 255;
                    else if (newGreen < 0) newGreen = 0;
                    newBlue = tempBlue >> 3;
                    if (newBlue > 255) newBlue = 255;
                    else if (newBlue < 0) newBlue = 0;

                    data[u] = (center & 0xff000000) | (newRed << 16) | (newGreen << 8) | newBlue;

                }

                // Slides the window one column right; the shifted variables still hold original
                // values, and p1, p2, p3 already point two columns past u.
                topLeft = top;
                top = topRight;
                topRight = src[p1++];
                left = center;
                center = right;
                right = data[p2++];
                bottomLeft = bottom;
                bottom = bottomRight;
                bottomRight = data[p3++];

                if (gap && bottomRight != key) {
                    gap = false;
                }
            }
        }
    }
}
