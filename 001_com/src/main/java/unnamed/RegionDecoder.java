/*
 * Decodes one rectangular subband of a multi-level image decomposition from a bit stream into a
 * shared float array. The constructor locates the band with computeBounds and reads a per-band
 * header into a private copy of the pixel state. decode then walks the band by recursive halving,
 * reading presence masks that say which sub-rectangles carry data, and maps each decoded leaf
 * value through the pixel state. Bits are consumed in traversal order, so changing the split rule
 * or the child order changes how the stream is read.
 */
package unnamed;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.awt.Rectangle;
import java.io.IOException;

public class RegionDecoder {

    private float[] output;
    private int width;
    private int height;
    private int levels;

    private IntervalDecoder decoder;
    private BitInputStream bitStream;
    private PixelState context;
    private int index;
    private Rectangle bounds;
    public int step = 1;
    /**
     * Added to the band-relative row passed to positional value mapping.
     */
    public int yOffset = 0;

    private boolean positional = false;

    /**
     * The decoder must be non-null, because the header is read through its bit stream; the state
     * is copied so that header values stay local to this band.
     */
    public RegionDecoder(int l, int i, float[] out, int w, int h,
                         IntervalDecoder d, PixelState c) throws IOException {
        levels = l;
        index = i;
        output = out;
        width = w;
        height = h;
        decoder = d;
        if (decoder != null) {
            bitStream = decoder.getBitStream();
        }
        context = new PixelState(c);
        positional = c.isPositional();
        bounds = getBounds(i);

        readHeader();
    }

    public void decode() throws IOException {
        decodeRegion(true, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * Scales are stored in thousandths, e.g. 1500 becomes 1.5.
     */
    private void readHeader() throws IOException {
        int precision = bitStream.readBits(8);
        int xScale = bitStream.readBits(24);
        int yScale = bitStream.readBits(24);

        context.precision = precision;
        context.scaleX = (xScale) / 1000f;
        context.scaleY = (yScale) / 1000f;
    }

    /**
     * Each call covers w×h pixels at absolute (ox, oy); children that are absent from a mask are
     * never visited, so their output cells keep what they held. If r is true, a quad node can
     * signal with a single 1 bit that all four children are present; after a 0 bit, r is false for
     * that whole subtree.
     */
    private void decodeRegion(boolean r, int ox, int oy, int w, int h) throws IOException {
        if (w == 1 && h == 1) {
            int midVal = decoder.decodeData(true);
            float yPixel;
            if (positional) {
                yPixel = context.valueAt(ox - bounds.x, oy - bounds.y + yOffset, midVal);
            } else {
                yPixel = context.valueOf(midVal);
            }
            output[(oy) * width + (ox)] = yPixel;
            return;
        }

        // The first half takes the larger share on odd sizes, e.g. w=5 gives 3 and 2.
        int tw = (w + 1) / 2;
        int bw = w - tw;
        int th = (h + 1) / 2;
        int bh = h - th;

        // Integer division: a 3×2 region gives 0 here and 1 below, so it takes the quad split with
        // halves 2/1 and 1/1.
        if (w == 1 || (h / w) >= 2) {
            // Vertical

            int topHeight = th;
            int botHeight = bh;
            int topY = oy;
            int botY = oy + topHeight;

            // Bit 2 flags the upper half and bit 1 the lower half; the upper half is decoded
            // first.
            int rH = bitStream.readBits(2);

            if ((rH & 2) != 0) {
                decodeRegion(false, ox, topY, w, topHeight);
            }
            if ((rH & 1) != 0) {
                decodeRegion(false, ox, botY, w, botHeight);
            }
        } else if (h == 1 || (w / h) >= 2) {
            // Horizontal

            int leftWidth = tw;
            int rightWidth = bw;
            int leftX = ox;
            int rightX = ox + leftWidth;

            int rH = bitStream.readBits(2);

            if ((rH & 2) != 0) {
                decodeRegion(false, leftX, oy, leftWidth, h);
            }
            if ((rH & 1) != 0) {
                decodeRegion(false, rightX, oy, rightWidth, h);
            }
        } else {
            // Quad

            int leftX = ox;
            int rightX = ox + tw;
            int topY = oy;
            int botY = oy + th;

            int leftWidth = tw;
            int rightWidth = bw;
            int topHeight = th;
            int botHeight = bh;

            // Mask bits 8, 4, 2, 1 flag top-left, top-right, bottom-left and bottom-right, which
            // are visited in that order.
            int rH;
            if (r) {
                if (bitStream.readBit() == 1) {
                    rH = 15;
                } else {
                    r = false;
                    rH = bitStream.readBits(4);
                }
            } else {
                rH = bitStream.readBits(4);
            }

            if ((rH & 8) != 0) {
                decodeRegion(r, leftX, topY, leftWidth, topHeight);
            }
            if ((rH & 4) != 0) {
                decodeRegion(r, rightX, topY, rightWidth, topHeight);
            }
            if ((rH & 2) != 0) {
                decodeRegion(r, leftX, botY, leftWidth, botHeight);
            }
            if ((rH & 1) != 0) {
                decodeRegion(r, rightX, botY, rightWidth, botHeight);
            }

        }
    }

    // Returns the bounds for the given index
    public Rectangle getBounds(int i) {
        return computeBounds(levels, width, height, i);
    }

    // Returns the bounds for the given index
    public static Rectangle computeBounds(int levels, int width, int height, int i) {
        // Walks from the finest level (index 3*levels) toward the coarsest. At each level, index
        // count is the lower-right block, count-1 the lower-left and count-2 the upper-right, and
        // index 0 is the last upper-left block. For 8×8 with levels 2: 6 → (4,4,4,4), 3 →
        // (2,2,2,2), 0 → (0,0,2,2). Indices outside 0..3*levels return null.
        int tw = (width + 1) / 2;
        int bw = width - tw;
        int th = (height + 1) / 2;
        int bh = height - th;

        int count = 3 * levels;
        int dx = tw;
        int dy = th;
        int dw = bw;
        int dh = bh;
        do {
            if (count == i) {
                return new Rectangle(dx, dy, dw, dh);
            } else {
                count--;
                if (count == i) {
                    return new Rectangle(0, dy, tw, dh);
                } else {
                    count--;
                    if (count == i) {
                        return new Rectangle(dx, 0, dw, th);
                    } else {
                        if (count == 1 && i == 0) {
                            return new Rectangle(0, 0, tw, th);
                        } else {
                            // Halves the upper-left block for the next coarser level, rounding up.
                            int temp = tw;
                            tw = (tw + 1) / 2;
                            bw = temp - tw;
                            temp = th;
                            th = (th + 1) / 2;
                            bh = temp - th;
                        }
                    }
                }
            }

            dx = tw;
            dy = th;
            dw = bw;
            dh = bh;
        } while (--count > 0);
        return null;
    }


}
