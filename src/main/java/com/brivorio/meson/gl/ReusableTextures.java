package com.brivorio.meson.gl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.GL;

/**
 *  Used to keep track of hardware textures that can be reused.
 *  
 *  Beware: NOT a general-purpose repository for hardware texture management.
 *          Picks its textures based solely on dimension and least recently used.
 */
public class ReusableTextures {
	
	/**
	 * Budget counts texels (width*height summed), not bytes; eight 2048x2048 textures (4194304
	 * each) fill it.
	 */
	private static final int MAX_TOTAL_SIZE = 33554432;	// 1024*1024*32
	
	private static Hashtable pools = new Hashtable();

	private static int totalSize;
	private static int totalCount;
	private static int count2048;
	private static int peak2048Count;

	public static void put(GL gl, AbstractTexture texture) {
		// Only RGBA8 and RGB8 textures are pooled; any other kind is deleted from the GPU and the
		// tracker at once.
		if(texture.format == GL.GL_RGBA8 || texture.format == GL.GL_RGB8) {
			Long key = makeKey(texture.width, texture.height);
			
			Vector v = (Vector) pools.get(key);
			if(v == null)
				pools.put(key, v = new Vector());
	
			texture.lastUsed = System.currentTimeMillis();
			v.addElement(texture);
			
			totalSize += texture.width * texture.height;
			totalCount++;
			if(texture.width==2048 && texture.height==2048) {
				count2048++;
				if(count2048>peak2048Count)
					peak2048Count=count2048;
			}
			
	        // Evicts the oldest pooled textures across all sizes until the total is back within
	        // budget.
	        while(totalSize > MAX_TOTAL_SIZE)
	        	evictLeastRecent(gl);
		}
		else {
			// An unsupported type, so delete it.
	        int[] textureHandle = new int[1];
	        textureHandle[0] = texture.id;
	        gl.glDeleteTextures(1, textureHandle, 0);
			MesonGLGraphicMemory.tracker.delTexture(texture.id);
		}
	}

	public static AbstractTexture get(int width, int height) {
		Vector v = (Vector) pools.get(makeKey(width, height));
		if(v == null) return null;
		
		// Return one.
		if(!v.isEmpty()) {
			// Takes the earliest added entry; lastUsed is only set in put.
			AbstractTexture texture = (AbstractTexture) v.firstElement();
			v.remove(texture);
			
			totalSize -= width * height;
			totalCount--;
			if(width==2048 && height==2048)
				count2048--;
			
			return texture;
		}
		return null;
	}
	
	/**
	 * Width goes in the high 32 bits and height in the low 32; 256x128 gives 0x0000010000000080.
	 */
	private static Long makeKey(int width, int height) {
		long key = width;
		key <<= 32;
		key |= height;
		return new Long(key);
	}
	
	public static int getTotalCount() {
		return totalCount;
	}
	
	public static int getTotalSize() {
		return totalSize;
	}

	/**
	 * Helper routine to free up the least recently used hardware texture
	 * held by reuse pools
	 */
	private static void evictLeastRecent(GL gl) {
		AbstractTexture victim = null;
		Vector lruVector = null;
		long lruTime = Long.MAX_VALUE;
		long lruSize = 0;
		int lruWidth = 0;
		int lruHeight = 0;

		Enumeration keys = pools.keys();
		while (keys.hasMoreElements()) {
			Long key = (Long) keys.nextElement();

			// Extract the 32-bit width and height from the 64-bit key
			// (No, your JVM is not lying. Java has no unsigned data types.)
			long width = key.longValue() >>> 32;
			long height = key.longValue() & 0xFFFFFFFFL;

			// Do not evict the only few 2048x2048 textures from the cache
			if(width==2048 && height==2048) {
				// Pools of 2048x2048 are skipped entirely while their peak count is 6 or fewer, so
				// other sizes are evicted first.
				if(peak2048Count <= 6)
					continue;
			}
			
			Vector v = (Vector) pools.get(key);
			for (int j = 0; j < v.size(); j++) {
				AbstractTexture candidate = (AbstractTexture) v.elementAt(j);
				if (candidate.lastUsed < lruTime) {
					lruTime = candidate.lastUsed;
					victim = candidate;
					lruVector = v;
					lruSize = width * height;
					lruWidth = (int) width;
					lruHeight = (int) height;
				}
			}
		}

		if ( victim!=null ) {
	        int[] textureHandle = new int[1];
	        textureHandle[0] = victim.id;
	        gl.glDeleteTextures(1, textureHandle, 0);
			MesonGLGraphicMemory.tracker.delTexture(victim.id);
			lruVector.remove(victim);
			totalSize -= lruSize;
			totalCount--;
			if(victim.width==2048 && victim.height==2048) {
				// peak2048Count falls only when the evicted texture was counted at the peak, so it
				// never drops below count2048.
				if(count2048 == peak2048Count)
					peak2048Count--;
				count2048--;
			}
		}
	}
}
