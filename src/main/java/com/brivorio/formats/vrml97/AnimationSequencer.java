/*
 * Gathers VRML position interpolators, orientation interpolators and keyframe lists into one
 * AnimationSequence per object, matched by case-insensitive name, and writes them together with
 * material swaps and fades as one XML sequences element. The collect overloads and fade may be
 * called in any order, but only data collected before serialize is written by it. serialize
 * resamples each record's tracks at its keyframes through removeRedundantKeys, merges position and
 * orientation keys into time-ordered waypoints, then appends material swap and fade sequences.
 * Every id written comes from seqCounter, which serialize restarts at 0, and the stored key data
 * is rewritten in place.
 */
package com.brivorio.formats.vrml97;

import com.brivorio.formats.Vector3;
import com.brivorio.serialize.XMLOutputStream;

import iicm.vrml.pw.OrientationInterpolator;
import iicm.vrml.pw.PositionInterpolator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public
class AnimationSequencer
{
    /**
     * Supplies the route-node name lookups used by collect and the material list written by
     * serialize.
     */
    private VrmlScene        scene;
    /**
     * AnimationSequence records in creation order, which is also the order serialize writes them;
     * each record adds itself here through getAnimations.
     */
    private Vector        animations = new Vector();
    private final float        tolerance     = 0.1f;
    /**
     * Handed out to each new AnimationSequence through nextSeqId, then reset to 0 by serialize,
     * which reuses it to number every sequence it writes.
     */
    private int        seqCounter    = 0;
    /**
     * Distinct object names in order of their first fade call; each becomes its own fade sequence.
     */
    private Vector        fadedObjects  = new Vector();
    /**
     * Scratch axis-angle buffer refilled for every orientation key before Euler conversion.
     */
    private float[]             orientBuffer  = new float[4];

    public AnimationSequencer(VrmlScene scene) {
        this.scene = scene;
    }

    /**
     * Adds or replaces the position track of the object the scene routes this interpolator's
     * translation to; an interpolator with no such route is ignored. Values are packed x, y, z
     * triples, so two keys give six floats.
     */
    public void collect(VrmlMath vmath, PositionInterpolator position) {
        String objname = scene.getTranslationRouteNode(position.objname);
        if (objname == null)
            return;
        int nKeys        = position.key.getValueCount();
        float[] keyTimes    = position.key.getValueData();
        float[] keyValues = position.keyValue.getValueData();
        // Each triple is overwritten in the array returned by getValueData, so the stored track
        // already holds transformed coordinates.
        if (vmath != null  &&  vmath.transform != null)
            // must apply transformator to keys
            {
                for (int j = 0;  j < keyValues.length / 3;  j++) 
                    {
                        Vector3 val;
                        // VrmlMath.NEW_TRANSFORM selects which of the transform's two matrices is
                        // applied; the triple is handled the same way on both paths.
                        if (VrmlMath.NEW_TRANSFORM) 
                            {
                                val = vmath.transform.newMatrix.preMultiply(new Vector3(keyValues[ 3*j ],keyValues[ 3*j+1 ],keyValues[ 3*j+2 ]));
                            }
                        else
                            {
                                val = vmath.transform.oldMatrix.preMultiply(new Vector3(keyValues[ 3*j ],keyValues[ 3*j+1 ],keyValues[ 3*j+2 ]));
                            }
                        keyValues[ 3*j ] = val.x;
                        keyValues[ 3*j+1 ] = val.y;
                        keyValues[ 3*j+2 ] = val.z; 
                    }
            }
        // The case-insensitive match means an earlier orientation or keyframe collect for this
        // object is extended rather than duplicated, and a later position collect replaces the
        // earlier track.
        AnimationSequence anim = findAnimation(objname);
        if (anim != null)
            // animation with same object name already exists
            anim.setPositionKeys(new KeyData(nKeys, keyTimes, keyValues));
        else
            // create new animation for this object name
            new AnimationSequence(this, objname,
                                  new KeyData(nKeys, keyTimes, keyValues),null);

    }

