/*
 * Builds a renderable tree that mirrors an ObjectRuntime hierarchy and draws each object's
 * triangles with OpenGL. The constructor copies the runtime's coordinates, normals and texture
 * coordinates. It splits the triangles into runs of equal material, called MaterialGroups, and
 * packs them into separate opaque and alpha index arrays. collectVertices then fills a shared
 * interleaved vertex buffer with world-space data and shifts the indices by each object's offset
 * in that buffer. The render methods draw each group from its own element buffer or from the
 * client-side index arrays. Most queries and passes recurse through the children in array order.
 */
package com.brivorio.meson.gl;

import com.brivorio.master.runtime.EHLoftRuntime;
import com.brivorio.master.runtime.MatMath;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.raster.MesonRaster;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;

import javax.media.opengl.GL;

/**
 * One node of the renderable tree, holding its own copy of the geometry, its material groups and
 * its child nodes.
 */
public class MesonGLObjectRenderable
{
	/**
	 * When true, each group draws from an element buffer uploaded once; when false, it draws
	 * straight from the Java index arrays.
	 */
	public static boolean USE_ELEMENT_ARRAY=true;
	
	private MesonGLSceneRenderable sceneRenderable;
	/**
	 * Child nodes, one per runtime child in the same order; null when the runtime has no children.
	 */
	private MesonGLObjectRenderable[] children;
	private MesonGLApplet applet;
	private GL gl;
	/**
	 * Set after the first upload so element buffers are created only once per object, even across
	 * repeated render calls.
	 */
	private boolean buffersUploaded=false;
	private MesonGLApplet.SceneOp sceneOp;	
	private ObjectRuntime objectRuntime;
	
	private float minX;
	private float maxX;
	private float minY;
	private float maxY;
	private float minZ;
	private float maxZ;
	// true if contains materials that reflect enviro
	private boolean ownChrome=false;
	
	/**
	 * Private copies of the runtime geometry, so later changes to the runtime arrays only reach
	 * this object when collectVertices copies them again.
	 */
	private float[] coords;
	private float[] normals;
	private float[][] texCoords;

	/**
	 * These hold index counts (three per triangle) while the constructor fills the arrays, then
	 * are divided by three and hold triangle counts from then on.
	 */
	private int alphaTriIndexCount;
	private int opaqueTriIndexCount;

	/**
	 * Triangle vertex indices grouped by material. collectVertices shifts them in place by the
	 * object's offset in the shared vertex buffer.
	 */
	private int[] opaqueIndices;
	private int[] alphaIndices;
	
	// unshifted copies of the index arrays
	private int[] originalOpaqueIndices;
	/**
	 * Local (unshifted) indices, used wherever vertexData, which is indexed per object, must be
	 * read.
	 */
	private int[] originalAlphaIndices;
	
	private MesonGLObjectRenderable parent;
	
	private MaterialRuntime[] materials;

    /**
     * MaterialGroups in the order their runs appear in the runtime triangle list.
     */
    private Vector groups=new Vector();
    
	private float[] scratch;
	
	private int vertexCount;
	/**
	 * Eight floats per vertex: world position x, y, z, normal x, y, z, then u and v.
	 */
	private float[] vertexData;
	
	private boolean isLoft;
	
	/**
	 * Receives the sample count of the occlusion query in renderMaterialGroup.
	 */
	private int[] queryResult=new int[1];
	
