/*
 * Runs connectivity checks over one UDP socket. A receive thread (run) answers binding requests
 * and records responses, while a Timer task resends requests for probes that have no answer yet.
 * The calls must go in this order: the constructor (INIT), then startServer (READY, starts the
 * thread), then startClients, which is called directly or set off by the first incoming binding
 * request, and moves to TEST. When the test ticks run out, the master picks its best answered
 * probe and resends it with USE_CANDIDATE, while the slave waits for that flag. Both sides end in
 * DONE. State, probes, useCandidate and the counters are shared between the receive thread and the
 * timer thread.
 */
package com.oblezo.stun.agent;

import com.oblezo.stun.message.AddressAttr;
import com.oblezo.stun.message.IcePriorityAttr;
import com.oblezo.stun.message.IceUseCandidateAttr;
import com.oblezo.stun.message.STUNAttribute;
import com.oblezo.stun.message.STUNMessage;
import com.oblezo.stun.message.SoftwareAttr;
import com.oblezo.stun.message.XorMappedAddressAttr;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Probe all possible combination and check which one is valid
 */
public class ISTUNProber implements Runnable {

  static Logger log = LoggerFactory.getLogger("STUNProber");

  /**
   * Limits count timer ticks of RESEND_DELAY ms: the master tests for 20 ticks (about 4 s) and the
   * slave for 25 (about 5 s), and each RESULT stage adds 10 more ticks (about 2 s).
   */
  static int MASTER_TESTS = 20;
  static int SLAVE_TESTS = 25;
  static int MASTER_RESULTS = 10;
  static int SLAVE_RESULTS = 10;
  static long RESEND_DELAY = 200;
  static long DELAY_BETWEEN_TESTS = 20;
  /**
   * Bounds each blocking receive so the loop in run sees DONE within about 50 ms even when no
   * traffic arrives.
   */
  static int SOCKET_SO_TIMEOUT = 50;
  /**
   * Priority given to probes created for senders that were not in the probe list.
   */
  static int STUN_ADDED_PRIORITY = 15;

  static SoftwareAttr MV_SOFTWARE;

  static {
    try {
      // If creating the attribute fails, the error is only logged and MV_SOFTWARE stays null.
      MV_SOFTWARE = new SoftwareAttr("ObleZo jSTUN 0.95");
    } catch (Throwable ex) {
      log.error("Cannot create Software STUN attribue", ex);
    }
  }

  private Timer timer;
  private List<Probe> probes;

  public enum State {
	  INIT,
	  READY,
	  TEST,
	  RESULT,
	  DONE
  }

  /**
   * Volatile because the receive thread, the timer thread and callers all read and write it.
   */
  private volatile State state = State.READY;

  public interface Done {
    void done(ISTUNProber p);
  }

  // Master is stoped if USE_CANDIDATE and response received
  // Slave is stoped just if USE_CANDIATE received
  // Both sockets start from INIT state
  private Done proberDone;

  private boolean isMaster;
  private DatagramSocket s;
  protected volatile int counter;
  protected volatile int counterLimit;

  public ISTUNProber(boolean isMaster, DatagramSocket s) {
    timer = new Timer();
    // Synchronized wrapper because the receive thread adds probes while the timer thread iterates
    // them; the loops over the list also lock it explicitly.
    probes = Collections.synchronizedList(new ArrayList<Probe>());
    state = State.INIT;
    this.isMaster = isMaster;
    this.s = s;
  }

  public static String toString(InetSocketAddress a) {
    return a.getAddress().getHostAddress() + ":" + a.getPort();
  }

  /**
   * Return probe for which set USE_CANDIDATE to other side
   */
  private volatile Probe useCandidate;

  public Probe getUseCandidate() {
    return useCandidate;
  }

  public static class Probe {
    InetSocketAddress remoteAddress;
    int priority;
    STUNMessage request;
    STUNMessage response;

    public Probe(InetSocketAddress remote, int priority) {
      this.priority = priority;
      this.remoteAddress = remote;
      // binding request
      this.request = new STUNMessage(STUNMessage.BINDING_REQUEST, STUNMessage.createTID());
      request.addAttribute(new IcePriorityAttr(priority));
    }

    public int getPriority() {
      return priority;
    }

