/*
 * Turns a dialed number into a call decision, using rules read from a combined login result. The
 * constructor reads the server configuration once into white lists, number manipulators, a
 * call-completion list, transport preference lists and flags. checkCallPolicy then runs the number
 * through CMMS manipulation, short-number and prefix rewriting, the override lists, call
 * completion and finally the network checks, writing the outcome into a CallPolicyAnswer. Each
 * stage that decides returns early, so later stages only see numbers the earlier ones left open;
 * checkGsmNetworkTransport makes the last decision from the transport list for the current
 * network.
 */
package com.oblezo.android.pico.policy;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Contacts;
import android.telephony.TelephonyManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileOperator;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BPrefixManipulator;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public class CallPolicy
{

	/**
	 * The White List of mobile numbers
	 */
	WhiteList mobileWhiteList;

	/**
	 * The White List of voip numbers
	 */
	WhiteList voipWhiteList;

	/**
	 * Short Numbers manipulator
	 */
	ShortNumberMainpulation shortNumber;

	/**
	 * Prefix manipulators
	 */
	PrefixManipulation prefixManipulator;

	/**
	 * Call completion
	 */
	CCallCompletion callCompletion;

	/**
	 * true if call ccompletion list is white and false if its black
	 */
	boolean isCallCcompletionIsWhite; 

	/**
	 * Allow implied GSM calls
	 */
	boolean allowImpliedGsmCalls;

	/**
	 * allow mobile operator's call permissions
	 */
	boolean allowMobileOperatorCallPermissions;

	/**
	 * true if home calls are enabled 
	 */
	boolean isHomeNetworkCallsEnabled;

	/**
	 * true if home visitor calls are enabled 
	 */
	boolean isVistorNetworkCallsEnabled; 

	/**
	 * list of valid network transport when at home network
	 */
	TransportList homeNetworkTransportPreferences;

	/**
	 * list of valid network transport when at visting 
	 */
	TransportList vistorNetworkTransportPreferences;

	/**
	 * allow the visited network to enable a voip calls to local numbers
	 */
	boolean isMobileVistingEnabled;

	/**
	 * array of the visting local numbers
	 */
	String[] visitingLocalNumber;

	/**
	 * Number manipulation built from the configuration's getNmr() set; checkCallPolicy applies it
	 * before any other rewriting.
	 */
	CMMSCallPolicy cmmsCallPolicy;

	final String TAG="CallPolicy";
	/**
	 * Ctor
	 * @param cps	The combined login results.
	 */ 
	public CallPolicy(BCombinedLoginResultWrapper cps)
	{
		BSimplifiedBasicClientConfiguration simplifiedBasicClientConfig = null;
		// A failure while reading the client configuration is printed and then handled like a
		// missing configuration.
		try
		{
			simplifiedBasicClientConfig = cps.getCc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Without a configuration every field keeps its default: object fields stay null and flags
		// stay false.
		if (simplifiedBasicClientConfig == null)
		{
			return;
		}

		cmmsCallPolicy = new CMMSCallPolicy(simplifiedBasicClientConfig.getNmr());
		
		Set<String> omlList = simplifiedBasicClientConfig.getOml();
		mobileWhiteList = new WhiteList(omlList);
		Set<String> ovlList = simplifiedBasicClientConfig.getOvl();
		voipWhiteList = new WhiteList(ovlList);
		Set<BShortNumber> snList = simplifiedBasicClientConfig.getSn();
		shortNumber = new ShortNumberMainpulation(snList);
		Set<BPrefixManipulator> pmList = simplifiedBasicClientConfig.getPm();
		prefixManipulator = new PrefixManipulation(pmList);
		Set<String> cpList = simplifiedBasicClientConfig.getCcp();
		callCompletion = new CCallCompletion(cpList);
		
		// Chooses how checkCallPolicy reads callCompletion: as a white list when true, or as a
		// black list when false.
		isCallCcompletionIsWhite = simplifiedBasicClientConfig.isCcpwl();
		

		allowImpliedGsmCalls = simplifiedBasicClientConfig.isAigc();
		allowMobileOperatorCallPermissions = simplifiedBasicClientConfig.isAmocp();
		isHomeNetworkCallsEnabled = simplifiedBasicClientConfig.isEhncc();
		isVistorNetworkCallsEnabled = simplifiedBasicClientConfig.isEvncc();

		List<String> transports = simplifiedBasicClientConfig.getHnp();
		// Besides filling fields, the constructor sets the app-wide PhApp.enableDisableSMS flag
		// from the same configuration.
		PhApp.enableDisableSMS = simplifiedBasicClientConfig.isEsms();	
		Log.d(TAG, "SMS from server is: " + PhApp.enableDisableSMS);

		homeNetworkTransportPreferences = new TransportList(transports);

		List<String> vistorTransports = simplifiedBasicClientConfig.getVnp();
		vistorNetworkTransportPreferences = new TransportList(vistorTransports);
		BMobileOperator mo = cps.getAcc().getCnmo();
		// Only with a current mobile operator are isMobileVistingEnabled and the local-visit
		// prefixes set; otherwise visitingLocalNumber stays null. The prefixes come from one
		// comma-separated string, so "12,34" splits to {"12", "34"}.
		if (mo!=null)
		{	
			isMobileVistingEnabled = mo.isAlvc();
			String prefixes= mo.getIp();
			visitingLocalNumber=prefixes.split(",");
			
			try
			{
				castFromListToVector(mo.getKa());
			}
			catch(Exception e)
			{
				Log.w(TAG, "Could not Retrieve the APN List From The CMS Correctly ");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports only whether the number is on the mobile white list; no other list is consulted.
	 */
	public boolean isEmergencyNumber(String numberToCheck)
	{
		if(mobileWhiteList.isNumberInList(numberToCheck))
			return true;
		return false;
	}

	private Vector<String> castFromListToVector(List<String> list)
	{
		Vector<String> v = new Vector<String>();
		for( int i = 0; i < list.size(); i++)
		{
			v.addElement(list.get(i));
		}
		return v;
	}

	/**
	 * replace all '$' to '*' in the given string 
	 * @param str		The given string
	 * @return The manipulated string
	 */
	private String replaceDollar(String str)
	{
		StringBuffer sb = new StringBuffer(str);
		for (int i = 0; i < sb.length(); i++)
		{
			if(sb.charAt(i) == '$')
			{
				// Deleting one character and inserting one at the same index keeps the length
				// unchanged, so the loop index stays aligned; "$12$" becomes "*12*".
				sb.delete(i, i + 1);
				sb.insert(i,"*");
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Order of call Policy calculation
     * Apply CMMS INOF 
	 * Short NUmber
	 * Call Prefix Manipulation
	 * Mobile/Wifi  White/Black (override list)
	 * Call Completion (if not in override list)
	 * 
	 * 
	 * @param userNumber	The number dialed by the user
	 * @param answer		Receives the call policy decision
	 */
	public void checkCallPolicy(String userNumber, CallPolicyAnswer answer)
	{
		// In standalone mode no rule is applied: the number is returned unchanged with type 0, and
		// isNumberChanged is left as it was.
		if(PicoUtils.isStandAlone())
		{			
			answer.userNumber = userNumber;
			answer.type = 0;
			return;
		}

		Log.d(TAG, "checkCallPolicy entered...");

		answer.isNumberChanged = false;
		
		String newUserNumber = null;
		/*Cms manipulation*/
		newUserNumber = cmmsCallPolicy.ManipulateNumber(userNumber);
		// Each manipulator returns null when it leaves the number alone; a non-null result
		// replaces userNumber, so the next stage works on the rewritten number.
		if (newUserNumber != null)
		{
			answer.isNumberChanged = true;
			answer.userNumber = newUserNumber;
			userNumber = newUserNumber;			
		}

		/*Short NUmber*/
		Log.d(TAG, "check short number...");
		newUserNumber = shortNumber.ManipulateNumber(userNumber);
		if (newUserNumber != null)
		{
			answer.isNumberChanged = true;
			answer.userNumber = newUserNumber;
			userNumber = newUserNumber;
		}
		else
		{
			// Sets answer.userNumber even when nothing changed, so from here on it holds the
			// current number, either the CMMS result or the input.
			answer.userNumber = userNumber;
		}

		boolean isStar = false;		
		
		Log.d(TAG, "check for *");
		// Each '*' is swapped for '$' only in the copy passed to the prefix manipulators, so "*72"
		// is passed as "$72". isStar records that later paths must turn '$' back into '*' in
		// dialNumber.
		StringBuffer sbf = new StringBuffer(userNumber);
		for (int i = 0; i < sbf.length(); i++)
		{
			if(sbf.charAt(i) == '*')
			{
				Log.d(TAG, "* found in index " + i + " of number " + sbf + ".");				
				sbf.delete(i, i + 1);
				sbf.insert(i,"$");
				isStar = true;
			}
		}

		/*Call prefix manipulation*/
		Log.d(TAG, "check call prefix manipulators...");
		newUserNumber = prefixManipulator.ManipulateNumber(sbf.toString());
		// If no prefix rule matches, userNumber keeps its '*' characters, so the lists below see
		// "*72" rather than "$72".
		if (newUserNumber != null)
		{
			answer.isNumberChanged = true;
			answer.userNumber = newUserNumber;
			userNumber = newUserNumber;
		}

		/*Mobile/Voip  White/Black (override list)*/
		Log.d(TAG, "check override mobile list...");
		// The mobile override list wins unless an emergency VoIP call is in progress; it sets type
		// 1 and shows a toast. On this path and on the voip one, dialNumber is written only when
		// isStar is set.
		if (mobileWhiteList.isNumberInList(userNumber) && !(EmergencyVoipManager.getInstance().isEmergencyCall()))
		{
			GUIUtils.createToast(AndroidAdapter.getContext(), AndroidAdapter.getContext().getResources().getString(R.string.switch_to_gsm));
			answer.type = 1;
			if (isStar)
			{
				answer.dialNumber = replaceDollar(userNumber);
			}
			return;
		}
		else
		{
			Log.d(TAG, "check override voip list...");
			if (voipWhiteList.isNumberInList(userNumber))
			{
				answer.type = 0;
				if (isStar)
				{
					answer.dialNumber = replaceDollar(userNumber);
				}
				return;
			}
		}
		/*Call Completion (if not in override list)*/
		Log.d(TAG, "check call completion manipulators...");
		boolean isNumberOnList = callCompletion.isNumberInList(userNumber);
		// Decides early when the number's membership runs against the list's colour: with a white
		// list, numbers not on it; with a black list, numbers on it. For example, with
		// isCallCcompletionIsWhite true and the number absent, type becomes 1, or 4 when
		// allowImpliedGsmCalls is false.
		if((isCallCcompletionIsWhite && !isNumberOnList)||(!isCallCcompletionIsWhite && isNumberOnList))
		{
			Log.d(TAG, "number on list=" + isNumberOnList + " and list is white = " + isCallCcompletionIsWhite + ".");
			Log.d(TAG, "check prefix manipulators...");
			if (allowImpliedGsmCalls)
			{
				answer.type = 1;
			}
			else
			{
				answer.type = 4;
			}
			if (isStar)
			{
				answer.dialNumber = replaceDollar(userNumber);
			}
			return;
		}
		// dialNumber is set before the network checks because checkGsmNetworkTransport tests
		// answer.dialNumber against the local prefixes.
		answer.dialNumber = userNumber;
		
		Context context = AndroidAdapter.getContext();
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);    
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wm.getConnectionInfo();

		boolean bWiFi = false;
		// bWiFi is true only when NetworkUtils reports network type 1. A missing
		// ConnectivityManager leaves it false, and the transport check then treats the connection
		// as mobile or absent.
		ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(null != cm)
		{
			int iNetworkState = NetworkUtils.getNetworkTypeAsInt(cm);
			// 1 is the Wi-Fi network type
			if(iNetworkState == 1)
			{
				bWiFi = true;
			}
		}

		/*Check Network*/
		if(!telephonyManager.isNetworkRoaming())
		{
			Log.d(TAG, "We are at home network");
			if(!isHomeNetworkCallsEnabled)
			{
				Log.d(TAG, "Home calls are disabled");
				if (allowImpliedGsmCalls)
				{
					answer.type = 1;
				}
				else
				{
					answer.type = 4;
				}
				if (isStar)
				{
					// Turn the '$' characters in dialNumber back into '*' on this path and the two
					// below.
					answer.dialNumber = replaceDollar(answer.dialNumber);
				}
				return;
			}
			checkGsmNetworkTransport(homeNetworkTransportPreferences, bWiFi, answer);          
		}
		else
		{
			Log.d(TAG, "We are at vistor network");
			if(!isVistorNetworkCallsEnabled)
			{
				Log.d(TAG, "Visitor calls are disabled");
				if (allowImpliedGsmCalls)
				{
					answer.type = 1;
				}
				else
				{
					answer.type = 4;
				}
				if (isStar)
				{
					answer.dialNumber = replaceDollar(answer.dialNumber);
				}
				return;

			}
			else
			{
				checkGsmNetworkTransport(vistorNetworkTransportPreferences, bWiFi, answer);
			}
		}              
		// After the transport check, the '$' characters in dialNumber become '*' again when the
		// number had a star.
		if (isStar)
		{
			answer.dialNumber = replaceDollar(answer.dialNumber);
		}
		return;
	}

	/**
	 * Sets answer.type from the transport list of the current network. On Wi-Fi, entry 0 on the
	 * list gives type 0. Otherwise entry 3, which the log calls ask user, gives type 2, and
	 * without entry 3 the type is 1 or 4 depending on allowImpliedGsmCalls. Without Wi-Fi, entries
	 * 1, 2 and 3 lead to the operator-permission checks below.
	 */
	private void checkGsmNetworkTransport(TransportList currentList, boolean isWiFi, CallPolicyAnswer answer)
	{

		if(isWiFi)
		{
			if (!currentList.isTransportInList(0))
			{
				Log.d(TAG, "phone connected to wifi which is not on list");
				if(currentList.isTransportInList(3))
				{
					Log.d(TAG, "Ask user is on....");
					answer.type = 2;

				}
				else // ask is off
				{
					Log.d(TAG, "Ask user is off...");
					if (allowImpliedGsmCalls)
					{
						answer.type = 1;
					}
					else
					{
						answer.type = 4;
					}
				}
			}
			else
			{
				Log.d(TAG, "Wireless is on list make voip call");
				answer.type = 0;
			}
		}
		else //(!bWiFi) mobile connection or none
		{
			// With entry 1 or 2 listed, the type is 0 unless operator permissions apply. Under
			// operator permissions, a local number gives type 3 when isMobileVistingEnabled is
			// false and type 0 when it is true.
			boolean onList = currentList.isTransportInList(1);
			if(onList || currentList.isTransportInList(2))
			{
				/*Call Mobile Operator Permissions Management*/
				Log.d(TAG, "client connected via celluar data and its on list");
				if(!allowMobileOperatorCallPermissions)
				{
					Log.d(TAG, "VoIP on celluar was chosen");
					answer.type = 0;
				}
				else
				{
					Log.d(TAG, "Check Mobile settings");
					if (callCompletion.isLocalNumber(answer.dialNumber, visitingLocalNumber))
					{
						Log.d(TAG, "number is local");
						if(!isMobileVistingEnabled)
						{
							Log.d(TAG, "ask gsm user...");
							answer.type = 3;
						}
						else
						{
							answer.type = 0;
						}
					}
					else
					{
						Log.d(TAG, "not local, ask is final....");
						answer.type = 0;
					}
				}
			}
			else
			{
				Log.d(TAG, "current connection is not on list.");
				// With entry 3 but neither 1 nor 2 listed, the type is 2. The one exception is a
				// local number under operator permissions with visiting disabled, which gives type
				// 3.
				if(currentList.isTransportInList(3))
				{
					Log.d(TAG, "Ask user is on....");
					if(!allowMobileOperatorCallPermissions)
					{
						Log.d(TAG, "ask is final....");
						answer.type = 2;
					}
					else
					{
						Log.d(TAG, "Check Mobile settings");
						if (callCompletion.isLocalNumber(answer.dialNumber, visitingLocalNumber))
						{
							Log.d(TAG, "number is local");
							if(isMobileVistingEnabled)
							{
								Log.d(TAG, "ask user...");
								answer.type = 2;
							}
							else
							{
								answer.type = 3;
							}
						}
						else
						{
							Log.d(TAG, "not local, ask is final....");
							answer.type = 2;
						}
					}
				}
				else // ask is off

				{
					Log.d(TAG, "Ask user is off....");
					if (allowImpliedGsmCalls)
					{
						answer.type = 1;
					}
					else
					{
						answer.type = 4;
					}
				}
			}
		}
	}

	public WhiteList getMobileWhiteList()
	{
		return mobileWhiteList;
	}

	public WhiteList getVoipWhiteList()
	{
		return voipWhiteList;
	}

	public ShortNumberMainpulation getShortNumber()
	{
		return shortNumber;
	}

	/**
	 * Looks the number up through the contacts filter URI and returns the first match's
	 * display_name, or the number itself when nothing matches; the cursor is closed on both paths.
	 */
	public String getContactNameFromNumber(String num)
	{

		String[] projection = new String[] 
		                                 {
				"display_name",
				"number"
                                 };
		// Uri.encode escapes the number, so characters such as '#' or spaces stay inside one path
		// segment.
		Uri u = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(num));
		Cursor vCur = AndroidAdapter.getContext().getContentResolver().query(
				u, 
				projection, 
				null, 
				null,
				null);

		// get the name of the contact residing on the given number
		if(vCur.moveToFirst())
		{	
			String name =
				vCur.getString(vCur.getColumnIndex("display_name"));
			vCur.close();
			return name;
		}
		else
		{
			vCur.close();
			return num;		
		}
	}

	public String[] getVisitingLocalNumber() 
	{
		return visitingLocalNumber;
	}
}
