/*
 * Singleton that hands out the current combined login result and its basic and additional client
 * configurations. A missing object is turned into a NullPointerException at once, so callers have
 * one exception to catch. getCpl shows that pattern by catching it and returning null instead.
 */
package com.oblezo.ws.manager;

import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

public class CmsParamsWrapper
{
	private static CmsParamsWrapper instance;
	private static final String TAG = "CmsParamsWrapper";

	public static synchronized CmsParamsWrapper getInstance()
	{
		if (instance == null)
		{
			instance = new CmsParamsWrapper();
		}
		return instance;
	}
	
	public BCombinedLoginResultWrapper getCombinedLoginResultWrapper() throws NullPointerException
    {
        // Fetched fresh from LoginManager on each call, and it throws NullPointerException when no
        // login has been stored.
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
		
		checkIfObjectIsNull(clrw);
		
		return clrw;
	}
	
	public BSimplifiedBasicClientConfiguration getSimplifiedBasicClientConfiguration() throws NullPointerException
	{
		// Throws NullPointerException if either the login result or its basic configuration is
		// missing.
		BSimplifiedBasicClientConfiguration clrw =  getCombinedLoginResultWrapper().getCc();
		
		checkIfObjectIsNull(clrw);
		
		return clrw;
	}
	
	public BAdditionalClientConfiguration getAdditionalClientConfiguration() throws NullPointerException
	{
		BAdditionalClientConfiguration clrw =  getCombinedLoginResultWrapper().getAcc();
		
		
		checkIfObjectIsNull(clrw);
		return clrw;
	}
	
	public DistributionEnums.ConnectionPolicy getCpl() {
		try {
			// Any NullPointerException along the chain, including one from getCpl itself, becomes
			// null.
			return getSimplifiedBasicClientConfiguration().getCpl();
		}
		catch (NullPointerException ex) {
			return null;
		}
	}

	private void checkIfObjectIsNull(Object object) throws NullPointerException
	{	
		if(object == null)
			throw new NullPointerException();		
	}
}