    /**
     * Same lookup-or-create as the position overload, reached through the rotation route instead;
     * values are axis x, y, z plus angle, four floats per key, stored without applying vmath.
     */
    public void collect(VrmlMath vmath, OrientationInterpolator orientation) {
        String objname = scene.getRotationRouteNode(orientation.objname);
        if (objname == null)
            return;
        int nKeys        = orientation.key.getValueCount();
        float[] keyTimes    = orientation.key.getValueData();
        float[] keyValues = orientation.keyValue.getValueData();
        AnimationSequence anim = findAnimation(objname);
        if (anim != null)
            // animation with same object name already exists
            anim.setOrientationKeys(new KeyData(nKeys, keyTimes, keyValues));
        else
            // create new animation for this object name
            new AnimationSequence(this, objname,
                                  null, new KeyData(nKeys, keyTimes, keyValues));

    }

    /**
     * Parses text of the form object_KEYFRAMES_t1_t2..., each t a percentage:
     * "Door_KEYFRAMES_0_50_100" gives object Door with keyframes 0, 0.5 and 1.0. The text must
     * contain _KEYFRAMES_ or substring throws, and the object part is used as written, without a
     * route lookup.
     */
    public void collect(VrmlMath vmath, String keyFrames) {
        String objname = keyFrames.substring(0, keyFrames.indexOf("_KEYFRAMES_"));
        AnimationSequence anim = findAnimation(objname);
        // A keyframe list may arrive before any interpolator for its object, so a record with no
        // tracks is created to hold it.
        if(anim == null)
            anim = new AnimationSequence(this, objname,null,null);
        // extract the keyframe sequence
        keyFrames = keyFrames.substring(keyFrames.indexOf("_KEYFRAMES_") + "_KEYFRAMES_".length());
        StringTokenizer st = new StringTokenizer(keyFrames,"_");
        int nTimes = 0;
        // Fixed 1000-slot buffer: the count passed to setKeyFrames, not the array length, tells
        // how many slots are filled, a 1001st token throws ArrayIndexOutOfBoundsException, and a
        // non-numeric token throws NumberFormatException.
        float[] keyTimes = new float[1000];
        while (st.hasMoreTokens()) {
            // get next key time
            String nextKey = st.nextToken();
            keyTimes[nTimes++] = Float.parseFloat(nextKey) / 100.0f;
        }
        anim.setKeyFrames(nTimes,keyTimes);
    }

    /**
     * Linear scan returning the first record whose name matches ignoring case, or null when none
     * does.
     */
    private AnimationSequence findAnimation(String objname) {
        // search for animation with specified object name
        for (int j = 0;  j < animations.size();  j++)
            {
                AnimationSequence anim = (AnimationSequence) animations.elementAt(j);
                if (anim.objectName.equalsIgnoreCase(objname))
                    return anim;
            }
        return null;
    }

    /**
     * Null or empty names are ignored, and a name already listed with the same case is not added
     * again.
     */
    public void fade(String objectName) {
        if (objectName == null  ||  objectName.equals(""))
            return;
        if ( ! fadedObjects.contains(objectName) )
            fadedObjects.add(objectName);
    }

