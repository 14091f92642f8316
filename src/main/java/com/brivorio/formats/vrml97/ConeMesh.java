/*
 * Builds a fixed-resolution triangle mesh for a VRML Cone: vertex 0 is the apex at +height/2 and
 * vertices 1 to 100 form the base circle at -height/2. The side and bottom flags choose which
 * faces are produced; each face fills four slots of indices, three vertex numbers and a -1, with
 * one faceSizes entry per face.
 */
package com.brivorio.formats.vrml97;

import iicm.vrml.pw.Cone;

public
class ConeMesh {
    
    int   polygonCount;
    int[] indices;
    int   vertexCount;
    float[] vertices;
    int[] faceSizes;
    
    public ConeMesh(Cone cone) {
        // With both flags, 100 base vertices give 100 side triangles plus 98 bottom triangles
        // fanned from base vertex 1, so 198 polygons and 792 index slots.
        final int CSIZE = 100;
        final boolean doSide   = cone.side  .getValue();
        final boolean doBottom = cone.bottom.getValue();
        polygonCount = (doSide   ? CSIZE:0) + (doBottom ? CSIZE-2:0);
        
        indices = new int[polygonCount*4];
        
        vertexCount = 1+CSIZE;
        vertices = new float[vertexCount*3];
        
        faceSizes = new int[polygonCount];
        
        final float radius = cone.bottomRadius.value;
        final float height = cone.height.value;
        
        int fcnt=0;
        int scnt=0;
        vertices[0] = 0;
        vertices[1] = 0.5f*height;
        vertices[2] = 0;
        for ( int iii=0 ; iii<CSIZE ; iii++ ) 
            {
                // Theta runs negative: at iii 25 it is -pi/2, placing the vertex at about (0,
                // -height/2, -radius).
                final double theta = -2*Math.PI*iii/CSIZE;
                final float  xc = (float) Math.cos(theta);
                final float  xs = (float) Math.sin(theta);
                final float  rc = radius*xc;
                final float  rs = radius*xs;
                
                vertices[3*iii+3]    =  rc;
                vertices[3*iii+4]    =  -0.5f*height;
                vertices[3*iii+5]    =  rs;
                
                if ( doBottom && iii>1 ) 
                    {
                        faceSizes[scnt++]=4;
                        indices[fcnt++]=1;
                        indices[fcnt++]=iii+1;
                        indices[fcnt++]=iii;
                        indices[fcnt++]=-1;
                    }
                if ( doSide ) 
                    {
                        faceSizes[scnt++]=4;
                        // Slice iii joins the apex with ring vertices iii-1 and iii, stored at
                        // array indices iii and iii+1; slice 0 wraps round with indices 100 and 1
                        // to close the cone.
                        if ( iii>0 ) 
                            {
                                indices[fcnt++]=0;
                                indices[fcnt++]=iii;
                                indices[fcnt++]=iii+1;
                            }
                        else 
                            {
                                // short slice
                                indices[fcnt++]=0;
                                indices[fcnt++]=CSIZE;
                                indices[fcnt++]=1;
                            }
                        indices[fcnt++]=-1;
                    }
            }
    }
}
