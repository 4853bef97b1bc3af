package com.oblezo.android.pico.policy;

import com.oblezo.cmms.NumberManipulationRules;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites numbers with server-supplied manipulation rules; the first rule that matches wins.
 */
public class CMMSCallPolicy
{

	final List<NumberManipulationRules> nmr;
	
	public CMMSCallPolicy(List<NumberManipulationRules> nmr)
	{
		this.nmr = nmr;
	}
	/**
	 * manipulate phone number according to
	 * rules defined by CMMS
	 * @param telephoneNumber number to manipulate
	 * @return the manipulated number, or null if no rule matches
	 */
	public String ManipulateNumber(String telephoneNumber)
	{
		String prefix=null;
		
		// if no manipulator rules has been defined
		if (this.nmr==null)
		{
			return null;
		}

		for (NumberManipulationRules m:this.nmr)
		{
			// Requires the whole number to match, unlike CCallCompletion, which matches anywhere.
			// Example: with 1 character to remove and prefix "+972", "0541234567" becomes
			// "+972541234567".
			Pattern p = Pattern.compile(m.getRegularExpression());
			Matcher mat = p.matcher(telephoneNumber); 
			if (mat.matches())
			{
				// Throws if the number is shorter than the count to remove.
				String numberNew = telephoneNumber.substring(m.getCharactersToRemove());
				prefix=m.getPrefixToAdd()+numberNew;
				break;
			}
		}
		return prefix;
	}
}
