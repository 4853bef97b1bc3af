/*
 * Holds a SIP or SIPS URI as separate parts and both parses it from text and writes it back. The
 * parts are scheme, user, password, user parameters, host, port, URI parameters and headers.
 * Parsing runs through parse(ParseState): it splits off the scheme, then the user part before '@',
 * then host and port, and hands the parameter and header sections to parseParameters, which stores
 * them through the same setters callers use. Objects carry a read-only flag: parse and getBody set
 * it, each setter checks it through change(), and unlock() or clone() give back a writable object.
 * Default port and transport are derived from the scheme and the transport parameter rather than
 * stored.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.util.EscapeUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SipURL implements Cloneable {
	/** не редактируемый объект */
	boolean readOnly;
	/** кэш для тела */
	String body;
	/** имя протокола */
	String protocol;
	/** имя пользователя */
	String user;
	/** пароль пользователя */
	String password;
	/** параметры пользователя */
	Map userParameters;
	/** имя хоста */
	String host;
	/** номер порта, если нет или 0 используется значение по умолчанию */
	int port;
	/** параметры */
	Map parameters;
	/** заголовки URL */
	Map headers;

	/**
	 * Starts as scheme sip with port -1; any port not above zero counts as unset, so getPort falls
	 * back to the derived default.
	 */
	public SipURL() {
		protocol = "sip";
		port = -1;
		body = null;
		readOnly = false;
	}

	public SipURL(String body) throws SipException {
		this();
		// parse leaves the object read-only, so the flag is cleared afterwards to let the caller
		// edit the freshly parsed URL.
		parse(body);
		readOnly = false;
	}

	/**
	 * Treats two nulls as equal and a null against a non-null as different.
	 */
	private boolean strEquals(String s1, String s2) {
		if (s1 != null) {
			if (!s1.equals(s2)) {
				return false;
			}
		} else if (s2 != null) {
			return false;
		}
		return true;
	}

	private boolean strEqualsIgnoreCase(String s1, String s2) {
		if (s1 != null) {
			if (!s1.equalsIgnoreCase(s2)) {
				return false;
			}
		} else if (s2 != null) {
			return false;
		}
		return true;
	}

	/** равны ли два URL */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SipURL)) {
			return false;
		}
		SipURL u = (SipURL) o;
		// Only the scheme compares case-insensitively; user, password and host must match exactly.
		if (!strEqualsIgnoreCase(protocol, u.protocol)) {
			return false;
		}
		if (!strEquals(user, u.user)) {
			return false;
		}
		if (!strEquals(password, u.password)) {
			return false;
		}
		if (!strEquals(host, u.host)) {
			return false;
		}
		// Ports are compared through getPort, so an explicit default port equals an absent one:
		// sip:a@h:5060 equals sip:a@h because both yield 5060 with transport UDP.
		if (getPort() != u.getPort()) {
			return false;
		}
		if (!SipHeaderWithParam.areParametersEquals(userParameters,
				u.userParameters)) {
			return false;
		}
		if (!SipHeaderWithParam.areParametersEquals(parameters, u.parameters)) {
			return false;
		}
		if (!SipHeaderWithParam.areParametersEquals(headers, u.headers)) {
			return false;
		}
		return true;
	}

	/** возвращает HashCode */
	@Override
	public int hashCode() {
		// The port is hashed through getPort and the protocol in lowercase, matching equals.
		int code = (parameters != null) ? parameters.hashCode() : 0;
		code = code * 29 + (userParameters != null ? userParameters.hashCode()
				: 0);
		code = code * 29 + (headers != null ? headers.hashCode() : 0);
		code = code * 29 + (protocol != null ? protocol.toLowerCase().hashCode() : 0);
		code = code * 29 + (user != null ? user.hashCode() : 0);
		code = code * 29 + (password != null ? password.hashCode() : 0);
		code = code * 29 + (host != null ? host.hashCode() : 0);
		code = code * 29 + getPort();
		return code;
	}

	/** клонируем объект */
	@Override
	public Object clone() {
		try {
			// The shallow copy would share the three maps, so each is replaced by its own copy;
			// the cached body is dropped and the copy starts writable even if this object is
			// locked.
			SipURL m = (SipURL) super.clone();
			m.userParameters = this.getUserParametersClone();
			m.parameters = this.getParametersClone();
			m.headers = this.getHeadersClone();
			m.body = null;
			m.readOnly = false;
			return m;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(); // оно всегда клонируется
		}
	}

	/** нормализация для транзакций */
	String getNormalized() {
		StringBuilder b = new StringBuilder();
		String protocol = getProtocol();
		if (!protocol.equalsIgnoreCase("sip")) {
			b.append(protocol.toLowerCase());
			b.append(':');
		}
		b.append(getUserName());
		if (hasUserPassword()) {
			b.append(':');
			b.append(getUserPassword());
		}
		b.append('@');
		b.append(getHost().toLowerCase());
		if (getPort() != getDefaultPort()) {
			b.append(':');
			b.append(getPort());
		}
		return b.toString();
	}

	//
	// Primitive functions
	//

	void change() throws SipException {
		// Every setter calls this first, so a URL locked by parse, getBody or lock rejects edits
		// with SipException.
		if (readOnly) {
			throw new SipException(
					"The SipURL can't be changed, make clone and change it");
		}
	}

	void lock() {
		readOnly = true;
	}

	public void unlock() {
		readOnly = false;
		// The cached body is cleared as well, since edits after unlocking would make it stale.
		body = null;
	}

	//
	// Protocol
	//

	public String getProtocol() {
		return protocol;
	}

	public boolean hasProtocol() {
		return protocol != null;
	}

	public void setProtocol(String protocol) throws SipException {
		change();
		// A null or empty scheme is ignored and the old one kept; only removeProtocol clears it.
		// The lock is still checked before this.
		if (protocol == null || protocol.length() == 0) {
			return;
		}
		this.protocol = protocol;
	}

	public void removeProtocol() throws SipException {
		change();
		protocol = null;
	}

	//
	// Nickname
	//

	public String getUserName() {
		return user;
	}

	public boolean hasUserName() {
		return user != null;
	}

	public void setUserName(String user) throws SipException {
		change();
		// As with the scheme, null or empty input leaves the current user name untouched.
		if (user == null || user.length() == 0) {
			return;
		}
		this.user = user;
	}

	public void removeUserName() throws SipException {
		change();
		this.user = null;
	}

	//
	// Nickname password
	//

	public String getUserPassword() {
		return password;
	}

	public boolean hasUserPassword() {
		return password != null;
	}

	public void setUserPassword(String password) throws SipException {
		change();
		if (password == null || password.length() == 0) {
			return;
		}
		this.password = password;
	}

	public void removeUserPassword() throws SipException {
		change();
		this.password = null;
	}

	//
	// Hostport
	//

	public String getHost() {
		return host;
	}

	public void setHost(String host) throws SipException {
		change();
		this.host = host;
	}

	public int getPort() {
		// Both -1 from the constructor and 0 from removePort fall through to the derived default.
		if (port > 0) {
			return port;
		} else {
			return getDefaultPort();
		}
	}

	/**
	 * Chooses 5061 for sips over TLS or TCP and for sip over TLS, and 5060 otherwise. The
	 * transport includes its default, so sips:host with no transport parameter yields TCP and then
	 * 5061, while sip:host yields UDP and 5060. A missing scheme counts as sip here.
	 */
	public int getDefaultPort() {
		String prot;
		if (hasProtocol()) {
			prot = getProtocol().toLowerCase();
		} else {
			prot = "sip";
		}
		String trans = this.getTransport().toLowerCase();
		if ("sips".equals(prot) && ("tls".equals(trans) || "tcp".equals(trans))) {
			return 5061;
		}
		if ("sip".equals(prot) && "tls".equals(trans)) {
			return 5061;
		}
		return 5060;
	}

	public boolean hasPort() {
		return port > 0;
	}

	public void setPort(int port) throws SipException {
		change();
		this.port = port;
	}

	public void removePort() throws SipException {
		change();
		port = 0;
	}

	//
	// Parameters
	//

	private void ensureParametersNotNull() {
		if (parameters == null) {
			parameters = new TreeMap();
		}
	}

	public String getParameter(String paramName) {
		return (parameters != null ? (String) parameters.get(paramName) : null);
	}

	public boolean hasParameter(String paramName) {
		return (parameters != null ? parameters.containsKey(paramName) : false);
	}

	public void setParameter(String paramName, String paramVal)
			throws SipException {
		change();
		ensureParametersNotNull();
		parameters.put(paramName, paramVal);
	}

	/**
	 * Stores the parameter even when the URL is locked, bypassing change().
	 */
	protected void setParameterWithoutCheck(String paramName, String paramVal) {
		ensureParametersNotNull();
		parameters.put(paramName, paramVal);
	}

	public void removeParameter(String paramName) throws SipException {
		change();
		if (parameters != null) {
			parameters.remove(paramName);
		}
	}

	public Map getParameters() {
		return parameters;
	}

	public Map getParametersClone() {
		// The cast relies on the map having been created as a TreeMap by ensureParametersNotNull;
		// TreeMap.clone copies the entries but shares the String keys and values.
		return (parameters != null ? (Map) ((TreeMap) parameters).clone()
				: null);
	}

	//
	// User parameters
	//

	private void ensureUserParametersNotNull() {
		if (userParameters == null) {
			userParameters = new TreeMap();
		}
	}

	public String getUserParameter(String paramName) {
		return (userParameters != null ? (String) userParameters.get(paramName)
				: null);
	}

	public boolean hasUserParameter(String paramName) {
		return (userParameters != null ? userParameters.containsKey(paramName)
				: false);
	}

	public void setUserParameter(String paramName, String paramVal)
			throws SipException {
		change();
		ensureUserParametersNotNull();
		userParameters.put(paramName, paramVal);
	}

	protected void setUserParameterWithoutCheck(String paramName,
			String paramVal) {
		ensureUserParametersNotNull();
		userParameters.put(paramName, paramVal);
	}

	public void removeUserParameter(String paramName) throws SipException {
		change();
		if (userParameters != null) {
			userParameters.remove(paramName);
		}
	}

	public Map getUserParameters() {
		return userParameters;
	}

	public Map getUserParametersClone() {
		return (userParameters != null ? (Map) ((TreeMap) userParameters)
				.clone() : null);
	}

	//
	// Headers
	//

	private void ensureHeadersNotNull() {
		if (headers == null) {
			headers = new TreeMap();
		}
	}

	public String getHeader(String headerName) {
		// Header names are stored lowercased, so this, setHeader and removeHeader all lowercase
		// the name. Parameter lookups use the exact key: parsed parameter names are lowercased,
		// but setParameter stores keys as given.
		return (headers != null ? (String) headers.get(headerName.toLowerCase())
				: null);
	}

	public boolean hasHeader(String headerName) {
		return (headers != null ? headers.containsKey(headerName.toLowerCase())
				: false);
	}

	public void setHeader(String headerName, String headerVal)
			throws SipException {
		change();
		ensureHeadersNotNull();
		headers.put(headerName.toLowerCase(), headerVal);
	}

	public void removeHeader(String headerName) throws SipException {
		change();
		if (headers != null) {
			headers.remove(headerName.toLowerCase());
		}
	}

	public Map getHeaders() {
		return headers;
	}

	public Map getHeadersClone() {
		return (headers != null ? (Map) ((TreeMap) headers).clone() : null);
	}

	//
	// maddr
	//

	public String getMAddr() {
		return getParameter("maddr");
	}

	public boolean hasMAddr() {
		return hasParameter("maddr");
	}

	public void setMAddr(String addr) throws SipException {
		setParameter("maddr", addr);
	}

	public void removeMAddr() throws SipException {
		removeParameter("maddr");
	}

	//
	// method
	//

	public String getMethod() {
		return getParameter("method");
	}

	public boolean hasMethod() {
		return hasParameter("method");
	}

	public void setMethod(String addr) throws SipException {
		setParameter("method", addr);
	}

	public void removeMethod() throws SipException {
		removeParameter("method");
	}

	//
	// Transport
	//

	public String getTransport() {
		String ret = getParameter("transport");
		// When no transport parameter exists, the default from getDefaultTransport is returned,
		// which depends only on the scheme.
		return (ret == null ? getDefaultTransport() : ret);
	}

	public String getTransportWithoutDefault() {
		return getParameter("transport");
	}

	public String getDefaultTransport() {
		if ("sips".equalsIgnoreCase(protocol)) {
			return "TCP";
		} else {
			return "UDP";
		}
	}

	public boolean hasTransport() {
		return hasParameter("transport");
	}

	public void setTransport(String transport) throws SipException {
		setParameter("transport", transport);
	}

	public void removeTransport() throws SipException {
		removeParameter("transport");
	}

	//
	// TTL
	//

	public int getTTL() {
		String ret = getParameter("ttl");
		// Returns -1 when absent; a non-numeric ttl value makes Integer.parseInt throw
		// NumberFormatException.
		return ret != null ? Integer.parseInt(ret) : -1;
	}

	public boolean hasTTL() {
		return hasParameter("ttl");
	}

	public void setTTL(int value) throws SipException {
		setParameter("ttl", Integer.toString(value));
	}

	public void removeTTL() throws SipException {
		removeParameter("ttl");
	}

	//
	// Body
	//

	/**
	 * возвращает тело этого объекта
	 */
	public String toString() {
		// Always rebuilds the text and, unlike getBody, neither caches it nor locks the object.
		return generateBody();
	}

	/**
	 * возвращает тело этого объекта
	 */
	public String getBody() {
		// The first call caches the generated text and locks the URL, so later setters fail until
		// unlock() clears both the lock and the cache; this keeps the cache from going stale.
		if (body == null) {
			body = generateBody();
			readOnly = true;
		}
		return body;
	}

	/**
	 * возвращает тело этого объекта
	 */
	public String generateBody() {
		// Writes scheme:user:password;userparams@host:port;params?h1=v1&h2=v2, escaping each part
		// with EscapeUtil. The maps are TreeMaps, so parameters and headers come out sorted by key
		// rather than in parsed order.
		StringBuilder b = new StringBuilder();
		if (protocol != null) {
			b.append(protocol);
			b.append(':');
		}
		if (user != null) {
			b.append(EscapeUtil.escapeUrlUserName(user));
			// Password and user parameters are written only when a user name exists, since they
			// belong inside the user part before '@'.
			if (password != null) {
				b.append(':');
				b.append(EscapeUtil.escapeUrlPassword(password));
			}
			if (userParameters != null) {
				Iterator piter = userParameters.entrySet().iterator();
				while (piter.hasNext()) {
					Map.Entry entry = (Map.Entry) piter.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();
					b.append(';');
					b.append(EscapeUtil.escapeUrlParam(key));
					if (val != null) {
						b.append('=');
						b.append(EscapeUtil.escapeUrlParam(val));
					}
				}
			}
			b.append('@');
		}
		if (host == null) {
			// Without a host the whole result is the empty string, even when scheme or user were
			// already appended.
			return ""; // кривой объект
		}
		b.append(host);
		// Only an explicitly set port is written; a derived default is left out.
		if (port > 0) {
			b.append(':');
			b.append(String.valueOf(port));
		}
		if (parameters != null) {
			Iterator piter = parameters.entrySet().iterator();
			while (piter.hasNext()) {
				Map.Entry entry = (Map.Entry) piter.next();
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();
				b.append(';');
				b.append(EscapeUtil.escapeUrlParam(key));
				if (val != null) {
					b.append('=');
					b.append(EscapeUtil.escapeUrlParam(val));
				}
			}
		}
		if (headers != null) {
			char c = '?';
			Iterator piter = headers.entrySet().iterator();
			while (piter.hasNext()) {
				Map.Entry entry = (Map.Entry) piter.next();
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();
				// The first header gets '?' and each later one '&'.
				b.append(c);
				b.append(EscapeUtil.escapeUrlHeader(key));
				if (val != null) {
					b.append('=');
					b.append(EscapeUtil.escapeUrlHeader(val));
				}
				c = '&';
			}
		}
		return b.toString();
	}

	/**
	 * Produces one line per field; when port or transport are not set it labels the derived value
	 * as the default.
	 */
	public String toComponents() {
		StringBuilder b = new StringBuilder();
		b.append("protocol=");
		b.append(getProtocol());
		b.append("\n");
		if (hasUserName()) {
			b.append("user=");
			b.append(getUserName());
			b.append("\n");
		}
		if (hasUserPassword()) {
			b.append("password=");
			b.append(getUserPassword());
			b.append("\n");
		}
		b.append("host=");
		b.append(getHost());
		b.append("\n");
		if (hasPort()) {
			b.append("port=");
			b.append(getPort());
			b.append("\n");
		} else {
			b.append("default port=");
			b.append(getPort());
			b.append("\n");
		}
		if (hasTransport()) {
			b.append("transport=");
			b.append(getTransport());
			b.append("\n");
		} else {
			b.append("default transport=");
			b.append(getTransport());
			b.append("\n");
		}
		return b.toString();
	}

	//
	// Parsing
	//

	void parse(String text) throws SipException {
		parse(new ParseState(text));
	}

	/**
	 * Decides whether the text before a ':' is a scheme or a host followed by a port. The
	 * candidate must be at most five letters, and it is rejected when the text after the colon,
	 * cut at ';' or '?', is at most five characters and all digits (an empty remainder counts as
	 * digits). Example: host:5060 is rejected because 5060 looks like a port, sips:host is
	 * accepted, and example.com:5060 fails the letters test.
	 */
	private boolean canBeProtocol(ParseState text, int endIdx) {
		String prot = text.substring(text.pos, endIdx).trim();
		String body = text.substring(endIdx + 1);
		int be = body.indexOf(';');
		if (be != -1) {
			body = body.substring(0, be);
		}
		be = body.indexOf('?');
		if (be != -1) {
			body = body.substring(0, be);
		}
		body = body.trim();
		if (prot.length() > "https".length()) {
			return false;
		}
		if (!onlyLetters(prot)) {
			return false;
		}
		if (body.length() > "https".length()) {
			// слишком длинно для номера порта
		} else if (onlyDecimalDigits(body)) {
			return false;
		}
		return true;
	}

	/**
	 * парсит тело из объекта ParseState
	 * 
	 * @param text
	 *            - ParseState, являющейся текстовым представление этого объекта
	 * @throws SipException
	 */
	void parse(ParseState text) throws SipException {
		// %Proto:User@Host:Port;TranspartParam;Param1&Header1&Header2?Header3
		text.skipSpaces();
		int et = text.indexOf('@');
		int ep = text.indexOf(':');
		// A colon counts as a scheme separator only if it comes before any '@', since a colon
		// after '@' separates host and port.
		if ((ep != -1) && ((et == -1) || (ep < et))) {
			// сначала идет Protocol (если ':' не находится после '@'
			if (canBeProtocol(text, ep)) {
				protocol = text.substring(text.pos, ep).trim().toLowerCase();
				text.pos = ep + 1;
			}
		}
		if (et != -1) {
			// есть user@
			String user = text.substring(text.pos, et);
			text.pos = et + 1;
			int dc = user.indexOf(';');
			int cs = user.indexOf(':');
			if ((cs != -1) && ((dc == -1) || (cs < dc))) {
				dc = cs;
			}
			if (dc == -1) {
				this.user = EscapeUtil.unescape(user);
			} else {
				this.user = EscapeUtil.unescape(user.substring(0, dc));
				if (user.charAt(dc) == ':') {
					// password
					int dc1 = user.indexOf(';', dc + 1);
					if (dc1 == -1) {
						dc1 = user.length();
					}
					this.password = EscapeUtil.unescape(user.substring(dc + 1,
							dc1));
					dc = dc1;
				}
				// After a password, dc points at the following ';' or at the end, so user
				// parameters are parsed only when a ';' remains.
				if ((dc < user.length()) && (user.charAt(dc) == ';')) {
					ParseState params = new ParseState(user.substring(dc));
					parseParameters(params, ParamType.USER_PARAM);
				}
			}
		}
		// Host and port end at the first ';', or else at '?', or else at the end of the text.
		ep = text.indexOf(';');
		if (ep == -1) {
			ep = text.indexOf('?');
		}
		if (ep == -1) {
			ep = text.length();
		}
		String hostPort = text.substring(text.pos, ep);
		// TODO: IDN hostPort in urls...
		int csp = hostPort.indexOf(']');
		// A ']' marks a bracketed IPv6 host, whose own colons must not be taken as the port
		// separator. The brackets stay part of host, and a port is read only after ']:'. Example:
		// [::1]:5070 gives host [::1] and port 5070.
		if (csp != -1) {
			host = hostPort.substring(0, csp + 1);
			if ((hostPort.length() > host.length())
					&& (hostPort.charAt(csp + 1) == ':')) {
				port = Integer.parseInt(hostPort.substring(csp + 2));
			}
		} else {
			csp = hostPort.indexOf(':');
			if (csp != -1) {
				host = hostPort.substring(0, csp);
				// A non-numeric port makes Integer.parseInt throw NumberFormatException rather
				// than SipException.
				port = Integer.parseInt(hostPort.substring(csp + 1));
			} else {
				host = hostPort;
			}
		}
		text.pos = ep;
		// URI parameters must come before headers: the first call stops at the first character
		// that isn't ';', which leaves a '?' for the header pass.
		parseParameters(text, ParamType.URL_PARAM);
		parseParameters(text, ParamType.URL_HEADER);
		// The lock is set only after parseParameters, because it stores values through setters
		// that call change() and would throw on a locked object.
		readOnly = true;
	}

	private boolean onlyLetters(String s) {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (!Character.isLetter(c)) {
				return false;
			}
		}
		return true;
	}

	private boolean onlyDecimalDigits(String s) {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if ((c < '0') || (c > '9')) {
				return false;
			}
		}
		return true;
	}

	/** тип распарсиваемых параметров */
	enum ParamType {
		/** параметры юзера */
		USER_PARAM,
		/** параметры URL */
		URL_PARAM,
		/** заголовки URL */
		URL_HEADER
	}

	/**
	 * Reads repeated name[=value] items; each starts with ';' for user and URI parameters, or with
	 * '?' or '&' for headers, and the loop stops at the first other character. Names end at '=',
	 * ';', '?', '&', space or tab, and an empty name throws SipException. Names are lowercased,
	 * and both parts are unescaped before being stored through the setter for the chosen type.
	 */
	private void parseParameters(ParseState text, ParamType type)
			throws SipException {
		text.skipSpaces();
		while (text.isNotEOL()) {
			char c = text.curChar();
			if (type != ParamType.URL_HEADER) {
				if (c != ';') {
					break;
				}
			} else {
				if ((c != '&') && (c != '?')) {
					break;
				}
			}
			text.pos++;
			text.skipSpaces();
			int ip = text.pos;
			int len = 0;
			while (text.isNotEOL()) {
				c = text.curChar();
				text.pos++;
				if ((c == '=') || (c == ';') || (c == ' ') || (c == '\t')
						|| (c == '?') || (c == '&')) {
					break;
				}
				len++;
			}
			if (len <= 0) {
				throw new SipException("BAD parameter name");
			}
			String paramName = text.substring(ip, ip + len);
			String paramValue;
			if (c == '=') {
				// parameter=value
				ip = text.pos;
				len = 0;
				while (text.isNotEOL()) {
					c = text.curChar();
					if ((c == ' ') || (c == '\t') || (c == '&') || (c == '?')) {
						break;
					}
					// Header values may contain ';'; only parameter values end there.
					if (type != ParamType.URL_HEADER) {
						if (c == ';') {
							break;
						}
					}
					len++;
					text.pos++;
				}
			} else {
				// parameter alone
				text.pos--;
				len = 0;
			}
			// An empty value, as in a name followed by '=' and nothing, is stored as null, the
			// same as a name with no '='.
			if (len <= 0) {
				paramValue = null;
			} else {
				paramValue = text.substring(ip, ip + len);
			}
			paramName = EscapeUtil.unescape(paramName.toLowerCase());
			paramValue = EscapeUtil.unescape(paramValue);
			switch (type) {
			case USER_PARAM:
				setUserParameter(paramName, paramValue);
				break;
			case URL_PARAM:
				setParameter(paramName, paramValue);
				break;
			case URL_HEADER:
				setHeader(paramName, paramValue);
				break;
			}
		}
	}
}
