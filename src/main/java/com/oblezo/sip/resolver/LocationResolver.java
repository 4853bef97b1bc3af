package com.oblezo.sip.resolver;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 *
 * <code>LocationResolver</code> class performs DNS lookups on <SIP URI> and resolves it to
 * one are more network locations (NAPTR, SRV, A/AAAA records) by rfc3263<br><br>
 * <code>lookup</code> blocks until all DNS queries are done, but you can run this class in a new Thread (runnable) <br><br>
 * <pre>
 * 			USAGE:
 * 			LocationResolver resolver = new LocationResolver(uri.getScheme(), uri.getHost(), uri.getLocationPort(), uri.getTransport());
 * 			List&lt;Location&gt; locations = resolver.lookup(false); // a list of Location objects (address, port, transport)
 * </pre>
 */
public class LocationResolver
{
	public static final int PORT_5061 = 5061;
	public static final int PORT_5060 = 5060;
	public static final int PORT_443  = 443;
	public static final int PORT_80   = 80;
	private static int timeoutSec = 5;
	private static final Logger log = LoggerFactory.getLogger("Resolver");

	/**
	 * One shared stateless comparator is used for every NAPTR sort.
	 */
	private static final Comparator_NAPTR comparator_NAPTR = new Comparator_NAPTR<Record>();

	/**
	 * The entire service will be shared among all instances
	 */
	static ExecutorService threadPool = Executors.newCachedThreadPool();

	private String protocol; // SIP protocol (sip or sips)
	private String matcher; // host or domain as given, IPv6 addresses may be in square brackets, such as: "[1:2:3::7:8]"
	private String host;    // host or domain or IPv6 address, similar to matcher, but without square brackets, such as: "1:2:3::7:8"
	private int port;       // Port number, if exists in URI
	private String transport; // "udp"|"tcp"|"tls"|"ws" as it is in URI
	private List<Location> resolved; // Holds resolved destinations


	/**
	 * Constructor of <code>LocationResolver</code>, from the URI part of request or response
	 *
	 * @param _protocol protocol scheme (sip or sips)
	 * @param _host host or domain
	 * @param _port port number
	 * @param _transport transport ("TLS" | "UDP" | "TCP" | "WS")
	 * @throws IllegalArgumentException on wrong protocol, null host or wrong transport
	 */
	public LocationResolver(final String _protocol, final String _host, final int _port, String _transport) throws IllegalArgumentException
	{
		protocol = (_protocol != null ? _protocol.toLowerCase() : "sip");
		if(!"sip".equals(protocol) && !"sips".equals(protocol))
			throw new IllegalArgumentException("LocationResolver: wrong protocol: "+_protocol);

		if(_host == null)
			throw new IllegalArgumentException("LocationResolver: host cannot be null");
		// matcher keeps the host exactly as given, brackets included; the NAPTR regexp is applied
		// to it, while DNS queries use host.
		host = matcher = _host;
		// This must follow the null check, because dropSquareBrackets reads the length of the
		// string.
		host = dropSquareBrackets(host);

		port = _port;
		if(_transport != null)
			_transport = _transport.toLowerCase();
		// Transport is lower-cased before validation, so "TCP" is accepted. Null means not set,
		// and lookup picks the default later.
		if(_transport != null && !"udp".equals(_transport) && !"tcp".equals(_transport) && !"tls".equals(_transport) && !"ws".equals(_transport))
			throw new IllegalArgumentException("LocationResolver: wrong transport: "+_transport);
		transport = _transport;
		resolved = new ArrayList<Location>();
	}

	/**
	 * Sets timeout when making DNS requests, default: 5 seconds
	 */
	public static void setTimeout(final int _timeoutSec)
	{
		// This is static, so it changes the timeout for every resolver instance. It is applied to
		// the shared default resolver before each query.
		timeoutSec = _timeoutSec;
	}

	private static String dropSquareBrackets(final String s)
	{
		// mx > 0 needs at least two characters, so a single "[" is returned unchanged.
		final int mx = s.length() - 1;
		if(mx > 0 && s.charAt(0) == '[' && s.charAt(mx) == ']')
			return s.substring(1, mx);
		return s;
	}

