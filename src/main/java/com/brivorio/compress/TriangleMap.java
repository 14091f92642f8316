/*
 * Indexes triangles by their edges on top of LongKeyMap. putTriangle stores one entry per edge in
 * the cyclic order v0,v1 then v1,v2 then v2,v0, each holding the third vertex and tr, which
 * getVertex and getTriangle read back. moveTriangleTo reads one edge, removes all three entries
 * and stores the triangle again in another map.
 */
package com.brivorio.compress;

public class TriangleMap extends LongKeyMap {
    
    public TriangleMap(int capacity){
        super(capacity);
    }
    
    public boolean contains(int v0, int v1){
        return get( v0, v1 ) != -1;
    }
    
    public void put(int v0, int v1, int v2, int tr){
        super.put(v0, v1, v2, tr);
    }
    
    /**
     * Stores the triangle specified by v0, v1, v2
     * @return true if a triangle was stored
     */
    public boolean putTriangle(int v0, int v1, int v2, int tr){
        // A face with a repeated vertex is reported and skipped; for example, (4,4,9) stores
        // nothing and returns false.
        if(v0==v1 || v1==v2 || v0==v2){
            System.out.println( "Degenerate face excluded: "+v0+" "+v1+" "+v2 );
            return false;
        }
        // For (1,2,3) this stores edge 1,2 with vertex 3, edge 2,3 with vertex 1, and edge 3,1
        // with vertex 2.
        put(v0, v1, v2, tr);
        put(v1, v2, v0, tr);
        put(v2, v0, v1, tr);
        return true;
    }
    
    public void moveTriangleTo(long edgeKey, TriangleMap dest){
        // All lookups must run before the removals below, because those removals delete the entry
        // being read.
        int v0 = getV0( edgeKey );
        int v1 = getV1( edgeKey );
        int v2 = getVertex( edgeKey );
        int tr = getTriangle(edgeKey);
        remove(v0, v1);
        remove(v1, v2);
        remove(v2, v0);
        dest.putTriangle(v0, v1, v2, tr);
    }
    
    public int getTriangle(int v0, int v1){
        return getTriangle( super.keyOf(v0, v1) );
    }
    
    public int getTriangle(long edgeKey){
        long v = super.get( edgeKey );
        if(v == -1) return -1;
        return super.secondOf(v);
    }
    
    public int getVertex(int v0, int v1){
        return getVertex( super.keyOf(v0, v1) );
    }
    
    public int getVertex(long edgeKey){
        long v = super.get( edgeKey );
        if(v == -1) return -1;
        return super.firstOf(v);
    }
    
    public int getV0(long edgeKey){
        return super.firstOf( edgeKey );
    }
    
    public int getV1(long edgeKey){
        return super.secondOf( edgeKey );
    }
    
    public boolean remove(int v0, int v1){
        return super.remove(v0, v1);
    }
    
    public void print(){
        long[] keys = getKeys();
        byte[] tags = getTags();
        for(int t=0; t<keys.length; t++){
            if(tags[t] == MARKED_MASK){
                System.out.println( getV0(keys[t])+" - "+getV1( keys[t] ) );
            }
        }
    }
}