    public InetSocketAddress getAddress() {
      return remoteAddress;
    }

    public STUNMessage getRequest() {
      return request;
    }

    public STUNMessage getResponse() {
      return response;
    }

    public String toString() {
      return "PROBE " + ISTUNProber.toString(remoteAddress) + " p=" + priority + (response != null ? " Response" : " No Response");
    }
  }

  public State getState() {
    return state;
  }

  public List<Probe> getProbes() {
    return probes;
  }

  public void setProbes(List<Probe> ps) {
    // Replaces the contents rather than the reference, so the synchronized wrapper and any lock
    // held on it stay valid.
    probes.clear();
    probes.addAll(ps);
  }
 
  public interface BindReceived {
	  void bindReceived(ISTUNProber prober);
  }

  private BindReceived bindReceived;
  private byte[] excludeTransactionId;
  
  /**
   * The callback fires once, on the next binding request, and is then cleared; a request whose
   * transaction ID equals excludeTransactionId does not start the clients.
   */
  public void setBindReceived(BindReceived bindReceived, byte[] excludeTransactionId) {
	  this.bindReceived = bindReceived;
	  this.excludeTransactionId = excludeTransactionId;
  }
  
  public void startServer(List<Probe> ps, Done d) throws SocketException {
    if (state != State.INIT) {
      throw new IllegalStateException("state must be INIT, not " + state);
    }
    state = State.READY;
    proberDone = d;
    setProbes(ps);
    // The timeout is set before the thread starts so that the receive loop can poll state.
    s.setSoTimeout(SOCKET_SO_TIMEOUT);
    new Thread(this).start();
  }

  /**
   * Runs only from READY, so repeated calls from the receive loop start the timer once; the delay
   * of 0 makes the first resend immediate.
   */
  public void startClients() {
    if (state != State.READY) {
      return;
    }
    state = State.TEST;
    timer.schedule(new ResendTimerTask(this), 0, RESEND_DELAY);    
  }

  /**
   * Sends only probes still lacking a response and pauses 20 ms between sends, but not before the
   * first, on the timer thread; for example, 5 unanswered probes cost about 80 ms of sleep per
   * tick.
   */
  public void resend() {
    boolean first = true;
    for (int i = 0; i < probes.size(); ++i) {
      Probe p = probes.get(i);
      if (p.response == null) {
        try {
        	if (!first) {
        		// pause between consecutive requests
        		try {
					Thread.sleep(DELAY_BETWEEN_TESTS);
				} catch (InterruptedException e) {
				}
        	}
        	sendRequest(p);
        	first = false;
        } catch (Throwable th) {
          log.error("cannot send request", th);
        }
      }
    }
  }
  
  /**
   * Used in RESULT; it stops resending once proceedResponse has stored an answer for the selected
   * probe.
   */
  public void resendUseCandidate() {
	  if (useCandidate  != null && useCandidate.response == null) {
	        try {
	          sendRequest(useCandidate);
	        } catch (Throwable th) {
	          log.error("cannot send request", th);
	        }
	  }
  }

  public void sendRequest(Probe p) throws IOException {
    if (p.request.getAttribute(STUNAttribute.ICE_USE_CANDIDATE) != null) {
      log.debug("send USE_CANDIDATE request " + p);
    } else {
      log.debug("send request " + p);
    }
    // The same request message is encoded each time, so retransmissions keep one transaction ID
    // and any answer matches in getProbe(byte[]).
    ByteBuffer bb = p.request.create();
    DatagramPacket dp = new DatagramPacket(bb.array(), bb.limit());
    dp.setSocketAddress(p.remoteAddress);
    s.send(dp);
  }

  /**
   * Returns the first probe with an equal remote address, or null; used for incoming requests.
   */
  private Probe getProbe(InetSocketAddress a) {
    synchronized (probes) {
      for (Iterator i = probes.iterator(); i.hasNext(); ) {
        Probe p = (Probe)i.next();
        if (a.equals(p.remoteAddress)) {
          return p;
        }
      }
    }
    return null;
  }

