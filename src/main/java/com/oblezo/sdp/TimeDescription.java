package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A start and stop time pair with its repeat times; -1 in either field means unset.
 */
public class TimeDescription implements Cloneable {
	/**
	 * Session start time.
	 */
	long startTime;
	/**
	 * Session stop time.
	 */
	long stopTime;
	/**
	 * Repeated sessions.
	 */
	ArrayList repeatTimeArray;

	/**
	 * Constructs a default TimeDescription.
	 */
	public TimeDescription() {
		// Both times start at -1, so check() rejects the object until they are set.
		this(-1, -1, new ArrayList());
	}

	/**
	 * Constructs a TimeDescription of selected parameters.
	 * 
	 * @param newStartTime
	 *            a new start time.
	 * @param newStopTime
	 *            a new stop time.
	 */
	public TimeDescription(long newStartTime, long newStopTime) {
		this(newStartTime, newStopTime, new ArrayList());
	}

	/**
	 * Constructs a TimeDescription of selected parameters.
	 * 
	 * @param newStartTime
	 *            a new start time.
	 * @param newStopTime
	 *            a new stop time.
	 * @param newArray
	 *            an array of repeat times.
	 */
	public TimeDescription(long newStartTime, long newStopTime,
			ArrayList newArray) {
		this.setStartTime(newStartTime);
		this.setStopTime(newStopTime);
		// The list is stored as given, not copied, so later changes by the caller show through.
		repeatTimeArray = newArray;
	}

	/**
	 * Returns a deep copy of this SDPObject.
	 * 
	 * @return The deep copy of this SDPObject.
	 * @exception CloneNotSupportedException
	 *                should be never thrown.
	 */
	public Object clone() throws CloneNotSupportedException {
		TimeDescription sdpCopy = (TimeDescription) super.clone();
		// The list is copied and then each RepeatTime is cloned, so the copy shares no repeat
		// entries with the original.
		sdpCopy.repeatTimeArray = (ArrayList)repeatTimeArray.clone();
		for (int i = 0; i < this.repeatTimeArray.size(); i++) {
			sdpCopy.repeatTimeArray.set(i, ((RepeatTime) repeatTimeArray.get(i)).clone());
		}
		return sdpCopy;
	}

	/**
	 * Clears all fields and deletes all repeatTime entities.
	 */
	public void clear() {
		// Resets to the same -1 markers as the default constructor, so check() fails again until
		// times are set.
		startTime = stopTime = -1;
		repeatTimeArray.clear();
	}

	/**
	 * Returns a start time.
	 * 
	 * @return start time.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Returns a stop time.
	 * 
	 * @return stop time.
	 */
	public long getStopTime() {
		return stopTime;
	}


	/**
	 * Returns a repeatTime number.
	 * 
	 * @return repeatTime number.
	 */
	public int getRepeatTimeNumber() {
		return repeatTimeArray.size();
	}

	/**
	 * Returns a RepeatTime of given number.
	 * 
	 * @return repeatTime of number i.
	 */
	public RepeatTime getRepeatTime(int i) {
		return (RepeatTime) repeatTimeArray.get(i);
	}


	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Sets new stop time to the TimeDescription.
	 * 
	 * @param stopTime
	 *            a new stop time.
	 */
	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}

	/**
	 * Adds repeatTime.
	 * 
	 * @param repeatTime
	 *            adds to repeatTime.
	 */
	public void addRepeatTime(RepeatTime repeatTime) {
		repeatTimeArray.add(repeatTime);
	}

	/**
	 * Checks correction of the TimeDescription object.
	 * 
	 * @exception SDPException
	 *                when the startTime or stopTime are not defined.
	 */
	public void check() throws SDPException {
		// Checks the startTime.
		if (startTime == -1) {
			// -1 is reserved for "unset"; scan() only ever stores non-negative values.
			throw new SDPException("TimeDescription: startTime isn't defined");
		}
		// Checks the stopTime.
		if (stopTime == -1) {
			throw new SDPException("TimeDescription: stopTime isn't defined");
		}
		// Checks the RepeatTime.
		int size = getRepeatTimeNumber();
		for (int i = 0; i < size; i++) {
			getRepeatTime(i).check();
		}
	}

	/**
	 * Parsers a text string into a TimeDescription.
	 * 
	 * @param text
	 *            a text string.
	 * @exception SDPException
	 *                when wrong time format.
	 */
	public void scan(String text) throws SDPException {
		// Splits on single spaces only; tabs stay inside tokens and then fail number parsing.
		StringTokenizer tokenizer = new StringTokenizer(text, " ", false);
		// Checks tokens number.
		if (tokenizer.countTokens() != 2) {
			throw new SDPException(
					"TimeDescription: wrong token number, string:" + text);
		}
		try {
			// Parses start time.
			setStartTime(Long.parseLong(tokenizer.nextToken()));
			// A negative value is routed through NumberFormatException to share the one error
			// message.
			if(!(getStartTime() >=0)){
				throw new NumberFormatException();
			}
			// Parses stop time.
			setStopTime(Long.parseLong(tokenizer.nextToken()));
			if(!(getStopTime()>=0)){
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new SDPException("ConnectionInfo: wrong time number " +
			"format in string:\n" + text);
		}
	}

	/**
	 * Converts the TimeDescription to a text string.
	 * 
	 * @return the text string from the TimeDescription.
	 */
	public String toString() {
		// Repeat times are not included; only "start stop" is written, e.g. "0 0".
		return "" + startTime + ' ' + stopTime;
	}

}
