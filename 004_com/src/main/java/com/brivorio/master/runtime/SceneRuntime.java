/*
 * Holds a scene's transform settings, string properties, scripts, objects, lights and materials,
 * and turns the object tree into the flat vertex, index and light arrays of a PoseState.
 * createBatch lays objects out so each parent comes before its children, sets each object's index
 * to its place in that list, and sizes the batch from the vertex and triangle totals. fillBatch
 * then builds each object's matrix from the scene matrix or its parent's matrix and writes
 * transformed vertices, normals, UVs and triangle indices in two passes. The scene matrix is
 * cached until a position, orientation or pivot setter clears it. Listeners are told when
 * initObjects replaces an existing object set.
 */
package com.brivorio.master.runtime;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.MatrixMath;
import unnamed.PoseState;
import unnamed.SceneListener;

public final class SceneRuntime implements SceneListener {
    /**
     * Once any nonzero value is given this flag stays true, even if zeros are set later. Only a
     * NaN x clears it. The same pattern holds for orientationSet and pivotSet.
     */
    public boolean positionSet;
    public float posX;
    public float posY;
    public float posZ;

    public boolean orientationSet;
    public float orientX;
    public float orientY;
    public float orientZ;

    public boolean pivotSet;
    public float pivotX;
    public float pivotY;
    public float pivotZ;

    public boolean alphaSet;
    public float alpha;

    /**
     * Built lazily by getMatrix and set to null by the position, orientation and pivot setters.
     * setAlpha leaves it as it is.
     */
    private float[] cachedMatrix;
    private ScriptRuntime initScript;
    private ScriptRuntime[] scripts;
    public ObjectRuntime[] objects;
    private LightRuntime[] lights;
    public MaterialRuntime[] materials;
    /**
     * Next free material slot during fillBatch. It is reset to 0 at the start of each call.
     */
    private int materialCounter;

    public Dictionary properties = new Hashtable();
    /**
     * Every key ever stored with a non-null value, kept even after setProperty removes it from
     * properties, so resetInitProperties can blank all of them.
     */
    private Hashtable propertyKeys = new Hashtable();
    private Vector listeners = new Vector();

    /** Можно использовать для хранения данных. */
    public Object userData;

    // ----------------------------------------------------
    // Рантайм и подготовка данных
    // ----------------------------------------------------

