package unnamed;

/**
 * Vertex indices with one per-edge array for each edge; rotateEdge keeps each array with its edge.
 */
public class Triangle 
{
	// Indices into vertex list
	public int v0;
	public int v1;
	public int v2;
	
	public int group;
	
	// Per-edge data, rotated together with the vertices; null unless allocated
	public int adj0[];
	public int adj1[];
	public int adj2[];
	
	public int tag;
	
	public Triangle()
	{
		
	}
	
	public Triangle(int v0, int v1, int v2, int group, int adjacencySize)
    {
        super();
        this.v0 = v0;
        this.v1 = v1;
        this.v2 = v2;
        this.group = group;
        // With adjacencySize 0 or less the adj arrays stay null.
        if(adjacencySize > 0)
        {
            adj0 = new int[adjacencySize];
            adj1 = new int[adjacencySize];
            adj2 = new int[adjacencySize];
        }
    }
	
	// Reorders vertices such that v0-v1 has given indices
	// Fails if edge not in triangle
	public Triangle rotateEdge(int e1, int e2)
	{
		// The result shares this triangle's adj arrays rather than copying them, and its group
		// stays 0.
		Triangle t = new Triangle();
		
		t.tag = this.tag;
		
		// Only the directed edge matches: with vertices 1, 2, 3, edge (2,3) rotates but (3,2)
		// gives null.
		if(e1 == v0 && e2 == v1)
		{
			t.v0 = v0; t.v1 = v1; t.v2 = v2;
			t.adj0 = adj0; t.adj1 = adj1; t.adj2 = adj2;
			return t;
		}
		else if(e1 == v1 && e2 == v2)
		{
			t.v0 = v1; t.v1 = v2; t.v2 = v0;
			t.adj0 = adj1; t.adj1 = adj2; t.adj2 = adj0;
			return t;
		}
		else if(e1 == v2 && e2 == v0)
		{
			t.v0 = v2; t.v1 = v0; t.v2 = v1;
			t.adj0 = adj2; t.adj1 = adj0; t.adj2 = adj1;
			return t;
		}
		else // Edge not in triangle
			return null;
	}
}