	private static byte[] isIP(final String s)
	{
		// A non-null result means the host is an IP literal, and lookup then skips DNS. IPv4 is
		// tried first.
		byte[] r = Address.toByteArray(s, Address.IPv4);
		if(r == null)
			r = Address.toByteArray(s, Address.IPv6);
		return r;
	}

	private static int getDefaultPort(final String protocol, final String transport)
	{
		if(protocol.equals("sip"))
		{
			if(transport == null || "tcp".equals(transport) || "udp".equals(transport))
				return PORT_5060;
			if("tls".equals(transport))
				return PORT_5061;
			if("ws".equals(transport))
				return PORT_80;
		}
		if(protocol.equals("sips"))
		{
			if(transport == null || "tcp".equals(transport) || "tls".equals(transport))
				return PORT_5061;
			if("ws".equals(transport))
				return PORT_443;
		}
		// Reached only for a protocol and transport pair not handled above, such as "sip" over
		// "udp" after other checks, or "sips" with "udp".
		return PORT_5060 ;
	}

	private static String getDefaultTransport(final String protocol)
	{
		// With "sips" the default is "tcp", which Location then turns into "TLS".
		return ("sip".equals(protocol) ? "udp" : "tcp");
	}

	private static Record[] filter_NAPTR(final Record[] records, final String protocol, final boolean useENUM)
	{
		if (records == null || records.length == 0)
			return null;

		// filtering records by protocol (SIP/SIPS) and
		// do not match wrong preferred services like "E2S" , "E2A", "D2S" or else...
		final String tcpService = protocol.toUpperCase() + (useENUM ? "+E2T" : "+D2T");
		final String udpService = protocol.toUpperCase() + (useENUM ? "+E2U" : "+D2U");
		Record[] t = new Record[records.length];
		int tmp = 0;
		for(int i=0; i<records.length; i++)
		{
			final NAPTRRecord r = (NAPTRRecord)records[i];
			final String service = r.getService().toUpperCase();
			if(tcpService.equals(service) || udpService.equals(service))
				t[tmp++] = r;
		}
		// Returns null rather than an empty array when nothing matches; searchNAPTR checks for
		// both.
		if(tmp == 0)
			return null;
		final Record[] res = new Record[tmp];
		System.arraycopy(t, 0, res, 0, tmp);
		return res;
	}

	private static Record[] sort_NAPTR(final Record[] records)
	{
		// The array is sorted in place and the same array is returned.
		if(records != null && records.length != 0)
			Arrays.sort(records, comparator_NAPTR);
		return records;
	}

	private boolean hasTransport()
	{
		return transport != null;
	}

	private boolean hasPort()
	{
		// A port of 0 or below means none was given.
		return port > 0;
	}

	/**
	 * Synchronized because the A and AAAA tasks add results from pool threads at the same time.
	 * The contains check drops duplicates according to Location.equals.
	 */
	private synchronized void addResolved(final Location loc)
	{
		if(!resolved.contains(loc))
			resolved.add(loc);
	}


