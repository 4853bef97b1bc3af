/*
 * Reads every record of a zone file once into a list, then answers each query at once from that
 * list. Each reply echoes the query's ID and question so that dnsjava matches it to its query. The
 * setters dnsjava calls to configure a resolver are accepted and ignored, since no query is sent
 * anywhere.
 */
package com.oblezo.sip.resolver;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Master;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.TSIG;

/**
 * A dnsjava Resolver that answers authoritatively from the records of a zone file the test
 * holds; names it does not know get NXDOMAIN. Nothing goes to the network.
 */
final class ZoneResolver implements Resolver {

    private final List<Record> records = new ArrayList<Record>();

    /**
     * Master yields records until it returns null. The stream is closed when reading ends or
     * throws.
     */
    ZoneResolver(String resource) throws Exception {
        try (InputStream in = ZoneResolver.class.getResourceAsStream(resource)) {
            Master master = new Master(in);
            for (Record r = master.nextRecord(); r != null; r = master.nextRecord()) {
                records.add(r);
            }
        }
    }

    @Override
    public CompletionStage<Message> sendAsync(Message query) {
        Record question = query.getQuestion();
        Message answer = new Message(query.getHeader().getID());
        answer.getHeader().setFlag(Flags.QR);
        answer.getHeader().setFlag(Flags.AA);
        answer.addRecord(question, Section.QUESTION);
        boolean known = false;
        // A name counts as known if any record has it, whatever that record's type. A known name
        // with no record of the asked type gets an empty answer with the default NOERROR rcode
        // rather than NXDOMAIN. Only exact type matches are returned, so no CNAME is followed.
        for (Record r : records) {
            if (r.getName().equals(question.getName())) {
                known = true;
                if (r.getType() == question.getType()) {
                    answer.addRecord(r, Section.ANSWER);
                }
            }
        }
        if (!known) {
            answer.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        return CompletableFuture.completedFuture(answer);
    }

    @Override
    public void setPort(int port) {
    }

    @Override
    public void setTCP(boolean flag) {
    }

    @Override
    public void setIgnoreTruncation(boolean flag) {
    }

    @Override
    public void setEDNS(int version, int payloadSize, int flags, List<EDNSOption> options) {
    }

    @Override
    public void setTSIGKey(TSIG key) {
    }

    @Override
    public void setTimeout(Duration timeout) {
    }
}
