/*
 * Holds a keyframed animation over a fixed set of slots and pushes the state for a chosen time or
 * frame id into the scene. init stores the per-frame channel arrays, laid out frame by frame with
 * one entry per slot, and allocates per-slot current-state arrays for the channels that are
 * present. setCurrentID and setCurrentP pick one frame or a bracketing pair of frames. applyFrames
 * then copies or linearly blends the flagged channels into the current arrays, and apply writes
 * them to each slot's object, light or the scene itself and publishes the id and time as scene
 * variables. init must run before either setter, and reset drops every reference.
 */
package com.brivorio.master.runtime;

import unnamed.Matrix4;

public final class SequenceRuntime
{
    /**
     * Prefix for the two scene variables set in apply: the frame id under this name and the time
     * under this name plus "_p".
     */
    public String name;
    
    public SceneRuntime scene;
    
    /**
     * Parallel to lights: init puts each slot's entry into at most one of the two arrays by its
     * runtime type, and apply drives a slot that is null in both as the scene view.
     */
    public ObjectRuntime[] objects;
    
    public LightRuntime[] lights;
    
    public int objectCount;
    
    public int frameCount;
    
    /**
     * Negative infinity until a frame has been applied; afterwards it is the time last passed to
     * applyFrames.
     */
    public float currentTime = Float.NEGATIVE_INFINITY;
    
    /**
     * One time per frame, and frameCount is its length. setCurrentP takes the first entry not
     * below p, so the bracket search relies on these times ascending.
     */
    public float times[];
    
    /**
     * Frame ids matched by setCurrentID, where the first equal entry wins.
     */
    public String ids[];
    
    // per frame and object; bit 1: position, 2: pivot, 4: orientation, 8: alpha, 0x10: material, 0x20: texture
    public int flags[];
    
    /**
     * Every per-frame channel array, flags included, is flat with index frame * objectCount +
     * slot, so with 3 slots, slot 1 of frame 2 is entry 7. A channel array may be null, and then
     * no flag bit for that channel may be set.
     */
    public float positionX[];
    
    public float positionY[];
    
    public float positionZ[];
    
    public float orientationX[];
    
    public float orientationY[];
    
    public float orientationZ[];
    
    public float pivotX[];
    
    public float pivotY[];
    
    public float pivotZ[];
    
    public float alphas[];
    
    /**
     * Per frame and slot, the materials that receive the palette and the bias in apply.
     */
    public MaterialRuntime materials[][];
    
    /**
     * Palettes of 256 packed ints; blending reads only the low three bytes.
     */
    public int colorTables[][];
    
    /**
     * Bias per frame and slot; a NaN value leaves the materials' bias untouched in apply.
     */
    public float materialValues[];
    
    public MaterialRuntime textureMaterials[][];
    
    /**
     * Sub-material names, index-aligned with the matching textureMaterials row.
     */
    public String textureNames[][];
    
//  state of the current frame, per object
    
    public String currentId;
    
    /**
     * Flags of frame0 for each slot, copied in applyFrames and read by apply to decide which
     * channels to push.
     */
    public int[] currentFlags;
    
    public float[] currentPositionX;
    
    public float[] currentPositionY;
    
    public float[] currentPositionZ;
    
    public float[] currentOrientationX;
    
    public float[] currentOrientationY;
    
    public float[] currentOrientationZ;

    public float[] currentPivotX;
    
    public float[] currentPivotY;
    
    public float[] currentPivotZ;
    
    public float[] currentAlpha;
    
    public MaterialRuntime[][] currentMaterials;
    
    public int[][] currentColorTables;

    /**
     * One reusable 256-entry buffer per slot, created on the first palette blend.
     * currentColorTables points into it, so the next blend overwrites the palette handed out
     * before.
     */
    public int[][] colorTableBuffers;
    
    public float[] currentMaterialValues;
    
    public MaterialRuntime[][] currentTextureMaterials;
    
    public String[][] currentTextureNames;
    
    
    public SequenceRuntime()
    {
    }
    