	/**
	 * The entrance point of all DNS requests. <br>
	 * In the case of performing dns lookups takes some time (see debug logging),
	 * that's why you should use this method in dedicated reactor from your App (or in new Thread)
	 *
	 * @param useENUM use ENUM services ("E2T"/"E2U") instead of "D2T"/"D2U" when filtering NAPTR records
	 * @return list of <code>Location</code> destinations from resolving proccess
	 */
	public List<Location> lookup(final boolean useENUM) throws Exception
	{
		// Resolution follows this order: IP literal, then an explicit port (A/AAAA only), then an
		// explicit transport (SRV, except for ws), then NAPTR, then SRV for every transport, then
		// plain A/AAAA.
		final byte[] ip = isIP(host);
		if(ip != null)
		{
			if(!hasTransport())
				transport = getDefaultTransport(protocol);
			// The transport default is applied first because the default port depends on it.
			if(!hasPort())
				port = getDefaultPort(protocol, transport);
			final InetAddress a = InetAddress.getByAddress(ip);
			log.debug("Host is IP literal. No need resolving.");
			addResolved(new Location(a, port, transport, protocol, 0, 0));

		}
		else
		{
			if(hasPort())
			{
				if(!hasTransport())
					transport = getDefaultTransport(protocol);
				log.debug("Port is set. Use A/AAAA resolving");
				query_A_AAAA(host, port, protocol, transport, 0, 0);
			}
			else
			{
				if(hasTransport())
				{
					// ws skips SRV and goes straight to A/AAAA on port 80, or 443 for sips.
					if("ws".equals(transport))
					{
						log.debug("\"ws\" transport. default port. Use A/AAAA resolving");
						final int defPort = getDefaultPort(protocol, transport);
						query_A_AAAA(host, defPort, protocol, transport, 0, 0);
					}
					else
					{
						log.debug("No port. Transport is set. Use SRV resolving");
						if(!query_SRV(host, protocol, transport))
						{
							log.debug("Try A/AAAA");
							final int defPort = getDefaultPort(protocol, transport);
							query_A_AAAA(host, defPort, protocol, transport, 0, 0);
						}
					}
				}
				else
				{
					log.debug("No port. No transport. Use NAPTR resolving");
					if(!searchNAPTR(useENUM))
					{
						log.debug("No NAPTR records, try SRV for all transports");
						// The SRV queries run one after another, and each adds its own results.
						// The plain sip queries run only when the protocol is "sip".
						final boolean sipstls = query_SRV(host, "sips", "tcp");
						final boolean sipstcp = "sip".equals(protocol) && query_SRV(host, "sip", "tcp");
						final boolean sipsudp = "sip".equals(protocol) && query_SRV(host, "sip", "udp");
						// A/AAAA is the last resort, used only when no SRV record exists for any
						// of the three transports. Both branches use the default transport for the
						// protocol, so "sips" ends up on tcp and port 5061.
						if(!sipstls && !sipstcp && !sipsudp)
						{
							if("sip".equals(protocol))
							{
								log.debug("No SRV for TLS/TCP/UDP, try A/AAAA for UDP");
								transport = getDefaultTransport(protocol);
								int defPort = getDefaultPort(protocol, transport);
								query_A_AAAA(host, defPort, protocol, transport, 0, 0);
							}
							else
							{
								log.debug("No SRV for TLS/TCP/UDP, try A/AAAA for TLS");
								transport = getDefaultTransport(protocol);
								int defPort = getDefaultPort(protocol, transport);
								query_A_AAAA(host, defPort, protocol, transport, 0, 0);
							}
						}
					}
				}
			}
		}
		// The same list object is returned each time, and a second call adds to it.
		return resolved;
	}

	private void query_A_AAAA(final String aDomain, final int aPort, final String aProtocol, final String aTransport, final int aPriority, final int aWeight)
	{
		// Count of 2 means one countdown from the A task and one from the AAAA task. The
		// countdowns sit in finally blocks, so a failing query cannot leave the caller waiting
		// forever.
		final CountDownLatch latch = new CountDownLatch(2);
		threadPool.execute(new Runnable(){
			public void run()
			{
				try
				{
					query_A(aDomain, aPort, aProtocol, aTransport, aPriority, aWeight);
				}
				finally
				{
					latch.countDown();
				}
			}
		});
		threadPool.execute(new Runnable(){
			public void run()
			{
				try
				{
					query_AAAA(aDomain, aPort, aProtocol, aTransport, aPriority, aWeight);
				}
				finally
				{
					latch.countDown();
				}
			}
		});
		try
		{
			// On interrupt the wait stops quietly, so the list may be incomplete, and the
			// interrupt flag is cleared.
			latch.await();
		}
		catch(InterruptedException e)
		{
		}
	}

	private void query_A(final String domain, final int port, final String protocol, final String transport, final int priority, final int weight)
	{
		log.debug("A query: " + domain);
		final Lookup lookup;
		try
		{
			lookup = new Lookup(domain, Type.A);
		}
		catch(final TextParseException e)
		{
			log.error("Domain text parse exception", e);
			return;
		}
		// This sets the timeout on the process-wide default resolver, so it also affects other
		// lookups running at the same moment.
		Lookup.getDefaultResolver().setTimeout(timeoutSec);
		// Credibility 1 lets the lookup accept cached data at that credibility level.
		lookup.setCredibility(1);

		final Record[] records = lookup.run();
		if (records == null || records.length == 0)
		{
			log.debug("Not found A: " + domain);
			return;
		}
		else
		{
            for (int i=0;i<records.length;i++)
			{
				final ARecord l = (ARecord) records[i];
				log.debug("Found A: " + domain + " => " + l.getAddress().getHostAddress());
				addResolved(new Location(l.getAddress(), port, transport, protocol, priority, weight));
			}
		}
	}

