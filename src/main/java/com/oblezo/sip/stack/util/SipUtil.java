package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.MaxForwards;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.ServiceRoute;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportManager;

import java.security.SecureRandom;

public abstract class SipUtil {
  
  private static final SecureRandom random = new SecureRandom();
  
    /**
     * 
     * @param _Request SIP 请求；
     * @param _Code SIP 响应码；
     */
    public static SipResponse createResponse(SipRequest _Request, int _Code) 
        throws SipException {
        // Uses the default reason phrase and no To tag, so the request's To is reused unchanged.
        return createResponse(_Request, _Code, SipResponse.getReasonPhrase(_Code), null);
    }

    /**
     * 使用默认的 reason phrase;
     * @param _Request
     * @param _Code
     * @param _ToTag to头标签;
     */
    public static SipResponse createResponse(SipRequest _Request, int _Code, String _ToTag) 
        throws SipException {
        return createResponse(_Request, _Code, SipResponse.getReasonPhrase(_Code), _ToTag);
    }
    
    /**
     * Creates response message for the given request.
     * <p/>
     * Data sharing: immutable copy-reference sharing for headers;
     * @param _Request SIP 请求;
     * @param _Code 想要的 SIP 响应码(1xx..6xx);
     * @param _Reason 为 null 时使用默认的 reason phrase
     * @param _ToTag to头标签;
     */
    public static SipResponse createResponse(SipRequest _Request, int _Code, String _Reason, String _ToTag) 
        throws SipException {
    
    	// Call-ID, CSeq, From and To are copied from the request; Via is not set here.
    	final SipResponse resp;
        
        if (_Reason == null) _Reason = SipResponse.getReasonPhrase(_Code);      
        
        resp = new SipResponse();
        
        resp.setStatusCode(_Code);
        resp.setReasonPhrase(_Reason);
        resp.setCallId(_Request.getCallId());
        resp.setCSeq(_Request.getCSeq());
        resp.setFrom(_Request.getFrom());
      
        To to = _Request.getTo();          
        if(_ToTag != null) {
            // Cloned before tagging so the request's own To header keeps no tag.
            to = (To) to.clone();
            to.setTag(_ToTag);
        }
        resp.setTo(to);
        
        return resp;       
    }
    
    /**
     * <p>
     * 计算得到Routes
     * <p/>
     * @param recordRoutes 代理添加的 RecordRoute 
     * @param receivingARequest 为 true 时保持顺序, 否则倒序
     */
    public static Route[] createRoutes(RecordRoute[] recordRoutes, boolean receivingARequest) {

		// The result has the same length; empty input gives an empty array.
		Route routes[] = new Route[recordRoutes.length];
		
		// A UAS keeps Record-Route order, a UAC reverses it; e.g. A,B,C received in a response
		// gives routes C,B,A.
		if (receivingARequest) {
		    // UAS behavior		    
		    for (int i = 0, j = 0; i < recordRoutes.length; i++, j++) {
		        routes[j] = new Route(recordRoutes[i]);
		    }			
		}
		else {
		    // UAC behavior
			for (int i = recordRoutes.length - 1, j = 0; i >=  0; i--, j++) {
				routes[j] = new Route(recordRoutes[i]);               
			}
		}					
		return routes;
	}
    
    public static Route[] createRoutes(ServiceRoute[] srvRoutes) { 
        Route routes[] = new Route[srvRoutes.length];			
        for (int i = 0, j = 0; i < srvRoutes.length; i++, j++) {
            routes[j] = new Route(srvRoutes[i]);
        }
        return routes;      
    }
    
    /**
     * 为了将请求递交给 Route 指定的 Proxy，在 request-URI 放入 Route 的 URI；<br/>
     * 并且 删除 lr，maddr 参数
     * <p/>
     */
    public static SipURL stripRouteToRequestURL(Route _Route) throws SipException {
    	// Cloned so removing lr and maddr does not change the Route's own URI.
    	SipURL _URL = (SipURL) _Route.getNameAddress().getAddress().clone();
        _URL.removeParameter("lr");
        _URL.removeMAddr();
        return _URL;
    }
    
