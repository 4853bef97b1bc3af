/*
 * Connects the app to an optional location-manager class that it reaches only through reflection,
 * and turns location results into a VoIP policy decision that it sends to registered listeners.
 * getInstance must run first: it stores the manager's singleton in the static field that every
 * later reflective call uses, and it turns a missing class or method into
 * LocationServiceNotIncludeException. buildGoogleApiClient saves the Handler and passes
 * locationUpdatedCallback to the manager; startLocationUpdates later passes that Handler on. When
 * policy forbids VoIP while the incoming setting is on, an AsyncTask first updates the client
 * status on the server and only then notifies listeners.
 */
package com.oblezo.android.pico.policy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class ACLocationManagerWrapper
{
	private static final String TAG = "ACLocationManagerWrapper";
	private static ACLocationManagerWrapper instance;

	private static Object acLocationManager;
	private static Handler handler;
	/**
	 * Keeps startLocationUpdates from starting a second request while one is running. It is
	 * cleared wherever listeners are notified, and also when the reflective start call throws.
	 */
	private static boolean updateRequested = false;

	public interface LocationUpdatedCallback
	{
		boolean locationUpdated();
	}

	/**
	 * Handed to the manager as a plain Object in buildGoogleApiClient. Each location report
	 * re-runs the policy check with needToSetClientStatus true. It always returns true.
	 */
	private static LocationUpdatedCallback locationUpdatedCallback = new LocationUpdatedCallback()
	{
		@Override
		public boolean locationUpdated()
		{
			Log.d(TAG, "locationUpdated reflection callback");
			getInstance().voipPolicyChangedCallback(true);
			return true;
		}
	};

//*************************************** VoipPolicyChangedCallback *********************************************************

	public interface VoipPolicyChangedCallback
	{
		void policyChanged(ConnectionManager.VoipPolicyResult reply);
	}

	/**
	 * A plain ArrayList that is iterated directly while notifying. A policyChanged implementation
	 * that registers or unregisters a callback during that loop would cause a
	 * ConcurrentModificationException.
	 */
	public static ArrayList<VoipPolicyChangedCallback> voipPolicyChangedCallbackList = new ArrayList<>();

	public static void registerVoipPolicyChangedCallback(VoipPolicyChangedCallback callback)
	{
		voipPolicyChangedCallbackList.add(callback);
	}

	public static void unregisterVoipPolicyChangedCallback(VoipPolicyChangedCallback callback)
	{
		voipPolicyChangedCallbackList.remove(callback);
	}

	/**
	 * Sets the dialpad-button preference from the policy result: ALLOWED enables it, and
	 * NOT_ALLOWED and LOCATION_SERVICE_DISABLED disable it. In the two disabling cases, if
	 * incoming VoIP is still on, the method returns early and leaves the notification to
	 * UpdateClientStatusTask2. That way listeners are told only once, and updateRequested stays
	 * set until the task finishes.
	 */
	public void voipPolicyChangedCallback(boolean needToSetClientStatus)
	{
		ConnectionManager.VoipPolicyResult reply = ConnectionManager.checkVoipPolicy(needToSetClientStatus);

		boolean currentInVoipSetting = Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);


		switch (reply)
		{
			case ALLOWED:
				Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, true);

				Log.d(TAG, "Voip policy allowed");

				break;
			case NOT_ALLOWED:

				Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);

				if (currentInVoipSetting)
				{
					// the task notifies the listeners once the status update is done
					Log.d(TAG, "Updating client status to:  IN_STATUS_FALSE");
					// Sends status 2. onPostExecute stores PELEPHONE_IN_ENABLED as status == 1, so
					// on success this turns incoming VoIP off.
					new UpdateClientStatusTask2().execute(2);
					return;
				}
				else
				{
					Log.d(TAG, "Voip policy not allowed");
				}

				break;

			case LOCATION_SERVICE_DISABLED:

				Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);

				if (currentInVoipSetting)
				{
					// the task notifies the listeners once the status update is done
					Log.d(TAG, "Updating client status to:  IN_STATUS_FALSE");
					new UpdateClientStatusTask2().execute(2);
					return;
				}
				else
				{
					Log.d(TAG, "Voip policy disabled");
				}
				break;
		}

		updateRequested = false;

		for (VoipPolicyChangedCallback callback : voipPolicyChangedCallbackList)
		{
			callback.policyChanged(reply);
		}
	}