    /**
     * Ids run seq_0, seq_1, ... across animations, material swaps and fades in that order, so two
     * animations and one fade give seq_0, seq_1 and seq_2.
     */
    public void serialize(XMLOutputStream xmlStream)
        throws IOException
    {
        seqCounter = 0;
        xmlStream.openElement("sequences",null);
        if (  ! animations.isEmpty() )
            for (Enumeration seqEnum = animations.elements();
                 seqEnum.hasMoreElements();
                 )
                {
                    AnimationSequence animation = (AnimationSequence) seqEnum.nextElement();
                    // A record holding only a keyframe list, or without a name, produces no
                    // output.
                    if (animation.objectName == null  ||
                        (animation.positionKeys == null  &&
                         animation.orientationKeys == null)
                        )
                        continue;
                    // Without a keyframe list this leaves the tracks as collected, so they are
                    // written at their original key times.
                    removeRedundantKeys(animation);
                    // if all keys are removed, discard the sequence
                    int nPositions = 0, nOrientations = 0;
                    if (animation.positionKeys != null)
                        nPositions = animation.positionKeys.keyCount;
                    if (animation.orientationKeys != null)
                        nOrientations = animation.orientationKeys.keyCount;
                    // A sequence needs at least two keys on one track; a record reduced to a
                    // single key is dropped.
                    if (nPositions > 1  ||  nOrientations > 1)
                        {
                            xmlStream.openElement("sequence",
                                                  new String[] { "id",
                                                                 "seq_"
                                                                 +seqCounter++,
                                                                 "desc",
                                                                 underscoresToSpaces(animation.objectName),
                                                                 "object",
                                                                 animation.objectName
                                                  }
                                                  );
                            // create waypoints from position and orientation
                            // keys
                            int jPos = 0;
                            int jOri = 0;
                            // Two-pointer merge over both ascending key-time lists: each waypoint
                            // takes the smaller current time, and every track whose current key
                            // has exactly that time writes it and advances. After resampling both
                            // tracks share one time array, so each waypoint then holds both a
                            // position and an orientation.
                            while (jPos < nPositions
                                   ||  jOri < nOrientations)
                                {
                                    // Starting at Float.MAX_VALUE lets Math.min pick the
                                    // orientation time alone once the position track is exhausted.
                                    float waypointTime = Float.MAX_VALUE;
                                    if (jPos < nPositions)
                                        waypointTime =
                                            animation.positionKeys.keyTimes[jPos];
                                    if (jOri < nOrientations)
                                        waypointTime = Math.min(waypointTime,
                                                                animation.orientationKeys.keyTimes[jOri]
                                                                );
                                    // Truncated milliseconds used for the waypoint desc and id: a
                                    // time of 0.25 gives 250.
                                    int timeInt = (int)
                                        (waypointTime * 1000.0f);
                                    xmlStream.openElement("waypoint",
                                                          new Object[]
                                                          {
                                                              "p",
                                                              new Float(waypointTime),
                                                              "desc",
                                                              new Integer(timeInt),
                                                              "id",
                                                              new Integer(timeInt)
                                                          }
                                                          );
                                    // Exact equality holds because waypointTime was copied from
                                    // this very element when it was the minimum; on a tie both
                                    // tracks write and advance.
                                    if (jPos < nPositions
                                        &&
                                        waypointTime ==
                                        animation.positionKeys.keyTimes[jPos])
                                        {
                                            // The z coordinate is written negated; the orientation
                                            // axis z below is negated the same way.
                                            xmlStream.writeElement("position",
                                                                   new Object[]
                                                                   {
                                                                       "x",
                                                                       new Float(animation.positionKeys.keyValues
                                                                                 [
                                                                                  3 * jPos
                                                                                  ]
                                                                                 ),
                                                                       "y",
                                                                       new Float(animation.positionKeys.keyValues
                                                                                 [
                                                                                  3 * jPos
                                                                                  + 1
                                                                                  ]
                                                                                 ),
                                                                       "z",
                                                                       new Float(- animation.positionKeys.keyValues
                                                                                 [
                                                                                  3 * jPos
                                                                                  + 2
                                                                                  ]
                                                                                 )
                                                                   }
                                                                   );
                                            jPos++;
                                        }
                                    if (jOri < nOrientations
                                        &&
                                        waypointTime ==
                                        animation.orientationKeys.keyTimes[jOri])
                                        {
                                            // Axis x, y, z and angle come from this key's four
                                            // floats, with the axis z negated before
                                            // VrmlMath.eulerAngles converts them; the three angles
                                            // are written in degrees.
                                            orientBuffer[0] = animation.orientationKeys.keyValues[ 4 * jOri ];
                                            orientBuffer[1] = animation.orientationKeys.keyValues[ 4 * jOri + 1];
                                            orientBuffer[2] = -animation.orientationKeys.keyValues[ 4 * jOri + 2];
                                            orientBuffer[3] = animation.orientationKeys.keyValues[ 4 * jOri + 3];
                                            Vector3 eulerAngles =
                                                VrmlMath.eulerAngles(orientBuffer);
                                            xmlStream.writeElement("orientation",
                                                                   new Object[]
                                                                   {
                                                                       "theta",
                                                                       new Float(VrmlMath.radToDeg(eulerAngles.x)),
                                                                       "phi",
                                                                       new Float(VrmlMath.radToDeg(eulerAngles.y)),
                                                                       "psi",
                                                                       new Float(VrmlMath.radToDeg(eulerAngles.z))
                                                                   }
                                                                   );
                                            jOri++;
                                        }
                                    xmlStream.closeElement();
                                    // waypoint
                                }
                            xmlStream.closeElement();
                            // sequence
                        }
                }
        // write material swap sequence
        writeMaterialSwaps(xmlStream,scene.getMaterials());
        // write fade sequences
        writeFades(xmlStream);
        xmlStream.closeElement();
    }

