/*
 * Holds a repeat schedule made of an interval, an active duration and a list of offsets, all in
 * seconds. scan reads a space-separated line into these values through parseTypedTime, and
 * toString writes them back through toTypedTime, so the seconds survive even if the unit letters
 * change. A value of -1 marks an unset interval or duration, and check rejects either of those or
 * an empty offset list.
 */
package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

public
class RepeatTime implements Cloneable {

	long repeatInterval;
	long activeDuration;
	/**
	 * Holds Long values in seconds; setOffsetsFromStartTime keeps the caller's list itself, so
	 * later adds also change that list.
	 */
	private ArrayList offsetsArray;


	public
	RepeatTime()
	{
		// -1 is the unset marker that check tests for.
		this(-1, -1, new ArrayList());
	}

	public
	RepeatTime(long repeatInterval, long activeDuration, ArrayList offsetsArray)
	{
		setRepeatInterval(repeatInterval);
		setActiveDuration(activeDuration);
		setOffsetsFromStartTime(offsetsArray);
	}

	public
	Object clone() throws CloneNotSupportedException
	{
		RepeatTime rt = (RepeatTime)super.clone();
		// super.clone shares the list reference, so the list is copied to let the clone add
		// offsets without changing this object.
		rt.offsetsArray = (ArrayList)offsetsArray.clone();
		return rt;
	}


	static
	String toTypedTime(long time)
	{
		final long sprd = 86400;
		final long sprh = 3600;
		final long sprm = 60;

		// Zero is handled first because it divides by every unit and would otherwise print as
		// "0d".
		if (time == 0)
			return String.valueOf(time);
		// Uses the largest unit that divides exactly: 7200 gives "2h", while 90 is not a multiple
		// of 60 and stays "90".
		if (time % sprd == 0)
			return String.valueOf(time / sprd)+"d";
		if (time % sprh == 0)
			return String.valueOf(time / sprh)+"h";
		if (time % sprm == 0)
			return String.valueOf(time / sprm)+"m";
		return String.valueOf(time);
	};


	static
	long parseTypedTime(String sTime) throws SDPException
	{
		final long spms = 1;
		final long sprd = 86400;
		final long sprh = 3600;
		final long sprm = 60;

		char units;
		String sNumber = sTime;

		// an optional trailing unit letter; plain numbers are seconds
		char lch = sTime.charAt(sTime.length()-1);
		if (lch == 's' || lch == 'm' || lch == 'h' || lch == 'd')
		{
			units = lch;
			sNumber = sTime.substring(0, sTime.length()-1);
		}
		else
			units = 's';

		long mult;

		switch (units)
		{
			case 'd':
				mult = sprd;
				break;
			case 'h':
				mult = sprh;
				break;
			case 'm':
				mult = sprm;
				break;
			default: //'s'
				mult = spms;
				break;
		}

		long time;
		try
		{
			time = Long.parseLong(sNumber);
			// Negative numbers are rejected, so the -1 unset marker can never be parsed back in.
			if (time < 0)
				throw new NumberFormatException();
		}
		catch (NumberFormatException e)
		{
			throw new SDPException("RepeatTime: parseTime wrong time number format in string:\n"+sTime);
		}
		return time*mult;
	}


	public
	void scan(String line) throws SDPException
	{
		StringTokenizer st = new StringTokenizer(line, " ", false);
		// Three tokens means at least one offset is needed; offsets are added after any already in
		// the list.
		if (st.countTokens() < 3)
			throw new SDPException("RepeatTime: wrong token number, string:"+line);
		setRepeatInterval(parseTypedTime(st.nextToken()));
		setActiveDuration(parseTypedTime(st.nextToken()));
		while (st.hasMoreTokens())
			addOffsetFromStartTime(parseTypedTime(st.nextToken()));
	}

	public
	String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(toTypedTime(repeatInterval)).append(' ');
		sb.append(toTypedTime(activeDuration));

		for (int i=0, e=getOffsetsNumber(); i<e; i++)
			sb.append(' ').append(toTypedTime(getOffsetFromStartTime(i)));
		return sb.toString();
	}

	public
	void check() throws SDPException
	{
		if (repeatInterval == -1)
			throw new SDPException("RepeatTime: repeatInterval isn't defined");
		if (activeDuration == -1)
			throw new SDPException("RepeatTime: activeDuration isn't defined");
		if (offsetsArray.size() == 0)
			throw new SDPException("RepeatTime: offsets from start time aren't defined");
	}


	public long getRepeatInterval()
	{
		return repeatInterval;
	}
	public long getActiveDuration()
	{
		return activeDuration;
	}
	public int getOffsetsNumber()
	{
		return offsetsArray.size();
	}
	public long getOffsetFromStartTime(int index)
	{
		return ((Long)offsetsArray.get(index)).longValue();
	}

	public void setRepeatInterval(long repeatInterval)
	{
		this.repeatInterval = repeatInterval;
	}
	public void setActiveDuration(long activeDuration)
	{
		this.activeDuration = activeDuration;
	}
	public void setOffsetsFromStartTime(ArrayList offsetsArray)
	{
		this.offsetsArray = offsetsArray;
	}
	public void addOffsetFromStartTime(long time)
	{
		offsetsArray.add(new Long(time));
	}

}
