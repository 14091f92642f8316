package com.brivorio.master.polyreduce;

/** Checks if a contraction is valid.
*/

public class GeometryErrorCheck {
    static int errorCount=0;
    private static int[] faceVerts = new int[3];  // scratch

    public static boolean tooLargeGeometryError(DecimationMesh mesh, 
           EdgeCollapse contraction) {        
        // check all adjacent faces for crossing
        for (int j=contraction.faceStart; j<contraction.affectedFaces.size(); j++) {
            int faceIndex = contraction.affectedFaces.element[j];
            TriangleFace face = mesh.f_data(faceIndex);
            faceVerts[0] = face.v[0]; 
            faceVerts[1] = face.v[1];
            faceVerts[2] = face.v[2];
            // Each face from faceStart on must contain the removed vertex, or the index is -1.
            int replacedVertex = face.find_vertex(contraction.removeVertex);
            faceVerts[replacedVertex] = contraction.keepVertex; //replace vertex b by a
            if (mesh.crossingRenderer.renderAndCheckError(faceVerts[0], faceVerts[1], faceVerts[2]))  
                return true;
        }
        // if we reach this point it appears that no crossing face has been found. 
        // But maybe the model is bumpy or many faces are at 90 deg from the original model.
        // Test it !
        mesh.distanceRenderer.renderBeforeContraction(contraction, mesh.distanceRenderer.WHITE);
        mesh.distanceRenderer.renderAfterContraction(contraction, mesh.distanceRenderer.BLACK);
        if (mesh.distanceRenderer.distanceFromOriginalIsTooLarge(mesh.crossingRenderer)) {
            if (SpatialRenderer2.USE_UNDO)
                mesh.distanceRenderer.undoPartialMap();
            else {
                // revert the rendering of the contraction
                mesh.distanceRenderer.renderAfterContraction(contraction, mesh.distanceRenderer.WHITE);
                mesh.distanceRenderer.renderBeforeContraction(contraction, mesh.distanceRenderer.BLACK);
            }
            // Counts every contraction that reaches the distance test, whether it is accepted or
            // not.
            errorCount++;
            return true;
        } else {
            if (SpatialRenderer2.USE_UNDO)
                mesh.distanceRenderer.savePartialMap(); 
            errorCount++;
            return false;
        }
    }
}