  /**
   * Matches a response to the probe whose current request has the same transaction ID.
   */
  private Probe getProbe(byte[] TID) {
	    synchronized (probes) {
	      for (Iterator i = probes.iterator(); i.hasNext(); ) {
	        Probe p = (Probe)i.next();
	        if (Arrays.equals(TID, p.request.getTransactionID())) {
	        	return p;
	        }
	      }
	    }
	    return null;
	  }

  
  public void run() {
    // Datagrams longer than 1024 bytes are truncated to the buffer.
    byte[] buff = new byte[1024];
    DatagramPacket dp = new DatagramPacket(buff, buff.length);
    // timer can stop server (USE_CANDIDATE), so server loop must check it
    while (state != State.DONE) {
      try {
        // receive shrinks the length to the last packet's size, so it must be reset before each
        // call.
        dp.setLength(buff.length);
        s.receive(dp);
        STUNMessage m = STUNMessage.parse(dp.getData(), 0, dp.getLength());
        if (m == null) {
          log.error("parse return null");
          continue;
        }
        InetSocketAddress a = new InetSocketAddress(dp.getAddress(), dp.getPort());
        if (m.getType() == STUNMessage.BINDING_REQUEST) {
          Probe p = getProbe(a);
          if (p == null) {
            // add new prober
        	log.debug("added new prober to address: " + a);
        	// The unknown sender gets a probe and an immediate check, so it joins resending and
        	// the master's selection.
        	p = new Probe(a, STUN_ADDED_PRIORITY);
        	probes.add(p);
            sendRequest(p);
          }
          // The first accepted binding request while READY starts testing.
          if (state == State.READY && 
        	!Arrays.equals(excludeTransactionId, m.getTransactionID())) {
        	log.debug("receive BIND request, start STUN clients...");
            startClients();
          }
      	  if (bindReceived != null) {
      		  bindReceived.bindReceived(this);
      		  bindReceived = null;
      	  }
              
          if (!isMaster) {
            // Slave stops if request with USE_CANDIDATE received
            if (m.getAttribute(STUNAttribute.ICE_USE_CANDIDATE) != null) {
              log.debug("received request with USE_CANDIDATE flag");
              // The slave records the selected probe and goes DONE, but still answers; continue
              // avoids answering twice, and the loop then ends.
              useCandidate = p;
              state = State.DONE;
              proceedRequest(m, a);
              continue;
            } 
          }
          proceedRequest(m, a);
        } else {
          proceedResponse(m, a);
        }
      } catch (java.net.SocketTimeoutException ex) {
      } catch (Throwable th) {
        log.error("error during message processing", th);
      }
    }
    // Runs on the receive thread once DONE is seen; proberDone is set only by startServer, so run
    // must be started through it.
    timer.cancel();
    proberDone.done(this);
  }

  /**
   * A receive blocked on the closed socket throws, so the loop may log one socket error before it
   * sees DONE.
   */
  public void close() {
    s.close();
    state = State.DONE;
  }

  private void proceedRequest(STUNMessage m, InetSocketAddress remote) throws IOException {
    // The response reuses the request's transaction ID so the peer can match it to its probe.
    STUNMessage r = new STUNMessage(STUNMessage.BINDING_RESPONSE, m.getTransactionID());
    IcePriorityAttr priorityAttr = (IcePriorityAttr) m.getAttribute(STUNAttribute.ICE_PRIORITY);
    log.debug("received BINDING request from " +  remote.getAddress().getHostAddress() + ":" + remote.getPort() + (priorityAttr != null ? " priority=" + priorityAttr.getPriority() : ""));
    if (r.isMagicCookie()) {
      r.addAttribute(new XorMappedAddressAttr(remote));
    } else {
      r.addAttribute(new AddressAttr(STUNAttribute.MAPPED_ADDRESS, remote));
    }
    r.addAttribute(MV_SOFTWARE);
    ByteBuffer bb = r.create();
    DatagramPacket dp = new DatagramPacket(bb.array(), bb.limit());
    dp.setSocketAddress(remote);
    s.send(dp);
  }

  private void proceedResponse(STUNMessage m, InetSocketAddress remote) {
    // The probe is found by transaction ID, not by sender address.
    Probe p = getProbe(m.getTransactionID());
    if (p == null) {
      log.debug("no prober for response " + m);
      return;
    }
    // Only the first response is kept; an answer to the selected probe's USE_CANDIDATE request
    // ends the master.
    if (p.response == null) {
      p.response = m;
      if (p == useCandidate) {
        log.debug("master receive response for USE_CANDIDATE");
        state = State.DONE;
      } else {
        log.debug("received 1st response for " + p);
      }
    } else {
      log.debug("received duplicated response for " + p);
    }
  }

