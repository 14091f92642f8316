/*
 * Holds one batch's buffers: stride floats per vertex and four ints per index entry, each with
 * spare room, private copies of the material, object and light arrays, twelve floats per object
 * and six per light. submit passes the batch to its scene; visibleHash summarises which objects
 * are visible.
 */
package unnamed;

import com.brivorio.master.runtime.LightRuntime;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;

public class RenderBatch 
{
	// Number of verts and indices
	public int vertexCount, indexCount;
	public boolean dirty;
	
	public int stride;
	
	// Vertex data, stride floats per vertex
	public float positions[];
	
	// Index data, four ints per entry
	public int indices[];
	
	public MaterialRuntime materials[];
	
	public ObjectRuntime objects[];
	
	// Twelve floats per object
	public float transforms[][];
	
	public LightRuntime lights[];
	
	// Six floats per light
	public float lightData[];
	
	public boolean enabled;
	public boolean visible[]; // Visibility flag per object
	
	public float scaleX, scaleY;
	public float offsetX, offsetY;
	
	public boolean ready;
	
	public SceneRuntime scene;
	
	public int extra;
	
	public ObjectRuntime objectCache[] = new ObjectRuntime[1024];
	public MaterialRuntime materialCache[] = new MaterialRuntime[1024];
	
	public RenderBatch(SceneRuntime scene, int nVertices, int ex, int nIndices, 
			int ie, int stride, MaterialRuntime[] mat, ObjectRuntime[] obj, 
			LightRuntime[] l)
	{
		this.scene = scene;
		vertexCount = nVertices;
		indexCount = nIndices;
		this.stride = stride;
		
		// e.g. 100 vertices, ex 20 and stride 8 give 960 floats; ie adds spare index entries the
		// same way.
		positions = new float[(vertexCount + ex) * stride];
		indices = new int[(indexCount + ie) * 4];
		
		// Array clone is shallow: the batch owns its array but shares the runtime objects.
		if(mat != null)
			materials = mat.clone();
		else
			materials = new MaterialRuntime[0];
		
		if(obj != null)
			objects = obj.clone();
		else
			objects = new ObjectRuntime[0];
		
		transforms = new float[objects.length][12];
		
		if(l != null)
			lights = l.clone();
		else
			lights = new LightRuntime[0];
		
		lightData = new float[lights.length * 6];
		
		dirty = true;
	}
	
	public void submit()
	{
		scene.accept(this);
	}
	
	public int visibleHash()
	{
		if(visible == null)
			return 0;
		
		int hash = 0;
		for(int i = 0; i < visible.length; i++)
		{
			
			if(visible[i])
			{
				// Rotates left one bit then XORs, so the order of visible objects matters; visible
				// must be no longer than objects.
				hash = (hash << 1 | hash >>> 31) ^ objects[i].hashCode();
			}
		}
		
		return hash;
	}
}
