/*
 * Builds a fixed-resolution triangle mesh for a VRML Cylinder with 100 vertices on the bottom
 * circle (indices 0 to 99, y = -height/2) and 100 matching ones on the top circle (indices 100 to
 * 199, y = +height/2). The side, top and bottom flags choose which faces are written; each face
 * fills four slots of indices, three vertex numbers and a -1, with one faceSizes entry per face.
 */
package com.brivorio.formats.vrml97;

import iicm.vrml.pw.Cylinder;

public
class CylinderMesh {
    
    int   polygonCount;
    int[] indices;
    int   vertexCount;
    float[] vertices;
    int[] faceSizes;
    
    public CylinderMesh(Cylinder cylinder) {
        final int CSIZE = 100;
        final boolean doSide   = cylinder.side  .getValue();
        final boolean doTop    = cylinder.top   .getValue();
        final boolean doBottom = cylinder.bottom.getValue();
        // With all three flags: 200 side triangles, two per slice, plus 98 per cap, giving 396
        // polygons and 1584 index slots.
        polygonCount = (doSide   ? 2*CSIZE : 0)   +
            (doTop    ? CSIZE-2    :0)   +
            (doBottom ? CSIZE-2    :0);
        
        indices = new int[polygonCount*4];
        
        vertexCount = 2*CSIZE;
        vertices = new float[vertexCount*3];
        
        faceSizes = new int[polygonCount];
        
        final float radius = cylinder.radius.value;
        final float height = cylinder.height.value;
        
        int fcnt=0;
        int scnt=0;
        for ( int iii=0 ; iii<CSIZE ; iii++ ) 
            {
                final double theta = -2*Math.PI*iii/CSIZE;
                final float  xc = (float) Math.cos(theta);
                final float  xs = (float) Math.sin(theta);
                final float  rc = radius*xc;
                final float  rs = radius*xs;
                
                // Bottom vertex iii and top vertex iii+CSIZE share x and z, so together they form
                // column iii of the side.
                vertices[3*iii]      =  rc;
                vertices[3*iii+1]    =  -0.5f*height;
                vertices[3*iii+2]    =  rs;
                vertices[3*(iii+CSIZE)]      =  rc;
                vertices[3*(iii+CSIZE)+1]    =   0.5f*height;
                vertices[3*(iii+CSIZE)+2]    =  rs;

                // Caps are fans from vertex 0 and from vertex CSIZE; the top lists its two rim
                // vertices in the opposite order to the bottom, so the two caps wind in opposite
                // directions.
                if ( doBottom && iii>1 ) 
                    {
                        faceSizes[scnt++]=2;
                        indices[fcnt++]=0;
                        indices[fcnt++]=iii;
                        indices[fcnt++]=iii-1;
                        indices[fcnt++]=-1;
                    }
                
                if ( doTop && iii>1 ) 
                    {
                        faceSizes[scnt++]=4;
                        indices[fcnt++]=CSIZE+0;
                        indices[fcnt++]=CSIZE+iii-1;
                        indices[fcnt++]=CSIZE+iii;
                        indices[fcnt++]=-1;
                    }
                
                // Slice iii is the quad between columns iii-1 and iii, split into (iii, top iii,
                // top iii-1) and (iii, top iii-1, iii-1); slice 0 uses column 99 as its other
                // edge, closing the tube.
                if ( doSide ) 
                    {
                        faceSizes[scnt++]=1;
                        if ( iii>0 ) 
                            {
                                // long slices
                                indices[fcnt++]=iii;
                                indices[fcnt++]=iii+CSIZE;
                                indices[fcnt++]=iii+CSIZE-1;
                            }
                        else 
                            {
                                // short slice
                                indices[fcnt++]=0;
                                indices[fcnt++]=CSIZE;
                                indices[fcnt++]=CSIZE+CSIZE-1;
                            }
                        indices[fcnt++]=-1;
                        faceSizes[scnt++]=1;
                        if ( iii>0 ) 
                            {
                                // long slices
                                indices[fcnt++]=iii;
                                indices[fcnt++]=iii+CSIZE-1;
                                indices[fcnt++]=iii-1;
                            }
                        else 
                            {
                                // short slice
                                indices[fcnt++]=0;
                                indices[fcnt++]=CSIZE+CSIZE-1;
                                indices[fcnt++]=CSIZE-1;
                            }
                        indices[fcnt++]=-1;
                    }
            }
    }
}
