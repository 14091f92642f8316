/*
 * Adds no members; it inherits everything from EdgeCollapse under this name.
 */
package com.brivorio.master.polyreduce;

public class PolyReducer extends EdgeCollapse {
}
