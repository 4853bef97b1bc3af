/*
 * Maps short dial codes to full numbers by exact string match, where the first matching entry in
 * the set's iteration order wins. The constructor builds the entries once, from HashMaps with "sn"
 * and "fn" keys or from BShortNumber objects. ManipulateNumber returns null when there is no match
 * or when the list was never built.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ShortNumberMainpulation
{
class ShortNumberNode 
    {
    private String shortNumber;
    private String fullNumber;
    }

private Vector list;

static final String TAG = "ShortNumberManipulation";

  /**
   * HashMap entries are copied into a new BShortNumber; a null set throws before list is created,
   * so list stays null.
   */
  public ShortNumberMainpulation(Set<BShortNumber> data)
    {
    try
    {
    Iterator iter = data.iterator();
    list = new Vector();

    while (iter.hasNext())
      {
      BShortNumber obj = new BShortNumber();
      
      Object o = iter.next();
      
      if (o instanceof HashMap){
	    	HashMap<String, String> map = (HashMap<String, String>)o;
	  		
	  		String sn = map.get("sn").toString();
	  		String fn = map.get("fn").toString();
	  		
	  		obj.setSn(sn);
	  		obj.setFn(fn);
      }else
  	    	obj = (BShortNumber)o;
      
      ShortNumberNode node = new ShortNumberNode();
      node.shortNumber = obj.getSn();
      node.fullNumber = obj.getFn();
      
      list.addElement(node);
      }
    }
    catch (NullPointerException ex)
    {
      Log.d(TAG, "short number list is null");
      Log.d(TAG, "short number list is null");
    }
    catch (Exception e)
    {
      Log.d(TAG, e.toString());
      Log.d(TAG, e.toString());
    }
    }
    
    public String ManipulateNumber(String number)
      {
      if (list == null)
        return null;
      
      for (int i=0; i<list.size(); i++)
        {
        ShortNumberNode node = (ShortNumberNode)list.elementAt(i);
        
        // An entry whose short number is null throws NullPointerException here.
        if (node.shortNumber.equals(number))
          {
        	Log.d(TAG, "short number "+number+" found in list");
          return node.fullNumber;
          }
        }
      
      Log.d(TAG, "short number "+number+" not found in white list");
      
      return null;
      }
}