//************************************ UpdateClientStatusTask2 ************************************************************

	private class UpdateClientStatusTask2 extends AsyncTask<Integer, Integer, Integer>
	{
		/**
		 * Starts as false, so an exception in doInBackground leads to the FAILURE state and leaves
		 * the stored preference unchanged.
		 */
		private boolean res;
		private int errorCode = -1;

		@Override
		protected Integer doInBackground(Integer... integers)
		{
			try
			{
				Log.d(TAG, "UpdateClientStatusTask2 with status: " + integers[0]);
				res = CmmsApi.updateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), integers[0]);
			}
			catch (JsonManagerException ex)
			{
				errorCode = ex.getErrorCode();
				Log.e(TAG, "UpdateClientStatusTask2", ex);

				Log.d(TAG, "cause: " + ex.getCause());
				Log.d(TAG, "getMessage: " + ex.getMessage());
			}
			catch (Throwable e)
			{
				Log.e(TAG, "UpdateClientStatusTask21", e);
			}

			// Returns the status that was requested, not the server's answer. onPostExecute uses
			// this value only to decide the new preference.
			return integers[0];
		}

		@Override
		protected void onPostExecute(Integer integer)
		{
			super.onPostExecute(integer);

			PelephoneLoginGuiListener.PelephoneResultState pelephoneResultState;
			if (!res)
			{
				pelephoneResultState = PelephoneLoginGuiListener.PelephoneResultState.FAILURE;
			}
			else
			{
				pelephoneResultState = PelephoneLoginGuiListener.PelephoneResultState.SUCCESS;

				// Worked example: execute(2) gives integer 2, and 2 == 1 is false, so
				// PELEPHONE_IN_ENABLED becomes false and pelephoneInChanged(false) is called.
				Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED, integer == 1);
				CallBackHandler.pelephoneInChanged(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
			}

			Log.d(TAG, "UpdateClientStatusTas2: " + pelephoneResultState);

			// The policy is checked again after the status write, whether it succeeded or failed,
			// so listeners get a fresh result together with the cleared updateRequested flag.
			ConnectionManager.VoipPolicyResult reply = ConnectionManager.checkVoipPolicy(false);

			updateRequested = false;
			for (VoipPolicyChangedCallback callback : voipPolicyChangedCallbackList)
			{
				callback.policyChanged(reply);
			}

		}
	}


	private ACLocationManagerWrapper()
	{
	}

	/**
	 * On the first call, the manager class is loaded by name and its static no-argument
	 * getInstance is invoked with a null receiver. Each reflection failure is rethrown as
	 * LocationServiceNotIncludeException, while any other exception is only logged. Because
	 * instance is assigned before the reflection runs, later calls return the cached instance and
	 * do not try again.
	 */
	public static ACLocationManagerWrapper getInstance() throws LocationServiceNotIncludeException
	{
		if (instance == null)
		{
			instance = new ACLocationManagerWrapper();

			try
			{
				acLocationManager = Class.forName("com.oblezo.android.pico.policy.ACLocationManager").getDeclaredMethod("getInstance").invoke(null);

				Log.d(TAG, "getInstance: " + acLocationManager);
			}
			catch (ClassNotFoundException e)
			{
				throw new LocationServiceNotIncludeException();
			}
			catch (NoSuchMethodException e)
			{
				throw new LocationServiceNotIncludeException();
			}
			catch (InvocationTargetException e)
			{
				throw new LocationServiceNotIncludeException();
			}
			catch (IllegalAccessException e)
			{
				throw new LocationServiceNotIncludeException();
			}
			catch (Exception e)
			{
				Log.d(TAG, "oops: " + e.getMessage());
			}
		}

		return instance;
	}

	/**
	 * Synchronized so that the handler field and the manager setup are written by one caller at a
	 * time. The parameter types must match the manager's declaration exactly: Context, three ints,
	 * then Object. A non-reflection exception is logged and the method returns false.
	 */
	public static synchronized boolean buildGoogleApiClient(Context context, Handler handler, int updateInterval, int updateFastestInterval, int locationAccuracy) throws LocationServiceNotIncludeException
	{
		ACLocationManagerWrapper.handler = handler;

		try
		{
			Class[] parameterTypes = {Context.class, int.class, int.class, int.class, Object.class};

			boolean result = (boolean) acLocationManager.getClass().getDeclaredMethod("buildGoogleApiClient", parameterTypes).invoke(acLocationManager, context, updateInterval, updateFastestInterval, locationAccuracy, locationUpdatedCallback);

			Log.d(TAG, "buildGoogleApiClient: " + result);

			return result;
		}
		catch (NoSuchMethodException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (InvocationTargetException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (IllegalAccessException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (Exception e)
		{
			Log.d(TAG, "oops: " + e.getMessage());
		}

		return false;
	}


	/**
	 * Runs at most one update at a time. With location disabled it evaluates policy at once, which
	 * clears updateRequested; otherwise the flag stays set until locationUpdatedCallback delivers
	 * a result, or is cleared if the request cannot be started.
	 */
	public void startLocationUpdates()
	{
		if (updateRequested)
		{
			Log.d(TAG, "update already on progress");
			return;
		}

		updateRequested = true;

		// When location is off, the policy is evaluated at once with needToSetClientStatus false.
		// If that evaluation starts the status task, the flag stays set until the task's
		// onPostExecute runs.
		if (!isLocationEnabled())
		{
			Log.d(TAG, "No need for location updates");
			voipPolicyChangedCallback(false);
			return;
		}

		try
		{
			Class[] parameterType = {Handler.class};

			// The boolean result is only logged. A false result does not clear updateRequested;
			// only an exception does.
			boolean result = (boolean) acLocationManager.getClass().getDeclaredMethod("startLocationUpdates", parameterType).invoke(acLocationManager, handler);

			Log.d(TAG, "startLocationUpdates: " + result);
		}
		catch (Exception e)
		{
			updateRequested = false;
			Log.d(TAG, "oops: " + e.getMessage());
		}

	}

	/**
	 * Reflection failures become LocationServiceNotIncludeException, and any other exception
	 * yields false. In startLocationUpdates, a false result skips location updates and evaluates
	 * the policy immediately.
	 */
	public boolean isLocationEnabled() throws LocationServiceNotIncludeException
	{
		try
		{
			boolean result = (boolean) acLocationManager.getClass().getDeclaredMethod("isLocationEnabled").invoke(acLocationManager);

			Log.d(TAG, "isLocationEnabled: " + result);
			return result;
		}

		catch (NoSuchMethodException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (InvocationTargetException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (IllegalAccessException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (Exception e)
		{
			Log.d(TAG, "oops: " + e.getMessage());
		}

		return false;
	}

	/**
	 * Same reflective pattern as isLocationEnabled: it passes on the manager's answer, or returns
	 * false after logging an unexpected exception.
	 */
	public boolean lastLocationIsValid() throws LocationServiceNotIncludeException
	{
		try
		{
			boolean result = (boolean) acLocationManager.getClass().getDeclaredMethod("lastLocationIsValid").invoke(acLocationManager);

			Log.d(TAG, "lastLocationIsValid: " + result);
			return result;
		}

		catch (NoSuchMethodException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (InvocationTargetException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (IllegalAccessException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (Exception e)
		{
			Log.d(TAG, "oops: " + e.getMessage());
		}

		return false;
	}

	/**
	 * Written only by getMccExternal after a call that returns without throwing, and that includes
	 * a null result from the manager.
	 */
	private static String lastMcc;

	/**
	 * Returns the manager's string, or null when a non-reflection exception is logged. These
	 * methods throw LocationServiceNotIncludeException without declaring it, so that exception
	 * must be unchecked.
	 */
	public String getMccExternal()
	{
		try
		{
			Log.d(TAG, "getMccExternal ");

			String result = (String) acLocationManager.getClass().getDeclaredMethod("getMccExternal").invoke(acLocationManager);

			Log.d(TAG, "getMccExternal: " + result);
			lastMcc = result;

			return result;
		}

		catch (NoSuchMethodException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (InvocationTargetException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (IllegalAccessException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (Exception e)
		{
			Log.d(TAG, "oops: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Works the same way as getMccExternal but does not update lastMcc.
	 */
	public String getMccInternal()
	{
		try
		{
			Log.d(TAG, "getMccInternal: ");

			String result = (String) acLocationManager.getClass().getDeclaredMethod("getMccInternal").invoke(acLocationManager);

			Log.d(TAG, "getMccInternal: " + result);

			return result;
		}

		catch (NoSuchMethodException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (InvocationTargetException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (IllegalAccessException e)
		{
			throw new LocationServiceNotIncludeException();
		}
		catch (Exception e)
		{
			Log.d(TAG, "oops: " + e.getMessage());
		}

		return null;
	}
}
