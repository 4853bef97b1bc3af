/*
 * Adapter over BSignupResultWrapper that gives the signup result's short-named fields readable
 * names. It also gives typed access to five settings stored as string attributes under fixed keys.
 * Every getter and setter goes straight to the wrapped object, so changes made here are seen by
 * anyone else holding that same wrapper.
 */
package com.oblezo.ws.manager;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSignupResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

public class BaseSRW implements Serializable
{
	private static final String XSI_URL = "com.broadsoft.xsi.url";
	private static final String XSI_USERNAME = "com.broadsoft.xsi.username";
	private static final String CMS_UNIQUE_ID = "com.oblezo.cms.unique.identifier";
	private static final String XSI_VERSION = "com.broadsoft.xsi.version";
	private static final String IS_XSI_ENABLED = "com.broadsoft.features.xsi.enabled";

	/**
	 * Must be non-null, because every method dereferences it.
	 */
	private final BSignupResultWrapper srw;

	public BaseSRW(BSignupResultWrapper srw)
	{
		this.srw = srw;
	}

	public String getAuthorizationToken()
	{
		return srw.getAt();
	}
	
	public String getServerToken()
	{
		return srw.getSt();
	}
	
	public boolean isOperationResult()
	{
		return srw.isOr();
	}
	
	public OperationFailureReasons getFailureReason()
	{
		return srw.getFr();
	}


	/**
	 * Returns the XSI url, prefixed with http:// when it has no scheme
	 */
	public String getXsiUrl()
	{
		String xsi = srw.getAttribute(XSI_URL);
		if(xsi == null)
			return null;
		if (!xsi.startsWith("http://") && !xsi.startsWith("https://"))
			xsi = "http://" + xsi;

		return xsi;
	}

	public void setXsiUrl(String xsiurl)
	{
		srw.setAttribute(XSI_URL, xsiurl);
	}

	public String getXsiUsername()
	{
		return srw.getAttribute(XSI_USERNAME);
	}

	public void setXsiUsername(String username)
	{
		srw.setAttribute(XSI_USERNAME, username);
	}


	public String getCmsUniqueID()
	{
		return srw.getAttribute(CMS_UNIQUE_ID);
	}

	public void setCmsUniqueId(String cmsuniqueID)
	{
		srw.setAttribute(CMS_UNIQUE_ID, cmsuniqueID);
	}

	public String getXsiVersion()
	{
		return srw.getAttribute(XSI_VERSION);
	}


	public void setXsiVersion(String version)
	{
		srw.setAttribute(XSI_VERSION, version);
	}


	/**
	 * Returns the current status of xsi
	 */

	public boolean isXsiEnabled()
	{
		String val = srw.getAttribute(IS_XSI_ENABLED);
		// Only the exact lowercase text "true" counts as enabled, so null, "TRUE" or "yes" all
		// give false.
		return "true".equals(val);
	}
	
	/**
	 * Enable /disable the xsi status
	 */
	public void setXsiEnabled(boolean xsiStatus)
	{
		// Stores "true" or "false", which is the form isXsiEnabled expects when it reads the value
		// back.
		srw.setAttribute(IS_XSI_ENABLED, String.valueOf(xsiStatus));
	}

	@Override
	public String toString()
	{
		return "SRW{" +
				"srw=" + srw.toString() +
				'}';
	}
}
