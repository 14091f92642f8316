package com.brivorio.master;

/**
 * Tells somebody that something that you were doing is now complete.
 */
public interface CompletionListener {
	/**
	 * All three arguments are untyped; caller and listener agree on meaning.
	 */
	public void complete(Object response,Object id,Object data);	
}
