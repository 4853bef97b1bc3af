/*
 * Turns a dialed or address-book number into the string to call, driven by a rule configuration
 * kept in a static NumberManipulationObject. init loads that configuration from a serialized file,
 * derives the device's own number forms into localNumberTypes, and saves the configuration back.
 * Outgoing calls then read localNumberTypes for the default region, the country code and the area
 * digits. Each outgoing number gets preparsing rules, is parsed with libphonenumber, is split into
 * area and short parts, is classified as domestic, non-domestic or international, and is run
 * through the rule list for that class and call source. Failures give an empty string rather than
 * an exception.
 */
package com.oblezo.android.pico.NumberManipulation;

import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationObject.CountryCode;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.GeneralUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NumberManipulationManager {

  private static final String TAG = "NumberManipulationManager";

  /**
   * The only instance state is this lazily created singleton. Configuration and local number data
   * live in static fields shared by all callers.
   */
  private static NumberManipulationManager instance;

  /**
   * Rule configuration loaded by init. The static methods dereference it, so before a successful
   * init they return "" or only log.
   */
  public static NumberManipulationObject numberManipulationObject;

  /**
   * The device's own number in its various forms, filled by claculateLocalNumberSettings and read
   * when classifying outgoing numbers.
   */
  public static NumberTypes localNumberTypes = new NumberTypes();
  public static CountryCode countryCode;

  /**
   * The forms of one number that rule tokens refer to. last is the working value that the rule
   * engine reads and overwrites, and every text field starts as "", so an unset form substitutes
   * as empty text.
   */
  public static class NumberTypes implements Serializable  {

    String fullOrigNumber = "";
    String last = "";
    String nationalNumber = "";
    String shortNumber = "";
    String origNumber = "";
    String internationalNumber = "";
    String cnlNumber = "";
    String cspNumber = "";
    int countryCode = 0;
    String twoLetterCountryCode = "";

  }

  public static synchronized NumberManipulationManager getInstance() {
    if (instance == null) {
      instance = new NumberManipulationManager();
    }

    return instance;
  }

  public enum OutgoingCallType {
    DIALER,

    ADDRESS_BOOK,
  }

  public enum CallAreaType {
    MOBILE_DOMESTIC,
    MOBILE_NONDOMESTIC,
    DOMESTIC,
    NONDOMESTIC,
    INTERNATIONAL,
  }

  private final String fileName = "NMO";

  /**
   * Must run before outgoing numbers are processed, and a configuration already in memory is
   * reused rather than reread. Saving afterwards stores the narrowed country list and any zone
   * prefixes converted during the lookup.
   */
  public void init() {

    if (numberManipulationObject == null) {

      readNumberManipulationFile();

      if (numberManipulationObject == null) {
        Log.e(TAG, "unable to load the numberManipulationObject file");
        return;
      }

    }

    // the device's own number, which the stage-zero rules start from: the one the login gives
    // the user
    localNumberTypes.last = LoginManager.getSipParams().getSipUserName();

    claculateLocalNumberSettings();

    saveNumberManipulationFile();

  }

  /**
   * Runs the stage-zero rules on localNumberTypes.last to get fullOrigNumber, then the preparsing
   * rules to get origNumber. It parses origNumber with no default region, so the number must be in
   * international form such as "+441234567890", or parsing throws and the later fields are left
   * unset.
   */
  public static void claculateLocalNumberSettings() {

    try {

      if (numberManipulationObject == null) {
        Log.e(TAG, "numberManipulationObject is null");
        return;
      }

      localNumberTypes.fullOrigNumber = NumberManipulationLogic.replaceActionKeys(
          localNumberTypes, numberManipulationObject.manipulationRules.stageZero.rules);
      localNumberTypes.origNumber = localNumberTypes.fullOrigNumber;

      localNumberTypes.origNumber = NumberManipulationLogic.replaceActionKeys(
          localNumberTypes, numberManipulationObject.manipulationRules.preparsing.rules);

      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
      PhoneNumber np = phoneUtil.parse(localNumberTypes.origNumber, "");

      localNumberTypes.countryCode = np.getCountryCode();

      localNumberTypes.twoLetterCountryCode = PhoneNumberUtil.getInstance()
          .getRegionCodeForNumber(np);

      localNumberTypes.nationalNumber = String.valueOf(np.getNationalNumber());
      localNumberTypes.internationalNumber = phoneUtil.format(np,
          PhoneNumberFormat.E164).replace("+", "");

      // cnlPosition holds "start,end" character offsets into the national number. With "0,2" and
      // national number "501234567", cnlNumber is "50" and shortNumber is "1234567". An offset
      // past the number's length throws and is only logged.
      String[] cnlPositionsTokens = numberManipulationObject.cnls.cnlPosition.split(",");
      int cnlStart = Integer.valueOf(cnlPositionsTokens[0]);
      int cnlEnd = Integer.valueOf(cnlPositionsTokens[1]);

      localNumberTypes.cnlNumber = localNumberTypes.nationalNumber.substring(cnlStart, cnlEnd);
      localNumberTypes.shortNumber = localNumberTypes.nationalNumber.substring(cnlEnd);
      // The local number has no csp part.
      localNumberTypes.cspNumber = "";
      CountryCode c = NumberManipulationLogic.getCountryCodeByCnl(localNumberTypes.cnlNumber,
          localNumberTypes.shortNumber);

      // cnlList is replaced by a single entry for the local area. If no zone matched, the
      // configured list is kept as it is.
      if (c != null) {
        numberManipulationObject.cnls.cnlList = new ArrayList<CountryCode>();
        numberManipulationObject.cnls.cnlList.add(c);
      }

    } catch (Exception e) {
      Log.e(TAG, e + "");
    }

  }

  /**
   * Returns the number to dial or "", and never null. If the first classification yields nothing,
   * each preparsingFailure rule is tried on its own against the value last held after that
   * attempt, and its output goes through a fresh classification; the first non-empty result wins.
   */
  public static String claculateOutgoingCallNumber(String origNumbers,
      OutgoingCallType outgoingCallType) {

    try {

      NumberTypes r = new NumberTypes();
      String number = claculateOutgoingCallNumberObject(r, origNumbers, outgoingCallType);

      if (number == null || number.equals("")) {

        String last = r.last;
        for (NumberManipulationObject.Rule rule : numberManipulationObject.manipulationRules.preparsingFailure.rules) {
          // replaceActionKeys overwrites last, so last is reset before each rule to give every
          // fallback rule the same input.
          r.last = last;

          List<NumberManipulationObject.Rule> rules = new ArrayList<NumberManipulationObject.Rule>();
          rules.add(rule);

          String num = NumberManipulationLogic.replaceActionKeys(r, rules);

          number = claculateOutgoingCallNumberObject(new NumberTypes(), num, outgoingCallType);

          if (number != null && !number.equals("")) {
            break;
          }
        }
      }

      return number != null ? number : "";
    } catch (Exception e) {
      return "";
    }

  }

  /**
   * Fills numberTypes from origNumbers and returns the rewritten number. It returns "" when the
   * number is invalid or shared-cost, or when any step throws.
   */
  public static String claculateOutgoingCallNumberObject(NumberTypes numberTypes, String origNumbers,
      OutgoingCallType outgoingCallType) {

    try {

      String phoneNumber = "";

      // During preparsing, $cnl resolves to the local area digits; once the number is parsed it is
      // replaced by the dialed number's own digits.
      numberTypes.cnlNumber = localNumberTypes.cnlNumber;

      // Only spaces are stripped here; other separators are left to the preparsing rules or the
      // parser.
      origNumbers = origNumbers.replace(" ", "");

      numberTypes.fullOrigNumber = origNumbers;

      numberTypes.last = numberTypes.fullOrigNumber;

      numberTypes.origNumber = numberTypes.fullOrigNumber;
      numberTypes.origNumber = NumberManipulationLogic.replaceActionKeys(
          numberTypes,
          numberManipulationObject.manipulationRules.preparsing.rules);

      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

      // A preparsed number that matches any exception regex is returned as is, skipping validation
      // and classification.
      if (NumberManipulationLogic.checkPattern(numberTypes.origNumber,
          numberManipulationObject.exceptions.rules)) {

        Log.d(TAG, "exception " + outgoingCallType);
        return numberTypes.origNumber;
      }

      // The local region is the default, so a national-format number without a country code is
      // read as local.
      PhoneNumber np = phoneUtil.parseAndKeepRawInput(numberTypes.origNumber, localNumberTypes.twoLetterCountryCode);

      if (!phoneUtil.isValidNumber(np)) {
        Log.e(TAG, "not a valid phone number");
        return "";
      }

      if (phoneUtil.getNumberType(np) == PhoneNumberType.SHARED_COST) {
        Log.d(TAG, "number type: " + PhoneNumberUtil.PhoneNumberType.SHARED_COST);
        return "";
      }

      numberTypes.countryCode = np.getCountryCode();
      numberTypes.twoLetterCountryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(np);
      numberTypes.nationalNumber = String.valueOf(np.getNationalNumber());
      numberTypes.internationalNumber = phoneUtil.format(np, PhoneNumberFormat.E164).replace("+", "");

      String[] cnlPositionsTokens = numberManipulationObject.cnls.cnlPosition.split(",");
      int cnlStart = Integer.valueOf(cnlPositionsTokens[0]);
      int cnlEnd = Integer.valueOf(cnlPositionsTokens[1]);

      numberTypes.cnlNumber = numberTypes.nationalNumber.substring(cnlStart, cnlEnd);
      numberTypes.shortNumber = numberTypes.nationalNumber.substring(cnlEnd);

      // cspNumber is what remains of the mobile-dialing form once the national number is removed,
      // i.e. any prefix the library adds. If formatting throws, the field keeps its previous
      // value.
      try {
        numberTypes.cspNumber = phoneUtil
            .formatNumberForMobileDialing(np, localNumberTypes.twoLetterCountryCode, false)
            .replace(numberTypes.nationalNumber, "");
      } catch (Exception e) {
        Log.e(TAG, "error while trying to get csp" + e);

      }

      CountryCode countryCode = NumberManipulationLogic.getCountryCodeByCnl(
          numberTypes.cnlNumber,
          numberTypes.shortNumber);

      Log.d(TAG, "numberTypes  cnlNumber: " + numberTypes.cnlNumber);
      Log.d(TAG, "numberTypes  countryCode: " + numberTypes.countryCode);
      Log.d(TAG, "numberTypes  fullOrigNumber: " + numberTypes.fullOrigNumber);
      Log.d(TAG, "numberTypes  internationalNumber: " + numberTypes.internationalNumber);
      Log.d(TAG, "numberTypes  nationalNumber: " + numberTypes.nationalNumber);
      Log.d(TAG, "numberTypes  origNumber: " + numberTypes.origNumber);
      Log.d(TAG, "numberTypes  shortNumber: " + numberTypes.shortNumber);
      Log.d(TAG, "numberTypes  cspNumber: " + numberTypes.cspNumber);

      Log.d(TAG, "numberTypes  twoLetterCountryCode: " + numberTypes.twoLetterCountryCode);

      // Only the library's MOBILE type counts here; FIXED_LINE_OR_MOBILE and every other type take
      // the non-mobile branch.
      boolean isMobileNumber = phoneUtil.getNumberType(np) == PhoneNumberType.MOBILE ? true : false;

      CallAreaType callAreaType;

      if (isMobileNumber) {

        // A mobile number is domestic when its area digits equal a prefix in cnlList, which after
        // init may hold only the local entry. For example, local "50" and dialed area "52" give
        // MOBILE_NONDOMESTIC.
        boolean isMobileInCnlList = NumberManipulationLogic.checkCnl(numberTypes.cnlNumber);

        callAreaType = isMobileInCnlList ? CallAreaType.MOBILE_DOMESTIC : CallAreaType.MOBILE_NONDOMESTIC;

      } else {
        // Other numbers are international when their country code differs from the local one. They
        // are non-domestic when no zone accepted them and they have area digits, and domestic
        // otherwise, including when cnlNumber is empty.
        boolean isContryCodeIntLoc = numberTypes.countryCode != localNumberTypes.countryCode ? true : false;

        callAreaType = isContryCodeIntLoc ? CallAreaType.INTERNATIONAL
            : countryCode == null && !numberTypes.cnlNumber.equals("") ? CallAreaType.NONDOMESTIC : CallAreaType.DOMESTIC;

      }

      // Each class picks its address-book or dialer rule list, and the mobile classes share lists
      // with the fixed ones. If no rule in the chosen list matches, the preparsed number comes
      // back unchanged.
      switch (callAreaType) {
      case MOBILE_DOMESTIC:
      case DOMESTIC:

        Log.d(TAG, "call type domestic " + outgoingCallType);

        switch (outgoingCallType) {
        case ADDRESS_BOOK:

          phoneNumber = NumberManipulationLogic.replaceActionKeys(
              numberTypes,
              numberManipulationObject.manipulationRules.domestic.addressBook.rules);

          break;

        case DIALER:

          phoneNumber = NumberManipulationLogic.replaceActionKeys(
              numberTypes,
              numberManipulationObject.manipulationRules.domestic.dialer.rules);

          break;

        default:
          break;

        }

        break;

      case MOBILE_NONDOMESTIC:
      case NONDOMESTIC:

        Log.d(TAG, "call type non domestic " + outgoingCallType);

        switch (outgoingCallType) {
        case ADDRESS_BOOK:

          phoneNumber = NumberManipulationLogic.replaceActionKeys(
              numberTypes,
              numberManipulationObject.manipulationRules.nonDomestic.addressBook.rules);

          break;

        case DIALER:

          phoneNumber = NumberManipulationLogic.replaceActionKeys(
              numberTypes,
              numberManipulationObject.manipulationRules.nonDomestic.dialer.rules);

          Log.d(TAG, "phoneNumber: " + phoneNumber);

          break;

        default:
          break;

        }

        break;

      case INTERNATIONAL:

        Log.d(TAG, "call type international " + outgoingCallType);

        switch (outgoingCallType) {
        case ADDRESS_BOOK:

          phoneNumber = NumberManipulationLogic.replaceActionKeys(
              numberTypes,
              numberManipulationObject.manipulationRules.international.addressBook.rules);

          break;

        case DIALER:

          phoneNumber = NumberManipulationLogic.replaceActionKeys(
              numberTypes,
              numberManipulationObject.manipulationRules.international.dialer.rules);

          break;

        default:
          break;

        }

        break;

      default:
        break;

      }

      Log.d(TAG, "phoneNumber: " +
          phoneNumber);
      Log.d(TAG, "------------------------------");

      return phoneNumber;

    } catch (Exception e) {
      Log.e(TAG, "not a valid phone number: " + e);
      return "";
    }

  }

  /**
   * Failures are only logged, and the in-memory configuration stays in use.
   */
  private void saveNumberManipulationFile() {

    try {
      GeneralUtils.saveSerializableObject(AndroidAdapter.getContext(),
          numberManipulationObject, fileName);

    } catch (Exception e) {
      Log.e(TAG, e + "");
    }

  }

  /**
   * On failure numberManipulationObject stays null, which init reports before stopping.
   */
  private void readNumberManipulationFile() {

    try {

      numberManipulationObject = (NumberManipulationObject) GeneralUtils.readSerializableObject(
          AndroidAdapter.getContext(), fileName);

    } catch (Exception e) {
      Log.e(TAG, e + "");
    }
  }

}