    /**
     * Nulls every reference so the arrays and the scene can be released, and returns currentTime
     * to negative infinity; init has to run again before either setter is called.
     */
    public void reset()
    {
        scene = null;
        name = null;
        objectCount = 0;
        frameCount = 0;
        objects = null;
        lights = null;
        times = null;
        ids = null;
        flags = null;
        positionX = null;
        positionY = null;
        positionZ = null;
        orientationX = null;
        orientationY = null;
        orientationZ = null;
        pivotX = null;
        pivotY = null;
        pivotZ = null;
        alphas = null;
        materials = null;
        colorTables = null;
        materialValues = null;
        textureMaterials = null;
        textureNames = null;
        
        currentTime = Float.NEGATIVE_INFINITY;
        currentId = null;
        currentFlags = null;
        currentPositionX = null;
        currentPositionY = null;
        currentPositionZ = null;
        currentOrientationX = null;
        currentOrientationY = null;
        currentOrientationZ = null;
        currentPivotX = null;
        currentPivotY = null;
        currentPivotZ = null;
        currentAlpha = null;
        currentMaterials = null;
        currentColorTables = null;
        colorTableBuffers = null;
        currentMaterialValues = null;
        currentTextureMaterials = null;
        currentTextureNames = null;
    }
    
    /**
     * Stores the arrays by reference. frameCount comes from times and objectCount from objects, so
     * every channel array that is present must hold frameCount * objectCount entries.
     */
    public void init(
        String name,
        SceneRuntime scene,
        Object[] objects,
        float times[],
        String ids[],
        int flags[],
        float positionX[],
        float positionY[],
        float positionZ[],
        float orientationX[],
        float orientationY[],
        float orientationZ[],
        float pivotX[],
        float pivotY[],
        float pivotZ[],
        float alphas[],
        MaterialRuntime materials[][],
        int colorTables[][],
        float materialValues[],
        MaterialRuntime textureMaterials[][],
        String textureNames[][]
    )
    {
        this.name = name;
        this.scene = scene;
        objectCount = objects.length;
        frameCount = times.length;
        
        this.objects = new ObjectRuntime[objects.length];
        this.lights = new LightRuntime[objects.length];
        // Entries that are null or of any other type stay null in both arrays.
        for ( int i=0; i < objects.length; i++ ) {
            Object object = objects[i];
            if ( object != null ) {
                if ( object instanceof ObjectRuntime ) {
                    this.objects[i] = (ObjectRuntime)object;
                } else if (object instanceof LightRuntime) {
                    lights[i] = (LightRuntime)object;
                }
            }
        }
        
        this.times = times;
        this.ids = ids;
        this.flags = flags;
        this.positionX = positionX;
        this.positionY = positionY;
        this.positionZ = positionZ;
        this.orientationX = orientationX;
        this.orientationY = orientationY;
        this.orientationZ = orientationZ;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.alphas = alphas;
        this.materials = materials;
        this.colorTables = colorTables;
        this.materialValues = materialValues;
        this.textureMaterials = textureMaterials;
        this.textureNames = textureNames;
    
        // Current arrays exist only for channels whose source arrays are present; the flag bits
        // read in applyFrames must stay within those channels.
        currentFlags = new int[objectCount]; // flags are always used
        if ( positionX != null ) {
            currentPositionX = new float[objectCount];
            currentPositionY = new float[objectCount];
            currentPositionZ = new float[objectCount];
        }
        if ( orientationX != null ) {
            currentOrientationX = new float[objectCount];
            currentOrientationY = new float[objectCount];
            currentOrientationZ = new float[objectCount];
        }
        if (pivotX != null ) {
            currentPivotX = new float[objectCount];
            currentPivotY = new float[objectCount];
            currentPivotZ = new float[objectCount];
        }
        if (alphas != null ) {
            currentAlpha = new float[objectCount];
        }
        // The material channel also carries the palettes, their blend buffers and the bias values,
        // so all four arrays share one presence check.
        if ( materials != null ) {
            currentMaterials = new MaterialRuntime[objectCount][];
            currentColorTables = new int[objectCount][];
            colorTableBuffers = new int[objectCount][];
            currentMaterialValues = new float[objectCount];
        }
        if ( textureMaterials != null ) {
            currentTextureMaterials = new MaterialRuntime[objectCount][];
            currentTextureNames = new String[objectCount][];
        }
    }
    
