/*
 * Unchecked, so callers of init are not forced to catch it; the message is fixed.
 */
package com.oblezo.ws.manager;

/**
 * Thrown by init when the SDK's expiry date has passed (see BaseHessianManager.checkDate); the
 * manager then stays uninitialized.
 */
public class SDKExpiredException extends RuntimeException
{
	public SDKExpiredException()
	{
		super("The CMS SDK has expired");
	}
}
