package com.brivorio.compress.video;

import com.brivorio.meson.gl.MesonGLGraphicMemory;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.GL;

/**
 *
 * For OpenGL Buffer Objects
 */
public class BufferObjects {
	/**
	 * All state is static and shared. Every GL call here goes through this context, so it must be
	 * current on the calling thread.
	 */
	private static GL gl;
	private static Vector releasedBuffers = new Vector();
	private static int []bufferNameHolder = new int[1];
	private static CUDA_Adapter cuda = new CUDA_Adapter();
	private static Hashtable devicePtrToBufferId = new Hashtable();  //  <Integer devicePtr, Integer bufferId>
	private static Hashtable bufferSizes = new Hashtable();			// <Integer bufferId, Integer sizeBytes> used for memory usage audit
	private static int bufferTarget;
	private static int usageHint = GL.GL_DYNAMIC_DRAW;
	private static Vector buffersToDelete = new Vector(); // Integer(bufferId).

	private static Vector devicePtrsToFree = new Vector();  // Integer(devicePtr)

	/**
	 * Passing null drops the pooled and pending entries and the device-pointer map without
	 * deleting anything on the GPU. bufferTarget and usageHint keep their values.
	 */
	public static void setGL(GL gl) {
		if (gl == null) {
			BufferObjects.gl = null;
			releasedBuffers = new Vector();
			bufferNameHolder = new int[1];
			cuda = new CUDA_Adapter();
			devicePtrToBufferId = new Hashtable();
			bufferSizes = new Hashtable();
			buffersToDelete = new Vector();
			devicePtrsToFree = new Vector();
			return;
		}
		
		BufferObjects.gl = gl;

		bufferTarget = GL.GL_PIXEL_UNPACK_BUFFER_ARB;

		// These checks can only turn CUDA off. A later setGL with a capable context never turns it
		// back on.
		if( ! gl.isExtensionAvailable("GL_ARB_pixel_buffer_object")) {
			if(CUDA_Adapter.isAvailable()) {
				System.err.println("CUDA Acceleration is disabled as OpenGL doesn't support GL_ARB_pixel_buffer_object extension");
			}
			CUDA_Adapter.setAvailable(false);
		}

		// A really approximate GPU CUDA check
		if( ! gl.isExtensionAvailable("GL_EXT_geometry_shader4")) {
			if(CUDA_Adapter.isAvailable()) {
				System.err.println("CUDA Acceleration is disabled as GPU doesn't support CUDA");
			}
			CUDA_Adapter.setAvailable(false);
		}

	}
	
	public static GL getGL() {
		return gl;
	}

	/**
	 * GL deletions run first, then the CUDA frees, so call this with the GL context current. Sizes
	 * leave the audit only here, not when a buffer is scheduled for deletion.
	 */
	public static void disposeUnusedBuffers() {
		while( ! buffersToDelete.isEmpty()) {
			Integer id = (Integer) buffersToDelete.firstElement();
			gl.glDeleteBuffers(1, new int[]{ id }, 0);
			MesonGLGraphicMemory.tracker.delBuffer(id.intValue());  
			buffersToDelete.remove(id);
			bufferSizes.remove(id);
		}
		while( ! devicePtrsToFree.isEmpty()) {
			Integer devicePtr = (Integer) devicePtrsToFree.firstElement();
			cuda.cudaFree(devicePtr.intValue());
			devicePtrsToFree.remove(devicePtr);
		}
		
	}

	/**
	 * Measures current memory usage.
	 */
	public static int totalAllocatedMemory() {
		// Pooled buffers still count until disposeUnusedBuffers deletes them. The sum is an int,
		// so totals past 2,147,483,647 bytes wrap.
		int total = 0;
		for(Enumeration e=bufferSizes.keys(); e.hasMoreElements();) {
			Integer size = (Integer) bufferSizes.get(e.nextElement());
			total += size.intValue();
		}
		return total;
	}



	/**
	 * Defers freeing the device pointer until disposeUnusedBuffers() is called.
	 */
	public static void cudaFreeDeferred(int devicePtr) {
		devicePtrsToFree.add(new Integer(devicePtr));
	}

	public static CUDA_Adapter getCUDA() {
		return cuda;
	}

	/**
	 * Only an exact byte-length match is reused, and the first match wins: a pooled 4096-byte
	 * buffer is not handed out for a 2048-byte request. A fresh buffer is left bound with
	 * undefined contents; a reused one is not rebound.
	 */
	public static int getBufferObject(int lengthBytes) {
		for(int j=0; j<releasedBuffers.size(); j++) {
			BufferEntry entry = (BufferEntry)releasedBuffers.elementAt(j);
			if(entry.bufferLength == lengthBytes) {
				releasedBuffers.remove(entry);
				return entry.bufferId;
			}
		}

		gl.glGenBuffers(1, bufferNameHolder, 0);
		int id = bufferNameHolder[0];
		gl.glBindBuffer(bufferTarget, id);
		gl.glBufferData(bufferTarget, lengthBytes, null, usageHint);
		MesonGLGraphicMemory.tracker.putBuffer(gl, id, lengthBytes, BufferObjects.class);
		bufferSizes.put(new Integer(id),new Integer(lengthBytes));

		return id;
	}
	
	public static int getBufferObjectByte(int lengthBytes) {
		return
				getBufferObject(lengthBytes);
	}
	