    /**
     * Each faded name becomes a two-waypoint sequence, show at p 0.0 with alpha 1.0 and hide at p
     * 1.0 with alpha 0.0, numbered from the same seqCounter as the animations.
     */
    private void writeFades(XMLOutputStream xmlStream)
        throws IOException
    {
        for (int j = 0;  j < fadedObjects.size();  j++)
            {
                String objname = (String) fadedObjects.elementAt(j);
                xmlStream.openElement("sequence",
                                      new String[]
                                      { "id",
                                        "seq_" + seqCounter++,
                                        "desc",
                                        "Fade "+underscoresToSpaces(objname),
                                        "object",
                                        objname
                                      }
                                      );
                xmlStream.openElement("waypoint",
                                      new Object[]
                                      { "id",
                                        "show",
                                        "p",
                                        "0.0",
                                        "desc",
                                        "Show"
                                      }
                                      );
                xmlStream.writeElement("alpha",
                                       new Object[]
                                       { "value",
                                         "1.0"
                                       }
                                       );
                xmlStream.closeElement();
                // waypoint
                xmlStream.openElement("waypoint",
                                      new Object[]
                                      { "id",
                                        "hide",
                                        "p",
                                        "1.0",
                                        "desc",
                                        "Hide"
                                      }
                                      );
                xmlStream.writeElement("alpha",
                                       new Object[]
                                       { "value",
                                         "0.0"
                                       }
                                       );
                xmlStream.closeElement();
                // waypoint
                xmlStream.closeElement();
                // sequence
            }
    }

    /**
     * One sequence per material with a non-empty swap list, holding one waypoint per alternate
     * with a swap-material element naming the main and the alternate material. These sequences
     * carry no object attribute and their waypoints no p attribute.
     */
    private void writeMaterialSwaps(XMLOutputStream xmlStream, Vector materials)
        throws IOException
    {
        for (int j = 0;  j < materials.size();  j++)
            {
                MaterialEntry mainMaterial =
                    (MaterialEntry) materials.elementAt(j);
                if (mainMaterial.swaps.size() > 0)
                    {
                        xmlStream.openElement("sequence",
                                              new String[]
                                              { "id",
                                                "seq_" + seqCounter++,
                                                "desc",
                                                "Swaps of "
                                                +mainMaterial.materialName
                                              }
                                              );
                        for (int k = 0;  k < mainMaterial.swaps.size();  k++)
                            {
                                MaterialEntry altMaterial =
                                    (MaterialEntry) mainMaterial.swaps.elementAt(k);
                                xmlStream.openElement("waypoint",
                                                      new Object[]
                                                      { "id",
                                                        "swap to "+altMaterial.materialName,
                                                        "desc",
                                                        altMaterial.getURL_NoExt()
                                                      }
                                                      );
                                xmlStream.writeElement("swap-material",
                                                       new Object[]
                                                       { "material",
                                                         mainMaterial.materialName,
                                                         "swap",
                                                         altMaterial.materialName
                                                       }
                                                       );
                                xmlStream.closeElement();
                                // waypoint
                            }
                        xmlStream.closeElement();
                        // sequence
                    }
            }
    }

