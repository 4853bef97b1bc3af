/*
 * Looks up DNS SRV records with dnsjava, with helpers that build the XMPP client and SIP-over-UDP
 * service names from a domain.
 */
package com.oblezo.android.infra;

import android.util.Log;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class DnsUtils {
  private static final String TAG = "DNS";
  
  public static SRVRecord srvXmpp(String pDomain) {
    return srv("_xmpp-client._tcp." + pDomain);
  }
  
  public static SRVRecord srvSip(String pDomain) {
    return srv("_sip._udp." + pDomain);
  }
  
  public static SRVRecord srv(String pRecord) {
    try {
      System.setProperty("dnsjava.options", "verboseexceptions,verbosesec,verbosecache,verbosemsg,verbose");
      int recordType = Type.SRV;
      Lookup lookup = new Lookup(pRecord, recordType);
      SimpleResolver resolver = new SimpleResolver();
      lookup.setResolver(resolver);
      // Only the first record is returned. When the lookup yields no records or fails, the
      // Throwable is logged and null is returned.
      Record[] records = lookup.run();
      return (SRVRecord) records[0];
    } catch (Throwable t) {
      Log.d(TAG, "Oops", t);
    }
    return null;
  }
}
