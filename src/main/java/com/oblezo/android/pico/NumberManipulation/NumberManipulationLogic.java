/*
 * Rewrites phone numbers by text rules. Tokens such as $national or $last in a rule are replaced
 * with the matching field of a NumberManipulationManager.NumberTypes, the result is tested against
 * regular expressions, and the first matching rule's action string is parsed into $add and $del
 * edits that are applied in order. NumberTypes.last holds the running value: each substitution
 * overwrites it, and callers that only probe a pattern restore it afterwards. The configuration
 * held in NumberManipulationManager's static object also supplies the country and zone entries
 * that the lookup methods match a number's area digits against.
 */
package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.android.pico.NumberManipulation.NumberManipulationObject.CountryCode;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationObject.DomesticZone;
import com.oblezo.android.pico.data.HashSetExt;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;

import de.congrace.exp4j.ExpressionBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberManipulationLogic {

  private static final String TAG = "NumberManipulationLogic";

  /**
   * Placeholder tokens a rule may contain. findValue maps an unknown token to OTHER, whose empty
   * value stands for no number.
   */
  public static enum LogicNumberKey {
    SIP_USER_NAME("$sipusername"),

    NATIONAL_NUMBER("$national"),
    SHORT_NUMBER("$short"),
    ORIGINAL_NUMBER("$orig"),
    INTERNATIONAL_NUMBER("$international"),
    CNL_NUMBER("$cnl"),
    CSP_NUMBER("$csp"),
    LAST_NUMBER("$last"),
    OTHER("");

    private final String value;

    private LogicNumberKey(String s) {
      value = s;
    }

    public String getValue() {
      return value;
    }

    public String getNumber() {
      return value;
    }

    public static LogicNumberKey findValue(String value) {
      for (LogicNumberKey action : values()) {
        if (action.value.equals(value)) {
          return action;
        }
      }

      return OTHER;
    }

  }

  public static enum LogicActionKey {
    FUNCTION_DEL("$del"),
    FUNCTION_ADD("$add"),
    FUNCTION_LENGTH("$length"),
    OTHER("");

    private final String value;

    private LogicActionKey(String s) {
      value = s;
    }

    public String getValue() {
      return value;
    }

    public static LogicActionKey findValue(String value) {
      for (LogicActionKey action : values()) {
        if (action.value.equals(value)) {
          return action;
        }
      }

      return OTHER;
    }
  }

  private static final String TOKEN_ACTION = "$";
  private static final String TOKEN_DELIMITER_ACTION = ",";
  private static final String TOKEN_START_ACTION = "[";
  private static final String TOKEN_END_ACTION = "]";

  /**
   * Edits parsed from the current action string. The list is static and shared: parseActionObjects
   * appends to it, and the three-argument replaceActionKeys clears it before each parse.
   */
  private static List<ActionObject> actionObjects = new ArrayList<ActionObject>();

  /**
   * Replaces each enum constant's token literally, with String.replace and not a regex, by its
   * value from numberTypes, then stores the result in last and returns it. Declared fields that
   * are not constants make valueOf throw, so they fall back to OTHER and replace the empty string
   * with itself, which leaves the rule as it was. $last is read before last is overwritten, so
   * "9$last" with last "123" gives "9123".
   */
  public static String replaceKeyNumbers(NumberManipulationManager.NumberTypes numberTypes, String rule) {

    for (Field field : NumberManipulationLogic.LogicNumberKey.class.getDeclaredFields()) {

      LogicNumberKey element = LogicNumberKey.OTHER;

      try {
        element = LogicNumberKey.valueOf(field.getName());
      } catch (Exception e) {
      }

      String value = getValueFromLogicNumberKey(numberTypes, element);

      rule = rule.replace(element.getValue(), value);
    }

    numberTypes.last = rule;
    return numberTypes.last;
  }

  /**
   * Returns the stored form of the number for key. $sipusername comes from the login's SIP
   * parameters and yields "" when none are set, and OTHER yields "".
   */
  public static String getValueFromLogicNumberKey(NumberManipulationManager.NumberTypes numberTypes, LogicNumberKey key) {
    String ret = "";

       switch (key) {

    case CNL_NUMBER:
      ret = numberTypes.cnlNumber;
      break;
    case CSP_NUMBER:
      ret = numberTypes.cspNumber;
      break;
    case LAST_NUMBER:
      ret = numberTypes.last;
      break;
    case INTERNATIONAL_NUMBER:
      ret = numberTypes.internationalNumber;
      break;
    case NATIONAL_NUMBER:
      ret = numberTypes.nationalNumber;
      break;
    case ORIGINAL_NUMBER:
      ret = numberTypes.origNumber;
      break;
    case SHORT_NUMBER:
      ret = numberTypes.shortNumber;
      break;
    case SIP_USER_NAME:
      SipParams sipParams = LoginManager.getSipParams();
      if (sipParams != null) {
        ret = sipParams.getSipUserName();
      }
      break;
    case OTHER:
    default:
      break;
    }

    return ret;
  }

  /**
   * Tries rules in list order and stops at the first whose substituted sourcePattern matches its
   * pattern; that rule's sourceAction is substituted and then edited by its action. With no match,
   * or with an empty list, the starting value of last is returned unchanged and last keeps it.
   */
  public static String replaceActionKeys(NumberManipulationManager.NumberTypes numberTypes, List<NumberManipulationObject.Rule> rules) {

    String phoneNumber = numberTypes.last;

    String phoneNumber0 = "";
    for (NumberManipulationObject.Rule rule : rules) {

      Log.d("NumberManipulationManager", "phoneNumber0 : " + phoneNumber0);

      phoneNumber0 = NumberManipulationLogic.replaceKeyNumbers(numberTypes, rule.sourcePattern);
      // replaceKeyNumbers wrote the probe string into last. Restoring it keeps $last meaning the
      // pre-rule number, both for the action step and for later rules.
      numberTypes.last = phoneNumber;

      Log.d("NumberManipulationManager", "phoneNumber0.5 : " + phoneNumber0);

      if (checkPattern(phoneNumber0, rule.pattern)) {
        String phoneNumber1 = "";
        Log.d("NumberManipulationManager", "phoneNumber1 : " + phoneNumber1);
        phoneNumber1 = replaceKeyNumbers(numberTypes, rule.sourceAction);

        phoneNumber = replaceActionKeys(numberTypes, phoneNumber1, rule.action);
        Log.d("NumberManipulationManager", "phoneNumber1.5 : " + phoneNumber);
        break;
      }
    }

    numberTypes.last = phoneNumber;
    return phoneNumber;
  }

  /**
   * $add[pos,text] inserts text before index pos, and $del[pos,count] removes count characters
   * starting at pos; the result is also written to last. Worked case: "0501234567" with rule
   * "$del[0,1]$add[0,972]" first becomes "501234567", then "972501234567".
   */
  public static String replaceActionKeys(NumberManipulationManager.NumberTypes numberTypes, String phoneNumber, String rule) {

    Log.d(TAG, "replaceActionKeys number: " + phoneNumber + " regExp: " + rule);

    // $length is the length of the number as passed in, before key replacement
    rule = rule.replace(LogicActionKey.FUNCTION_LENGTH.getValue(), String.valueOf(phoneNumber.length()));

    phoneNumber = replaceKeyNumbers(numberTypes, phoneNumber);

    actionObjects = new ArrayList<NumberManipulationLogic.ActionObject>();

    parseActionObjects(rule);

    for (ActionObject actionObject : actionObjects) {
      // Only a NumberFormatException from a non-numeric position or count is caught and skipped.
      // An index outside the number, or a missing parameter, throws out of this method.
      try {

        LogicActionKey key = LogicActionKey.findValue(actionObject.action);

        switch (key) {

        case FUNCTION_ADD:
          phoneNumber = phoneNumber.substring(0, Integer.valueOf(actionObject.params.get(0))) + actionObject.params.get(1) + phoneNumber.substring(Integer.valueOf(actionObject.params.get(0)));
          break;

        case FUNCTION_DEL:
          phoneNumber = phoneNumber.substring(0, Integer.valueOf(actionObject.params.get(0))) + phoneNumber.substring(Integer.valueOf(actionObject.params.get(0)) + Integer.valueOf(actionObject.params.get(1)));
          break;

        default:
          break;

        }
      } catch (NumberFormatException e) {
        Log.e(TAG, e + "");
      }
    }

    numberTypes.last = phoneNumber;
    return phoneNumber;
  }

  /**
   * Takes one action per call from the front of rule and recurses on the rest, so actionObjects
   * ends up in written order. A $length token, text without a recognised name before "[", or the
   * empty string that parseAction returns on failure all stop the recursion.
   */
  private static void parseActionObjects(String rule) {
    Log.d(TAG, "parseActionObjects number: " + rule);

    String newRule = rule;

    LogicActionKey key = getFirstLogicActionKey(newRule);

    switch (key) {

    case FUNCTION_ADD:
      newRule = parseAction(LogicActionKey.FUNCTION_ADD.getValue(), newRule);
      break;

    case FUNCTION_DEL:
      newRule = parseAction(LogicActionKey.FUNCTION_DEL.getValue(), newRule);
      break;

    case FUNCTION_LENGTH:
    case OTHER:
    default:
      return;
    }

    parseActionObjects(newRule);
  }

  /**
   * Takes the text from the first "$" up to the first "[" as the action name, e.g. "$del" in
   * "$del[0,1]$add[0,972]". If either character is missing it returns OTHER.
   */
  private static LogicActionKey getFirstLogicActionKey(String rule) {
    LogicActionKey key = LogicActionKey.OTHER;

    int start = rule.indexOf(TOKEN_ACTION);
    int end = rule.indexOf(TOKEN_START_ACTION);

    if (start <= -1 || end <= -1) {
      return key;
    }

    String firstWord = rule.substring(start, end);

    try {

      key = LogicActionKey.findValue(firstWord);

    } catch (Exception e) {
      Log.e(TAG, e + "");
    }

    return key;
  }

  /**
   * Reads the parameters between the first "[" and the first "]", removes the action text through
   * that "]", and returns the remainder. For "$del[0,1]$add[0,972]" the parameters are "0" and "1"
   * and the remainder is "$add[0,972]". Any exception returns "", which ends parsing.
   */
  private static String parseAction(String action, String rule) {
    try {
      int start = rule.indexOf(action);
      int startInside = rule.indexOf(TOKEN_START_ACTION);
      int end = rule.indexOf(TOKEN_END_ACTION);

      String inside = rule.substring(startInside + TOKEN_START_ACTION.length(), end);

      String[] rawParams = inside.split(TOKEN_DELIMITER_ACTION);

      ActionObject actionObject = new ActionObject();
      actionObject.action = action;

      for (String rawParam : rawParams) {

        try {
          Log.d(TAG, "calc param: " + rawParam);

          String val = rawParam;

          // A plain integer is kept as written, so "00972" stays "00972". Anything else is
          // evaluated by exp4j as arithmetic and truncated to int, so "$del[$length-4,4]" on a
          // ten-digit number arrives here as "10-4" and becomes "6".
          if (!isInteger(rawParam)) {
            val = String.valueOf((int) new ExpressionBuilder(rawParam).build().calculate());
          }
          actionObject.params.add(val);
        } catch (Exception e) {
          Log.e(TAG, "can't parse to int" + e);
          // Text that exp4j cannot evaluate is kept raw, which is what the text argument of $add
          // needs.
          actionObject.params.add(rawParam);
        }
      }

      actionObjects.add(actionObject);

      return rule.replace(rule.substring(start, end + 1), "");

    } catch (Exception e) {
      Log.e(TAG, e + "");
      return "";
    }
  }

  /**
   * Returns false for anything Integer.parseInt rejects, including values outside the int range.
   */
  public static boolean isInteger(String s) {
    try {
      Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

  /**
   * Returns true when some configured country entry has exactly this prefix; a null list gives
   * false. After the manager's local setup, the list may hold only the local entry.
   */
  public static boolean checkCnl(String cnlNumber) {

    if (NumberManipulationManager.numberManipulationObject.cnls.cnlList != null) {
      for (CountryCode countryCode : NumberManipulationManager.numberManipulationObject.cnls.cnlList) {
        if (countryCode.prefix.equals(cnlNumber)) {
          return true;
        }
      }
    }

    return false;

  }

  /**
   * Finds the entry whose prefix equals cnlNumber and, within it, the first zone that accepts
   * shortNumber, either by a full regex match or by its prefix set. Returns null for a null or
   * empty cnlNumber, or when nothing matches.
   */
  public static CountryCode getCountryCodeByCnl(String cnlNumber, String shortNumber) {

    if (cnlNumber == null || cnlNumber.equals("")) {
      return null;
    }

    for (CountryCode countryCode : NumberManipulationManager.numberManipulationObject.cnls.cnlList) {

      if (countryCode.prefix.equals(cnlNumber)) {

        for (DomesticZone dz : countryCode.dzs) {

          if (dz.regex != null && !dz.regex.equals("")) {
            if (checkPattern(shortNumber, dz.regex)) {
              // On a match a copy of the country entry with just the matching zone is returned;
              // the loaded configuration keeps all its zones.
              CountryCode matched = new CountryCode();
              matched.prefix = countryCode.prefix;
              matched.dzs.add(dz);
              return matched;
            }
          } else if (dz.prefixes != null && !dz.prefixes.equals("")) {
            // A comma-separated prefixes string is converted into prefixesList the first time it
            // is seen and is then cleared. The conversion therefore happens once, and the
            // converted set stays in the shared configuration.
            dz.prefixesList = convertPrefixestoPrefixesList(dz.prefixes);
            dz.prefixes = "";
          }

          if (dz.prefixesList != null) {

            if (dz.prefixesList.isPrefix(shortNumber)) {
              CountryCode matched = new CountryCode();
              matched.prefix = countryCode.prefix;
              matched.dzs.add(dz);
              return matched;
            }

          }

        }
      }

    }

    return null;

  }

  /**
   * Splits on commas into a set, so "2,3,4" gives three entries. Null or empty input gives null,
   * which getCountryCodeByCnl treats as a zone with no prefixes.
   */
  public static HashSetExt convertPrefixestoPrefixesList(String prefixes) {
    if (prefixes == null || prefixes.equals("")) {
      return null;
    }

    HashSetExt prefixesList = new HashSetExt();

    for (String prefix : prefixes.split(",")) {
      prefixesList.add(prefix);
    }

    return prefixesList;

  }

  /**
   * Returns true if any rule's regex fully matches number; an empty list gives false.
   */
  public static boolean checkPattern(String number, List<NumberManipulationObject.RegRule> regRules) {
    for (NumberManipulationObject.RegRule regRule : regRules) {
      if (checkPattern(number, regRule.regex)) {
        return true;
      }
    }

    return false;
  }

  /**
   * The whole number must match (Matcher.matches), so pattern "05" rejects "0501234567" while
   * "05.*" accepts it. The pattern is compiled on every call, and an invalid regex throws
   * PatternSyntaxException.
   */
  public static boolean checkPattern(String number, String pattern) {
    Pattern pa = Pattern.compile(pattern);
    Matcher match = pa.matcher(number);

    boolean res = false;

       if (match  != null && match.matches() ) {
      res = true;
    }

    Log.d(TAG, "checkPattern number: " + number + " regex: " + pattern + " res: " + res);

    return res;
  }

  /**
   * One parsed edit: the action token and its parameters in written order, already reduced to
   * integers where possible.
   */
  private static class ActionObject {
    String action;
    List<String> params = new ArrayList<>();
  }

}
