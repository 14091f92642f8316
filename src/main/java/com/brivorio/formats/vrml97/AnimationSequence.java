/*
 * Stores one object's animation data: optional position and orientation KeyData tracks plus a
 * keyframe time list that AnimationSequencer later resamples them at. The constructor registers
 * the record in the given sequencer's list and takes a number from that sequencer's counter to
 * build the seq_ id.
 */
package com.brivorio.formats.vrml97;

class AnimationSequence
{
    String  seqId;
    String  objectName;
    KeyData positionKeys;
    KeyData orientationKeys;
    int     keyFrameCount;
    float[] keyFrames;

    AnimationSequence(AnimationSequencer sequencer, String objname, KeyData pk, KeyData ok) {
	keyFrameCount = 0;
	keyFrames     = null;
	objectName = objname;
        positionKeys  = pk;
        orientationKeys = ok;
        seqId = "seq_" + (AnimationSequencer.nextSeqId(sequencer));
        AnimationSequencer.getAnimations(sequencer).add(this);
    }

    void setPositionKeys(KeyData pk)
    {
	positionKeys = pk;
    }

    void setOrientationKeys(KeyData ok)
    {
	orientationKeys = ok;
    }

    void setSeqId(String id)
    {
	seqId = id;
    }

    void setObjectName(String name)
    {
	objectName = name;
    }

    void setKeyFrames(int nKeys, float[] keys) {
	keyFrameCount = nKeys;
	keyFrames = keys;
    }
}