    /**
     * Applies the first frame whose id equals the argument, unblended, at that frame's stored
     * time. It returns false without changing state for a null, empty or unknown id.
     */
    public boolean setCurrentID(String id)
    {
        if ( id == null || id.length() == 0) return false;
        
        for ( int i=0; i < frameCount; i++ ) {
            if ( id.equals(ids[i]) ) {
                applyFrames(i, i, this.times[i]);
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first frame whose time is not below p. If p is at or before times[0] or exactly on
     * a frame time, that single frame is applied, and past the last time sameFrame keeps its
     * initial 1, so the last frame is applied. Otherwise frames i-1 and i are blended: with times
     * {0,1,2} and p 1.5, i stops at 2 and applyFrames(1, 2, 1.5) runs. An empty sequence does
     * nothing.
     */
    public void setCurrentP(float p)
    {
        if ( frameCount == 0 ) return;
        
        int sameFrame = 1;
        int i;
        for ( i = 0; i < frameCount; i++ ) {
            if ( p > times[i] ) {
                ;
            } else {
                if ( i==0 || times[i] == p ) {
                    sameFrame = 1;
                } else {
                    // interpolate
                    sameFrame = 0;
                }
                break;
            }
        }
        // Reached only when p lies beyond every frame time; clamps to the last frame.
        if ( i >= frameCount ) {
            i = frameCount -1;
        }
        applyFrames(sameFrame != 0? i   : i -1,  i, p);
    }
    
    /**
     * Copies frame0's flagged channels for each slot. If the two frames differ in time, it then
     * adds f times the frame0-to-frame1 difference, with f = (p - t0) / (t1 - t0), so t0 1, t1 2
     * and p 1.5 give f 0.5. Only frame0's flags are checked, so frame1 needs values wherever
     * frame0 has a bit set.
     */
    private void applyFrames(int frame0,  int frame1, float p)
    {
        // Equal times count as one frame, which also keeps f from dividing by zero.
        boolean sameFrame = frame0 == frame1 || times[frame0] == times[frame1];
        currentTime = p;
        if ( sameFrame ) {
            // The id is published only for an exact frame; between frames it is null.
            currentId = ids[frame0];
        } else {
            currentId = null;
        }
        
        for ( int objectIndex = 0; objectIndex < objectCount; objectIndex++ ) {
            int i = frame0 * objectCount + objectIndex;
            int flag = flags[i];
            currentFlags[objectIndex] = flag;
            if ( (flag & 1) != 0) {
                currentPositionX[objectIndex] = positionX[i];
                currentPositionY[objectIndex] = positionY[i];
                currentPositionZ[objectIndex] = positionZ[i];
            }
            if ( (flag & 4) != 0) {
                currentOrientationX[objectIndex] = orientationX[i];
                currentOrientationY[objectIndex] = orientationY[i];
                currentOrientationZ[objectIndex] = orientationZ[i];
            }
            if ( (flag & 2) != 0) {
                currentPivotX[objectIndex] = pivotX[i];
                currentPivotY[objectIndex] = pivotY[i];
                currentPivotZ[objectIndex] = pivotZ[i];
            }
            if ( (flag & 8) != 0) {
                currentAlpha[objectIndex] = alphas[i];
            }
            if ( (flag & 0x10) != 0) {
                currentMaterials[objectIndex] = materials[i];
                currentColorTables[objectIndex] = colorTables[i];
                currentMaterialValues[objectIndex] = materialValues[i];
            }
            if ( (flag & 0x20) != 0) {
                currentTextureMaterials[objectIndex] = textureMaterials[i];
                currentTextureNames[objectIndex] = textureNames[i];
            }
            if ( !sameFrame ) {
                int j = frame1 * objectCount + objectIndex;
                float f = (currentTime - times[frame0]) / (times[frame1] - times[frame0]);
                if ( (flag & 1) != 0) {
                    currentPositionX[objectIndex] += f * (positionX[j] - positionX[i]);
                    currentPositionY[objectIndex] += f * (positionY[j] - positionY[i]);
                    currentPositionZ[objectIndex] += f * (positionZ[j] - positionZ[i]);
                }
                if ( (flag & 4) != 0) {
                    float ox = orientationX[j]-orientationX[i];
                    float oy = orientationY[j]-orientationY[i];
                    float oz = orientationZ[j]-orientationZ[i];
                    // When only one axis changes, that axis is blended linearly. When two or more
                    // change, Matrix4.interpolateRotation gets both end orientations and f and
                    // writes the result into the current arrays at this slot.
                    if (oy == 0 && oz == 0) {
                        currentOrientationX[objectIndex]+=ox * f;
                    } else if (ox==0 && oz==0) {
                        currentOrientationY[objectIndex]+=oy * f;                        
                    } else if (ox==0 && oy==0) {
                        currentOrientationZ[objectIndex]+=oz * f;                        
                    } else {
                        Matrix4.interpolateRotation(
                                orientationX[i],
                                orientationY[i],
                                orientationZ[i],
                                orientationX[j],
                                orientationY[j],
                                orientationZ[j],
                                currentOrientationX,
                                currentOrientationY,
                                currentOrientationZ,
                                objectIndex,
                                f);
                    }
                }
                if ( (flag & 2) != 0) {
                    currentPivotX[objectIndex] += f * (pivotX[j] - pivotX[i]);
                    currentPivotY[objectIndex] += f * (pivotY[j] - pivotY[i]);
                    currentPivotZ[objectIndex] += f * (pivotZ[j] - pivotZ[i]);
                }
                if ( (flag & 8) != 0) {
                    currentAlpha[objectIndex] += f * (alphas[j] - alphas[i]);
                }
                if ( (flag & 0x10) != 0) {
                
                    // A palette is blended only when both frames have one. Otherwise the slot gets
                    // none, and apply leaves the material palettes alone.
                    int colorTableA[] = colorTables[i];
                    int colorTableB[] = colorTables[j];
                    
                    if ( colorTableA != null && colorTableB != null) {
                        if ( colorTableBuffers[objectIndex] == null ) colorTableBuffers[objectIndex] = new int[256];
                        int[] colorTableBuffer = colorTableBuffers[objectIndex];
                        currentColorTables[objectIndex] = colorTableBuffer;
                        float f_1 = 1.0f - f;
                        for ( int k=0; k < 256; k++ ) {
                            int colorA = colorTableA[k];
                            int colorB = colorTableB[k];
                            // Each byte is mixed and rounded by adding 0.5: blue 0 and 255 at f
                            // 0.5 give 127.5 + 0.5, which casts to 128. The high byte of every
                            // result is zero.
                            int blue = (int)(((colorA >> 0) & 0xFF) * f_1 + ((colorB >> 0) & 0xFF) * f + 0.5f);
                            int green = (int)(((colorA >> 8) & 0xFF) * f_1 + ((colorB >> 8) & 0xFF) * f + 0.5f);
                            int red = (int)(((colorA >> 16) & 0xFF) * f_1 + ((colorB >> 16) & 0xFF) * f + 0.5f);
                            colorTableBuffer[k] = ((blue << 0) & 0xFF ) | ((green << 8) & 0xFF00) | ((red << 16) & 0xFF0000);
                        }
                    } else {
                        currentColorTables[objectIndex] = null;
                    }
                    
                    // A NaN in either frame stays NaN, so apply skips the bias for that slot.
                    currentMaterialValues[objectIndex] += f * (materialValues[j] - materialValues[i]);
                }
            }
        } // end for(objectIndex)
        
        // The values reach their targets before the sequence itself is reported as changed.
        apply();
        scene.notifyChanged(this);
    }
    
    /**
     * Pushes the current state out. A slot's target gets notifyChanged only if at least one of its
     * flagged channels was set.
     */
    private void apply()
    {
        scene.setVariable(name, currentId);
        scene.setVariable(name + "_p", new Double(currentTime));
        for ( int i=0; i < objectCount; i++ ) {
            ObjectRuntime object =(objects[i]);
            LightRuntime light = lights[i];
            int flag = currentFlags[i];
            
            // Objects take position, pivot, orientation and alpha, and lights only the first two
            // orientation values and alpha. A slot with neither drives the scene's own position,
            // pivot, orientation and alpha.
            if ( object != null ) {
                boolean updateObject = false;
                if ( (flag & 1) != 0 ) {
                    object.setPosition(currentPositionX[i], currentPositionY[i], currentPositionZ[i]);
                    updateObject = true;
                }
                if ( (flag & 2) != 0 ) {
                    object.setPivot(currentPivotX[i], currentPivotY[i], currentPivotZ[i]);
                    updateObject = true;
                }

                if ( (flag & 4) != 0) {
                    object.setOrientation(currentOrientationX[i], currentOrientationY[i], currentOrientationZ[i]);
                    updateObject = true;
                }
                if ( (flag & 8) != 0) {
                    object.setAlpha(currentAlpha[i]);
                    updateObject = true;
                }
                if ( updateObject ) {
                    scene.notifyChanged(object);
                }
            } else if ( light != null ) {
                boolean updateLight = false;
                if ( (flag & 4) != 0) {
                    light.setOrientation(currentOrientationX[i], currentOrientationY[i]);
                    updateLight = true;
                }
                if ( (flag & 8) != 0) {
                    light.alpha = currentAlpha[i];
                    updateLight = true;
                }
                if ( updateLight ) {
                    scene.notifyChanged(light);
                }
            } else {
                boolean updateView = false;
                if ( (flag & 1) != 0) {
                    scene.setPosition(currentPositionX[i], currentPositionY[i], currentPositionZ[i]);
                    updateView= true;
                }
                if ( (flag & 2) != 0) {
                    scene.setPivot(currentPivotX[i], currentPivotY[i], currentPivotZ[i]);
                    updateView= true;
                }
                if ( (flag & 4) != 0) {
                    scene.setOrientation(currentOrientationX[i], currentOrientationY[i], currentOrientationZ[i]);
                    updateView= true;
                }
                if ( (flag & 8) != 0) {
                    scene.setAlpha(currentAlpha[i]);
                    updateView= true;
                }
                if ( updateView ) {
                    scene.notifyChanged((Object) scene);
                }
            }
            
            // handle materials
            if ((flag & 0x10 ) != 0) {
                // Material updates run for every kind of slot, after the slot's own target. Each
                // non-null material gets the palette when one is present and the bias when it is
                // not NaN.
                MaterialRuntime materials[] = (currentMaterials[i]);
                if (materials != null) {
                    int colorTable[] = currentColorTables[i];
                    float value = currentMaterialValues[i];
                    
                    for (int j = 0; j < materials.length; j++) {
                        MaterialRuntime material = materials[j];
                        if ( material != null) {
                            boolean update = false;
                            if ( colorTable != null ) {
                               material.setPalette( colorTable );
                               update = true;
                            }
                            if ( !Float.isNaN(value) ) {
                                material.bias = value;
                                update = true;
                            }
                            if ( update ) {
                                scene.notifyChanged(material);
                            }
                        }
                    }
                }
            }
            
            // Each non-null texture material selects the name at the same index and is notified
            // afterwards, whether or not the selection changed anything.
            if ((flag & 0x20 ) != 0) {
                MaterialRuntime materials[] = (currentTextureMaterials[i]);
                String names[] = (currentTextureNames[i]);
                if ( materials != null && names != null ) {
                    for ( int j = 0; j < materials.length; j++ ) {
                        if (materials[j] != null) {
                            materials[j].selectSubMaterial(names[j]);
                            scene.notifyChanged(materials[j]);
                        }
                    }
                }
            }
        } // end for (i) objectIndex
    } // apply()
} // SequenceRuntime
