/*
 * Builds a NumberManipulationObject from the SAX events of a number-manipulation XML document. At
 * end of document it stores that object in the static
 * NumberManipulationManager.numberManipulationObject. On each startElement, the tag name and the
 * innermost open element together select an ElementType. That type is pushed on the front of
 * currentElementList, and the element's attributes are copied into the matching part of the
 * object; endElement pops the front entry. Only the immediate parent is consulted, so names such
 * as rule, address_book and dialer resolve differently depending on where they appear. Conversion
 * errors are logged per element and do not stop the parse.
 */
package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Its state is filled by one document and never reset, so feeding a second document to the same
 * instance would append to the same lists.
 */
public class XmlNumberManipulationHandler extends DefaultHandler {
	private static final String TAG = "XmlNumberManipulationHandler";
	
	/**
	 * Attribute names read from elements: each constant's value is the exact attribute name passed
	 * to Attributes.getValue. TAG_OTHER holds the empty string and serves as the not-found result.
	 */
	public enum ElementValue
	{
	    TAG_VERSION("version"),
	    TAG_SETTING_VISIBLE("setting_visible"),    
	    TAG_ENABLED_BY_DEFAULT("enabled_by_default"),
	    TAG_COUNTRY_CODE("country_code"),
	    TAG_CNL_POSITION("cnl_position"),
	    TAG_PREFIX("prefix"),
	    TAG_REGEX("regex"),
	    TAG_SOURCE("source"),
	    TAG_PREPARE_RULE("prepare_rule"),
	    TAG_ORDER("order"),
	    TAG_SOURCE_PATTERN("source_pattern"),
	    TAG_PATTERN("pattern"),
	    TAG_SOURCE_ACTION("source_action"),
	    TAG_ACTION("action"),
	    TAG_PREFIXES("prefixes"),
	    TAG_NAME("name"),
	    TAG_OTHER("");
		
		private final String value;

		private ElementValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		/**
		 * Does a linear, case-sensitive search over all constants and returns TAG_OTHER when
		 * nothing matches. A null input also gives TAG_OTHER because equals(null) is false, and so
		 * does the empty string, which matches TAG_OTHER itself.
		 */
		public static ElementValue findValue(String value) {
			for (ElementValue type : ElementValue.values()) {
				if (type.getValue().equals(value))
					return type;
			}
			return TAG_OTHER;
		}
	}
	
	/**
	 * Element names recognised in the document; getElementType turns these into position-qualified
	 * ElementType values.
	 */
	public enum ElementTag
    {
        TAG_NUMBER_MANIPULATIONS("number_manipulations"),
        TAG_CNLS("cnls"),
        TAG_CNL("cnl"),
        TAG_DZ("dz"),
        TAG_EXCEPTIONS("exceptions"),
        TAG_RULE("rule"),
        TAG_MANIPULATION_RULES("manipulation_rules"),
        TAG_STAGE_0("stage_0"),
        TAG_PREPARSING("preparsing"),
        TAG_PARSING_FAILURE("on-parsing-failure"),
        TAG_DOMESTIC("domestic"),
        TAG_ADDRESS_BOOK("address_book"),
        TAG_DIALER("dialer"),
        TAG_NON_DOMESTIC("non_domestic"),
        TAG_INTERNATIONAL("international"),
        TAG_OTHER("");

        private final String value;

        private ElementTag(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		/**
		 * Uses the same exact, case-sensitive match as ElementValue.findValue, so "Rule" or "RULE"
		 * yields TAG_OTHER and the element is treated as unknown.
		 */
		public static ElementTag findValue(String value) {
			for (ElementTag type : ElementTag.values()) {
				if (type.getValue().equals(value))
					return type;
			}
			return TAG_OTHER;
		}
    }
	
	/**
	 * Element kinds qualified by their position, because the plain name rule alone can feed ten
	 * different rule lists. OTHER marks any element that is unknown or that sits under a parent
	 * giving it no meaning; its attributes are ignored.
	 */
	public enum ElementType
    {
        NUMBER_MANIPULATIONS,
        NUMBER_MANIPULATIONS_CNLS,
        NUMBER_MANIPULATIONS_CNLS_CNL,
        NUMBER_MANIPULATIONS_CNLS_CNL_DZ,
        NUMBER_MANIPULATIONS_EXCEPTIONS,
        NUMBER_MANIPULATIONS_EXCEPTIONS_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK_RULE,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER,
        NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER_RULE,
        OTHER
    }