	/**
	 * Length counts shorts. 1000 shorts ask for 2000 bytes and share the pool with 2000-byte
	 * requests.
	 */
	public static int getBufferObjectShort(int length) {
		return
				getBufferObject(length*2);
	}
	
	public static int getBufferObjectInt(int length) {
		return
				getBufferObject(length*4);
	}
	
	/**
	 * Nothing checks for duplicates. An id released twice is pooled twice and can be handed out
	 * twice.
	 */
	public static void releaseBufferObject(int buffer, int lengthBytes) {
		releasedBuffers.add(new BufferEntry(buffer, lengthBytes));
	}
	
	public static void releaseBufferObjectByte(int buffer, int lengthBytes) {
		releaseBufferObject(buffer, lengthBytes);
	}
	
	public static void releaseBufferObjectShort(int buffer, int length) {
		releaseBufferObject(buffer, length*2);
	}
	
	public static void releaseBufferObjectInt(int buffer, int length) {
		releaseBufferObject(buffer, length*4);
	}
	
	/**
	 * The id is queued for deletion whether or not it was in the pool.
	 */
	public static void disposeBufferObject(int bufferId) {
		boolean found = false;
		for(int j=0; j<releasedBuffers.size(); j++) {
			BufferEntry entry = (BufferEntry)releasedBuffers.elementAt(j);
			if(entry.bufferId == bufferId) {
				releasedBuffers.remove(entry);
				found = true;
				break;
			}
		}
		buffersToDelete.add(new Integer(bufferId));
	}
	

	/**
	 * 
	 * @param bufferOffset - number of ints in the buffer used as base address to copy memory to
	 * @param data
	 * @param dataOffset - index into data array used as base for copy operation
	 * @param length - number of ints to copy
	 */
	public static void putDataInt(int bufferId, int bufferOffset, int[]data, int dataOffset, int length) {
		// Offsets and lengths count ints: bufferOffset 10 with length 5 writes bytes 40 to 59. The
		// buffer stays bound afterwards.
		gl.glBindBuffer(bufferTarget, bufferId);
		gl.glBufferSubData(bufferTarget, bufferOffset*4, length*4, IntBuffer.wrap(data, dataOffset, length));
	}
	
	public static void putDataShort(int bufferId, int bufferOffset, short[]data, int dataOffset, int length) {
		gl.glBindBuffer(bufferTarget, bufferId);
		gl.glBufferSubData(bufferTarget,  bufferOffset*2, length*2, ShortBuffer.wrap(data, dataOffset, length));
	}
	
	public static void putDataByte(int bufferId, int bufferOffset, byte[]data, int dataOffset, int length) {
		gl.glBindBuffer(bufferTarget, bufferId);
		gl.glBufferSubData(bufferTarget, bufferOffset, length, ByteBuffer.wrap(data, dataOffset, length));
	}

	/**
	 * CUDA maps BufferObject to a devicePtr that may be used for CUDA device access
	 * Pointer is available until unmapDevicePointer() is called.
	 */
	public static int mapDevicePointer(int bufferId) {
		return mapDevicePointer(bufferId, true);
	}
	/**
	 * @param explicitRegister whether to register the buffer with CUDA before mapping it
	 */
	public static int mapDevicePointer(int bufferId, boolean explicitRegister) {
		if(explicitRegister) {
			cuda.cudaGLRegisterBufferObject(bufferId);
		}
		int devPtr = cuda.cudaGLMapBufferObject(bufferId);
		// Kept so unmapDevicePointer can turn the pointer back into a buffer id. Entries are never
		// removed.
		devicePtrToBufferId.put(new Integer(devPtr), new Integer(bufferId));
		return devPtr;
	}

	public static void unmapDevicePointer(int devicePtr) {
		unmapDevicePointer(devicePtr, true);
	}
	/**
	 * @param devicePtr
	 * @param unregister whether to unregister the buffer from CUDA after unmapping it
	 */
	public static void unmapDevicePointer(int devicePtr, boolean unregister) {
		// A pointer not in the map is passed on as if it were the buffer id itself.
		int id = devicePtr;
		Integer intID = (Integer) devicePtrToBufferId.get(new Integer(devicePtr));
		if(intID!=null)
			id = intID.intValue();
		cuda.cudaGLUnmapBufferObject(id);
		if(unregister)
			cuda.cudaGLUnregisterBufferObject(id);
	}

	
	/**
	 * Bind buffer in a way that can be used with putData...() method
	 */
	public static void bindBuffer(int bufferId) {
    	gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

        gl.glBindBuffer(bufferTarget, bufferId);
	}

	/** 
	 * Schedules all pooled buffer objects for deletion
	 */
	public static void disposeAll() {
		// disposeBufferObject() removes the entry from the pool, so walk it from the end
		for(int j=releasedBuffers.size()-1; j>=0; j--) {
			BufferEntry entry = (BufferEntry)releasedBuffers.elementAt(j);
			disposeBufferObject(entry.bufferId);
		}
	}
	
	/**
	 * Pool entry. The byte length is the only key for reuse.
	 */
	private static class BufferEntry {
		int bufferId;
		int bufferLength;
		
		BufferEntry(int id, int lengthBytes) {
			bufferId = id;
			bufferLength = lengthBytes;
		}
	}
}
