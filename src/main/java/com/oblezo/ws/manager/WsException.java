package com.oblezo.ws.manager;

/**
 * WsException is the base exception class for all
 * WS operations. All other ws exceptions derive from this one
 */
public class WsException extends Exception 
{
	private static final long serialVersionUID = -7757714174839131891L;
	
	/**
	 * Keeps the cause, so the stack trace of the underlying failure is preserved.
	 */
	public WsException(String message, Throwable e)
	{
		super(message, e);
	}
	
	public WsException(String message)
	{
		super(message);
	}

}
