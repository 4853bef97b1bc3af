/*
 * Caches digest challenges by realm, taken from a response's WWW-Authenticate and
 * Proxy-Authenticate headers, and turns them into Authorization and Proxy-Authorization headers on
 * requests. rebuildRequestWithAuthentication stores every challenge whose realm has credentials
 * from the callbacks, then copies the request, sets a new CSeq and calls useLastAuthentications to
 * add headers for every cached realm. A realm that is already cached is replaced only if its saved
 * challenge reports update enabled, and enableUpdateAuthentication sets that flag on every saved
 * challenge. The map is not synchronized.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthPass {
  private static final Logger log = LoggerFactory.getLogger("AuthPass");

  /**
   * Keyed by realm in a TreeMap, so each realm holds at most one challenge, a proxy challenge
   * replaces a WWW challenge with the same realm, and headers are added in realm order.
   */
  Map savedChallenges = new TreeMap();

  public AuthPass(){
  }

  public boolean isEmpty() {
    return savedChallenges.isEmpty();
  }

  /*
   * Clears this dialog authentication data.
   */
  public void clear() {
    savedChallenges.clear();
  }

  /**
   * Marks every cached challenge as replaceable, so the next rebuild may overwrite those realms
   * instead of skipping them.
   */
  public void enableUpdateAuthentication() {
    Iterator it = savedChallenges.values().iterator();
    while (it.hasNext()) {
      final SavedChallenge savedChallenge = (SavedChallenge) it.next();
      savedChallenge.setUpdateEnabled();
    }
  }

  public void useLastAuthentications(SipRequest request, ClientAuthenticationCallbacks authenticationCallbacks
        ) throws SipException {

    if (savedChallenges == null) {
      return;
    }
    if (authenticationCallbacks == null) {
      return;
    }

    // Existing credentials are removed first, so the request ends up carrying only the headers
    // built from the cache below.
    request.removeAuthorizations();
    request.removeProxyAuthorizations();

    for (Iterator iterator = savedChallenges.values().iterator(); iterator.hasNext();) {
      final SavedChallenge savedChallenge = (SavedChallenge) iterator.next();
      final DigestChallenge challenge = savedChallenge.getChallenge();
      // getSecurityTriad is called for every cached realm, and its user id and password are read
      // with no null check, so each cached realm needs credentials from the callbacks.
      final SecurityTriad securityTriad = authenticationCallbacks.getSecurityTriad(challenge.getRealm());
      final String cNonce = savedChallenge.getCNonce();
      // Each saved challenge supplies its own cnonce and next nonce-count, and DigestCredential
      // combines these with the request and the looked-up user id and password.
      final long nextNC = savedChallenge.getNextNC();
      final DigestCredential digestCredential = new DigestCredential(request, challenge,
        securityTriad.getUserId(), securityTriad.getPassword(), cNonce, nextNC);

      // The proxy flag stored with the challenge decides between Proxy-Authorization and
      // Authorization.
      if (savedChallenge.isProxy()) {
        request.addHeader(new ProxyAuthorization(digestCredential), true);
      } else {
        request.addHeader(new Authorization(digestCredential), true);
      }
    }
  }

  public SipRequest rebuildRequestWithAuthentication(SipRequest request, long newCSeqNumber,
      SipResponse response, ClientAuthenticationCallbacks authenticationCallbacks) throws SipException {

    if (authenticationCallbacks == null) {
      log.debug("ClientAuthenticationCallbacks is null, can't rebuild request with authentication");
      return null;
    }
    WWWAuthenticate[] wwwAuthenticateHeaders = response.getWWWAuthenticates();
    ProxyAuthenticate[] proxyAuthenticateHeaders = response.getProxyAuthenticates();

    // Counts realms that were stored or replaced in this call; if it stays zero, no new request is
    // built.
    int updatedChallengeCount = 0;

    for (int j = 0; j < wwwAuthenticateHeaders.length; j++) {

      final WWWAuthenticate authHeader = wwwAuthenticateHeaders[j];
      final DigestChallenge digestChallenge = (DigestChallenge) authHeader.getChallenge();
      final String realm = digestChallenge.getRealm();
      SavedChallenge savedChallenge = (SavedChallenge) savedChallenges.get(realm);
      // A cached realm that is not update-enabled is left untouched and skipped.
      if (savedChallenge != null && !savedChallenge.isUpdateEnabled()) {
        if (log.isDebugEnabled()) {
          log.debug("wrong userId/password for realm: " + realm);
        }
        continue;
      }
      // A realm for which the callbacks return no credentials is skipped and not cached.
      final SecurityTriad securityTriad = authenticationCallbacks.getSecurityTriad(realm);
      if (securityTriad == null) {
        if (log.isDebugEnabled()) {
          log.debug("unknown realm: " + realm);
        }
        continue; //uid, password, realm is unknown (for real realm)
      }

      updatedChallengeCount++;
      if (log.isDebugEnabled()) {
        log.debug((savedChallenge == null ? "added" : "updated")  + " challenge for realm:" + realm);
      }
      // Each stored or replaced realm gets a new SavedChallenge (not proxy, last argument 0)
      // carrying a freshly generated random string.
      String uri = DigestChallenge.generateRandomString("Acme Widgets Inc");
      savedChallenge = new SavedChallenge(false, digestChallenge, uri, 0);
      savedChallenges.put(realm, savedChallenge);
    }

    for (int j = 0; j < proxyAuthenticateHeaders.length; j++) {

      final ProxyAuthenticate authHeader = proxyAuthenticateHeaders[j];
      final DigestChallenge digestChallenge = (DigestChallenge) authHeader.getChallenge();
      final String realm = digestChallenge.getRealm();
      SavedChallenge savedChallenge = (SavedChallenge) savedChallenges.get(realm);
      if (savedChallenge != null && !savedChallenge.isUpdateEnabled()) {
        if (log.isDebugEnabled()) {
          log.debug("wrong password for realm: " + realm);
        }
        continue;
      }
      final SecurityTriad securityTriad = authenticationCallbacks.getSecurityTriad(realm);
      if (securityTriad == null) {
        if (log.isDebugEnabled()) {
          log.debug("unknown realm: " + realm);
        }
        continue; //password, userName, realm is unknown (for real realm)
      }

      updatedChallengeCount++;
      if (log.isDebugEnabled()) {
        log.debug((savedChallenge == null ? "added" : "updated") + " proxy challenge for realm:" + realm);
      }

      String uri = DigestChallenge.generateRandomString("Acme Widgets Inc");
      // Same as the WWW loop, except the entry is flagged as proxy, so it later produces
      // Proxy-Authorization.
      savedChallenge = new SavedChallenge(true, digestChallenge, uri, 0);
      savedChallenges.put(realm, savedChallenge);
    }

    if (updatedChallengeCount == 0) {
      log.debug("no updated challenges, can't rebuild request with authentication");
      return null;
    }

    // The clone is sent as a new request, so its Via headers are removed and the original request
    // stays unchanged.
    SipRequest sipRequest = (SipRequest) request.clone();
    sipRequest.removeVias();

    final CSeq cseq = request.getCSeq();
    // A newCSeqNumber of 0 means "previous plus one": CSeq 5 INVITE becomes 6 INVITE, and any
    // other value is used as given.
    final long seqNum = (newCSeqNumber == 0 ? cseq.getSequenceNumber() + 1 : newCSeqNumber);
    sipRequest.setCSeq(new CSeq(seqNum, cseq.getMethod()));

    // Adds headers for every cached realm, including realms not named in this response.
    useLastAuthentications(sipRequest, authenticationCallbacks);

    return sipRequest;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("AuthPass ");
    Set entries = savedChallenges.entrySet();
    for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();
      final String realm = (String) entry.getKey();
      final SavedChallenge savedChallenge = (SavedChallenge) entry.getValue();
      sb.append(realm).append(' ').append(savedChallenge);
      sb.append('\n');
    }
    return sb.toString();
  }
}