	private void query_AAAA(final String domain, final int port, final String protocol, final String transport, final int priority, final int weight)
	{
		log.debug("AAAA query: " + domain);
		final Lookup lookup;
		try
		{
			lookup = new Lookup(domain, Type.AAAA);
		}
		catch(final TextParseException e)
		{
			log.error("Domain text parse exception", e);
			return;
		}
		Lookup.getDefaultResolver().setTimeout(timeoutSec);
		lookup.setCredibility(1);

		final Record[] records = lookup.run();
		if (records == null || records.length == 0)
		{
			log.debug("Not found AAAA: " + domain);
			return;
		}
		else
		{
            for (int i=0;i<records.length;i++)
			{
				final AAAARecord l = (AAAARecord) records[i];
				log.debug("Found AAAA: " + domain + " => " + l.getAddress().getHostAddress());
				addResolved(new Location(l.getAddress(), port, transport, protocol, priority, weight));

			}
		}
	}

	private boolean query_SRV(final String domain, final String sProtocol, final String sTransport)
	{
		// For sips over tcp the name is "_sips._tcp." followed by the domain.
		return query_SRV_name("_" + sProtocol + "._" + sTransport + "." + domain, sProtocol, sTransport);
	}

	// SRV lookup of a full SRV name, e.g. the replacement of an "s" NAPTR record (RFC 3263 4.1)
	private boolean query_SRV_name(final String srvName, final String sProtocol, final String sTransport)
	{
		log.debug("SRV query: " + srvName);
		final Lookup lookup;

		try
		{
			lookup = new Lookup(srvName, Type.SRV);
		}
		catch(final TextParseException e)
		{
			log.error("Domain text parse exception", e);
			return false;
		}
		Lookup.getDefaultResolver().setTimeout(timeoutSec);

		final Record[] records = lookup.run();

		if(records == null || records.length == 0)
		{
			log.debug("Not found SRV");
			return false;
		}
		else
		{
			if(records.length > 1)
				log.debug("Found " + records.length + " SRV records");
			// resolve every SRV target in parallel and wait for all of them
			final CountDownLatch latch = new CountDownLatch(records.length);
			for(int i = 0;i < records.length;i++)
			{
				final SRVRecord l = (SRVRecord)records[i];
				final String sTarget = l.getTarget().toString();
				final int sPort = l.getPort();
				final int sPriority = l.getPriority();
				final int sWeight = l.getWeight();
				log.debug("Found SRV: " + srvName + " => target=" + sTarget + " port=" + sPort + " priority=" + sPriority + " weight=" + sWeight);
				threadPool.execute(new Runnable(){
					public void run()
					{
						try
						{
							query_A_AAAA(sTarget, sPort, sProtocol, sTransport, sPriority, sWeight);
						}
						finally
						{
							latch.countDown();
						}
					}
				});
			}
			try
			{
				latch.await();
			}
			catch(InterruptedException e)
			{
			}
		}
		// true means SRV records were found, even when none of their targets resolved to an
		// address.
		return true;
	}

	/**
	 * Makes DNS lookup for NAPTR records of the given domain
	 *
	 * @return array of <code>Record</code> returns found NAPTR records or <code>null</code>
	 */
	public Record[] query_NAPTR(final String domain)
	{
		log.debug("NAPTR query: " + domain);
		final Lookup lookup;
		try
		{
			lookup = new Lookup(domain, Type.NAPTR);
		}
		catch(final TextParseException e)
		{
			log.error("domain text parse exception", e);
			return null;
		}
		Lookup.getDefaultResolver().setTimeout(timeoutSec);

		final Record[] records = lookup.run();
		if (records == null || records.length == 0)
		{
			log.debug("Not found NAPTR");
			// Both a failed lookup and an empty answer return null.
			return null;
		}
		return records;

	}

