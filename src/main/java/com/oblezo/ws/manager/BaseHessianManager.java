/*
 * Abstract base for web-service managers that holds shared client state for subclasses to fill in.
 * This state is an Android context, a Hessian proxy factory, login-type numbers, a user identifier
 * that defaults to "unknown", and an optional expiry date. It also gives helpers for reading the
 * app's version parts and for debug logging.
 */
package com.oblezo.ws.manager;

import android.content.Context;

import com.caucho.hessian.client.HessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.rest.android.cmsclient.data.BaseJsonManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseHessianManager extends BaseJsonManager
{

	protected int keepAliveSecondsInterval;

	protected Context context;
	/**
	 * Static, so one factory is shared by every manager instance and subclass.
	 */
	protected static HessianProxyFactory proxyFactory = null;
	protected static final String TAG = "CMS";

	protected int loginMethod = 0;
	protected int overrideLoginType = -1;
	protected int af = 0;

	protected String uniqueUserIdentifier = "unknown";
	private String SDK_EXPIRATION_DATE = null;

	public static final int UUID = 0;
	public static final int IMSI = 1;
	public static final int IMEI = 2;
	public static final int OS_IDENTIFIER = 3;

	/**
	 * Does nothing while no expiry date is set. Otherwise it parses the date as dd-MM-yy, which
	 * gives midnight local time, so the SDK counts as expired from the start of that day. Text
	 * that cannot be parsed is also treated as expired.
	 */
	protected void checkDate()
	{
		if (SDK_EXPIRATION_DATE == null)
			return;

		Calendar now = Calendar.getInstance();
		DateFormat date = new SimpleDateFormat("dd-MM-yy");

		try
		{
			Date setted = date.parse(SDK_EXPIRATION_DATE);
			Calendar then = Calendar.getInstance();
			then.setTime(setted);

			if ((now.getTime().getTime()) > (then.getTime().getTime()))
				throw new SDKExpiredException();

		}
		catch (ParseException e)
		{
			throw new SDKExpiredException();
		}

	}

	public int getLoginMethod()
	{
		return loginMethod;
	}

	public String getUniqueUserIdentifier()
	{
		return uniqueUserIdentifier;
	}

	public void setUniqueUserIdentifier(String uniqueUserIdentifier)
	{
		this.uniqueUserIdentifier = uniqueUserIdentifier;
	}

	/**
	 * The index passed to DeviceUtils.getVersion picks the component: 0 major, 1 minor, 2 patch.
	 * The context must already be set by the subclass.
	 */
	protected int getVersionMajor()
	{
		return DeviceUtils.getVersion(context, 0);
	}

	protected int getVersionMinor()
	{

		return DeviceUtils.getVersion(context, 1);
	}

	protected int getVersionPatch()
	{

		return DeviceUtils.getVersion(context, 2);
	}

	public int getKeepAliveSecondsInterval()
	{
		return keepAliveSecondsInterval;
	}

	protected void printObject(Object object)
	{
		// Null objects are skipped so toString is never called on null.
		if (object == null)
			return;
		Log.d(TAG, object.toString());
	}

}
