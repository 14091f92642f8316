/*
 * Holds two strings and a hash computed at construction that equals the hash of their
 * concatenation. The hash continues the 31-multiplier polynomial across both strings without
 * building the joined string. A static check at class load compares this against String.hashCode
 * on a sample and falls back to concatenating if they differ. equals compares the hash and both
 * halves for another pair, and for a String it checks length, prefix and suffix, so a pair also
 * equals its joined string.
 */
package com.brivorio.meson;

/**
 * A pair of strings; used as a key to index a Map.  If some first+last concatenation
 * matches another first+last, their hashCodes will match, but they are different.
 * 
 * Does checks for a fast hashCode()
 */
public class StringPair {
    /**
     * Cleared by the static block when hashCode(s1,s2) disagrees with String.hashCode.
     */
    private static boolean useFastHash = true;
 
    String first,last;
    Object tag;
    private int hash;
        
    static {
        if (useFastHash) {
            String s1 = "Dont' use fast hashCode() if hashCode() algorithm ";
            String s2 = "of the underlying JVM is different";
            useFastHash =  (s1+s2).hashCode() == hashCode(s1,s2);
        }  
    }
    
    StringPair(String _first, String _last) {
        first = _first;
        last = _last;
        hash = hashCode(first,last);
    }

    /**
     * Stores the given hash as is; equals and map lookups only work if it matches
     * hashCode(first,last).
     */
    StringPair(String _first, String _last, int hashCode) {
        first = _first;
        last = _last;
        hash = hashCode;
    }
    
    public static int hashCode(String _first, String _last) {
        if (useFastHash) {
            int h = 0;
            int len = _first.length();
            for (int i = 0; i < len; i++) {
                // Example: "ab" and "c" give 97*961 + 98*31 + 99 = 96354, the same as
                // "abc".hashCode().
                h = 31*h + _first.charAt(i);
            }
            len = _last.length();
            for (int i = 0; i < len; i++) {
                h = 31*h + _last.charAt(i);
            }
            return h;
        }
        return (_first+_last).hashCode();
    }
    
    public int hashCode() {
        return hash;
    }
    
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (obj instanceof StringPair) {
            StringPair p = (StringPair)obj;
            // The hash check rejects most mismatches before any characters are compared.
            if (p.hash != hash) return false;
            return (first.equals(p.first) && last.equals(p.last));
        }
        if (obj instanceof String) {
            String s = (String)obj;
            // Equal total length together with matching prefix and suffix means s equals
            // first+last.
            if (first.length()+last.length() != s.length()) return false;
            if (!s.startsWith(first)) return false;
            return s.endsWith(last);
        }
        // Other types are compared with the joined string.
        return (first+last).equals(obj);     // punt!
    }
    
    public boolean equals(String _first, String _last) {
        return (first.equals(_first) && last.equals(_last));
    }
    
    public String toString() {
        return first+last;
    }

    public String getFirst() {
        return first;
    }

    public String getLast() {
        return last;
    }
}
