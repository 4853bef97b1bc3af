/*
 * Reads the connection policy from the shared CmsParamsWrapper instance on every call.
 * getConnectionPolicy gives its string form, or null when no policy is set. isCplUserControlled is
 * true only for USER_CONTROLLED and treats an unset policy as false.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.manager.CmsParamsWrapper;

public class CmsParamsManager {

	public static String getConnectionPolicy()
	{
       DistributionEnums.ConnectionPolicy connectionPolicy = CmsParamsWrapper.getInstance().getCpl();
       
       if(connectionPolicy != null)
       {
    	   return connectionPolicy.toString();
       }
       else
       {
    	   return null;
       }
		
	}
	
	public static boolean isCplUserControlled()
	{
       DistributionEnums.ConnectionPolicy currentConnectionPolicy = CmsParamsWrapper.getInstance().getCpl();
       
       if (currentConnectionPolicy == null)
       {
    	   return false;
       }
       
		
		if (DistributionEnums.ConnectionPolicy.USER_CONTROLLED == currentConnectionPolicy)
		{
			return true;
		}
		
		return false;
		
	}
}
