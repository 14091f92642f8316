/*
 * Plain holder for an x/y offset, a count and a stride.
 */
package unnamed;

public class Slot 
{
	public float offsetX, offsetY;
	
	public int count;
	public int stride;
	
	public Slot()
	{
		
	}
	
	public Slot(int count, int stride)
	{
		this.count = count;
		this.stride = stride;
	}
}
