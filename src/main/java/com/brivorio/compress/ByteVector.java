/*
 * Keeps a growable list of bytes in the public array element, whose first length slots are live.
 * add doubles the array when it fills, and the other methods read or edit only that prefix.
 * Because element and length are public, callers can read the array directly, but slots past
 * length hold stale bytes after pop, remove or removeAllElements.
 */
package com.brivorio.compress;

public class ByteVector {
    
    IntList cursor;
    
    public int length;
    
    /** Storage array */
    public byte[] element;
    
    public ByteVector(){
        this(128);
    }
    
    public ByteVector(int size){
        element = new byte[size];
        length = 0;
    }
    
    public void add(byte value){
        // When the array is full, the live prefix is copied into an array twice as large, so from
        // the default 128 the capacity grows to 256, 512 and so on.
        if(length == element.length){
            byte[] newElement = new byte[length*2];
            System.arraycopy(element, 0, newElement, 0, length);
            element = newElement;
            newElement = null;
        }
        element[length++] = value;
    }
    
    public void addElement(byte value){
        add( value );
    }
    
    public byte pop(){
        return element[--length];
    }
    
    public byte elementAt(int index){
        if(index >= length) throw new ArrayIndexOutOfBoundsException();
        return element[index];
    }
    
    public void removeAllElements(){
        length = 0;
    }
    
    /**
     * Deletes only the first match by shifting the tail left one slot, so removing 3 from [3,7,3]
     * leaves [7,3].
     */
    public boolean remove(byte remove){
        for(int t=0; t<length; t++){
            if(element[t] == remove){
                System.arraycopy(element, t+1, element, t, length-t-1);
                length--;
                return true;
            }
        }
        return false;
    }
    
    public boolean contains(byte item){
        for(int t=0; t<length; t++) if(element[t] == item) return true;
        return false;
    }
    
    public int indexOf(byte item) {
        for (int t = 0; t < length; t++) if (element[t] == item) return t;
        return -1;
    }
    
    public byte[] toArray(){
        byte[] copy = new byte[length];
        System.arraycopy(element, 0, copy, 0, length);
        return copy;
    }
    
    public String toString(){
        StringBuffer sb = new StringBuffer();
        for(int t=0; t<length; t++){
            sb.append( Integer.toString( element[t] ) );
            if(t<length-1) sb.append( " " );
        }
        return sb.toString();
    }
}