    /** Resamples the keys at the sequence keyframes and removes keys whose
        position and orientation both equal those of the previous key.
    */
    private boolean removeRedundantKeys(AnimationSequence anim)
    {
        // Without a keyframe list there is nothing to resample, so false is returned and both
        // tracks stay untouched.
        int nKeys = anim.keyFrameCount;
        if (nKeys == 0)
            return false;
        float[] keyFrames = anim.keyFrames;
        if (anim.positionKeys == null  &&  anim.orientationKeys == null)
            return false;
        float[] positions=        null, orientations = null;
        // Sized for every keyframe; after compaction only the first newCount entries matter, and
        // keyCount records that number.
        float[] newPositions =    new float[ 3 * nKeys ];
        float[] newOrientations = new float[ 4 * nKeys ];
        // array indicating whether previous position equal current
        boolean[] samePosition = new boolean[ nKeys ];
        // array indicating whether previous orientation equal current
        boolean[] sameOrientation = new boolean[ nKeys ];
        // Each keyframe takes the value of the nearest existing key, with no interpolation, and is
        // compared with the previous resampled value rather than the source track. A missing track
        // counts as unchanged at every keyframe, so the other track alone decides which keys
        // survive.
        if (anim.positionKeys != null)
        // compute correct position keys at sequence keyframes
            {
                positions = anim.positionKeys.keyValues;
                for (int j = 0;  j < nKeys;  j++)
                    {
                        int index =
                            nearestKeyIndex(keyFrames[j],
                                            anim.positionKeys.keyTimes
                                            );
                        newPositions[ 3 * j ]     =
                            positions[ 3 * index];
                        newPositions[ 3 * j + 1 ] =
                            positions[ 3 * index + 1];
                        newPositions[ 3 * j + 2 ] =
                            positions[ 3 * index + 2];
                        // check compute: avoid accessing index -1
                        if (j > 0)
                            {
                                // All three components within 0.01 of the previous keyframe's mark
                                // it as repeating; index 0 is never flagged here.
                                if (nearlyEqual(newPositions[ 3 * j ],
                                                newPositions[ 3 * (j-1) ])
                                    &&
                                    nearlyEqual(newPositions[ 3 * j + 1 ],
                                                newPositions[ 3 * (j-1) + 1 ])
                                    &&
                                    nearlyEqual(newPositions[ 3 * j + 2 ],
                                                newPositions[ 3 * (j-1) + 2 ])
                                    )
                                    samePosition[j] = true;
                            }
                    }
            }
        else
            // no positions; remove position key check
            Arrays.fill(samePosition,true);
        if (anim.orientationKeys != null)
        // compute correct orientation keys at sequence keyframes
            {
                orientations = anim.orientationKeys.keyValues;
                for (int j = 0;  j < nKeys;  j++)
                    {
                        int index =
                            nearestKeyIndex(keyFrames[j],
                                            anim.orientationKeys.keyTimes
                                            );
                        newOrientations[ 4 * j ] = orientations[ 4 * index];
                        newOrientations[ 4 * j + 1 ] =
                            orientations[ 4 * index + 1];
                        newOrientations[ 4 * j + 2 ] =
                            orientations[ 4 * index + 2];
                        newOrientations[ 4 * j + 3 ] =
                            orientations[ 4 * index + 3];
                        if (j > 0)
                            {
                                if (nearlyEqual(newOrientations[ 4*j ],
                                                newOrientations[ 4*(j-1) ])
                                    &&
                                    nearlyEqual(newOrientations[ 4*j + 1 ],
                                                newOrientations[ 4*(j-1) + 1 ])
                                    &&
                                    nearlyEqual(newOrientations[ 4*j + 2 ],
                                                newOrientations[ 4*(j-1) + 2 ])
                                    &&
                                    nearlyEqual(newOrientations[ 4*j + 3 ],
                                                newOrientations[ 4*(j-1) + 3 ])
                                    )
                                    sameOrientation[j] = true;
                            }
                    }
            }
        else
            Arrays.fill(sameOrientation,true);
        // remove redundant keys
        int newCount = 0;
        // A keyframe is dropped only when both position and orientation repeat; compaction runs in
        // place over anim.keyFrames and the two new arrays. With no orientation track and
        // positions (0,0,0), (0,0,0), (1,0,0) the flags are false, true, false, so keyframes 0 and
        // 2 survive and newCount is 2.
        for (int j = 0;  j < nKeys;  j++)
            if ( ! (samePosition[j]  &&  sameOrientation[j]) )
                {
                    keyFrames[newCount] = keyFrames[j];
                    newPositions[ 3 * newCount ] =
                        newPositions[ 3 * j ];
                    newPositions[ 3 * newCount + 1 ] =
                        newPositions[ 3 * j + 1 ];
                    newPositions[ 3 * newCount + 2 ] =
                        newPositions[ 3 * j + 2 ];
                    newOrientations[ 4 * newCount ] =
                        newOrientations[ 4 * j ];
                    newOrientations[ 4 * newCount + 1 ] =
                        newOrientations[ 4 * j + 1 ];
                    newOrientations[ 4 * newCount + 2 ] =
                        newOrientations[ 4 * j + 2 ];
                    newOrientations[ 4 * newCount + 3 ] =
                        newOrientations[ 4 * j + 3 ];
                    newCount++;
                }
        nKeys = newCount;
        // Survivors are re-timed evenly over 0 to 1 whatever their former times; in the example
        // above the two keys get times 0 and 1.
        setUniformKeys(nKeys,keyFrames);
        // finally write back the data
        if (positions != null)
            {
                // Both tracks end up using the same keyFrames array as their key times, which lets
                // the merge in serialize pair positions with orientations.
                anim.positionKeys.keyCount = nKeys;
                anim.positionKeys.keyTimes = keyFrames;
                anim.positionKeys.keyValues = newPositions;
            }
        if (orientations != null)
            {
                anim.orientationKeys.keyCount = nKeys;
                anim.orientationKeys.keyTimes = keyFrames;
                anim.orientationKeys.keyValues = newOrientations;
            }
        return true;
    }