    public static SipRequest buildACK(SipRequest _Req, SipResponse _Resp) throws SipException {    	
    	/**
    	 * 如果是 2xx 响应且有 Contact，则使用 2xx's contact, 否则使用原请求的 request-uri;
    	 */
    	SipURL uri;
		// An ACK for 2xx targets the response Contact; other ACKs, or a 2xx without Contact, reuse
		// the original request-URI.
		if(_Resp.isStatusCode2xx() && _Resp.hasContact()) {
			uri = _Resp.getContact(true).getNameAddress().getAddress();
		} else {
		    uri = _Req.getRequestURL();
		}
		/**
		 * 创建请求;
		 */
		SipRequest Ack = new SipRequest();
		Ack.setRequestURL(uri);
		Ack.setMethod("ACK");		
		Ack.setFrom(_Resp.getFrom());
		Ack.setTo(_Resp.getTo());
		Ack.setCallId(_Req.getCallId());
		// The ACK keeps the INVITE's CSeq number but with method ACK.
		Ack.setCSeq(new CSeq(_Req.getCSeq().getSequenceNumber(), "ACK"));	
		Ack.setRoutes(_Req.getRoutes());	
		Via[] Vias = _Req.getVias();		
		// Vias[0] is cloned before its branch changes, so the request's Via object is not altered;
		// this assumes at least one Via.
		if(_Resp.isStatusCode2xx()) {
			/**
			 * 2xx 的 ACK 消息的 Via 要使用新的 branch 参数;<p/>
			 */
			Vias[0] = (Via) Vias[0].clone();
			Vias[0].setBranch(TransportManager.generateUniqueBranch(null));
		}			
		Ack.setVias(Vias);
		if(_Req.hasMaxForwards()) {
			Ack.setHeader(_Req.getMaxForwards());
		} else {
			// Without Max-Forwards in the request, the transaction default is used.
			Ack.setHeader(new MaxForwards(Transaction.getDefaultMaxForwards()));		
		}
		return Ack;
	}
    
    /**
     * 下一次请求应该遵循的 digest-challenge
     * <p/>
     * @param _Response SIP 401/407 响应<br/>
     * @throws com.oblezo.sip.stack.SipException
     */
    public static DigestChallenge getDigestChallenge(SipResponse _Response) throws SipException {    	
    	int code = _Response.getStatusCode();
        // 401 reads WWW-Authenticate, 407 reads Proxy-Authenticate; a missing header gives null,
        // and any other code throws.
        if(code == 401) {
            WWWAuthenticate _WWWAuthenticate = _Response.getWWWAuthenticate(true);            
            return (_WWWAuthenticate == null)? null : (DigestChallenge) _WWWAuthenticate.getChallenge();
        }
        if(code == 407) {
        	ProxyAuthenticate _ProxyAuthenticate = _Response.getProxyAuthenticate(true);
            return (_ProxyAuthenticate == null)? null : (DigestChallenge) _ProxyAuthenticate.getChallenge();
        }
        throw new SipException("Response code should be 401 or 407, code=" + _Response.getStatusCode());
    }
    
    /**
     * Does request already contains authentication header generated for specified response.<p/>
     * That might be needed to identify whether we really need to add new Authorization header 
     * to the request.<p/>
     * Note that may return false positive result, because now comparison is done only by response 
     * challenge REALM param. 
     */
    public static boolean doesRequestAlreadyContainsAuthorization(SipRequest request, SipResponse response) 
	    throws SipException {

	// find REALM
	DigestChallenge digestChallenge = SipUtil.getDigestChallenge(response);
	// A null challenge is an error here, unlike getDigestChallenge, which returns it.
	if (digestChallenge == null) {
	    throw new SipException("Can't get digest challenge from response:" + response.toString());
	}
	String realm = digestChallenge.getRealm();
	// find old authorization with this realm 
	// note we ignore qop and algorithm, but should we ?
	
	if (response.getStatusCode() == 401) {
	    // lookup Authorization header
	    Authorization[] existingAuthorizations = request.getAuthorizations();
	    for (int i = 0; i < existingAuthorizations.length; i++) {
		Authorization authz = existingAuthorizations[i];
		DigestCredential cred = (DigestCredential) authz.getCredential();
		String auth_realm = cred.getRealm();
		// A credential without a realm would throw NullPointerException here.
		if (auth_realm.equals(realm)) {
		    return true;
		}
	    }
	    return false;
	}
	
	// lookup proxy-authorization header
	ProxyAuthorization[] existingProxyAuthorizations = request.getProxyAuthorizations();
	for (int i = 0; i < existingProxyAuthorizations.length; i++) {
	    ProxyAuthorization authz = existingProxyAuthorizations[i];
	    DigestCredential cred = (DigestCredential) authz.getCredential();
	    String auth_realm = cred.getRealm();
	    if (auth_realm.equals(realm)) {
		return true;
	    }
	}
	return false;

    }

    /**
     * Creates CANCEL for the given request.
     * <br>
     * Data sharing: shared, sharing immutable objects;
     * @return cancel request; never null;
     * @throws com.oblezo.sip.stack.SipException
     */
    public static SipRequest buildCancel(SipRequest _Request, boolean zeroContentLength) throws SipException {

        SipRequest Cancel = new SipRequest();
        Cancel.setMethod("CANCEL");
        Cancel.setRequestURL(_Request.getRequestURL());
        Cancel.setCallId(_Request.getCallId());
        Cancel.setCSeq(new CSeq(_Request.getCSeq().getSequenceNumber(), "CANCEL"));
        Cancel.setFrom(_Request.getFrom());
        Cancel.setTo(_Request.getTo());
        Cancel.setRoutes(_Request.getRoutes());
        
        // CANCEL gets a new Max-Forwards, not the request's value.
        MaxForwards maxForwards = new MaxForwards();
        Cancel.setMaxForwards(maxForwards);        
        
        // Only the top Via is copied, so the CANCEL follows the request's branch.
        Cancel.setVia(_Request.getVia(true));
        
        if (zeroContentLength) {
           Cancel.setContentLength(0);
        }

        return Cancel;

    }
    