	private boolean searchNAPTR(final boolean useENUM)
	{
		final Record [] records = query_NAPTR(host);

		// false sends lookup to the SRV fallback. After filtering, true is returned even if no
		// record produced an address.
		if(records == null || records.length == 0)
			return false;
		else
			log.debug("Found " + records.length + " NAPTR records");

		Record [] filteredRecords = filter_NAPTR(records, protocol, useENUM);
		if (filteredRecords == null || filteredRecords.length == 0)
		{
			log.debug("No more NAPTR records after filtering");
			return false;
		}
		log.debug("Exists " + filteredRecords.length + " NAPTR records after filtering");
		final Record [] sortedRecords = sort_NAPTR(filteredRecords);
		for(int i = 0;i < sortedRecords.length;i++)
		{
			final NAPTRRecord l = (NAPTRRecord) sortedRecords[i];
			final String service = l.getService().toLowerCase();
			String transport;
			String _proto = "sip";
			final String flag = l.getFlags();
			final String regexp = l.getRegexp();
			final String replacement = l.getReplacement().toString();
			log.debug("NAPTR record: service=" + service + " flag='" + flag + "' regexp=" + regexp + "replacement=" + replacement);

			if(service.startsWith("sips"))
				_proto = "sips";
			// Any service not ending in d2t or e2t is treated as udp.
			if(service.endsWith("d2t") || service.endsWith("e2t"))
				transport = "tcp";
			else
				transport = "udp";

			// With flag "a" the record is resolved directly by address: sips goes to tcp port 5061
			// and sip to udp port 5060, whatever transport the record names.
			if(flag.equalsIgnoreCase("a"))
			{
				String nexthopTransport;
				if("sips".equals(_proto))
					nexthopTransport = "tcp";
				else
					nexthopTransport = "udp";
				int defaultPort = getDefaultPort(_proto, nexthopTransport);
				String nexthop = getNextHop(replacement, regexp, matcher);
				if(nexthop == null || nexthop.length() == 0)
				{
					log.debug("NAPTR record gives no next hop");
					continue;
				}
				query_A_AAAA(nexthop, defaultPort, _proto, nexthopTransport, 0, 0);
			}
			else if(flag.equalsIgnoreCase("s") || flag.trim().length() == 0)
			{
				if(!query_SRV_name(replacement, _proto, transport))
					query_A_AAAA(replacement, getDefaultPort(_proto, transport), _proto, transport, 0, 0);
			}
			else if("u".equalsIgnoreCase(flag))
			{
				log.debug("NAPTR with flag: 'u' is not implemented");
			}
			else
			{
				log.error("NAPTR unknown flag: " + flag);
			}
		}
		return true;
	}

	public String getNextHop(final String repl, final String regexp, final String matcher)
	{
		// A replacement longer than two characters wins over the regexp. Shorter ones, such as
		// ".", send the work to the regexp.
		if(repl != null && repl.trim().length() > 2)
		{	// The A flag is set to look up address record(s) only for the domain name that results from replacement and must not consult the SRV record
			return repl;
		}
		else
		{
			return new NaptrRegex(regexp, matcher).getReplacement();
		}
	}

	// DNSJava doesn't perform sorting for order/preference on NAPTR records
	static class Comparator_NAPTR<R> implements Comparator<Record>
	{
		/**
		 * Sorts NAPTR records following rules
		 * Record with lower order is first
		 * If orders is equal - record with lower preference is first
		 */
		public int compare(final Record o1, final Record o2)
		{
			final NAPTRRecord a = (NAPTRRecord)o1;
			final NAPTRRecord b = (NAPTRRecord)o2;
			// This compares by order, then by preference, lowest first, so sorted records are
			// tried from lowest order/preference upward.
			if(a.getOrder() > b.getOrder())
				return 1;
			else
				if(a.getOrder() == b.getOrder())
					if(a.getPreference() > b.getPreference())
						return 1;
					else
						if(a.getPreference() < b.getPreference())
							return -1;
						else
							return 0;
				else
					return -1;
		}
	}

}