	/**
	 * Builds this node and, recursively, all of its children, passing the same applet, scene and
	 * materials array to each. A loft is updated against the scene's geometry buffer before its
	 * arrays are copied, so the copies hold the updated shape.
	 */
	public MesonGLObjectRenderable(MesonGLApplet applet,MesonGLSceneRenderable sceneRenderable,MesonGLObjectRenderable parent,ObjectRuntime objectRuntime,MaterialRuntime[] materials)
	{
		this.applet = applet;
		this.sceneRenderable = sceneRenderable;
		
		this.materials = materials;
		
		this.parent = parent;
		
		this.objectRuntime = objectRuntime;
		
		if ( MesonGLSceneRenderable.PRINT) System.out.println( "MesonGLObjectRenderable created "+objectRuntime.id);
		
		isLoft = objectRuntime instanceof EHLoftRuntime;
		
		if ( isLoft)
		{
			((EHLoftRuntime) objectRuntime).update(sceneRenderable.scene.getGeometryBuffer());
			
		}
		
			// Each array is copied only when present, so a runtime without normals or texture
			// coordinates leaves the matching field null, and collectVertices then skips those
			// slots in vertexData.
			if ( objectRuntime.coords != null)
			{
				// don't use EHLoftRuntime's geometry buffer...
				coords = new float[objectRuntime.coords.length];
				System.arraycopy(objectRuntime.coords,0,coords,0,objectRuntime.coords.length);
				
			}
			if ( objectRuntime.normals != null)
			{
				normals = new float[objectRuntime.normals.length];
				System.arraycopy(objectRuntime.normals,0,normals,0,objectRuntime.normals.length);
				
			}
			// load texture coordinates
			if ( objectRuntime.texCoords != null)
			{
				texCoords = new float[objectRuntime.texCoords.length][];
				for ( int k=0;k<objectRuntime.texCoords.length;k++)
				{
					texCoords[k] = new float[objectRuntime.texCoords[k].length];
					System.arraycopy(objectRuntime.texCoords[k],0,texCoords[k],0,objectRuntime.texCoords[k].length);
					
				}
			}
			
		if ( objectRuntime.tris!=null)
		{
			
			// The runtime stores four ints per triangle: three vertex indices and a material
			// index. For example, a tris array of length 12 gives ntri 3.
			int ntri = objectRuntime.tris.length/4;
			
			if ( MesonGLSceneRenderable.PRINT) System.out.println( "MesonGLObjectRenderable ntri="+ntri);
            int currentMat = -1;
            int alphaCount = 0;
            MaterialGroup currentGroup = null;
			for ( int j=0;j<ntri;j++)
			{
				
				// Groups are formed from consecutive runs only. A material that appears in two
				// separate runs gets two groups.
				int mat = objectRuntime.tris[4*j+3];
				// start a new group at each change of material
                if ( mat!=currentMat)
                {
                	MaterialGroup g = new MaterialGroup();
                	groups.add(g);
                	g.firstTri=j;
                	g.materialIndex=mat;
                	MaterialRuntime m = materials[mat];
                	g.material=m;
                	// A group counts as alpha if its material composites, has an alpha other than
                	// 1, or carries a raster that reports per-pixel alpha. Alpha groups go into
                	// alphaIndices and are drawn in the alpha pass.
                	g.hasAlpha=m.composite!=0||m.alpha!=1||m.userData!=null&&((MesonRaster) m.userData).hasPixelAlpha();
                	g.backface=m.backface;
                	// With state-change optimisation on, groups are also registered with the scene
                	// and given a sort key, so the scene can order groups from all objects to
                	// reduce GL state changes.
                	if (MesonGLSceneRenderable.OPTIMIZE_STATE_CHANGE)
                	{
	                	g.groupRuntime = this.objectRuntime;
	                	g.owner = this;
	                	g.computeSortKey();
	                	sceneRenderable.materialGroups.add(g);
                	}
                	if ( currentGroup!=null)
                	{
                		currentGroup.lastTri=j-1;
                		// finish the previous group's triangle count
                		currentGroup.triCount=j-currentGroup.firstTri;
                		if ( currentGroup.hasAlpha)
                			alphaCount+=currentGroup.triCount;
                	}
                	currentGroup=g;
                	currentMat=mat;
                }
			}
			
			if ( currentGroup!=null)
			{
				// finish off last triangle group
				currentGroup.lastTri=ntri-1;
				currentGroup.triCount=ntri-currentGroup.firstTri;
        		if ( currentGroup.hasAlpha)
        			alphaCount+=currentGroup.triCount;
			}
			
			
			if ( MesonGLSceneRenderable.PRINT) for ( int k=0;k<groups.size();k++)
			{
                MaterialGroup g = (MaterialGroup) groups.elementAt(k);
                
                System.out.println( "mat "+g.materialIndex+" count="+g.triCount+" ( "+g.firstTri+" "+g.lastTri+" ) hasAlpha="+g.hasAlpha+" chrome="+(g.material.chrome>0));
			}
			
			
            // Arrays are sized by triangle count, three indices each. For example, ntri 10 with
            // alphaCount 4 gives 18 opaque and 12 alpha slots. An array stays null when no
            // triangle needs it.
            if ( ntri-alphaCount>0)
               opaqueIndices = new int[3*(ntri-alphaCount)];
            if ( alphaCount>0)
                alphaIndices = new int[3*(alphaCount)];
            
			if ( MesonGLSceneRenderable.PRINT) System.out.println( "ntri "+ntri+" alphaCount="+alphaCount);
			
			// Second pass: copies each group's triangles into its array and rewrites firstTri and
			// lastTri from triangle numbers to positions in that index array. For example, a group
			// of triangles 2 to 3 placed first becomes positions 0 to 5.
			for ( int j=0;j<groups.size();j++)
			{
			    MaterialGroup g = (MaterialGroup) groups.elementAt(j);
			    if ( g.hasAlpha)
			    {
			        int firstTri=g.firstTri;
			        // start off where the last group ended
			        g.firstTri=alphaTriIndexCount;
				    for ( int k=firstTri;k<=g.lastTri;k++)
				    {
								// Vertices are written in the order 0, 2, 1, which reverses the
								// runtime's winding for face culling.
								alphaIndices[alphaTriIndexCount] = objectRuntime.tris[4*k+0];
								alphaIndices[alphaTriIndexCount+1] = objectRuntime.tris[4*k+2];
								alphaIndices[alphaTriIndexCount+2] = objectRuntime.tris[4*k+1];
		                    alphaTriIndexCount+=3;
				    }
			    	g.lastTri=alphaTriIndexCount-1;
			    }
			    else
			    {
			    	
			        int firstTri=g.firstTri;
			        // start off where the last group ended
			        g.firstTri=opaqueTriIndexCount;
				    for ( int k=firstTri;k<=g.lastTri;k++)
				    {
								opaqueIndices[opaqueTriIndexCount] = objectRuntime.tris[4*k+0];
								opaqueIndices[opaqueTriIndexCount+1] = objectRuntime.tris[4*k+2];
								opaqueIndices[opaqueTriIndexCount+2] = objectRuntime.tris[4*k+1];
		                    opaqueTriIndexCount+=3;
				    }
				    
			    	g.lastTri=opaqueTriIndexCount-1;
			    	
			    }
			}
			
			// make copies so we can deal with materials and chrome
			// will be needed to compute vertex colors for chrome groups
			if ( opaqueIndices!=null)
			{
				originalOpaqueIndices = new int[opaqueIndices.length];
				System.arraycopy(opaqueIndices,0,originalOpaqueIndices,0,opaqueIndices.length);
			}
			if ( alphaIndices!=null)
			{
				originalAlphaIndices = new int[alphaIndices.length];
				System.arraycopy(alphaIndices,0,originalAlphaIndices,0,alphaIndices.length);
			}
			
			// index counts become triangle counts
			opaqueTriIndexCount/=3;
			alphaTriIndexCount/=3;
			
			if ( MesonGLSceneRenderable.PRINT) System.out.println( "ntriOpaque="+opaqueTriIndexCount+" ntriAlpha="+alphaTriIndexCount);
            
			// ownChrome is set once here from the groups and is used by hasChromeMaterials.
			for ( int j=0;j<groups.size();j++)
			{
                MaterialGroup g = (MaterialGroup) groups.elementAt(j);
                if (g.material.chrome>0)
                {
                    ownChrome=true;
                    break;
                }
            }
			
		}
			
		// Children are built after this node's own groups, so all of this node's groups precede
		// its children's in the scene's group list.
		if ( objectRuntime.children!=null&&objectRuntime.children.length>0)
		{
			
			children = new MesonGLObjectRenderable[ objectRuntime.children.length];
			for ( int j=0;j<objectRuntime.children.length;j++)
			{
				children[j] = new MesonGLObjectRenderable(applet,sceneRenderable,this,objectRuntime.children[j],materials);
			}
		}
		
	}
	
