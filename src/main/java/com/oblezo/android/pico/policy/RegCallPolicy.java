/*
 * Applies CMS-configured policies to numbers: a blacklist/whitelist check and an ordered list of
 * regex rewrite rules. init must run once the CMS attributes are available; it splits the lists on
 * commas and the rules on semicolons. Rule expressions may hold #name# placeholders, which fixReg
 * resolves from CMS attributes each time they are used; "true" and "false" values become the
 * groups "()" and "(ZZZZ)". fixNumber applies only the first rule whose match expression finds a
 * hit.
 */
package com.oblezo.android.pico.policy;

import android.util.Log;

import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegCallPolicy {
	/***
	 * RegCallPolicy
	 * 
	 * 
	 *1. CMS contains 3 attributes: Whitelist, Blacklist and Rules
	 *2. Black, White List are comma separated expressions. eg: "123456,654321,948473"
	 *3. Rules - semicolon separated list of all rules in order
	 *		a. Rules defined as following (comma separated). 
	 *			*. Reg Match:  Reg:  eg:0[0-9]* 
	 *			*. Manipulate: reg - eg: (0[0-9]*)(0|3)(8|9|10)([0-9]*)
	 *			**. Replace: expression eg: $8$4
	 */

	/***
	 * 
	 * class define the Rule item of the rules list
	 *
	 */
	private static class Rule{
		String regexMatach = "";
		String regexManipulate = "";
		String regexReplace = "";
		/**
		 * Splits on the first two commas only, so the replacement text may itself contain commas;
		 * a segment with fewer than two commas throws ArrayIndexOutOfBoundsException, which init
		 * does not catch.
		 */
		public Rule(String string) {
			String[] sub = string.split(",", 3);
			regexMatach = sub[0];
			regexManipulate = sub[1];
			regexReplace = sub[2];
		}
		
	}
	
	private final static String ABROAD = "nmr.keyword.abroad";
	/**
	 * "(ZZZZ)" matches only the literal text ZZZZ, so a false attribute makes its part of the
	 * expression fail on digits, while TRUE is an empty group that always matches.
	 */
	private final static String FALSE = "(ZZZZ)"; //we don't want that
	private final static String TRUE = "()";
	private final static char ATT_DEL = '#';  /// we will see in the string: 
												//we will get rule ".){1}(#nmr.client.prefix#){1}(.){1}" from cms=> need to change to ".){1}(summer){1}(.){1}"
	
	private static final String TAG = "RegCallPolicy";
	private String[] whiteList = new String[0];	
	private String[] blackList = new String[0];
	private Rule[] rules = new Rule[0];
	
	
	private static RegCallPolicy instance;
	
	/**
	 * Not synchronized; the instance is created on the first call.
	 */
	public static RegCallPolicy getInstance() {
		if (instance == null){
			instance = new RegCallPolicy();
		}
		return instance;
	}
	
	/***
	 * Init () should be called after CMS
	 */
	private RegCallPolicy(){
	}
	
	/***
	 * need to call after CMS ready
	 */
	public void init(){
		// A missing or empty attribute leaves that list as it was, which is an empty array before
		// the first successful init.
		String str = "";
		String[] arr = null;
		
		str = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.WHITE_LIST);
		if (str!= null && !str.isEmpty()){
			arr = str.split(",");
			whiteList = arr;
		}
		
		str = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.BLACK_LIST);
		if (str!= null && !str.isEmpty()){
			arr = str.split(",");
			blackList = arr;
		}
		
		str = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.RULES_LIST);
		if (str!= null && !str.isEmpty()){
			Log.d(TAG, "str: " + str);
			arr = str.split(";");
			rules = new Rule[arr.length];
			
			Log.d(TAG, "arr: " + arr.length);
			int i = 0;
			for (String rule: arr){
				Log.d(TAG, "rule: " + rule);
				rules[i ++] = new Rule(rule);
			}
		}		
	}
	
	
	/**
	 * Rules are tried in order, and a rule whose match expression can't be resolved is skipped.
	 * The first rule whose match is found anywhere in the number ends the loop: its first
	 * manipulate match is replaced by the resolved replace text, which may use $1-style groups.
	 * For example, manipulate "^0([0-9]+)" with replace "49$1" turns "0301234" into "49301234".
	 */
	public String fixNumber(String number){
		String regMatach = "";
		String regManipulate = "";
		String regReplace = "";
		Rule rule = null;

		Log.d(TAG, "number: " + number);
		
		for (int i = 0; i < rules.length; i++){
			rule = rules[i];
			
			regMatach = fixReg(rule.regexMatach);
			Log.d(TAG, "regMatch: " + regMatach);
			if (regMatach == null){
				continue;
			}

			Matcher mMatach = Pattern.compile(regMatach).matcher(number); //get one match number from number
			
			if (mMatach.find()) {
				Log.d(TAG, "mMatach.find()");
				// When the manipulate field is empty, the replace text serves as both the pattern
				// and the replacement.
				regManipulate = rule.regexManipulate.isEmpty() ?
									rule.regexReplace : rule.regexManipulate;
				
				
				regManipulate = fixReg(regManipulate);
				Log.d(TAG, "regManipulate: " + regManipulate);
				
				if (regManipulate != null) {
					Matcher mManipulate = Pattern.compile(regManipulate).matcher(number); //get one match number from number
					
					regReplace = fixReg(rule.regexReplace);
					
					//extract the match part from number
					
					if (regReplace != null && mManipulate.find()) {
						String match = number.substring(mManipulate.start(), mManipulate.end());
						StringBuffer sbNumber = new StringBuffer();
						mManipulate.appendReplacement(sbNumber, regReplace);
						mManipulate.appendTail(sbNumber);
						number = sbNumber.toString();

						Log.d(TAG, "new number: " + number);
					}							
				}				

				// A matched rule ends the loop even when its manipulation couldn't be resolved or
				// found nothing, and the number is then returned unchanged.
				return number;
			}						
		}
			
		//no match item or if the regMatach doesn't work find the next..
		return number;
	}	//fixNumber

	
	/**
	 * A number is rejected only when some blacklist expression is found in it and no whitelist
	 * expression is. For example, blacklist "^00" rejects "0044123" unless a whitelist entry such
	 * as "^0044" also matches; with an empty blacklist every number passes.
	 */
	public boolean isBlackWhiteValid(String number) {
		//validation of black list
		for (String reg: blackList) {
			if (Pattern.compile(reg).matcher(number).find()) {
				//check if the regex is valid for current account
				for (String white: whiteList) {
					if (Pattern.compile(white).matcher(number).find()) {
						return true;
					}					
				}

				return false;
			}
		}
		
		return true;
	}

	/*
	 * @parameter reg - expression with attribute. eg: (.){3}(#att#){3}(xxx)(#att1#){3}
	 * @return the expression reg with attribute resolved
	 * @return null if any attribute can not be resolved
	 */
	private String fixReg(String reg)  //get reg and fix attribute
	{
		Log.d(TAG, "reg: " + reg);
		String attribute;
		List<String> colAtt = new ArrayList<String>();

		//get the attribute  and store it
		StringBuilder sb = null;
		// Collects names between pairs of '#': the first '#' starts a name and the next one ends
		// it, so an unpaired trailing '#' starts a name that is never added.
		for (int i = 0, n = reg.length(); i< n; i++){
			char c = reg.charAt(i);

			if (c == ATT_DEL){ //mean we are full attribute?
				if (sb == null){
					sb = new StringBuilder();
				}else{
					colAtt.add(sb.toString());
					sb = null;
				}
			}else if (sb != null){
				sb.append(c);
			}
		}

		for (String value: colAtt) {
			Log.d(TAG, "attribute: " + value);
			attribute = CmsAttributeWrapper.getInstance().getString(value);
			Log.d(TAG, "value: " + attribute);
			
			// A single unresolvable attribute makes the whole expression null, which callers treat
			// as "skip".
			if (attribute == null) { 
				return null;
			}else {
				attribute = handleKeyWord(value, attribute);
				Log.d(TAG, "keyword: " + attribute);
				if (attribute == null) {
					return null;
				}

				if(attribute.equals(Boolean.TRUE.toString()))
					attribute = TRUE;
				else if(attribute.equals(Boolean.FALSE.toString()))
					attribute = FALSE;
				
				// replace swaps every occurrence of the placeholder, so a name listed twice is
				// already gone by its second pass.
				reg = reg.replace(ATT_DEL + value + ATT_DEL, attribute);
			}					
		}	
		
		Log.d(TAG, "reg done: " + reg);
		return reg;
	}
	
	/**
	 * For the abroad keyword, "true" becomes TRUE only when ConnectionManager.isInHome() is false
	 * and FALSE when it is true, while a false setting yields "false", which fixReg turns into
	 * FALSE; every other key's value is returned unchanged.
	 */
	private String handleKeyWord(String key, String keyValue) {
		if (key.equals(ABROAD)) {
			Log.d(TAG, "handleKeyWord: " + ABROAD);
			return Boolean.valueOf(keyValue) ?	// need to check if the current geolocation is in home or not
					(ConnectionManager.isInHome() ?
								FALSE : //if we are in home don't add abroad prefix
								TRUE) :
					Boolean.FALSE.toString();
		}
		
		return keyValue;
	}
} // RegCall