    /**
     * Scans upward and stops at the first key farther than the best so far, so keys must ascend
     * and hold at least one entry. On a tie the earlier index wins: keys 0, 0.5, 1 and key 0.75
     * give 1.
     */
    private int nearestKeyIndex(float key, float[] keys) {
        float min = Math.abs(keys[0] - key);
        int nearest = 0;
        for (int k = 1; k < keys.length; k++) {
            float dist = Math.abs(keys[k] - key);
            if (dist < min) {
                min = dist;
                nearest = k;
            } else if (dist > min) {
                break;
            }
        }
        return nearest;
    }

    /**
     * Writes nKeys evenly spaced times from 0 to 1, rounded to hundredths so the running sum's
     * float drift disappears: nKeys 4 gives 0, 0.33, 0.67 and 1. A single key gets time 0.
     */
    private void setUniformKeys(int nKeys, float[] keys) {
        if (nKeys == 1)
        // special case: just one key
            keys[0] = 0.0f;
        else
            {
                float keyTime = 0.0f;
                float keyDelta = 1.0f / (float)(nKeys-1);
                for (int j = 0;  j < nKeys;  j++)
                    {
                        // round to nearest hundredth
                        keys[j] = (float)Math.round(keyTime * 100.0f) / 100.0f;
                        keyTime += keyDelta;
                    }
            }
    }

    /**
     * Absolute tolerance of 0.01, whatever the magnitude of the values compared.
     */
    private boolean nearlyEqual(float val1, float val2) {
        return Math.abs(val1 - val2) < 0.01;
    }

    /**
     * "Left_Door" becomes "Left Door"; used only for desc attributes.
     */
    private String underscoresToSpaces(String s) {
        StringBuffer sb = new StringBuffer(s);
        for (int j = 0;  j < sb.length();  j++)
            if (sb.charAt(j) == '_')
                sb.setCharAt(j,' ');
        return sb.toString();
    }

    /**
     * Case-insensitive; true for any record with the name, including one holding only keyframes or
     * one serialize would drop for having too few keys.
     */
    public boolean isObjectAnimated(String objectName) {
        if (objectName == null)
            return false;
        for (int j = 0;  j < animations.size();  j++)
            {
                AnimationSequence anim =
                    (AnimationSequence) animations.elementAt(j);
                if (anim.objectName != null
                    &&
                    anim.objectName.equalsIgnoreCase(objectName)
                    )
                    return true;
            }
        return false;
    }

    /**
     * Package accessors the AnimationSequence constructor uses to take an id number and register
     * itself.
     */
    static int nextSeqId(AnimationSequencer sequencer) {
        return sequencer.seqCounter++;
    }

    static Vector getAnimations(AnimationSequencer sequencer) {
        return sequencer.animations;
    }
}
