/*
 * Converts between RGB and one luma value plus two colour differences using integer arithmetic;
 * the array forms rewrite whole channels in place by calling the scalar forms.
 */
package com.brivorio.compress.image;

public class ColorTransform {

    static public void forwardRCT(int[] r, int[] g, int[] b) {
		int yuv[] = new int[3];
		for (int i = 0; i < r.length; i++) {
			forwardRCT(r[i], g[i], b[i], yuv);
			r[i] = yuv[0];
			g[i] = yuv[1];
			b[i] = yuv[2];
		}
    }

    static public void inverseRCT(int[] y, int[] u, int[] v) {
		int rgb[] = new int[3];
		for (int i = 0; i < y.length; i++) {
            inverseRCT(y[i], u[i], v[i], rgb);
			y[i] = (short) rgb[0];
			u[i] = (short) rgb[1];
			v[i] = (short) rgb[2];
		}
    }
  
	static public void forwardRCT(int r, int g, int b, int yuv[]) {
        yuv[0] = (r + 2*g + b) / 4;
        yuv[1] = b - g;
        yuv[2] = r - g;
    }

    static public void inverseRCT(int y, int u, int v, int rgb[]) {
        // Green is rebuilt first because red and blue are stored relative to it; e.g. y=57, u=-20,
        // v=50 gives g=57-(30>>2)=50, then r=100 and b=30, which is what forwardRCT(100,50,30)
        // produced.
        rgb[1] = y - ((u + v) >> 2);
        rgb[0] = v + rgb[1];
        rgb[2] = u + rgb[1];
	}
}