	/**
	 * Sums the alpha triangle counts of this node and all of its descendants. It is only
	 * meaningful after construction, once the counts have been divided by three.
	 */
	public int getAlphaTriCount()
	{
		
		int alphaTriCount = alphaTriIndexCount;
		
		if ( children!=null)
			for ( int j=0;j<children.length;j++)
			{
				alphaTriCount+=children[j].getAlphaTriCount();
			}
		return alphaTriCount;
		
	}
	
	/**
	 * Returns true as soon as this node or any descendant has a group with chrome above 0,
	 * searching depth-first.
	 */
	public boolean hasChromeMaterials()
	{
		
		if ( ownChrome) return true;
		
		if ( children!=null )
		{
			for ( int j=0;j<children.length;j++)
			{
				if ( children[j].hasChromeMaterials()) return true;
			}
			
		}
		
        return false;		
		
	}
	
	
	/**
	 * Unlike the chrome check, this scans the groups on every call for a material with a non-null
	 * filter, then searches the children.
	 */
	public boolean hasFilterMaterials()
	{
		for ( int j=0;j<groups.size();j++)
		{
		    MaterialGroup g = (MaterialGroup) groups.elementAt(j);
		    if ( g.material.filter!=null) return true;
		}

		if ( children!=null )
		{
			for ( int j=0;j<children.length;j++)
			{
				if ( children[j].hasFilterMaterials()) return true;
			}
			
		}
		
		return false;
	}
	
	/**
	 * Clears the occluded flags set by occlusion queries in this subtree, so those groups are
	 * drawn again on the next pass.
	 */
	public void resetOcclusions()
	{
	    for ( int j=0;j<groups.size();j++)
	    {
	        MaterialGroup g = (MaterialGroup) groups.elementAt(j);
	        g.occluded=false;
	    }
	    if ( children!=null )
	    {
	    	for ( int j=0;j<children.length;j++)
	    	{
	    		children[j].resetOcclusions();
	    	}
	    }
		
	}
	