  public boolean isMaster() {
    return isMaster;
  }

  public DatagramSocket getSocket() {
    return s;
  }

  public String toString() {
	StringBuilder sb = new StringBuilder(); 
    sb.append("PROBER ");
    sb.append(isMaster ? "master " : "slave ");
    sb.append(state);
    sb.append('[');
    boolean first = true;
    synchronized (probes) {
	  for (Iterator i = probes.iterator(); i.hasNext();) {
	    Probe p = (Probe) i.next();
	    if (!first) {
		  sb.append(',');
	    }
	    first = false;
	    if (useCandidate == p) {
	      sb.append("<<<");
	    }
	    sb.append(p);
	    if (useCandidate == p) {
	      sb.append(">>>");
	    }
	  }
    }
    sb.append(']');
    if (useCandidate == null) {
      sb.append(" NO SELECTED");
    }
    return sb.toString();
  }

  static class ResendTimerTask extends TimerTask {

    ISTUNProber prober;
    public ResendTimerTask(ISTUNProber prober) {
      this.prober = prober;
      // The limit is set once here and the counter is never reset, so one count runs across both
      // stages.
      prober.counterLimit = prober.isMaster() ? MASTER_TESTS : SLAVE_TESTS;
    }

    public void run() {
      State s = prober.getState();
      // Master trace: ticks 1 to 20 resend, tick 21 selects and raises the limit to 30, ticks 22
      // to 30 resend USE_CANDIDATE, and tick 31 sets DONE. In DONE, or in a slave's RESULT stage,
      // a tick does nothing.
      if (++prober.counter <= prober.counterLimit) {
        if (s == State.TEST) {
          prober.resend();
        } else if (s == State.RESULT && prober.isMaster()) {
          prober.resendUseCandidate();
        } else
          return;
      } else if (s == State.TEST) {
        // end of TEST stage 
        if (prober.isMaster()) {
          // select the best success pair
          synchronized (prober.probes) {
            for (Iterator i = prober.probes.iterator(); i.hasNext();) {
              Probe p = (Probe) i.next();
              if (p.response != null) {
                // Strict less-than keeps the earliest probe on a tie; answered priorities 10, 15,
                // 15 select the first 15.
                if (prober.useCandidate == null || prober.useCandidate.priority < p.priority) {
                  prober.useCandidate = p;
                }
              }
            }
            if (prober.useCandidate == null) {
              // master failed
              log.debug("master is failed, all remote clients did not answer");
              prober.state = State.DONE;
              prober.timer.cancel();
              return;
            }

            // A fresh transaction ID and a cleared response mean only an answer to this
            // USE_CANDIDATE request can end the master, through proceedResponse.
            prober.useCandidate.request = new STUNMessage(STUNMessage.BINDING_REQUEST, STUNMessage.createTID());
            prober.useCandidate.request.addAttribute(new IceUseCandidateAttr());
            prober.useCandidate.response = null;
            prober.state = State.RESULT;
            prober.counterLimit += MASTER_RESULTS;
            prober.resendUseCandidate();
          }
        } else {
          // useCandidate is non-null here only if USE_CANDIDATE has already arrived.
          if (prober.useCandidate == null) {
            log.debug("slave start wait USE_CANDIDATE");
            // In RESULT the slave's ticks do nothing until the raised limit runs out.
            prober.state = State.RESULT;
            prober.counterLimit += SLAVE_RESULTS;
          } else {
            log.debug("slave stop probing, and receive USE_CANDIATE");
            prober.state = State.DONE;
          }
        }
      } else if (s == State.RESULT) {
        // RESULT stage expired, stop prober
        if (prober.isMaster()) {
          log.debug("master did not receive response to USE_CANDIDATE");
        } else {
          log.debug("slave did not receive request USE_CANDIDATE");
        }
        // Either side ends here after its RESULT ticks run out, and the receive loop then stops.
        prober.state = State.DONE;
      } else {
        log.warn("Wrong state: " + s);
      }
    }
  }
}
