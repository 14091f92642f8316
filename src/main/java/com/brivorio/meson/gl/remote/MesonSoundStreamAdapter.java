/*
 * Wraps a MesonSoundStreamClient that is resolved by name and created through reflection when the
 * adapter is constructed. Each method looks up the client's public method with the same name and
 * invokes it. Any exception is printed and swallowed; boolean getters then return false and
 * numeric getters return 0.
 */
package com.brivorio.meson.gl.remote;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class MesonSoundStreamAdapter 
{
	/**
	 * This initializer runs during construction, so a missing class makes the constructor throw.
	 */
	Class clientClass = Class.forName("com.brivorio.meson.gl.remote.MesonSoundStreamClient");
	
	Object client;
	
	public MesonSoundStreamAdapter() throws Exception
	{
		Constructor constructor = clientClass.getDeclaredConstructor();		
		client = constructor.newInstance();	
	}
	
	public void initLine()
	{
		try
		{
			Method m = clientClass.getMethod("initLine");
			// A null argument array invokes the method with no arguments.
			m.invoke(client, null);
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
	}
	
	public void init()
	{
		try
		{
			Method m = clientClass.getMethod("init");
			m.invoke(client, null);
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
	}
	
	public void stop()
	{
		try
		{
			Method m = clientClass.getMethod("stop");
			m.invoke(client, null);
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
	}
	
	public void play(boolean playing)
	{
		try
		{
			Method m = clientClass.getMethod("play", boolean.class);
			m.invoke(client, new Boolean(playing));
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
	}
	
	public boolean isPlaying()
	{
		try
		{
			Method m = clientClass.getMethod("isPlaying");
			// The cast unboxes the result. A null result throws NullPointerException, which is
			// caught, so the method returns false.
			return (Boolean) m.invoke(client);
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
		
		return false;
	}
	
	public boolean isStopped()
	{
		try
		{
			Method m = clientClass.getMethod("isStopped");
			return (Boolean) m.invoke(client);
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
		
		return false;
	}

	public boolean hasLoop()
	{
		try
		{
			Method m = clientClass.getMethod("hasLoop");
			return (Boolean) m.invoke(client);
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
		
		return false;
	}

	public void setFrameMicrosecondPosition(long timeStamp)
	{
		try
		{
			Method m = clientClass.getMethod("setFrameMicrosecondPosition", long.class);
			m.invoke(client, new Long(timeStamp));
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
	}
	
	public int getBps()
	{
		try
		{
			Method m = clientClass.getMethod("getBps");
			return (Integer) m.invoke(client);
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		} 
		
		return 0;
	}
	
	public float getBufferedSeconds()
	{
		try
		{
			Method m = clientClass.getMethod("getBufferedSeconds");
			return (Float) m.invoke(client);
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
		
		return 0;
	}

	public void putAudioData(byte[] audioData)
	{
		try
		{
			// The byte[] Class is resolved from its JVM name once and cached in byteArrayClass.
			// The array is then passed wrapped as the single argument.
			Method m = clientClass.getMethod("putAudioData", byteArrayClass != null ? byteArrayClass : (byteArrayClass = findClass("[B")));
			m.invoke(client, new Object[] { audioData });
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}		
	}
	
	public void putAudioData(int frameNo, byte[] audioData)
	{
		try
		{
			Method m = clientClass.getMethod("putAudioData", int.class, byteArrayClass != null ? byteArrayClass : (byteArrayClass = findClass("[B")));
			m.invoke(client, new Integer(frameNo), audioData);
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}		
	}
	
	
	
	static Class byteArrayClass;


	/**
	 * A ClassNotFoundException is wrapped in NoClassDefFoundError, and rethrow lets that error
	 * propagate without a checked-exception declaration.
	 */
	static Class findClass(String className)
	{
		try
		{
			try
			{
				return Class.forName(className);
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError().initCause(e);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Because of erasure the cast is unchecked, so the original Throwable is thrown as is. The
	 * return type only allows callers to write "throw rethrow(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T
	{
		throw (T)x;
	}
}
