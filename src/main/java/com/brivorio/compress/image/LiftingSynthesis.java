/*
 * Rebuilds an interleaved signal from two half-length coefficient runs by integer lifting,
 * mirroring samples at both ends. Each method first fills one parity of outputs from x, minus a
 * rounded quarter of the neighbouring y values. It then fills the other parity from y plus half
 * the sum of the two finished neighbours, so the passes cannot be swapped. The lpf forms put x on
 * even outputs and the hpf form puts it on odd outputs; the short overload narrows each result.
 */
package com.brivorio.compress.image;

public class LiftingSynthesis {

  
    public LiftingSynthesis() {
    }    

    /**
     * Output length is lx+ly. out must not overlap x or y, because interleaved writes would
     * overwrite inputs not yet read. Worked case with lx1=4: out0=x0-((y0+1)>>1),
     * out2=x1-((y0+y1+2)>>2), out1=y0+((out0+out2)>>1), out3=y1+out2.
     */
    public static void synthetize_lpf(int[] x, int ix0, int lx, int[] y, int iy0,
        int ly, int[] out, int oix0) {

        int lx1 = lx + ly;  

        int k0, k1, i;

        k0 = ix0;
        k1 = iy0;
        i  = oix0;
	if (lx1 > 1)
            out[i] = x[k0] - ((y[k1] + 1) >> 1);
        else
            out[i] = x[k0];

        k0++;
        k1++;
        i += 2;
	for (int n = lx1 - 1, j = 2; j < n; j += 2) {
	    out[i] = x[k0++] - ((y[k1 - 1] + y[k1++] + 2) >> 2);
	    i += 2;
	}	
        if ((lx1 % 2 == 1) && (lx1>2))
            out[i] = x[k0] - ((2 * y[k1 - 1] + 2) >> 2);

        k1 = iy0;
        i  = oix0 + 1;
	for (int n = lx1 - 1, j = 1; j < n; j += 2) {
            out[i] = y[k1++] + ((out[i - 1] + out[i + 1]) >> 1);            	    
            i += 2;
	}	
        if ((lx1 % 2 == 0) && (lx1>1))
            out[i] = y[k1] + out[i - 1];

    }

    public static void synthetize_lpf(short[] x, int ix0, int lx, short[] y, int iy0,
        int ly, short[] out, int oix0) {

        int lx1 = lx + ly;  

        int k0, k1, i;

        k0 = ix0;
        k1 = iy0;
        i  = oix0;
	if (lx1 > 1)
            out[i] = (short)(x[k0] - ((y[k1] + 1) >> 1));
        else
            out[i] = x[k0];

        k0++;
        k1++;
        i += 2;
	for (int n = lx1 - 1, j = 2; j < n; j += 2) {
	    out[i] = (short)(x[k0++] - ((y[k1 - 1] + y[k1++] + 2) >> 2));
	    i += 2;
	}	
        if ((lx1 % 2 == 1) && (lx1>2))
            out[i] = (short)(x[k0] - ((2 * y[k1 - 1] + 2) >> 2));

        k1 = iy0;
        i  = oix0 + 1;
	for (int n = lx1 - 1, j = 1; j < n; j += 2) {
            out[i] = (short)(y[k1++] + ((out[i - 1] + out[i + 1]) >> 1));            	    
            i += 2;
	}	
        if ((lx1 % 2 == 0) && (lx1>1))
            out[i] = (short)(y[k1] + out[i - 1]);

    }

    public static void synthetize_hpf(int[] x, int ix0, int lx, int[] y, int iy0,
        int ly, int[] out, int oix0) {

        int lx1 = lx + ly;  
     
        int k0, k1, i;   

        int n;
        int j;

        k0 = ix0;
        k1 = iy0;
        i  = oix0 + 1;
	for (n = lx1 - 1, j = 1; j < n; j += 2) {
            out[i] = x[k0++] - ((y[k1] + y[k1++ + 1] + 2) >> 2);            	    
            i += 2;
	}
        if ((lx1 > 1) && (lx1 % 2 == 0))
            out[i] = x[k0] - ((2 * y[k1] + 2) >> 2);	

        k1 = iy0;
        i  = oix0;
	if (lx1 > 1)
            out[i] = y[k1++] + out[i + 1];
        else
            out[i] = y[k1++] >> 1;

        i += 2;
	for (n = lx1 - 1, j = 2; j < n; j += 2) {
	    out[i] = y[k1++] + ((out[i - 1] + out[i + 1]) >> 1);
	    i += 2;
	}	

        if ((lx1 % 2 == 1) && (lx1 > 1))
            out[i] = y[k1] + out[i - 1];

    }

}
