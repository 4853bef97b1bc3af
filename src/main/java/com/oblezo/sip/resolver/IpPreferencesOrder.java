package com.oblezo.sip.resolver;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for ordering Locations with respect to the IPv6 preferred / IPv4 preferred / only IPv6 / only IPv4 cases
 */
public class IpPreferencesOrder
{
	/**
	 * Order locations by specified IPPref value
	 */
	public static List<Location> order(IpPref pref, final List<Location> locs)
	{
		// Locations whose address is neither Inet4Address nor Inet6Address are never copied, so
		// the result can be shorter than the input even for IPv6or4 and IPv4or6.
		final List<Location> ret = new ArrayList<Location>();
		switch(pref)
		{
			case IPv6or4:
				// Within each family the input order is kept, so an earlier priority/weight
				// ordering survives this pass.
				for(final Location loc : locs)
					if(loc.getAddress() instanceof Inet6Address)
						ret.add(loc);
				for(final Location loc : locs)
					if(loc.getAddress() instanceof Inet4Address)
						ret.add(loc);
				break;
			case IPv4or6:
				for(final Location loc : locs)
					if(loc.getAddress() instanceof Inet4Address)
						ret.add(loc);
				for(final Location loc : locs)
					if(loc.getAddress() instanceof Inet6Address)
						ret.add(loc);
				break;
			case IPv6:
				for(final Location loc : locs)
					if(loc.getAddress() instanceof Inet6Address)
						ret.add(loc);
				break;
			case IPv4:
				for(final Location loc : locs)
					if(loc.getAddress() instanceof Inet4Address)
						ret.add(loc);
				break;
		}
		return ret;
	}
}
