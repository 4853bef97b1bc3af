package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Parallel lists of adjustment times and offsets; index n in one belongs to index n in the other.
 */
public class TimeZoneAdjustment implements Cloneable {
	/**
	 * Time zone adjustments time.
	 */
	ArrayList times;
	/**
	 * Time zone offsets.
	 */
	ArrayList offsets;

	/**
	 * Constructs a default TimeZoneAdjustment.
	 */
	public TimeZoneAdjustment() {
		times = new ArrayList();
		offsets = new ArrayList();
	}

	/**
	 * Returns a deep copy of this SDPObject.
	 * 
	 * @return The deep copy of this SDPObject.
	 * @exception CloneNotSupportedException
	 *                should be never thrown.
	 */
	public Object clone() throws CloneNotSupportedException {
		TimeZoneAdjustment timeZoneAdjustmentCopy = (TimeZoneAdjustment) super
				.clone();
		timeZoneAdjustmentCopy.times = (ArrayList) times.clone();
		// Shallow list copies are enough because the elements are immutable Long values.
		timeZoneAdjustmentCopy.offsets = (ArrayList) offsets.clone();
		return timeZoneAdjustmentCopy;
	}

	/**
	 * Returns number of time zone adjustment.
	 * 
	 * @return number of adj.
	 */
	public int getAdjustmentsNumber() {
		return times.size();
	}

	/**
	 * Returns the adjustment time.
	 * 
	 * @return time.
	 */
	public long getTime(int n) {
		return ((Long) times.get(n)).longValue();
	}

	/**
	 * Returns time zone offset.
	 * 
	 * @return offset.
	 */
	public long getOffset(int n) {
		return ((Long) offsets.get(n)).longValue();
	}

	/**
	 * Adds time zone adjustments.
	 * 
	 * @param newTime
	 *            a time.
	 * @param newOffset
	 *            a offset.
	 */
	public void addAdjustment(long newTime, long newOffset) {
		// Both lists grow together, keeping them the same length.
		times.add(new Long(newTime));
		offsets.add(new Long(newOffset));
	}

	/**
	 * Checks correction of the TimeZoneAdjustment object.
	 * 
	 * @exception SDPException
	 *                when time and offset are not defined.
	 */
	public void check() throws SDPException {
		// Verifies that there is at least one adjustment.
		if (times.size() == 0) {
			throw new SDPException("TimeZoneAdjustment: no elements");
		}
	}

	/**
	 * Parsers a text string into a TimeZoneAdjustment.
	 * 
	 * @param text
	 *            a text string.
	 * @exception SDPException
	 *                when wrong time format.
	 */
	public void scan(String text) throws SDPException {
		StringTokenizer tokenizer = new StringTokenizer(text, " ", false);
		int count = tokenizer.countTokens();
		// Tokens must come in time/offset pairs, so zero or an odd count is rejected.
		if (count == 0 || count % 2 != 0) {
			throw new SDPException(
					"TimeZoneAdjustment: wrong tokens number, string:" + text);
		}
		while (tokenizer.hasMoreTokens()) {

			// Parses a time.
			
			long time;
			try {
				time = Long.parseLong(tokenizer.nextToken());
				// Times must be non-negative; offsets, parsed below, may be negative.
				if (!(time >= 0)) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				throw new SDPException(
						"TimeZoneAdjustment: wrong time number format in string:\n"
								+ text);
			}
			
			// Parses an offset.
			addAdjustment(time,	parseTime(tokenizer.nextToken()));
		}
	}

	/**
	 * Converts the TimeZoneAdjustment to a text string.
	 * 
	 * @return the text string from the TimeZoneAdjustment.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		int count = getAdjustmentsNumber();
		for (int i = 0; i < count; i++) {
			if (i != 0) {
				sb.append(' ');
			}
			sb.append(getTime(i)).append(' ');
			// print offset as simply as possible
			long offset = getOffset(i);
			// Zero is checked first because it divides by every unit; without this it would print
			// "0d".
			if (offset == 0) {
				sb.append(offset);
			} else if (offset % 86400 == 0) { // print offset in days if can be
				// Largest whole unit wins: 7200 prints as "2h", 90 as "90s", -3600 as "-1h".
				sb.append(offset / 86400).append('d');
			} else if (offset % 3600 == 0) { // hours
				sb.append(offset / 3600).append('h');
			} else if (offset % 60 == 0) { // minutes
				sb.append(offset / 60).append('m');
			} else { // seconds
				sb.append(offset).append('s');
			}
		}
		return sb.toString();
	}

	private static long parseTime(String text) throws SDPException {
		long multiplier = 1;
		String temp;
		// An empty token cannot occur from StringTokenizer, so charAt is always in range here.
		final char c = text.charAt(text.length() - 1);
		// A trailing unit letter scales the number, e.g. "-1h" is -3600 and "2d" is 172800; "s" or
		// no suffix keeps seconds.
		if (c == 's' || c == 'm' || c == 'h' || c == 'd') {
			temp = text.substring(0, text.length() - 1);
			switch (c) {
			case 'd':
				multiplier = 86400;
				break;
			case 'h':
				multiplier = 3600;
				break;
			case 'm':
				multiplier = 60;
				break;
			}
		} else {
			temp = text;
		}
		long offset;
		try {
			offset = Long.parseLong(temp);
		} catch (NumberFormatException e) {
			throw new SDPException(
					"TimeZoneAdjustment: parseTime wrong offset number format in string:\n"
							+ text);
		}
		// Overflow of very large values is not detected.
		return offset * multiplier;
	}
}
