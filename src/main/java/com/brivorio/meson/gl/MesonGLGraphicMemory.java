/*
 * Keeps a running estimate of GPU memory used by textures and buffer objects, keyed by OpenGL id
 * in the inherited Hashtable. Textures use their id as key and buffers use the negated id, so both
 * kinds share one table without clashing. The put methods replace an entry and adjust totalTex or
 * totalBuf by the difference; the del methods subtract the entry's bytes and remove it. The
 * texture put methods find the id from the current binding, so the texture must be bound when they
 * are called.
 */
package com.brivorio.meson.gl;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.media.opengl.GL;

/** Used to monitor texture and buffer memory allocation.
*/

public class MesonGLGraphicMemory extends Hashtable {
    /**
     * Texture sizes are rounded up to alignment; buffer sizes are counted exactly.
     */
    private static final boolean TEX_ALIGNMENT = true;
    private static final boolean BUFFER_ALIGNMENT = false;

    private static class Entry  {
        boolean texture;
        int key;
        int kind; // 1 for buffers, 3 for textures
        int height;
        int width;
        int depth;
        int elementSize;
        int bytes;
        Class owner;
    }
    public int getTotalBuf() {
        return totalBuf;
    }

    public int getTotalTex() {
        return totalTex;
    }

    /**
     * When false, every put and del call returns without recording anything, while print still
     * lists what was recorded earlier.
     */
    private boolean enabled=true;
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setEnabled( boolean enabled ) {
        this.enabled=enabled;
    }

    public MesonGLGraphicMemory() {
    }
    
    public static MesonGLGraphicMemory tracker = new MesonGLGraphicMemory();
    private int[] queryResult = new int[1];
    private int totalBuf = 0;
    private int totalTex = 0;
    /**
     * Allocation granularity in bytes used by alignSize.
     */
    private int alignment=256;
    public void putTexture1(GL gl, int level, int w, int size, Class cl) {
        if ( !enabled )
            return;
            
        gl.glGetIntegerv( GL.GL_TEXTURE_BINDING_1D, queryResult,0 );
        int id = queryResult[0];
        track( id, level, w,1,1,size,cl );
    }

    public void putTexture2(GL gl, int level, int w, int h, int size, Class cl) {
        if ( !enabled )
            return;

        gl.glGetIntegerv( GL.GL_TEXTURE_BINDING_2D, queryResult,0 );
        int id = queryResult[0];
        track( id, level, w,h,1,size,cl );
    }

    public void putTexture3(GL gl, int level, int w, int h, int d, int size, Class cl) {
        if ( !enabled )
            return;

        gl.glGetIntegerv( GL.GL_TEXTURE_BINDING_3D, queryResult,0 );
        int id = queryResult[0];
        track( id, level, w,h,d,size,cl );
    }
    
    /**
     * Level 0 starts a fresh entry, first subtracting any earlier entry's bytes so a re-upload is
     * not counted twice. Higher levels add their rounded size to an existing entry and are ignored
     * if level 0 was never recorded. A 100×100 RGBA level 0 is 40000 bytes, which rounds up to
     * 40192.
     */
    private void track( final int id, int level, final int w, final int h, 
                        final int d, final int size, final Class cl ) {
        Entry o = (Entry) get( new Integer(id) );

        // a new texture
        if ( level==0 ) {
            if ( o!=null )
                totalTex -= o.bytes;

            Entry o2 = new Entry(){
                {texture=true; key=id; kind=3; width=w; height=h; depth=d; elementSize=size;
                owner=cl;
                if ( TEX_ALIGNMENT )
                    bytes=alignSize(w*h*d*size);// rounded up to the alignment
                else
                    bytes=w*h*d*size;
                }};
            put( new Integer(id), o2 );
            totalTex += o2.bytes;
        } else if ( o!=null ) {
            // Mip levels are always rounded, whatever TEX_ALIGNMENT says.
            o.bytes += alignSize(w*h*d*size);
            totalTex += alignSize(w*h*d*size);
        }
    }

    public void putBuffer(GL gl, final int id, final int size, final Class cl) {
        if ( !enabled )
            return;

        // Negated so buffer ids never collide with texture ids; the entry itself keeps the
        // positive id.
        Integer key = new Integer(-id);
        Entry o = (Entry) get( key );
        if ( o!=null ) totalBuf -= o.bytes;

        Entry o2 = new Entry(){
             {texture=false; key=id; kind=1; width=1; height=1; depth=1; elementSize=size;
             owner=cl;
             if ( BUFFER_ALIGNMENT )
                 bytes=alignSize(1*1*1*size);// rounded up to the alignment
             else
                 bytes=1*1*1*size;
             }};
        put( key, o2 );
        totalBuf += o2.bytes;
    }
    
    public void delTexture( int id ) {
        if ( !enabled )
            return;
            
        Integer key = new Integer(id);
        Entry o = (Entry) get( key );
        if ( o!=null ) {
            totalTex -= o.bytes;
            remove( key );
        }
    }
    
    public void delBuffer( int id ) {
        if ( !enabled )
            return;

        Integer key = new Integer(-id);            
        Entry o = (Entry) get( key );
        if ( o!=null ) {
            totalBuf -= o.bytes;
            remove( key );
        }
    }
    
    /**
     * Lists buffers (keys not above 0) and then textures (keys not below 0) in Hashtable order. It
     * recomputes the totals from the entries rather than using the running fields, which the local
     * variables shadow.
     */
    public void print() {
        Enumeration e = keys();
        int key;
        int totalTex = 0, totalBuf=0;
        System.out.println( "---------------------- Graphic Memory Tracker ---------------------------\n");
        System.out.println( "----------------------    Buffer Objects      ---------------------------" );
        while ( e.hasMoreElements() ) {
            Integer k = (Integer)e.nextElement();
            key = k.intValue();
            if ( key > 0 ) {
                continue;
            }
            
            Entry o = (Entry) get( k );
            
            System.out.println(o.bytes+" bytes : "+o.owner);
            totalBuf += o.bytes;
        }            
        System.out.println( "--------------------Total Buffers: "+totalBuf+" bytes -----------------\n");
        System.out.println( "----------------------        Textures        ---------------------------" );

        // textures next        
        e = keys();
        while ( e.hasMoreElements() ) {
            Integer k = (Integer)e.nextElement();
            key = k.intValue();
            if ( key < 0 ) {
                continue;
            }

            Entry o = (Entry) get( k );
            if ( o==null ) 
                System.out.println("key="+k+" NULL ");
            else { 
                System.out.println(k+": "+o.width+"x"+o.height+"x"+o.depth+" "+
                    o.bytes+" bytes : "+o.owner);
                totalTex += o.bytes;
            }
        }        
        System.out.println( "-----------------Total Textures: "+totalTex+" bytes -----------------");
        System.out.println( "-----------------Total: "+(totalTex+totalBuf)+" bytes -----------------");
        System.out.println( "----------Reusable Texture Cache count="+ReusableTextures.getTotalCount()+
            " size="+ReusableTextures.getTotalSize()+" ");
        System.out.println( "----------------------------------------------------------------------");
    }

    /**
     * Rounds n up to a multiple of alignment: 1000 becomes 1024, 512 stays 512, and 0 stays 0.
     */
    private int alignSize(int n) {
        int al = n/alignment;
        if ( n%alignment > 0 )
            al++;
        return al*alignment;
    }
}
