/*
 * Decides whether an edge collapse produces too much rendered error by checking each changed face
 * from faceStart on as it would look after the collapse. It asks the mesh's error renderer, stops
 * at the first face it reports, and allows the collapse when the mesh has no renderer. The static
 * scratch array is shared by all calls.
 */
package com.brivorio.master.polyreduce;

/** Checks if a contraction is valid.
*/

public class ErrorRenderCheck {
    private static int[] faceVerts = new int[3];  // scratch
    
    public static boolean tooLargeGeometryError(DecimationMesh mesh, 
           EdgeCollapse contraction) {
        if (mesh.errorRenderer==null) return false;
        
        // check all adjacent faces for crossing
        for (int j=contraction.faceStart; j<contraction.affectedFaces.size(); j++) {
            int faceIndex = contraction.affectedFaces.element[j];
            TriangleFace face = mesh.f_data(faceIndex);
            // The corners are copied into scratch so the stored face is left unchanged while its
            // post-collapse triangle is rendered.
            faceVerts[0] = face.v[0]; 
            faceVerts[1] = face.v[1];
            faceVerts[2] = face.v[2];
            int replacedVertex = face.find_vertex(contraction.removeVertex);
            faceVerts[replacedVertex] = contraction.keepVertex; //replace vertex b by a
            if (mesh.errorRenderer.renderAndCheckError(faceVerts[0], faceVerts[1], faceVerts[2]))  
                return true;
        }
        // Reached only when no changed face reported an error.
        return false;
    }
}