    /**
     * Returns random int between 0 and given bound.
     * @param boundExclusive the bound on the random number to be returned.  Must be positive.
     * @return the next pseudo-random, uniformly distributed int value between zero (inclusive) and n (exclusive) from this random number generator's sequence.
     */
    public static int nextRandomInt(int boundExclusive) {
        
    	// boundExclusive must be positive or nextInt throws IllegalArgumentException.
    	return random.nextInt(boundExclusive);
    }
    
    /**
     * Returns random string containing lowercase letters only.
     * @param length string length
     */
    public static String nextRandomString(int length) {
        
    	StringBuilder sb = new StringBuilder();
    	while (length-- > 0) {
    		// 97 is 'a', so each character is one of a..z; a length of zero or less gives an empty
    		// string.
    		sb.append((char)(97 + SipUtil.random.nextInt(26)));
    	}
        return sb.toString();
    }
    
    /**
     * Creates 400 for 无法解析的 SIP 请求;<p/>
     * @param _Request SIP 请求;
     * @return 400 response
     * @throws SipException
     */
    public static SipResponse buildResponse400(SipRequest _Request) throws SipException {    	
    	SipResponse resp = new SipResponse();    	
    	resp.setStatusCode(400);
        resp.setReasonPhrase("Bad request");
    	// Headers are copied as raw headers from an unparsed request, so a missing one is passed
    	// as it comes.
    	resp.setHeader(_Request.getHeader("Call-ID", true));
        resp.setHeader(_Request.getHeader("CSeq", true));
        resp.setHeader(_Request.getHeader("From", true));
        resp.setHeader(_Request.getHeader("To", true));
        resp.setHeaders(_Request.getHeaders("Via"));
        return resp;
    }
    
    /**
     * Gets route set from any message by message Record-Route headers. <br>
     * Should be used only to get route set from dialog-establishing requests-responses.<br>
     * Data sharing -- modifiable/shared (not copy) -- only Routes, not URIs.<br>
     * 数组中的元素 是新的 Route 对象;
     * @return null if not exists
     * @throws com.oblezo.sip.stack.SipException
     */ 
    public static Route[] getRouteSet(SipMessage message) throws SipException {
    	
        RecordRoute[] recordRoutes = message.getRecordRoutes();
        // An empty Record-Route list gives null, not an empty route set.
        if (recordRoutes.length == 0) {
            return null;
        }
        
        // Requests keep order and responses are reversed, matching createRoutes.
        boolean receivingAReq = message.isRequest();
        return SipUtil.createRoutes(recordRoutes, receivingAReq);
    }
    
    /**
     * remote target from Contact of message.
     * <p/>
     * @throws com.oblezo.sip.stack.SipException
     */
    public static SipURL getRemoteTarget(SipMessage message) throws SipException {

        // A dialog needs a remote target, so a missing Contact throws rather than returning null.
        if (!message.hasContact()) {
            throw new SipException("Dialog establish request/response must have Contact");
        }
        return message.getContact(true).getNameAddress().getAddress();        
    }
    
    /**
     * 把路由头信息 添加到 SIP 消息中;<br/>
     * 没有 routes 时，request-uri 为 remote-target;<br/>
     * 第一个 route 有 lr 参数时，request-uri 为 remote-target，并设置 routes;<br/>
     * 否则 request-uri 为第一个 route 的 URI，其余 routes 和 remote-target 依次作为 Route 添加;<br/>
     * @param _Req
     * @param _Uri remote target
     * @param _Routes
     * @return 请求的下一跳地址
     */
    public static SipURL addRouteToRequest(SipRequest _Req, SipURL _Uri, Route[] _Routes) throws SipException {
    	
    	// The request must be unlocked before its URI and routes are changed.
    	_Req.unlock(); // unlock 以便修改请求
    	if(_Routes == null) {
    		_Req.setRequestURL(_Uri);
    		return _Uri;
    	}    	
		// first Route's lr-param for loose routing
    	if(_Routes[0].getNameAddress().getAddress().hasParameter("lr")) {
    		_Req.setRequestURL(_Uri);
    		_Req.setRoutes(_Routes);    		
    		_Uri = _Routes[0].getNameAddress().getAddress();
    	} else {    		
    		// Strict routing: the first route becomes the request-URI without lr and maddr, the
    		// remaining routes follow, and the remote target goes last; e.g. routes R1,R2 with
    		// target T give URI R1 and Routes R2,T.
    		SipURL requestUri = SipUtil.stripRouteToRequestURL(_Routes[0]);
    		_Req.setRequestURL(requestUri);    		
    		_Req.removeRoutes();
    		for(int i = 1; i < _Routes.length; i++) {
    			_Req.addHeader(_Routes[i], false);
    		}    		
    		// remote target 作为最后一个 Route
    		Route lastRoute = new Route();
    		lastRoute.setNameAddress(new NameAddress(_Uri));
    		_Req.addHeader(lastRoute, false);
    		_Uri = requestUri;
    	}    	
    	return _Uri;	
	}
}
