/*
 * Rewrites a dialed number using the first rule whose prefix pattern matches its start, removing
 * some leading characters and then prepending a prefix. The constructor builds the rules once from
 * a set whose elements are either HashMaps with "op", "noctr" and "ap" keys or BPrefixManipulator
 * objects. ManipulateNumber walks the rules in the set's iteration order and returns null when no
 * rule matches or when the list was never built.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BPrefixManipulator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrefixManipulation
{
/**
 * One rule; the defaults mean no characters are removed and no prefix is added.
 */
public class PrefixManipulatorNode 
    {
    private String originalPrefix = "";
    private String addedPrefix = "";
    private int numberOfCharsToRemove = 0; 
    }



private Vector list;
static final String TAG = "PrefixManipulation";

  /**
   * A null set throws at data.iterator() before list is created, so list stays null and
   * ManipulateNumber always returns null. Any later error keeps the rules already added and drops
   * the rest.
   */
  public PrefixManipulation(Set<BPrefixManipulator> data)
    {
    try
    {
    Iterator iter = data.iterator();
    list = new Vector();
    
    while (iter.hasNext()) //while exists data
	  {
    	PrefixManipulatorNode node = new PrefixManipulatorNode();
    	
    	Object obj = iter.next();
    	
    	if (obj instanceof HashMap){
    		HashMap<String, String> map = (HashMap<String, String>)obj;
    		
    		// "noctr" is trimmed before parsing; a non-numeric value throws NumberFormatException,
    		// and construction stops at this rule.
    		int i = Integer.parseInt(map.get("noctr").toString().trim());
    		String op = map.get("op").toString();
    		String apd = map.get("ap").toString();
    		
    		node.originalPrefix = op;
  		  	node.numberOfCharsToRemove = i;
  		  	node.addedPrefix = apd;
    	}else{
	  		BPrefixManipulator line = (BPrefixManipulator)obj;
	 		
			node.originalPrefix = line.getOp();
		  	node.numberOfCharsToRemove = line.getNoctr();
		  	node.addedPrefix = line.getAp();
    	}

		node.addedPrefix = convertToPatternFormat(node.addedPrefix);

     list.addElement(node);
    }
    
    }
    catch (NullPointerException ex)
    {
      Log.d(TAG, "prefix manipulator list is null");
      Log.d(TAG, "prefix manipulator list is null");
    }
    catch (Exception e)
    {
      Log.d(TAG, e.toString());
      Log.d(TAG, e.toString());
    }
    
    
    }
    
    /**
     * Turns wildcard syntax into a regex, with '*' becoming ".*" and '?' becoming "."; for example
     * "00?*" becomes "00..*", and other characters are copied as they are.
     */
    private String convertToPatternFormat(String s)
    {
      StringBuffer result = new StringBuffer();
      char c;
      for (int i=0; i<s.length(); i++)
        {
        c = s.charAt(i);
        switch (c)
          {
          case '$':
        	  result.append("\\*");
        	  result.append(c);
            break;
          case '*':
        	  result.append(".*");
            break;
          case '?':
        	  result.append(".");
            break;
          default:
            result.append(c);
          }
        }
      
      return result.toString();
    }

    
    String ManipulateNumber(String number)
    {
    if (list == null)
      return null;
    
    for (int i=0; i<list.size(); i++)
      {
      PrefixManipulatorNode node = (PrefixManipulatorNode)list.elementAt(i);

      Pattern pattern = Pattern.compile(convertToPatternFormat(node.originalPrefix));
      Matcher matcher = pattern.matcher(number);
      
      // lookingAt anchors the match at the start but does not need the whole number to match, so
      // "00?" matches "0049123".
      if (matcher.lookingAt())
        {
        StringBuffer num = new StringBuffer(number);
        // Trace: op "00", noctr 2 and ap "+" turn "0049123" into "49123" and then "+49123"; a
        // count longer than the number empties it first.
        if (node.numberOfCharsToRemove > 0)
          num.delete(0, node.numberOfCharsToRemove);
            
        if (node.addedPrefix.length() > 0)
          num.insert(0, node.addedPrefix);

        Log.d(TAG, "manipulator for number "+number+" found in list");
        return num.toString();
        }
      }
    
    Log.d(TAG, "manipulator for number "+number+" not found in white list");
    
    return null;
    }
}