	// Stack of open elements; the innermost one is at index 0.
	private List<ElementType> currentElementList;
	/**
	 * This is the result being built; it is handed to NumberManipulationManager only in
	 * endDocument.
	 */
	private NumberManipulationObject numberManipulationObject;

	public XmlNumberManipulationHandler() {
		// The nested cnls, exceptions and manipulationRules members are dereferenced in
		// saveElement without null checks. A new NumberManipulationObject must therefore already
		// hold them, or every save throws a NullPointerException that is only logged.
		currentElementList = new ArrayList<ElementType>();
		numberManipulationObject = new NumberManipulationObject();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// Assigns the reference rather than a copy, so the manager and this handler share one
		// object.
		NumberManipulationManager.numberManipulationObject = this.numberManipulationObject;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Classification must run before the push so that getElementType sees the parent, not the
		// new element, at index 0. Example: for <rule> inside <preparsing>, index 0 holds
		// ..._PREPARSING, which gives ..._PREPARSING_RULE.
		ElementType elementType = getElementType(localName);
		currentElementList.add(0, elementType);
		// Saving happens after the push, and saveElement catches its own failures, so every pushed
		// entry is still matched by an endElement pop even when the attributes are bad.
		saveElement(elementType,attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// getElementType never returns null, so every end tag removes exactly the entry its start
		// tag pushed.
		if (currentElementList.get(0) != null) {
			currentElementList.remove(0);
		}

		for (ElementType value : currentElementList) {
		}
	}

	/**
	 * Copies one start tag's attributes into numberManipulationObject according to its
	 * ElementType. Container kinds such as stage_0, domestic or exceptions, and OTHER, carry no
	 * data and fall to default. Any exception is logged and the rest of that element is skipped;
	 * fields assigned before the failure keep their new values.
	 */
	private void saveElement(ElementType elementType, Attributes attributes) {

		try
        {
            switch (elementType)
            {
                case NUMBER_MANIPULATIONS:
                	// Integer.valueOf throws NumberFormatException on a missing or non-numeric
                	// version. That jumps to the catch before the two flags below are set, so they
                	// are left as they were.
                	numberManipulationObject.version = Integer.valueOf(attributes.getValue(ElementValue.TAG_VERSION.getValue()));
                	// Boolean.valueOf yields true only for "true" in any letter case; a missing
                	// attribute, or a value such as "yes", gives false.
                	numberManipulationObject.settingsVisible = Boolean.valueOf(attributes.getValue(ElementValue.TAG_SETTING_VISIBLE.getValue()));
                	numberManipulationObject.enabledByDefault = Boolean.valueOf(attributes.getValue(ElementValue.TAG_ENABLED_BY_DEFAULT.getValue()));
                    break;
                case NUMBER_MANIPULATIONS_CNLS:
                	// A missing attribute gives null, which is stored as is.
                	numberManipulationObject.cnls.countryCode = attributes.getValue(ElementValue.TAG_COUNTRY_CODE.getValue());
                	numberManipulationObject.cnls.cnlPosition = attributes.getValue(ElementValue.TAG_CNL_POSITION.getValue());
                    break;
                case NUMBER_MANIPULATIONS_CNLS_CNL:
                    NumberManipulationObject.CountryCode countrycode = new NumberManipulationObject.CountryCode();
                    countrycode.prefix = attributes.getValue(ElementValue.TAG_PREFIX.getValue());
                	// Each cnl is inserted at the front, so cnlList ends in reverse document order
                	// and index 0 is always the latest cnl. The dz case relies on this.
                	numberManipulationObject.cnls.cnlList.add(0,countrycode);
                    break;
                case NUMBER_MANIPULATIONS_CNLS_CNL_DZ:
                	NumberManipulationObject.DomesticZone domesticZone = new NumberManipulationObject.DomesticZone();

                	domesticZone.regex = attributes.getValue(ElementValue.TAG_REGEX.getValue());
                	domesticZone.name = attributes.getValue(ElementValue.TAG_NAME.getValue());
                	domesticZone.prefixes = attributes.getValue(ElementValue.TAG_PREFIXES.getValue());
                	
                	// Attaches the zone to the latest cnl via index 0. A dz that comes before any
                	// cnl makes get(0) fail on the empty list, so the zone is dropped and only a
                	// log line remains. dz is recognised by name alone, so a dz under another
                	// parent is also attached to the latest cnl.
                	numberManipulationObject.cnls.cnlList.get(0).dzs.add(domesticZone);
                    break;
                // Exception rules carry only a regex and no order is parsed, so a missing regex
                // still adds a rule whose regex is null.
                case NUMBER_MANIPULATIONS_EXCEPTIONS_RULE:
                    NumberManipulationObject.RegRule regRule = new NumberManipulationObject.RegRule();

                    regRule.regex = attributes.getValue(ElementValue.TAG_REGEX.getValue());

                    numberManipulationObject.exceptions.rules.add(regRule);
                    break;

                // Every Rule case below follows this pattern. order is parsed first, so a missing
                // or non-numeric order throws before the add and the whole rule is lost, while the
                // four string attributes may be null. Rules are appended in document order; the
                // order value is stored but not used for sorting here.
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0_RULE:
                    NumberManipulationObject.Rule rule_Stage_0 = new NumberManipulationObject.Rule();

                    rule_Stage_0.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
                    rule_Stage_0.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
                    rule_Stage_0.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
                    rule_Stage_0.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
                    rule_Stage_0.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

                    this.numberManipulationObject.manipulationRules.stageZero.rules.add(rule_Stage_0);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING_RULE:
                    NumberManipulationObject.Rule rule_Preparsing = new NumberManipulationObject.Rule();

                    rule_Preparsing.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
                    rule_Preparsing.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
                    rule_Preparsing.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
                    rule_Preparsing.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
                    rule_Preparsing.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

                    this.numberManipulationObject.manipulationRules.preparsing.rules.add(rule_Preparsing);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE_RULE:
                    NumberManipulationObject.Rule rule_ParsingFailure = new NumberManipulationObject.Rule();

                    rule_ParsingFailure.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
                    rule_ParsingFailure.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
                    rule_ParsingFailure.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
                    rule_ParsingFailure.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
                    rule_ParsingFailure.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

                    // Rules under on-parsing-failure go into the preparsingFailure list.
                    this.numberManipulationObject.manipulationRules.preparsingFailure.rules.add(rule_ParsingFailure);
                    break;
                // The address_book and dialer sections under domestic, non_domestic and
                // international each feed their own list; these six cases differ only in the
                // target list.
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK_RULE:
                    NumberManipulationObject.Rule rule_Domestic_Address_Book = new NumberManipulationObject.Rule();

                    rule_Domestic_Address_Book.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
                    rule_Domestic_Address_Book.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
                    rule_Domestic_Address_Book.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
                    rule_Domestic_Address_Book.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
                    rule_Domestic_Address_Book.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

                    this.numberManipulationObject.manipulationRules.domestic.addressBook.rules.add(rule_Domestic_Address_Book);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER_RULE:
                    NumberManipulationObject.Rule rule_Domestic_Dialer = new NumberManipulationObject.Rule();

                    rule_Domestic_Dialer.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
                    rule_Domestic_Dialer.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
                    rule_Domestic_Dialer.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
                    rule_Domestic_Dialer.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
                    rule_Domestic_Dialer.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

                    this.numberManipulationObject.manipulationRules.domestic.dialer.rules.add(rule_Domestic_Dialer);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK_RULE:
                    NumberManipulationObject.Rule rule_Non_Domestic_Address_Book = new NumberManipulationObject.Rule();

                    rule_Non_Domestic_Address_Book.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
                    rule_Non_Domestic_Address_Book.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
                    rule_Non_Domestic_Address_Book.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
                    rule_Non_Domestic_Address_Book.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
                    rule_Non_Domestic_Address_Book.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

                    this.numberManipulationObject.manipulationRules.nonDomestic.addressBook.rules.add(rule_Non_Domestic_Address_Book);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER_RULE:
                    NumberManipulationObject.Rule rule_Non_Domestic_Dialer = new NumberManipulationObject.Rule();

                    rule_Non_Domestic_Dialer.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
                    rule_Non_Domestic_Dialer.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
                    rule_Non_Domestic_Dialer.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
                    rule_Non_Domestic_Dialer.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
                    rule_Non_Domestic_Dialer.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

                    this.numberManipulationObject.manipulationRules.nonDomestic.dialer.rules.add(rule_Non_Domestic_Dialer);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK_RULE:
                    NumberManipulationObject.Rule rule_International_Address_Book = new NumberManipulationObject.Rule();

                    rule_International_Address_Book.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
                    rule_International_Address_Book.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
                    rule_International_Address_Book.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
                    rule_International_Address_Book.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
                    rule_International_Address_Book.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

                    this.numberManipulationObject.manipulationRules.international.addressBook.rules.add(rule_International_Address_Book);
                    break;
                case NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER_RULE:
                    NumberManipulationObject.Rule rule_International_Dialer = new NumberManipulationObject.Rule();

                    rule_International_Dialer.order = Integer.valueOf(attributes.getValue(ElementValue.TAG_ORDER.getValue()));
                    rule_International_Dialer.sourcePattern = attributes.getValue(ElementValue.TAG_SOURCE_PATTERN.getValue());
                    rule_International_Dialer.pattern = attributes.getValue(ElementValue.TAG_PATTERN.getValue());
                    rule_International_Dialer.sourceAction = attributes.getValue(ElementValue.TAG_SOURCE_ACTION.getValue());
                    rule_International_Dialer.action = attributes.getValue(ElementValue.TAG_ACTION.getValue());

                    this.numberManipulationObject.manipulationRules.international.dialer.rules.add(rule_International_Dialer);
                    break;
                    
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            // Logs only the exception's string form without a stack trace, and parsing continues
            // with the next SAX event.
            Log.e(TAG, "" + ex);
        }

	}

	/**
	 * Maps an element name to its ElementType, using the current innermost open element as the
	 * parent. It must be called before the new element is pushed.
	 */
	private ElementType getElementType(String localName) {

		// Stays null for the root element, when no element is open yet.
		ElementType currentElement = null;
		if (currentElementList.size() > 0) {
			currentElement = currentElementList.get(0);
		}

		ElementTag elementname = ElementTag.findValue(localName);

		switch (elementname)
        {
            // Container and cnls names map to one fixed type regardless of their parent, so their
            // position in the document is not checked.
            case TAG_NUMBER_MANIPULATIONS:
                return ElementType.NUMBER_MANIPULATIONS;
            case TAG_CNLS:
                return ElementType.NUMBER_MANIPULATIONS_CNLS;
            case TAG_CNL:
                return ElementType.NUMBER_MANIPULATIONS_CNLS_CNL;
            case TAG_DZ:
                return ElementType.NUMBER_MANIPULATIONS_CNLS_CNL_DZ;
            case TAG_EXCEPTIONS:
                return ElementType.NUMBER_MANIPULATIONS_EXCEPTIONS;
            case TAG_MANIPULATION_RULES:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES;
            case TAG_STAGE_0:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0;
            case TAG_PREPARSING:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING;
            case TAG_PARSING_FAILURE:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE;
            case TAG_DOMESTIC:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC;
            // address_book only has a meaning directly under domestic, non_domestic or
            // international; anywhere else it breaks out to OTHER. Any rule inside such an
            // address_book then also becomes OTHER, because OTHER is not a rule parent.
            case TAG_ADDRESS_BOOK:
                if (currentElement != null)
                {
                    if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK;
                    }
                }
                break;
            // Uses the same parent test as address_book, with the same fall-through to OTHER.
            case TAG_DIALER:
                if (currentElement != null)
                {
                    if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER;
                    }
                }
                break;
            case TAG_NON_DOMESTIC:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC;
            case TAG_INTERNATIONAL:
                return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL;
            // A rule is resolved by its immediate parent only, and each of the ten parents tested
            // here selects a different list. Example: <domestic><dialer><rule> has parent
            // ..._DOMESTIC_DIALER and so gives ..._DOMESTIC_DIALER_RULE.
            case TAG_RULE:
                if (currentElement != null)
                {
                    if (currentElement == ElementType.NUMBER_MANIPULATIONS_EXCEPTIONS)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_EXCEPTIONS_RULE;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_PREPARSING_RULE;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_ON_PARSING_FAILURE_RULE;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_STAGE_0_RULE;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_ADDRESS_BOOK_RULE;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_DOMESTIC_DIALER_RULE;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_ADDRESS_BOOK_RULE;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_NON_DOMESTIC_DIALER_RULE;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_ADDRESS_BOOK_RULE;
                    }
                    else if (currentElement == ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER)
                    {
                        return ElementType.NUMBER_MANIPULATIONS_MANIPULATION_RULES_INTERNATIONAL_DIALER_RULE;
                    }
                }
                break;

            default:
                break;
        }

		// Reached for unknown names, which arrive as TAG_OTHER via default, and for address_book,
		// dialer or rule under an unexpected parent.
		return ElementType.OTHER;
	}

}
