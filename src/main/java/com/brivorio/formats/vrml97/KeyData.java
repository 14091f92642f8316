/*
 * Holds one track: keyCount times with packed values, three floats per key for positions, four for
 * orientations.
 */
package com.brivorio.formats.vrml97;

class KeyData
{
    int     keyCount;
    float[] keyTimes;
    float[] keyValues;

    KeyData(int keyCount, float[] keyTimes, float[] keyValues) {
        this.keyCount  = keyCount;
        this.keyTimes  = keyTimes;
        this.keyValues = keyValues;
    }

}
