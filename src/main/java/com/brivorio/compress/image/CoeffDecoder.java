/*
 * Decodes the coefficient planes of an image in place, written with interval codes and median edge
 * prediction. Y is read with its own code table, then U, V and, when an alpha array is given, A
 * share a second table read after it.
 */
package com.brivorio.compress.image;

import com.brivorio.compress.shared.BitInputStream;
import com.brivorio.compress.shared.IntervalDecoder;

import java.io.IOException;

public class CoeffDecoder {

	private int w, h;
	private int scan;
	private float[] y;
	private float[] u;
	private float[] v;
	private float[] a;

	public CoeffDecoder(float []y, float []u, float []v, float []a, 
		int width, int height, int stride) {
		this.y=y; this.u=u; this.v=v; this.a=a;
		this.w=width; this.h=height; this.scan=stride;
	}

	public void decode(BitInputStream bis) 
	throws IOException {

		IntervalDecoder decoderY=new IntervalDecoder(bis);
		IntervalDecoder decoderUVA=new IntervalDecoder(bis);
		decoderY.readHeader();
		decodePlane(y, decoderY);
		// The Y section closes with 32 zero bits and byte alignment, as ValueEncoder.encode writes
		// it, so the second header starts on a byte.
		bis.readBits(32);
		bis.alignToByteBoundary();
		decoderUVA.readHeader();
		decodePlane(u, decoderUVA);
		decodePlane(v, decoderUVA);
		if (a!=null)
			decodePlane(a, decoderUVA);
	}

	private void decodePlane(float []p, IntervalDecoder dec) 
		throws IOException {
		float lj=0f;
		float lj_1=0f;
		float cj_1=0f;
		float cj;
		int j_1=0;
		int yj=0;
		for (int j=0; j<h; j++) {
			yj=j*scan;
			if (j>=1) {
				j_1=(j-1)*scan;
				lj_1=p[j_1];
				cj_1=p[j_1+1];
			}
			// At column 1, lj_1 holds the value above column 0 (up-left) and cj the value above
			// column 1 (up).
			cj=cj_1;
			for (int i=0; i<w; i++) {
				if (j<1 || i<1) {
				//first row or column: no prediction
					lj=dec.decodeData(true);
				} else {
				//median edge predictor
					float p1;
					// E.g. left 10, up 14, up-left 12 lies between them, so the prediction is 10 +
					// 14 - 12 = 12.
					if (lj_1>=cj && lj_1>=lj)
						p1=(cj<lj)?cj:lj;
					else if (lj_1<=cj && lj_1<=lj)
						p1=(cj>lj)?cj:lj;
					else
						p1=lj-lj_1+cj;
					lj=dec.decodeData(true)+p1;
					// Shifts the window one column right: the old up becomes the up-left.
					lj_1=cj;
					cj_1=p[j_1+i+1];
					cj=cj_1;
				}
				p[yj++]=lj;
			}
		}
	}

}
