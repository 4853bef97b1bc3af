package com.oblezo.sip.resolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Helper class for ordering Locations with respect of 'priority' & 'weight' parameters
 */
public class PriorityWeightOrder
{
	static Random random = new Random();

	static Comparator compPriority = new Comparator<Location>(){
		public int compare(final Location a, final Location b)
		{
			// Subtraction is used here; priorities and weights from SRV records are 16-bit values,
			// so the difference cannot overflow.
			return a.getPriority() - b.getPriority();
		}
	};
	static Comparator weightPriority = new Comparator<Location>(){
		public int compare(final Location a, final Location b)
		{
			return (a.getWeight() - b.getWeight());
		}
	};

	/**
	 * Returns the run of equal-priority entries starting at start. It relies on the list already
	 * being sorted by priority, and returns an empty list at the end.
	 */
	static List<Location> getSamePrioritySubList(final List<Location> in, int start)
	{
		final List<Location> ret = new ArrayList<>();
		int l = -1;
		for(; start < in.size(); start++)
		{
			final Location loc = in.get(start);
			if(ret.isEmpty())
			{
				l = loc.getPriority();
				ret.add(loc);
			}
			else if(l == loc.getPriority())
				ret.add(loc);
			else
				break;
		}
		return ret;
	}

	static List<Location> randomizeByWeight(final List<Location> in)
	{
		final List<Location> ret = new ArrayList<>();
		while(!in.isEmpty())
		{
			final int size = in.size();
			int i = 0;
			if(size != 1)
			{
				// randomize using rule:
				// [w_1, ... w_N] => y = sum(w_i, i=1..N), r = random(0..y), get first n s.t. w_1 + ... + w_n >= r
				int y = 0; // sum(w_i, i=1..N)
				final int[] prefix = new int[size]; // prefix[i] = sum(w_k, k=1..i)
				for(int j = 0; j < size; j++)
				{
					y += in.get(j).getWeight();
					prefix[j] = y;
				}
				// For weights 0, 10 and 20 the prefix sums are 0, 10 and 30, and r falls in 0..30.
				// An r of 0 picks the zero-weight entry, 1..10 picks the second, and 11..30 picks
				// the third. Picked entries are removed and the draw repeats.
				final int r = random.nextInt(y+1); // generates integer from 0 to y inclusively
				for(; i < size; i++)
					if(prefix[i] >= r)
						break;
				// The loop always finds an index because prefix[size-1] equals y, which is at
				// least r, so this branch is never taken.
				if(i >= size)
					i = -1;
			}
			ret.add(in.remove(i));
		}
		return ret;
	}

	static boolean onlyZeroWeight(final List<Location> in)
	{
		for(final Location loc : in)
			if(loc.getWeight() != 0)
				return false;
		return true;
	}

	/**
	 * Order locations by following rules:
	 * 1) Numbers with smallest value for priority are tried first.
	 * 2) Host numbers with equal values for priority are tried in order determined by weight.
	 * 3) Sum weight for one priority.
	 * 4) Pick host based on random number and weight responsibility
	 * 5) returns result of pick[1..N](weigth).
	 */
	public static List<Location> order(final List<Location> in)
	{
		// A copy is made so the caller's list is neither sorted nor changed.
		final List<Location> inList = new ArrayList<Location>(in.size());
		inList.addAll(in);
		Collections.sort(inList, compPriority);
		final List<Location> retList = new ArrayList<Location>(inList.size());
		int i = 0;
		List<Location> t;
		// Groups are taken in ascending priority order. Within a group the order is random, and a
		// single entry is kept as is.
		while(!(t = getSamePrioritySubList(inList, i)).isEmpty())
		{
			i += t.size();
			if(t.size() != 1)
			{
				// if all weights are 0 - push t into randomized list
				if(onlyZeroWeight(t))
					Collections.shuffle(t); // java's Fisher-Yates shuffle method
				else
				{
					// The weight sort puts zero-weight entries first, so they match only when r is
					// 0, and the prefix sums increase in steps that follow the weights.
					Collections.sort(t, weightPriority);
					t = randomizeByWeight(t);
				}
			}
			retList.addAll(t);
		}
		return retList;
	}
}