    public final void uninit() {
        // Scripts, objects and materials are released. Lights and the init script are only
        // dropped. New collections replace properties and listeners, which unregisters all
        // listeners.
        if (scripts != null) {
            for (int i = 0; i < scripts.length; i++) {
                scripts[i].release();
            }
        }

        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                objects[i].release();
            }
        }

        if (materials != null) {
            for (int i = 0; i < materials.length; i++) {
                materials[i].release();
            }
        }

        initScript = null;
        scripts = null;
        objects = null;
        lights = null;
        materials = null;

        properties = new Hashtable();
        propertyKeys = new Hashtable();
        listeners = new Vector();
        userData = null;
    }

    public final void initScripts(ScriptRuntime[] scripts, ScriptRuntime initScript) {
        this.scripts = scripts;
        this.initScript = initScript;
    }

    /**
     * Notification fires only when objects were already set, so the first call is silent. The new
     * array is passed as the listener argument. materials must be non-null because its length is
     * read.
     */
    public final void initObjects(ObjectRuntime[] objects, MaterialRuntime[] materials) {
        boolean notify = this.objects != null;

        this.objects = objects;
        this.materials = materials;

        // Each material's index becomes its position in the array.
        for (int i = 0; i < materials.length; i++)
            materials[i].index = i;

        if (notify)
            onSceneChanged(objects);
    }

    public final void initLights(LightRuntime[] lights) {
        this.lights = lights;
    }

    // ----------------------------------------------------
    // Параметры преобразователя
    // ----------------------------------------------------

    public final void setPosition(float x, float y, float z) {
        // A NaN x clears the flag and keeps the old coordinates, ignoring y and z. Example: on a
        // fresh scene setPosition(0,0,0) leaves positionSet false, while setPosition(1,0,0)
        // followed by setPosition(0,0,0) leaves it true with zero coordinates.
        if (Float.isNaN(x))
            positionSet = false;
        else {
            positionSet = positionSet || (x != 0) || (y != 0) || (z != 0);
            posX = x;
            posY = y;
            posZ = z;
        }

        cachedMatrix = null;
    }

    public final void setOrientation(float x, float y, float z) {
        if (Float.isNaN(x))
            orientationSet = false;
        else {
            orientationSet = orientationSet || (x != 0) || (y != 0) || (z != 0);
            orientX = x;
            orientY = y;
            orientZ = z;
        }

        cachedMatrix = null;
    }

    public final void setPivot(float x, float y, float z) {
        if (Float.isNaN(x))
            pivotSet = false;
        else {
            pivotSet = pivotSet || (x != 0) || (y != 0) || (z != 0);
            pivotX = x;
            pivotY = y;
            pivotZ = z;
        }

        cachedMatrix = null;
    }

    public final void setAlpha(float alpha) {
        if (Float.isNaN(alpha))
            alphaSet = false;
        else {
            // The flag turns true for any alpha other than 1 and then stays true until a NaN is
            // given.
            alphaSet = alphaSet || (alpha != 1);
            this.alpha = alpha;
        }
    }

    // ----------------------------------------------------
    // Операции над свойствами
    // ----------------------------------------------------

    public void setProperty(String key, Object value) {
        // A null value removes the key from properties but not from propertyKeys.
        if (value == null) {
            properties.remove(key);
        }
        else {
            properties.put(key, value);
            propertyKeys.put(key, key);
        }
    }


    public String getProperty(String key) {
        // Values read here must be Strings for the cast to succeed. An absent key gives "" rather
        // than null.
        String result = (String) properties.get(key);
        return (result != null) ? result : "";
    }


    public void setCurrentToInit() {
        // Moves the init script to its init index. Without an init script this does nothing.
        if (initScript != null) {
            int initID = initScript.getInitIndex();
            initScript.jumpCurrent(initID);
        }
    }

    public void resetInitProperties(ScriptRuntime script) {
        // Acts only for the init script itself. Every remembered key becomes "", including keys
        // that were earlier removed.
        if (script == initScript) {
            Enumeration e = propertyKeys.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                properties.put(key, "");
            }
        }
    }

    public String getInitID() {
        return (initScript != null) ? initScript.initID : null;
    }

    // ----------------------------------------------------
    // Вспомогательный методы
    // ----------------------------------------------------

    /** Возвращает матрицу преобразования сцены (результат setPosition/setOrientation/setPivot). */
    public float[] getMatrix() {
        // Rebuilt only after a setter has cleared the cache, so repeated fillBatch calls reuse the
        // same array.
        if (cachedMatrix == null)
            cachedMatrix = MatrixMath.buildTransform(
                positionSet, posX, posY, posZ,
                orientationSet, orientX, orientY, orientZ,
                pivotSet, pivotX, pivotY, pivotZ
            );
        return cachedMatrix;
    }

    private int assignMaterialSlot(int objectID, MaterialRuntime material, PoseState poseState) {
        int index;

        // A material keeps one slot per owning object within a fillBatch call. When a different
        // object uses the material, it is given a new slot and slotOwner switches to that object.
        if (material.slotOwner == objectID) {
            index = material.slotIndex;
        }
        else {
            material.slotOwner = objectID;
            index = materialCounter++;
            material.slotIndex = index;

            if (index >= poseState.slotObjects.length) {
                int oldLen = poseState.slotObjects.length;
                // Grows by 25% plus a margin, for example from 0 to 1280, then from 1280 to 2880.
                // The counter rises by one per slot, so a single growth step always covers the new
                // index.
                int newLen = (oldLen + 1024) * 5 / 4;
                ObjectRuntime[] u2 = new ObjectRuntime[newLen];
                System.arraycopy(poseState.slotObjects, 0, u2, 0, oldLen);
                poseState.slotObjects = u2;

                MaterialRuntime[] v2 = new MaterialRuntime[newLen];
                System.arraycopy(poseState.slotMaterials, 0, v2, 0, oldLen);
                poseState.slotMaterials = v2;
            }

            // Records which object and material each slot belongs to.
            poseState.slotObjects[index] = poseState.objects[objectID];
            poseState.slotMaterials[index] = material;
        }

        return index;
    }

    // ----------------------------------------------------
    // Построение пакета
    // ----------------------------------------------------

    /**
     *
     * @param poseState Принимающий пакет.
     */
    public void fillBatch(PoseState poseState) {
        fillBatch(poseState, false);
    }

    /**
     *
     * @param poseState Принимающий пакет.
     * @param firstPassOnly Только расчёт преобразований, без заполнения вершин.
     */
    public void fillBatch(PoseState poseState, boolean firstPassOnly) {
        // vertexOffset1stPass is a float offset into vertexArray across both passes.
        // indexOffset1stPass is an int offset into indexArray, moving in steps of 4.
        // vertexOffset2ndPass counts vertices written so far and is used as the base for triangle
        // indices.
        int vertexOffset1stPass = 0, indexOffset1stPass = 0;
        int vertexOffset2ndPass = 0;
        // Floats per vertex record. Every vertex advances by this amount, whatever it writes.
        int jointStride = poseState.stride;
        float[] vertexArray = poseState.vertexData;
        int[] indexArray = poseState.indexData;
        float ww = poseState.ww, cx = poseState.cx, cy = poseState.cy, cz = poseState.cz;
        boolean extendWW = poseState.extendWW;

        float[] sceneMatrixArray = getMatrix();

        // 0. Вспомогательные структуры

        materialCounter = 0;
        // Clearing the owners forces every material to take a fresh slot in this call.
        for (int i = 0; i < materials.length; i++)
            materials[i].slotOwner = -1;

        // 1. Цикл РАСЧЕТА объектов
        // 1.1. Расчитываем преобразования

        if (poseState.objects != null) {
            // Matrices are computed in list order, so a parent's matrix must already be filled
            // when its child reads it by parent.index. The ordering from createBatch provides
            // this.
            for (int i = 0; i < poseState.objects.length; i++) {
                ObjectRuntime object = poseState.objects[i];
                float[] matrix = poseState.matrices[i];
                ObjectRuntime parentObject = object.parent;
                if (parentObject == null)
                    object.updateMatrix(sceneMatrixArray, matrix);
                else
                    object.updateMatrix(poseState.matrices[parentObject.index], matrix);
            }

            // 2. Вершины
            if (firstPassOnly) {
                // Returns before vertexCount, triangleCount and the light data are updated.
                return; // *** ВЫХОД ***
            }

            for (int pass = 0; pass < 2; pass++) {
                // Objects flagged firstPass are written in pass 0 and the rest in pass 1. Example:
                // 30 floats written in pass 0 with stride 10 give firstPassVertexCount 3.
                if (pass == 1)
                    poseState.firstPassVertexCount = vertexOffset1stPass / jointStride;

                for (int i = 0; i < poseState.objects.length; i++) {
                    ObjectRuntime objectRt = poseState.objects[i];
                    float[] matrix = poseState.matrices[i];
                    if (objectRt.firstPass != (pass == 0))
                        continue;

                    // Hidden objects, and zero-opacity objects unless drawAll is set, add no
                    // vertices or triangles.
                    if ((poseState.hidden != null) && poseState.hidden[i])
                        continue;

                    if (!poseState.drawAll && (objectRt.getOpacity() == 0)) {
                        continue; // *** ПРОПУСК ***
                    }

                    objectRt.prepare(poseState);

                    float[] vertices = objectRt.vertices;
                    if (vertices != null) {
                        float[] normals = objectRt.normals;
                        float[][] uvCurr = objectRt.uvs;
                        int[] triangles = objectRt.triangles;

                        // 2.1. Вершины

                        int uvOffset = 0;
                        // Vertices are packed as x,y,z triples. The matrix is read as a 3x4
                        // row-major transform, with the translation in elements 3, 7 and 11.
                        for (int vertexOffset = 0, vertexEnd = vertices.length; vertexOffset < vertexEnd; vertexOffset += 3) {
                            float a, b, c;

                            // чтение вершин

                            a = vertices[vertexOffset + 0];
                            b = vertices[vertexOffset + 1];
                            c = vertices[vertexOffset + 2];

                            // преобразование вершин

                            float x = a * matrix[0] + b * matrix[1] + c * matrix[2] + matrix[3];
                            float y = a * matrix[4] + b * matrix[5] + c * matrix[6] + matrix[7];
                            float z = a * matrix[8] + b * matrix[9] + c * matrix[10] + matrix[11];

                            // запись вершин

                            vertexArray[vertexOffset1stPass + 0] = x;
                            vertexArray[vertexOffset1stPass + 1] = y;
                            vertexArray[vertexOffset1stPass + 2] = z;

                            // Within a record, floats 3–5 hold the normal and floats from 6 onward
                            // hold the UV pairs.
                            if (normals != null) {
                                // чтение нормалей

                                a = normals[vertexOffset + 0];
                                b = normals[vertexOffset + 1];
                                c = normals[vertexOffset + 2];

                                float nx, ny, nz;

                                // A zero normal stays zero and is not bent.
                                if ((a != 0) || (b != 0) || (c != 0)) {
                                    // преобразование нормалей

                                    nx = a * matrix[0] + b * matrix[1] + c * matrix[2];
                                    ny = a * matrix[4] + b * matrix[5] + c * matrix[6];
                                    nz = a * matrix[8] + b * matrix[9] + c * matrix[10];

                                    // отклонение нормалей относительно центра (cx, cy, cz)

                                    if (ww != 0) {
                                        float rx = vertexArray[vertexOffset1stPass + 0] - cx;
                                        float ry = vertexArray[vertexOffset1stPass + 1] - cy;
                                        float rz = vertexArray[vertexOffset1stPass + 2] - cz;

                                        float raSq = rx * rx + ry * ry + rz * rz;
                                        float rb = (rx < 0 ? -rx : rx) + (ry < 0 ? -ry : ry) + (rz < 0 ? -rz : rz);
                                        rb *= 0.618034F;

                                        // дельта
                                        float S = ww * 2 * rb / (rb * rb + raSq);

                                        nx += rx * S;
                                        ny += ry * S;
                                        nz += rz * S;

                                        if (extendWW) {
                                            // Rescales the bent normal. Example: with ww 1 and
                                            // qNrmSq 1, W is 1.5 and NW is first 3.25/3 ≈ 1.0833,
                                            // then 2.1667/2.1736 ≈ 0.9968.
                                            float qNrmSq = nx * nx + ny * ny + nz * nz;

                                            float W = (1 + ww) * 3 / 4;
                                            float denominator = 2 * W;
                                            float NW = (W * W + qNrmSq) / denominator;

                                            NW = 2 * NW / (NW * NW + qNrmSq);

                                            nx *= NW;
                                            ny *= NW;
                                            nz *= NW;
                                        }
                                    }
                                } else {
                                    nx = ny = nz = 0;
                                }

                                // запись нормалей

                                vertexArray[vertexOffset1stPass + 3] = nx;
                                vertexArray[vertexOffset1stPass + 4] = ny;
                                vertexArray[vertexOffset1stPass + 5] = nz;
                            }

                            // 2.2. Координаты текстур

                            if (uvCurr != null) {
                                // UV channel uv goes to floats 6+2*uv. A null channel leaves its
                                // two floats unwritten but still takes its slot.
                                int uvIndex = vertexOffset1stPass + 6;
                                for (int uv = 0; uv < uvCurr.length; uv++) {
                                    float[] uvArray = uvCurr[uv];
                                    if (uvArray != null) {
                                        vertexArray[uvIndex + 0] = uvArray[uvOffset + 0];
                                        vertexArray[uvIndex + 1] = uvArray[uvOffset + 1];
                                    }
                                    uvIndex += 2;
                                }
                            }

                            // The source UV offset moves 2 floats per vertex, in step with the
                            // x,y,z triples.
                            uvOffset += 2;
                            vertexOffset1stPass += jointStride;
                        }

                        // 2.3. Треугольники

                        for (int j = 0, triLen = triangles.length; j < triLen; j += 4) {
                            indexArray[indexOffset1stPass + 0] = jointStride * (vertexOffset2ndPass + triangles[j + 0]);
                            indexArray[indexOffset1stPass + 1] = jointStride * (vertexOffset2ndPass + triangles[j + 1]);
                            indexArray[indexOffset1stPass + 2] = jointStride * (vertexOffset2ndPass + triangles[j + 2]);

                            // слот материала в старших битах, младшие 11 бит сохраняются
                            indexArray[indexOffset1stPass + 3] &= 0x7FF;
                            indexArray[indexOffset1stPass + 3] |= assignMaterialSlot(i, materials[triangles[j + 3]], poseState) << 14;

                            indexOffset1stPass += 4;
                        }

                        vertexOffset2ndPass += vertices.length / 3;
                    }
                }
            }
        }

        // Converts the float offset back to a vertex count.
        poseState.vertexCount = vertexOffset1stPass / jointStride;

        // Four ints per triangle, so shifting right by 2 gives the triangle count. indicesChanged
        // is only ever set here, never cleared.
        indexOffset1stPass >>= 2;
        if (poseState.triangleCount != indexOffset1stPass) {
            poseState.triangleCount = indexOffset1stPass;
            poseState.indicesChanged = true;
        }

        // 9. Лайты

        if (poseState.lights != null)
            for (int i = 0, arrayOffset = 0; i < poseState.lights.length; i++) {
                LightRuntime l = poseState.lights[i];

                // Only directional lights are written, with their direction rotated by the scene
                // matrix and no translation. Each light still takes 6 floats, so offsets stay
                // aligned for the others.
                if (l.directional) {
                    float x = l.dirX;
                    float y = l.dirY;
                    float z = l.dirZ;

                    poseState.lightData[arrayOffset + 0] = x * sceneMatrixArray[0] + y * sceneMatrixArray[1] + z * sceneMatrixArray[2];
                    poseState.lightData[arrayOffset + 1] = x * sceneMatrixArray[4] + y * sceneMatrixArray[5] + z * sceneMatrixArray[6];
                    poseState.lightData[arrayOffset + 2] = x * sceneMatrixArray[8] + y * sceneMatrixArray[9] + z * sceneMatrixArray[10];
                }

                arrayOffset += 6;
            }
    }

    /**
     * Создать пустой пакет достаточного размера для заполнения данными текущей сцены.
     * @return Пустой пакет.
     */
    public PoseState createBatch(
        int maxImageChannel,
        boolean useDefaultLight,
        int additionalMaterialSlots,
        int additionalVertexPropertySlots
    ) {
        Vector objectList = new Vector();

        if (objects != null) {
            ObjectRuntime[] sourceObjects = objects;
            int head = 0;

            // Roots are queued first. Whenever the scan finds an object with children, those
            // children are appended and the scan resumes from head. Example: roots A and B, A with
            // child C, B with child D, give the order A, B, C, D with indexes 0 to 3.
            do {
                for (int i = 0; i < sourceObjects.length; i++)
                    objectList.addElement(sourceObjects[i]);

                for (sourceObjects = null; head < objectList.size(); ) {
                    ObjectRuntime newObject = (ObjectRuntime) objectList.elementAt(head++);
                    newObject.index = head - 1;

                    if (newObject.children != null) {
                        sourceObjects = newObject.children;
                        break;
                    }
                }
            } while (sourceObjects != null);
        }

        ObjectRuntime[] includedObjects = new ObjectRuntime[objectList.size()];
        objectList.copyInto(includedObjects);

        int vertices = 0;
        int triangles = 0;

        for (int i = 0; i < includedObjects.length; i++)
            if ((includedObjects[i] != null) && (includedObjects[i].vertices != null)) {
                vertices += includedObjects[i].vertices.length / 3;
                triangles += includedObjects[i].triangles.length / 4;
            }

        // Uses the largest uvChannelCount, at least 1 when useDefaultLight is set. Example:
        // channel counts 0 and 2 give 2, so the stride argument is 10 + maxImageChannel.
        int itemCount = useDefaultLight ? 1 : 0;

        for (int i = 0; i < materials.length; i++) {
            MaterialRuntime material = materials[i];
            if (material.uvChannelCount > itemCount)
                itemCount = material.uvChannelCount;
        }

        return new PoseState(this,
            vertices,
            additionalMaterialSlots,
            triangles,
            additionalVertexPropertySlots,
            6 + 2 * itemCount + maxImageChannel,
            materials,
            includedObjects,
            lights
        );
    }

    // ----------------------------------------------------
    // Слушатели
    // ----------------------------------------------------

    public void addListener(SceneListener l) {
        // Removing first keeps each listener registered once and moves it to the end of the
        // notification order.
        listeners.removeElement(l);
        listeners.addElement(l);
    }

    public void removeListener(SceneListener l) {
        listeners.removeElement(l);
    }

    public void onSceneChanged(Object userData) {
        // Forwards the argument to each registered listener in registration order.
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
            SceneListener l = (SceneListener) e.nextElement();
            l.onSceneChanged(userData);
        }
    }
}
