package com.brivorio.master.polyreduce;

public class FaceList extends IntList {
    public FaceList() {
        super(4, 2);
    }

    // remove all faces from the list
    void clearFaces() {
        removeAllElements();
    }

    // number of faces in the list
    int count() {
        return size();
    }

    // returns j'th element in list
    public int element(int j) {
        // Checked against the used length, since the backing array can hold more slots than are in
        // use.
        if (j>=length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        return element[j];
    }

    // finds the index of a face
    // returns index if found, else -1
    int findIndex(int v) {
        // Linear scan returning the first match.
        for (int i = 0; i<length; i++) {
            if (v==element[i]) {
                return i;
            }
        }
        
        return -1;
    }

    void dump(DecimationMesh mesh) {
        System.out.println("FaceList: ");
        for (int i = 0; i<size(); i++) {
            int face = element[i];
            System.out.print("" + face + " : ");
            // With a null mesh only the face ids are printed.
            if (mesh!=null) {
                System.out.println(""+mesh.f_data(face).v[0]+" "+mesh.f_data(face).v[1]+" "+mesh.f_data(face).v[2]);
            }
        }
        System.out.println();
    }
}
