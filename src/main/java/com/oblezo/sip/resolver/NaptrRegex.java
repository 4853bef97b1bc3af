package com.oblezo.sip.resolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses regexp's and replacements for NAPTR records
 */
public class NaptrRegex
{
	private static Logger log;
	static
	{
		log = LoggerFactory.getLogger("Regexp");
	}

	String ere;   // must be Perl 5 compatible extended regular expression
	String repl;  // replacement
	String flag;  // used for addictional information like "i" for case-insensitive
	String match; // string which will be compared with pattern

	public NaptrRegex(final String regexp, final String match)
	{
		this.match = match;
		if(!parseExpression(regexp))
			log.debug("Parsing was not performed.");
	}

	/*
	 * Parses a regular expression in the Substitution Expression format of POSIX.2.  It is simple,
	 * delimiter-based format similar to that used by sed, ed, and vi.
	 */
	private boolean parseExpression(String expr)
	{
		// Surrounding quotes are removed before the delimiter is read; otherwise a quote would be
		// taken as the delimiter.
		if(expr.startsWith("\""))
			expr = expr.substring(1);
		if(expr.endsWith("\""))
			expr = expr.substring(0, expr.length() - 1);
		expr = clearDoubleBackSlash(expr);
		if(expr.length() == 0)
		{
			log.error("in Regexp: expression is empty");
			return false;
		}
		// Only "/" and "!" are accepted as delimiters. For example "!^(.*)$!\\1!" gives ere
		// "^(.*)$", repl "\\1" and an empty flag.
		final char delim = expr.charAt(0);
		if(delim != '/' && delim != '!')
		{
			log.error("in Regexp: delimeter = \"" + delim + "\" is not valid");
			return false;
		}
		int second = expr.indexOf(delim, 1); // search forward after the first char
		if(second < 0)
		{
			log.error("in Regexp: delimeter = \"" + delim + "\" exists only 1, but not 3");
			return false;
		}
		ere = expr.substring(1, second);
		second++;
		int third = expr.indexOf(delim, second); // search forward after the second delim
		// If the third delimiter is missing, the rest of the text is taken as the replacement and
		// no flag is set.
		if (third < 0)
		{
			repl = expr.substring(second);
			return true;
		}
		repl = expr.substring(second, third);
		flag = expr.substring(third + 1);
		// only the "i" (case-insensitive) flag is supported
		if(flag.length() > 0 && !flag.equals("i"))
		{
			log.info("in regexp: flag = \"" + flag + "\" is not valid.");
			return false;
		}
		return true;
	}

	public String getReplacement()
	{
		if(ere == null || repl == null || repl.length() == 0)
		{
			log.debug("No regexp or replacement to apply");
			return null;
		}
		final Pattern p;
		try
		{
			if(flag != null && flag.length() > 0)
				p = Pattern.compile(ere, Pattern.CASE_INSENSITIVE);
			else
				p = Pattern.compile(ere);
		}
		catch(final PatternSyntaxException e)
		{
			log.error("in Regexp: pattern \"" + ere + "\" is not valid", e);
			return null;
		}
		// matches() needs the whole string to match, not just part of it.
		final Matcher m = p.matcher(match);
		if(!m.matches())
		{
			log.debug("The given string \"" + match + "\" doesn't match pattern \"" + ere + "\"");
			return null;
		}

		String ret;
		// A replacement that starts with a backslash is read as a group number, for example "\\1"
		// takes group 1. Mixed text such as "x\\1" is returned literally.
		if(repl.charAt(0) == '\\')
		{ // contains subexpression
			final int numSubExpr;
			try
			{
				numSubExpr = Integer.parseInt(repl.substring(1));
			}
			catch(final NumberFormatException e)
			{
				log.error("in Regexp: replacement \"" + repl + "\" is not valid");
				return null;
			}
			// Group 0 is allowed and returns the whole match.
			if(numSubExpr < 0 || numSubExpr > m.groupCount())
			{
				log.error("in Regexp: subexpression " + numSubExpr + " does not exist in pattern \"" + ere + "\"");
				return null;
			}
			ret = m.group(numSubExpr);
		}
		else
			ret = repl;

		return ret;
	}

	private String clearDoubleBackSlash(String s)
	{
		int pos = 0;
		// Each "\\\\" pair becomes a single backslash. The search goes on from the kept backslash,
		// so four backslashes shrink down to one.
		while ((pos = s.indexOf("\\\\", pos)) != -1)
			s = s.substring(0, pos) + s.substring(pos+1);
		return s;
	}

}
