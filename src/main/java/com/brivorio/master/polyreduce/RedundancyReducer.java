package com.brivorio.master.polyreduce;

import com.brivorio.master.model.ObjectModel;

/**
 * This class is responsible for performing operations necessary for collapsing edges
 */
public class RedundancyReducer {


    /** Should mesh enhancement be enabled? */
    private boolean enhanceEnabled = false;

    private MasterPolyReducer reducer;
    private ObjectModel objectModel;

    public RedundancyReducer(MasterPolyReducer masterReducer, ObjectModel objectModel) {
        this.reducer = masterReducer;
        this.objectModel = objectModel;
    } // constructor


    /**
     * Perform polygon reductions of this module
     *
     * @return count of faces left or -1 if some error happened
     */
    public int perform() {
        // The model is built only when none is cached. Its reuse carries over between calls.
        if (reducer.currentModel == null)
            // rebuild models:
            reducer.currentModel = reducer.buildReducedModel(objectModel, false);

        // -1 means the model could not be built.
        if (reducer.currentModel == null) return -1;

        // and finally launch SLIM decimation:

        new SlimFacade();
        SlimFacade.verbose = false;

        // Initialize:
        SlimFacade.slim_init(reducer.currentModel);
        // Sync the facecount:
        int faceCount = reducer.currentModel.compute_face_count();


        // do decimation:
        SlimFacade.decimate(0);

        // perform geometry enhancement:
        if ( enhanceEnabled ) {
        	long t = System.currentTimeMillis();
        	System.out.println( "**************Start Mesh Enhancement" );
        	// Edge flips change the shape of faces but not their number.
        	MeshEnhancer meshEnhancer = new MeshEnhancer( reducer.getMasterModel(), reducer.currentModel ) ;
        	int turned = meshEnhancer.enhance();
        	System.out.println("**************Ended Mesh Enhancement "+turned+" turn edges t="+( System.currentTimeMillis() - t ) );
        }

        // The count is taken again, after decimation and any enhancement.
        faceCount = reducer.currentModel.compute_face_count();

        return faceCount;

    } // perform()


} // class RedundancyReducer