    /**
     * Creates one element buffer per group with triangles, holding that group's slice of its index
     * array. The data is copied at upload time, so shifts that collectVertices makes to the
     * indices afterwards never reach the GL buffer.
     */
    private void uploadElementBuffers(GL gl)
    {
        
        if ( USE_ELEMENT_ARRAY&&!buffersUploaded)
        {
            
            for ( int j=0;j<groups.size();j++)
            {
                MaterialGroup g = (MaterialGroup) groups.elementAt(j);
                // A group that already has a buffer name is skipped, so buffers survive repeated
                // calls.
                if ( g.triCount>0&&g.bufferNames==null)
                {
                    g.bufferNames = new int[1];
                    g.bufferNames[0]=sceneRenderable.allocateBuffer();
                    
                    int[] tris = g.hasAlpha ? alphaIndices : opaqueIndices;
    
                    gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, g.bufferNames[0]);

                    // The size is in bytes, four per int. The wrap offset is firstTri, which by
                    // now is a position in the index array, not a triangle number.
                    gl.glBufferData(GL.GL_ELEMENT_ARRAY_BUFFER,4*g.triCount*3, IntBuffer.wrap(tris,g.firstTri,g.triCount*3), GL.GL_STATIC_DRAW);
                    
                    MesonGLGraphicMemory.tracker.putBuffer(gl, g.bufferNames[0],4*g.triCount*3,this.getClass());
                    
                }
                
            }               
            // The flag is set even when USE_ELEMENT_ARRAY is false, but the whole block is skipped
            // in that case, so it stays false then.
            buffersUploaded=true;
        }        
    }
                                    
	// render material groups that will never have any alpha
	public void renderOpaqueTriangles(MesonGLApplet.SceneOp sceneOp,GL gl,boolean renderMaterials, float objectAlpha,boolean renderDepthMap)
	{
	    
	    // Drawing with element arrays needs the buffers to exist before renderMaterialGroup binds
	    // bufferNames[0].
	    uploadElementBuffers(gl);
	    
		float alpha = objectRuntime.getEffectiveAlpha();
		
		// do the same objects at the same time
        // but for shadow blending, don't skip opaque shadow-casting objects
		if ( (alpha==objectAlpha||renderDepthMap&&alpha!=0&&objectRuntime.castShadow)&&opaqueTriIndexCount>0)
		{
	        if ( MesonGLSceneRenderable.PRINT) System.out.println( "renderOpaqueTriangles: "+objectRuntime.id+" effective alpha="+objectRuntime.getEffectiveAlpha());
			if ( MesonGLSceneRenderable.PRINT) System.out.println( "renderOpaqueTriangles: ntriOpaque="+opaqueTriIndexCount);
		
			renderTriangles(sceneOp,gl,opaqueTriIndexCount,false,renderMaterials);
			
		}
		
		if ( children!=null&&children.length>0)
		{
			
			for ( int j=0;j<children.length;j++)
			{
				children[j].renderOpaqueTriangles(sceneOp, gl, renderMaterials, objectAlpha, renderDepthMap);
			}
		}
		
	}
	
	/**
	 * Draws this object's alpha groups and then its children's. The objectAlpha parameter is only
	 * passed on to the children and does not filter here.
	 */
	public void renderAlphaTriangles(MesonGLApplet.SceneOp sceneOp,GL gl,boolean renderMaterials, float objectAlpha)
	{
	    
	    uploadElementBuffers(gl);
	    
		if ( alphaTriIndexCount>0)
		{
			if ( MesonGLSceneRenderable.PRINT) System.out.println( "renderAlphaTriangles: ntriOpaque="+alphaTriIndexCount);
			renderTriangles(sceneOp, gl, alphaTriIndexCount,true,renderMaterials);
		}
		
		if ( children!=null&&children.length>0)
		{
			
			for ( int j=0;j<children.length;j++)
			{
				children[j].renderAlphaTriangles(sceneOp, gl, renderMaterials,objectAlpha);
			}
		}
		
	}

	/**
	 * Stores sceneOp and gl in fields for renderMaterialGroup, which reads them. ntri is used only
	 * in debug output: the groups decide what is drawn, and each group checks its own alpha flag.
	 */
	public void renderTriangles(MesonGLApplet.SceneOp sceneOp,GL gl,int ntri,boolean alpha,boolean renderMaterials)
	{
		
		this.sceneOp=sceneOp;
		this.gl = gl;
		
		if ( MesonGLSceneRenderable.PRINT) System.out.println( "renderTriangles of "+objectRuntime.id+" alpha="+alpha+"  "+ntri+" triangles of "+objectRuntime.id+" USE_ELEMENT_ARRAY="+USE_ELEMENT_ARRAY);
		
		float effectiveAlpha = objectRuntime.getEffectiveAlpha();
        
        for ( int j=0;j<groups.size();j++)
        {
            MaterialGroup g = (MaterialGroup) groups.elementAt(j);
            renderMaterialGroup(g,alpha,renderMaterials,effectiveAlpha);
            
        }
    
	}
	
    /**
     * Entry point for drawing one group from outside this class, for example in sorted scene
     * order. It sets the GL context and uploads buffers before delegating.
     */
    public void renderMaterialGroup(MesonGLApplet.SceneOp sceneOp,GL gl,MaterialGroup g,boolean alpha,boolean renderMaterials,float effectiveAlpha)
    {
		this.sceneOp=sceneOp;
		this.gl = gl;
		uploadElementBuffers(gl);
		
	    renderMaterialGroup(g,alpha,renderMaterials,effectiveAlpha);
	}
    
    /**
     * Draws one group if it passes every filter. When a material is set, blending is requested if
     * the group has alpha or the object's effective alpha is below 1.
     */
    public void renderMaterialGroup(MaterialGroup g,boolean alpha,boolean renderMaterials,float effectiveAlpha)
    {
		int[] tris;
		
		if ( alpha)
		{
			tris = alphaIndices;
		}
		else
			tris = opaqueIndices;
		
        // might have been marked as occluded on previous draw finishing up
        if ( g.occluded) return;
        
        // Fully transparent materials are skipped before any GL state is touched.
        if ( g.material.alpha==0)
        {
            return;
        }
        
        // In the floor-reflection pass, only groups that discardReflectionGroups marked as
        // reflectable are drawn.
        if ( applet.inFloorReflection&&!g.reflectable)
        {
            return;
        }
        
        // A group is drawn only in the pass that matches its own alpha flag, because its indices
        // live in only one of the two arrays.
        if ( g.hasAlpha!=alpha) return;
	
		boolean ok = true;
		// If setMaterial returns false, the group is not drawn and no draw counters change.
		if ( renderMaterials)
			ok = sceneOp.setMaterial(this.gl, objectRuntime,materials[g.materialIndex].getCurrentMaterial(), g.hasAlpha||effectiveAlpha<1, sceneRenderable.shaders);
			
		if ( ok)
		{
			applet.groupDrawCount++;
			
	        // Backface materials turn culling off, so both sides are drawn. All others turn it on,
	        // because the cull state persists between groups.
	        if ( g.backface)
	        	this.gl.glDisable(GL.GL_CULL_FACE);
	        else
	        	this.gl.glEnable(GL.GL_CULL_FACE);
	
			if ( MesonGLSceneRenderable.PRINT) System.out.println("   render "+objectRuntime.id+" "+g.triCount+" triangles mat="+g.materialIndex+" mat.id="+materials[g.materialIndex].getCurrentMaterial().id+" change state="+renderMaterials+" effectiveAlpha="+effectiveAlpha);
			
		    if ( USE_ELEMENT_ARRAY)
		    {
		        
		        if ( MesonGLSceneRenderable.PRINT) System.out.println("   Try to render from vbo "+g.bufferNames[0]);
		        
		        // The query wraps a single draw. A result of zero samples marks the group
		        // occluded, so later draws skip it until resetOcclusions.
		        if ( sceneRenderable.occlusionQueryEnabled) this.gl.glBeginQuery(GL.GL_SAMPLES_PASSED,sceneRenderable.queryIds[0]);
	            
	            this.gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, g.bufferNames[0]);
	            
	            // The last argument is a byte offset into the bound element buffer. The buffer
	            // holds only this group's indices, so the offset is 0.
	            this.gl.glDrawElements(GL.GL_TRIANGLES, 3*g.triCount, GL.GL_UNSIGNED_INT, 0L);
	            
	            if ( sceneRenderable.occlusionQueryEnabled)
	            {
	                this.gl.glEndQuery(GL.GL_SAMPLES_PASSED);
	                this.gl.glGetQueryObjectiv(sceneRenderable.queryIds[0], GL.GL_QUERY_RESULT, queryResult,0);
	                // Reading GL_QUERY_RESULT waits for the draw to finish, so each queried group
	                // is a synchronous round trip.
	                g.occluded=queryResult[0]==0;
	            }
	            
		    }
		    else
			{
		    	
	            // Client-side path: a colour array is enabled only around chrome groups when the
	            // scene uses vertex colours for chrome, so other groups are drawn without
	            // per-vertex colour.
	            if ( alpha)
				{
					if ( sceneRenderable.USE_VERTEX_COLORS_FOR_CHROME&&g.material.chrome>0)
						this.gl.glEnableClientState(GL.GL_COLOR_ARRAY);

					this.gl.glDrawElements(GL.GL_TRIANGLES, 3*g.triCount, GL.GL_UNSIGNED_INT, (IntBuffer .wrap(alphaIndices,g.firstTri,g.triCount*3)));
					
	            	if ( sceneRenderable.USE_VERTEX_COLORS_FOR_CHROME&&g.material.chrome>0)
	            		this.gl.glDisableClientState(GL.GL_COLOR_ARRAY);
					
				}
	            else
				{
					if ( sceneRenderable.USE_VERTEX_COLORS_FOR_CHROME&&g.material.chrome>0)
						this.gl.glEnableClientState(GL.GL_COLOR_ARRAY);
					
					this.gl.glDrawElements(GL.GL_TRIANGLES, 3*g.triCount, GL.GL_UNSIGNED_INT, (IntBuffer .wrap(opaqueIndices,g.firstTri,g.triCount*3)));
					
	            	if ( sceneRenderable.USE_VERTEX_COLORS_FOR_CHROME&&g.material.chrome>0)
	            		this.gl.glDisableClientState(GL.GL_COLOR_ARRAY);
					
				}
			}
		    
			// Triangle counts go to separate applet counters for the alpha and opaque passes.
			if ( alpha)
				applet.alphaPolyCount+=g.triCount;
			else
				applet.drawCount+=g.triCount;
		
		}
    
    }
    
	/**
	 * Fills the scene's chromeColors array for every chrome group in this subtree. It reads
	 * normals from vertexData, so collectVertices must have filled vertexData first.
	 */
	public void calculateChromeVertexColors(MesonGLApplet.SceneOp sceneOp)
	{
		for ( int j=0;j<groups.size();j++)
		{
		    MaterialGroup g = (MaterialGroup) groups.elementAt(j);
	        if ( g.material.chrome>0)
	        {
	            if ( g.hasAlpha)
				{
					applyChromeColors(sceneOp,g,originalAlphaIndices,alphaIndices);
				}
	            else
				{
					applyChromeColors(sceneOp,g,originalOpaqueIndices,opaqueIndices);
				}
	
	        }
	    
		}
		
		if ( children!=null&&children.length>0)
		{
			
			for ( int j=0;j<children.length;j++)
			{
				children[j].calculateChromeVertexColors(sceneOp);
			}
		}
	
    }
	
	/**
	 * Walks the index positions of one group. Each local index selects the normal in this object's
	 * vertexData. The matching shifted index selects the slot in the scene-wide colour array,
	 * which uses three floats per vertex.
	 */
	private void applyChromeColors(MesonGLApplet.SceneOp sceneOp,MaterialGroup g,int[] origTris,int[] tris)
	{
        for ( int v=g.firstTri;v<=g.lastTri;v++)
        {
			// The normal is read through the local index because vertexData holds only this
			// object's vertices.
			int vertex = origTris[v];
			float nx = vertexData[8*vertex+3];
			float ny = vertexData[8*vertex+4];
			float nz = vertexData[8*vertex+5];
			double c= sceneOp.getChromeColor(nx,ny,nz);
			// The shifted index gives the vertex's position in the shared vertex buffer, and the
			// colour array is laid out the same way.
			vertex = tris[v];
			sceneRenderable.chromeColors[3*vertex] = (float) c;
			sceneRenderable.chromeColors[3*vertex+1] = (float) c;
			sceneRenderable.chromeColors[3*vertex+2] = (float) c;
        }
        
	}
	
	
	/**
	 * Counts vertices in this subtree as coordinate floats divided by three, so objects without
	 * coordinates add nothing.
	 */
	public int getVertCount()
	{
		int n = 0;
		if ( coords!=null)
			n+=coords.length/3;
		if ( children!=null&&children.length>0)
		{
			
			for ( int j=0;j<children.length;j++)
			{
				n+= children[j].getVertCount();
			}
		}
		
		return n;
		
	}
	
	
	/**
	 * Despite its name, it returns nothing. It appends each partly transparent effective alpha in
	 * the subtree to the scene's alphaValues array, skipping 0 and 1, and repeated values are
	 * appended again.
	 */
	public void getObjectAlpha()
	{
		float alpha = objectRuntime.getEffectiveAlpha();
		if ( alpha!=0&&alpha!=1)
			sceneRenderable.alphaValues[sceneRenderable.alphaValueCount++] = alpha;
		
		if ( children!=null&&children.length>0)
		{
			
			for ( int j=0;j<children.length;j++)
			{
				children[j].getObjectAlpha();
			}
		}
		
	}
	
	
	// return new index offset into vertex buffer
	public int collectVertices(FloatBuffer vertexBuffer,int indexOffset)
	{
		// Shifting the indices is the default, as used when the buffer is built for the first
		// time.
		return collectVertices(vertexBuffer, indexOffset, true);
	}
	
	// return new index offset into vertex buffer
	public int collectVertices(FloatBuffer vertexBuffer,int indexOffset, boolean shiftIndices)
	{
		
		// Writes this subtree's vertices into vertexBuffer depth-first and returns the next free
		// vertex index. For example, an object with 100 vertices at offset 0 returns 100, and its
		// first child starts at 100.
		if ( coords!=null)
		{
			
			// The object's scene transform is composed with the scene's own transform to give a
			// full world transform.
			float[] world4x3 = objectRuntime.getCurrentScene4x3();
			
			// compose with the scene's own transform
			float[] scene4x3 = sceneRenderable.sceneRuntime.getCurrent4x3();
			
			world4x3 = MatMath.compose(scene4x3,world4x3);
			
			
			// vertexData is allocated on the first call, and again only if a loft's vertex count
			// changes.
			if ( vertexData==null)
			{
				vertexCount = coords.length/3;
				vertexData = new float[vertexCount*8];            
			}
			
			// is this object marked for changes or any of its parents? If so, we have to recompute its absolute coordinates
			boolean dirty = isChanged(objectRuntime, new Vector());
			
			if ( MesonGLSceneRenderable.PRINT) System.out.println("collectVertices() objectRuntime.id="+objectRuntime.id+" dirty="+dirty+" indexOffset="+indexOffset);
			
			// A shifting call always recomputes, because vertexData may never have been filled. A
			// later call without shifting recomputes only objects that changed, themselves or
			// through a parent or loft target.
			dirty|=shiftIndices;
			
			if ( dirty)
			{
				minX=Float.MAX_VALUE;
				minY=Float.MAX_VALUE;
				minZ=Float.MAX_VALUE;
				maxX=-Float.MAX_VALUE;
				maxY=-Float.MAX_VALUE;
				maxZ=-Float.MAX_VALUE;
					
				// A loft with a target is rebuilt from the target's and its own current matrices,
				// and its fresh coordinates and normals are copied in. sceneOp is non-null only
				// after renderTriangles or renderMaterialGroup has run.
				if ( objectRuntime instanceof EHLoftRuntime&&sceneOp!=null)
				{
					
					if ( ((EHLoftRuntime) objectRuntime).target!=null)
					{
						
						float[] targetMatrix = ((EHLoftRuntime) objectRuntime).target.getCurrentScene4x3();
				        float[] objectMatrix = objectRuntime.getCurrentScene4x3();
				        
				        ((EHLoftRuntime) objectRuntime).update(targetMatrix,objectMatrix);
						
						// The arrays are reallocated when the vertex count changes. Any index
						// arrays built in the constructor still refer to the old vertices.
						if ( coords==null||coords.length!=objectRuntime.coords.length)
						{
							coords = new float[objectRuntime.coords.length];
							vertexCount = coords.length/3;
							vertexData = new float[vertexCount*8];
						}
						
						System.arraycopy(objectRuntime.coords,0,coords,0,objectRuntime.coords.length);
						if ( objectRuntime.normals!=null)
						{
							if ( normals==null||normals.length!=objectRuntime.normals.length)
								normals = new float[objectRuntime.normals.length];
							
				        	System.arraycopy(objectRuntime.normals,0,normals,0,objectRuntime.normals.length);
						}
					}
					
				}
				
				// transform vertexes into world coordinates
				// transform normals into world rotation
				float ns = sceneRenderable.sphericalNormalScale;
				// The camera position from the scene is used to bend normals when
				// sphericalNormalScale is not zero.
				float cx = sceneRenderable.lastCamX;
				float cy = sceneRenderable.lastCamY;
				float cz = sceneRenderable.lastCamZ;
				for ( int j=0;j<vertexCount;j++)
				{
					float x = coords[3*j];
					float y = coords[3*j+1];
					float z = coords[3*j+2];
					// Row-major 4x3 transform: each output is a row dot the point plus the
					// translation in column 3.
					float xx = vertexData[8*j  ] = ( x*world4x3[ 0] + y*world4x3[ 1] + z*world4x3[ 2]+world4x3[ 3]);
					float yy = vertexData[8*j+1] = ( x*world4x3[ 4] + y*world4x3[ 5] + z*world4x3[ 6]+world4x3[ 7]);
					// JAVA3D flip
					float zz = vertexData[8*j+2] = -( x*world4x3[ 8] + y*world4x3[ 9] + z*world4x3[10]+world4x3[11]);
					// The stored z is negated, but zz is turned back to the unnegated world z, so
					// the bounding box uses world coordinates.
					zz = -zz;
					
					if ( xx<minX) minX = xx;
					if ( xx>maxX) maxX = xx;
					if ( yy<minY) minY = yy;
					if ( yy>maxY) maxY = yy;
					if ( zz<minZ) minZ = zz;
					if ( zz>maxZ) maxZ = zz;
					
					if ( normals!=null)
					{
                        x = normals[3*j];
                        y = normals[3*j+1];
                        z = normals[3*j+2];
                        float nnx = x*world4x3[ 0] + y*world4x3[ 1] + z*world4x3[ 2];
                        float nny = x*world4x3[ 4] + y*world4x3[ 5] + z*world4x3[ 6];
                        float nnz = x*world4x3[ 8] + y*world4x3[ 9] + z*world4x3[10];
                        // bend normals away from the camera position
                        if ( ns!=0f)
                        {
                        	// distance from camera to point
                        	float dx = xx-cx;
                        	float dy = yy-cy;
                        	float dz = zz-cz;
                        	
                        	// r approximates the camera distance from the three axis distances
                        	// without a square root. The normal is pushed along the view direction
                        	// by about ns over the distance, since scale equals ns/d when r equals
                        	// d.
                        	float distance2 = dx*dx+dy*dy+dz*dz;
                        	float rx = (dx<0?-dx:dx);
                        	float ry = (dy<0?-dy:dy);
                        	float rz = (dz<0?-dz:dz);
                        	
                        	// approx using the golden mean
                        	float r = 0.618034f*(rx+ry+rz);
                        	
                        	// calculate eye normal
				        	float scale = ns*(r+r)/(r*r+distance2);
				        	
				        	nnx += dx*scale;
				        	nny += dy*scale;
				        	nnz += dz*scale;
                        	
	                        // re-normalize
				        	distance2 = nnx*nnx+nny*nny+nnz*nnz;
	                        // One Heron step from the estimate (1+ns)*0.75 approximates the
	                        // length, and the next line's scale approximates one over that length.
	                        // For example, with ns 1 and length 1.5 the estimate is exact and
	                        // scale is 1/1.5.
	                        r = (1f+ns)*0.75f;
	                        r = (r*r+distance2)/(r+r);
	                        
	                        scale = (r+r)/(r*r+distance2);
	                        
	                        nnx*=scale;
	                        nny*=scale;
	                        nnz*=scale;
                        	
                        }
                        
                        vertexData[8*j+3] = nnx;
                        vertexData[8*j+4] = nny;
                        // JAVA3D flip
                        vertexData[8*j+5] = -nnz;
					}
					
					// Only the first texture coordinate set is used, and v is flipped to 1-v.
					if ( texCoords!=null)
					{
						vertexData[8*j+6] = texCoords[0][2*j  ];
						vertexData[8*j+7] = 1-texCoords[0][2*j+1];
					}
				}
			}
			
			// if effectiveAlpha is 0, there is no point in tracking the bounding box
			if ( objectRuntime.getEffectiveAlpha()>0)
			{
				// Widens the scene bounds using this object's last computed box, which a non-dirty
				// call keeps unchanged from before.
				if ( minX<sceneRenderable.minX) sceneRenderable.minX = minX;
				if ( maxX>sceneRenderable.maxX) sceneRenderable.maxX = maxX;
				if ( minY<sceneRenderable.minY) sceneRenderable.minY = minY;
				if ( maxY>sceneRenderable.maxY) sceneRenderable.maxY = maxY;
				if ( minZ<sceneRenderable.minZ) sceneRenderable.minZ = minZ;
				if ( maxZ>sceneRenderable.maxZ) sceneRenderable.maxZ = maxZ;
			}
			// The whole vertex block is written on every call, dirty or not, so the buffer layout
			// stays identical across calls.
			vertexBuffer.put(vertexData,0,vertexCount*8);
			// Indices are shifted in place, so a second shifting call would add the offset again.
			// The original arrays keep the local values.
			if ( shiftIndices)
			{
				if ( opaqueIndices!=null)
					for ( int j=0;j<opaqueIndices.length;j++)
					{
						opaqueIndices[j]+=indexOffset;
					}
				if ( alphaIndices!=null)
					for ( int j=0;j<alphaIndices.length;j++)
					{
						alphaIndices[j]+=indexOffset;
					}
			}			            
			indexOffset+=vertexCount;
		}
		
		if ( children!=null&&children.length>0)
		{
			for ( int j=0;j<children.length;j++)
			{
				// Each child continues from the offset returned by the previous one, so every
				// object in the subtree gets its own disjoint range.
				indexOffset = children[j].collectVertices(vertexBuffer,indexOffset,shiftIndices);
			}
		}
		return indexOffset;
		
	}

	// poor man's transparent reflections, turn off groups lying entirely above the floor reflection limit
	
	public void discardReflectionGroups()
	{
		
	    // The cutoff is a fraction of the scene's height. With minY 0, maxY 10 and floorFadeTop 0.3
	    // it is 3. A group stays reflectable if any of its vertices lies below the cutoff.
	    float floorReflectionMaxAbsoluteY = sceneRenderable.minY+applet.floorFadeTop*(sceneRenderable.maxY-sceneRenderable.minY);

	    if ( MesonGLSceneRenderable.PRINT) System.out.println( "discardReflectionGroups() minY="+sceneRenderable.minY+" maxY="+sceneRenderable.maxY+" floorReflectionMaxAbsoluteY="+floorReflectionMaxAbsoluteY);
		
		for ( int j=0;j<groups.size();j++)
		{
		    MaterialGroup g = (MaterialGroup) groups.elementAt(j);
		    
		    // will this group be allowed to render?
		    g.reflectable=false;

			// Positions come from vertexData through the local indices. firstTri and lastTri are
			// positions in the index array, so every vertex reference of the group is tested.
			int[] tris = g.hasAlpha ? originalAlphaIndices : originalOpaqueIndices;
		    
			int first = g.firstTri;
			int last = g.lastTri;
			
			for ( int f=first;f<=last;f++)
			{
				int v = tris[f];
				float y = vertexData[8*v+1];
		    
				if ( y<floorReflectionMaxAbsoluteY)
				{
					g.reflectable=true;
					break;
				}
			}
		    
		}
		
		if ( children!=null&&children.length>0)
		{
			
			for ( int j=0;j<children.length;j++)
			{
				children[j].discardReflectionGroups();
			}
		}
		
	}
	
	// see if an object, its loft target or any of its parents are marked for update
	private boolean isChanged(ObjectRuntime object,Vector checked)
	{
		// Walks up through parents and loft targets. checked stops revisits, so a shared ancestor
		// reached by two paths is tested only once and a cycle cannot recurse forever.
		if ( object==null) return false;
		// have we already checked this object for changes? Avoid path forks that flag the same object twice
		if ( checked.contains(object)) return false;
		
		// The object is marked as checked only after the changed-id test, and both of its upward
		// paths are then tried in turn.
		if ( sceneRenderable.changedObjectIds.contains(object.id))
		{
			return true;
		}
			
		checked.add(object);
		
		// does this object have a loft target that changed?
		if ( object instanceof EHLoftRuntime &&
			 isChanged(((EHLoftRuntime) object).target,checked))
		{
			return true;
		}
		
		if ( isChanged(object.parent,checked))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * A run of consecutive triangles sharing one material, together with the GL and visibility
	 * state needed to draw it. Groups compare by sortKey.
	 */
	class MaterialGroup implements Comparable
	{
	    MaterialGroup()
	    {
	        reflectable=true;
    	    
	    }
	    
	    /**
	     * After construction, firstTri and lastTri are the first and last positions in the index
	     * array, and triCount is the number of triangles.
	     */
	    int firstTri;
	    int lastTri;
	    int materialIndex;
	    int triCount;
	    boolean hasAlpha;
	    boolean reflectable;
	    boolean backface;
	    boolean occluded;
	    
	    // buffer names for indexes in different materials
	    int[] bufferNames;
	    
	    MaterialRuntime material;
	    
	    ObjectRuntime groupRuntime;
	    
		MesonGLObjectRenderable owner;
	    
	    float effectiveAlpha;
	    
	    // key used to order material groups
	    long sortKey;
	    
	    // can this use the same GL state?
	    void computeSortKey()
	    {
	        // put lowest level stuff LEFT-most, since it has the highest sort order that way
	                                      
	        // texture (furthest to the left so we don't switch textures more than once)
	        sortKey=0;
	        // The scene's image index occupies the highest bits, so sorting by key groups draws by
	        // texture first.
	        if ( material.image!=null)
	        {
	            int index = sceneRenderable.getImageIndex(material.image);
	            
	            sortKey |= (((long)index));
	        }
	        	        
	        effectiveAlpha = groupRuntime.getEffectiveAlpha();
	        
	        // Each field is quantised and masked to a fixed width. For example, an effective alpha
	        // of 0.5 gives 32 in six bits, and an ambient of 0.5 gives 8. About fifty bits sit
	        // below the image index.
	        sortKey=(sortKey<<6)|(((int)(effectiveAlpha*64)))&63;
	        // outside of groups' alpha, shouldn't actually affect the sort order
	        sortKey=(sortKey<<6)|(((int)(material.alpha*64)))&63;
	            
	        // lighting
	        sortKey=(sortKey<<2)|((material.light))&3;
	        // filtering
	        sortKey=(sortKey<<1)|((material.filter==null?0:1));
	
	        sortKey=(sortKey<<6)|(((int)(material.ambient*16)))&63;
	        sortKey=(sortKey<<6)|(((int)(material.diffuse*16)))&63;
	        sortKey=(sortKey<<6)|(((int)(material.specular*16)))&63;
	        sortKey=(sortKey<<6)|(((int)(material.glossiness*16)))&63;
	        
	        sortKey=(sortKey<<6)|(((int)(material.chrome*16)))&63;
	        
	        // composite
	        sortKey=(sortKey<<2)|((material.composite))&3;
	        // backface culling
	        sortKey=(sortKey<<1)|(material.backface?0:1);
	        // wrapping
	        sortKey=(sortKey<<1)|(material.wrapU?0:1);
	        sortKey=(sortKey<<1)|(material.wrapV?0:1);
	        
	    }
	    
	    // can this group be combined into one draw operation with the provided one?
	    boolean canMerge(MaterialGroup m)
	    {
	        MaterialRuntime mat0 = this.material;
	        MaterialRuntime mat1 = m.material;
	        
	        // Any material with alternates, or with a filter below, is never merged.
	        // Floating-point properties only need to agree within differs' tolerance.
	        if ( mat0.alternateMaterials!=null||
	             mat1.alternateMaterials!=null) return false;
	        
	        if ( mat0.light!=mat1.light) return false;
	        
	        // textured or color? textured won't merge with color
	        if ( mat0.image==null&&mat1.image!=null) return false; 
	        if ( mat0.image!=null&&mat1.image==null) return false;
	        
	        // no textures, constant color
	        if ( mat0.image==null&&mat1.image==null)
	        {
	            if ( mat0.color!=mat1.color) return false;
	            
	        }
	        
	        // same textures
            if ( mat0.image!=null&&mat1.image!=null&&!mat0.image.equals(mat1.image))
	        {
	            return false;
	        }
	        
	        if ( mat0.filter!=null||mat1.filter!=null) return false;
	        
	        if ( differs(mat0.ambient,mat1.ambient)) return false;
	        if ( differs(mat0.diffuse,mat1.diffuse)) return false;
	        if ( differs(mat0.specular,mat1.specular)) return false;
	        if ( differs(mat0.glossiness,mat1.glossiness)) return false;
	        
	        if ( differs(mat0.chrome,mat1.chrome)) return false;
	        
	        if ( differs(mat0.alpha,mat1.alpha)) return false;
	        
	        // composite
	        if ( mat0.composite!=mat1.composite) return false;
	        // backface culling
	        if ( mat0.backface!=mat1.backface) return false;
	        
	        // wrapping
            if ( mat0.wrapU!=mat1.wrapU) return false;
	        if ( mat0.wrapV!=mat1.wrapV) return false;
	        
	        return true;
	    }
		/**
		 * The tolerance is 0.01, so 0.5 and 0.505 count as equal but 0.5 and 0.52 do not.
		 */
		private boolean differs(float a,float b)
		{
			return Math.abs(a-b)>0.01f;
		}
	    
	    /**
	     * Orders groups by ascending sortKey, so equal keys compare as 0 and sit next to each
	     * other after sorting.
	     */
	    public int compareTo(Object obj)
	    {
	        if ( sortKey<((MaterialGroup) obj).sortKey) 
	        {
	        	return -1;
	        }
	        if ( sortKey>((MaterialGroup) obj).sortKey) 
	        {
	        	return 1;
	        }
	        return 0;
	    }
	    
	};
	
	
}
