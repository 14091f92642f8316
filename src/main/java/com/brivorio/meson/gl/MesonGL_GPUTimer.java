/*
 * Times GPU work with named OpenGL elapsed-time queries, reporting microseconds. Each name maps to
 * one query object, made the first time that name starts and reused after. Only one query runs at
 * a time: activeQueryId holds it, with zero meaning none. A timer must be ended before getTime
 * reads its result, and toString reports every known name sorted, plus a total.
 */
package com.brivorio.meson.gl;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.GL;

public class MesonGL_GPUTimer {

	private GL gl;
	
	
	
	/**
	 * Maps each timer name to its Integer query id, and is emptied by clear.
	 */
	private Hashtable timerIds = new Hashtable();
	
	private int activeQueryId;
	private int[] queryIdBuffer = new int[1];
	private long[] resultBuffer = new long[1];

	
	public MesonGL_GPUTimer(GL gl) {
		this.gl = gl;
	}

	
	public boolean isActive() {
		// Zero serves as "none", since glGenQueries never returns zero as a query name.
		return activeQueryId>0;
	}
	
	public void startTimer(String name) {
		startTimer(name,true);
	}
	
	/**
	 * With interruptCurrent true, a running timer is ended first; otherwise an error is printed
	 * and the running one keeps going.
	 */
	public void startTimer(String name, boolean interruptCurrent) {
		if (activeQueryId>0) {
			if (!interruptCurrent) {
				System.err.println("GPU timer "+name+" can't be activated. Only one GPU timer can be active at time");
				return;
			} else endTimer();
		}
		
		
		
		Integer idInt = (Integer)timerIds.get(name);
		int id; 
		if (idInt != null) {
			id = idInt.intValue();
		} else {
			gl.glGenQueries(1, queryIdBuffer, 0);
			id = queryIdBuffer[0];
			timerIds.put(name, Integer.valueOf(id));
		}
		
		gl.glBeginQuery(GL.GL_TIME_ELAPSED_EXT, id);
		activeQueryId = id;

	}
	
	public void endTimer() {
		if (activeQueryId==0) return;
		gl.glEndQuery(GL.GL_TIME_ELAPSED_EXT);
		activeQueryId = 0;
	}
	
	/**
	 * returns time in micro seconds
	 * @param name
	 * @return
	 */
	public int getTime(String name) {
		Integer idInt = (Integer)timerIds.get(name);
		
		if (idInt == null) return -1;
		
		int id = idInt.intValue();
		gl.glGetQueryObjectui64vEXT(id, GL.GL_QUERY_RESULT, resultBuffer, 0);
		// The result is in nanoseconds, so 2500000 ns becomes 2500 microseconds before the int
		// cast.
		return (int)(resultBuffer[0]/1000);
	}
	
	public void clear() {
		// Deletes the queries and forgets the names, so the next start of a name creates a new query.
		Enumeration ids = timerIds.elements();
		while (ids.hasMoreElements()) {
			queryIdBuffer[0] = ((Integer)ids.nextElement()).intValue();
			gl.glDeleteQueries(1, queryIdBuffer, 0);
		}
		timerIds.clear();
	}
	
	public String toString() {
		String res = "";
		Vector lines = new Vector();
		Enumeration keys = timerIds.keys();
		int total = 0;
		while (keys.hasMoreElements()) {
			String name = (String)keys.nextElement();
			int time = getTime(name);
			total += time;
			lines.add(name+" : "+time+" mcs\n");
		}
		// Each line begins with its name, so sorting the strings orders them by name.
		Object[] sorted = lines.toArray();
		Arrays.sort(sorted);
		for (int i=0; i<sorted.length; i++) {
			res += (String)sorted[i];
		}
		res += "Total "+total+" mcs\n";
		
		return res;
	}
	
}
