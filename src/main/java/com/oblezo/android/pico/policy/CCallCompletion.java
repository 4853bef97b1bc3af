package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * class to handle local call completion rules,
 * built from prefix patterns
 */
public class CCallCompletion
{
	static final String TAG = "CCallCompletion";
	
	/**
	 * repesenting one call completion rule
	 */
	public class CCallCompletionNode
	{
		/**
		 * rule string
		 */
		private String originalPrefix;
		/**
		 * rule is for internal numbers
		 */
		private boolean isLocal;
	}
	
	/**
	 * all rules
	 */
	@SuppressWarnings("rawtypes")
	private Vector list;
	/**
	 * Constructor
	 * @param list - all rules
	 */
	@SuppressWarnings("unchecked")
	public CCallCompletion(Set<String> list)
	{	
		try
		{
			// convert all prefixes to regular expressions and save to inner class array
			this.list = new Vector();
			Iterator<String> it= list.iterator();
			while (it.hasNext())
			{
				String prefix = it.next();
				StringBuffer tempPrefix = new StringBuffer();
				int isLocal = 0;
				CCallCompletionNode acprefix = null;
				
				for (int i=0; i<prefix.length(); i++)
				{
					switch (prefix.charAt(i))
					{					
						case '$':tempPrefix.append("\\*"); break;
						case '@':
							if (i == 0) // a leading @ marks a local rule
							{
								isLocal = 1;
							}
							else
							{
								tempPrefix.append(prefix.charAt(i)); 
							}
							break;
						case '+':
							if (i==0)
							{
								tempPrefix.append("\\+");
							}
							break;
						case '?':tempPrefix.append("."); break;
						case '*':tempPrefix.append(".*"); break;
						default:tempPrefix.append(prefix.charAt(i));
					}
				}
				acprefix = new CCallCompletionNode();
				if (isLocal == 1)
				{
					tempPrefix.append(".*");
					acprefix.isLocal = true;
				}
				else
				{
					acprefix.isLocal = false;
				}
				acprefix.originalPrefix = tempPrefix.toString();
				this.list.addElement(acprefix);	
			}
		}
		// no prefixes
		catch (java.lang.NullPointerException ex)
		{
			Log.d(TAG, "prefix manipulator list is null");
		}
		catch (Exception ex)
		{
			Log.d (TAG, ex.toString());
		}
	}
	/**
	 * checks if prefix is in list
	 * @param prefix number to check
	 * @return true if one of the rules matches the number
	 */
	boolean isNumberInList(String prefix)
	{
		for (int i=0; i<this.list.size(); i++)
		{
			CCallCompletionNode prefixToCheck = (CCallCompletionNode)this.list.elementAt(i);
			Pattern p;
			try
			{
				p = Pattern.compile(prefixToCheck.originalPrefix);
			}
			catch (PatternSyntaxException ex)
			{
				ex.printStackTrace();
				continue;
			}
			
			Matcher m = p.matcher(prefix); 
			if (m.find())
			{
				Log.d(TAG, "CCallCompletion: number "+prefix+ " found in list");
				return true;
			}
		}
		Log.d(TAG, "number "+prefix+" not found in list");
		return false;
	}
	/**
	 * checks if the address starts with one of the given
	 * prefixes in international form ("+" or "00")
	 * @param address number to check
	 * @param prefixes prefixes to check against
	 * @return true if the address starts with one of the prefixes
	 */
	boolean isLocalNumber (String address, String [] prefixes)
	{
		if (prefixes == null)
		{
			return false;
		}	
		for (int i=0; i<prefixes.length; i++)
		{
			if (address.startsWith("+"+prefixes[i]))
			{
				return true;
			}
			if (address.startsWith("00"+prefixes[i]))
			{
				return true;
			}
		}
		return false;
	}
}
