/*
 * Orders Edge objects longest first by their length field; any other argument type throws
 * ClassCastException.
 */
package com.brivorio.master.polyreduce;

import java.util.Comparator;

/**
 * Orders edges by descending length
 */
public class EdgeLengthComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        if (e1.length > e2.length)
            return -1;
        else if (e1.length == e2.length)
            return 0;
        return 1;
    }
}
