/*
 * Sends JSON requests over HttpURLConnection and keeps the outcome of the latest call for the
 * caller to read afterwards. A caller sets per-request state (body, file path, extra headers,
 * cookie names, an outgoing cookie), then calls one of the requestX methods. request() builds the
 * connection, applies that state, connects and hands the result to handleResponse(). The body,
 * file path, headers and cookie names are always cleared after each call, so they must be set
 * again before the next one. The response code, text, captured cookies and registered response
 * headers stay readable until the next call.
 */
package com.ixlator.android.cmmsclient.http;

import android.text.TextUtils;
import android.util.Log;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.mvutil.base64.Base64Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager{
	
	private static final String VALIDATION_REQUEST_COOKIE_NAME="validationRequest";
	private static final String TAG ="HttpManager";
	
	/**
	 * Enumeration of all support HTTP engine methods.
	 */
	public enum Method {GET,POST,PUT,DELETE}
	
	/**
	 * Extra request headers for the next call only; clear() empties them after every request.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();
	/**
	 * Response header names whose Set-Cookie-style values are captured into lastCookie after a
	 * successful response; cleared after every request.
	 */
	private List<String> coockieLables = new ArrayList<String>();
	/**
	 * Header names registered by the caller, mapped to the values from the last successful
	 * response; unlike the per-request state, these keys survive across calls.
	 */
	private HashMap<String, String> responseHeaders = new HashMap<String, String>();
	private int responseCode;
	private CookieManager lastCookie;
	/**
	 * Outgoing cookies, sent once: setCoockies() nulls this after it is applied.
	 */
	private CookieManager currentCookie;
	/**
	 * Reset to "" at the start of each request, so after a failed connect it holds "" rather than
	 * the previous response.
	 */
	private String lastResponse;
	private String username;
	private String password;
	/**
	 * One builder shared by every URL this manager hands out; see getUrl().
	 */
	private UrlBuilder url=new UrlBuilder();
	private String body;
	private String filePath;
	private String userAgent;
	private boolean trustAllKeys;
	
	public HttpManager() {
	}
	
	public void setBaseUrl(String baseUrl){
		this.url.setBaseUrl(baseUrl);
	}

	public String requestGet(int timeout, UrlBuilder url) throws JsonManagerException {
		return request(Method.GET, url,timeout);
	}
	
	public String requestPost(int timeout, UrlBuilder url) throws JsonManagerException {
		return request(Method.POST, url,timeout);
	}
	
	public String requestPut(int timeout, UrlBuilder url) throws JsonManagerException {
		return request(Method.PUT, url,timeout);
	}

	public String requestDelete(int timeout, UrlBuilder url) throws JsonManagerException {
		return request(Method.DELETE, url,timeout);
	}
	
	
	private String request( Method method,UrlBuilder url,int timeout) throws JsonManagerException {
		HttpURLConnection urlConnection=null;
		try {
			this.lastResponse="";
			
			// Order matters: every request property must be set before setBody(), because opening
			// the output stream commits the request headers.
			urlConnection=getConnection(url, method,timeout);
			setheaders(urlConnection);
			setCoockies(urlConnection);
			setSecurity(urlConnection);
			setBody(urlConnection);
			// Failures while writing the body happen before this block and reach the outer
			// handlers instead.
			try {
				urlConnection.connect();
			} catch (Throwable e) {
				clear();
				Log.d(TAG, "urlConnection error: "+ e);
				CmmsApi.incUrls();
				throw new JsonManagerException("HTTP PUT Oops",e);
			}
			handleResponse(urlConnection);
			return this.lastResponse;
		}
		 catch (SocketTimeoutException e) {
			 
			 // Timeouts become a typed error so callers can tell them apart from other failures.
			 throw new JsonManagerException("SocketTimeoutException",SpecialType.CONNECTION_TIMEOUT);
		 }
		catch(JsonManagerException e){
			// Rethrown as is so HTTP error details from handleResponse() are not wrapped.
			throw e;
		}
		catch (Throwable e) {
			throw new JsonManagerException("HTTP PUT Oops",e);
		} finally {
			clear();
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
			 clear();
		}
		
	}
	
	private void clear() {
		this.body=null;
		this.filePath=null;
		this.headers.clear();
		this.coockieLables.clear();
	}

	private HttpURLConnection getConnection(UrlBuilder url, Method method,int timeout)throws IOException {
		String request=url.make();
		Log.d(TAG,"url: "+ request);
		URL urlString=new URL(request);
		HttpURLConnection urlConnection = (HttpURLConnection) urlString.openConnection();
		urlConnection.setRequestMethod(method.toString());
		urlConnection.setConnectTimeout(timeout);
		urlConnection.setReadTimeout(timeout);
		return urlConnection;
	}

	
	private void setSecurity(HttpURLConnection urlConnection) throws IOException,
			KeyStoreException, CertificateException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException {
		
		if(username!=null && password!=null){
			String upString;
			// With a non-empty domain the credentials take the form user@domain, e.g. user "u",
			// domain "d", password "p" gives "u@d:p"; otherwise "u:p".
			String domainName=getDomain();
			if(domainName!=null && !domainName.equals(""))
				upString=username+ "@"+domainName+":"+password;
			else
				upString=username+ ":"+password;
			String auth = "Basic " + Base64Utility.encode(upString);
			urlConnection.setRequestProperty("Authorization", auth);

		}
			 
		if(trustAllKeys && urlConnection instanceof HttpsURLConnection){
		
			final	SSLContext sslContext = SSLContext.getInstance( "SSL" );
			sslContext.init( null, // No KeyManager required
			        new TrustManager[] { new AcceptAllTrustManager() },
			        null );
			final HttpsURLConnection httpsUrlConnection =(HttpsURLConnection)urlConnection;
			httpsUrlConnection.setSSLSocketFactory( sslContext.getSocketFactory() );
			httpsUrlConnection.setHostnameVerifier(new HostnameVerifier() {
	            @Override
	            public boolean verify(String paramString, SSLSession paramSSLSession) {
	                return true;
	            }
			    
			});
		}
		
		

	}

	private void setheaders(HttpURLConnection urlConnection) {
		// Custom headers go first, so the fixed Content-Type, Accept and charset values below
		// replace any custom header with the same name.
		for (Map.Entry<String, String> entry : headers.entrySet()) {
		    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
		}
		urlConnection.setRequestProperty("Content-Type", "application/json");
		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setRequestProperty("charset", "utf-8");
		if (userAgent != null) {
			urlConnection.setRequestProperty("User-Agent",userAgent);
		}

	}

	private void setBody(HttpURLConnection urlConnection) throws IOException {
		if(this.body!=null){
			// The length is counted in UTF-8 bytes, not characters: a body of "é" is 1 character
			// but 2 bytes.
			urlConnection.setRequestProperty("Content-length", String.valueOf(body.getBytes("UTF-8").length));
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			OutputStream out = urlConnection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
	}
	
	
	private void handleCoockies(HttpURLConnection urlConnection) {
		// A fresh manager is built on every successful response, so cookies from earlier calls are
		// not kept here.
		this.lastCookie=new CookieManager();
			Map<String,List<String>> headerFields = urlConnection.getHeaderFields();
		     for(String coolkieLable :coockieLables){
			     	List<String> coockies = headerFields.get(coolkieLable);
			     	if (coockies!=null){
			     		for(String coockie : coockies){
			     			// Only the first cookie parsed from each header value is stored.
			     			HttpCookie httpCookie = HttpCookie.parse(coockie).get( 0 );
			     			this.lastCookie.getCookieStore().add(null, httpCookie);
			     		}
			     	}
		}		     
	}

	private void setCoockies(HttpURLConnection urlConnection) {
		if(this.currentCookie!=null){
			if(this.currentCookie.getCookieStore().getCookies().size() > 0){
		        urlConnection.setRequestProperty("Cookie", 
		        		TextUtils.join(";",  currentCookie.getCookieStore().getCookies())); 
		    }
			this.currentCookie=null;
		}
		
	}
	
	private void handleResponse(HttpURLConnection urlConnection) throws IOException, JsonManagerException, JSONException {
		InputStream in;
		responseCode=urlConnection.getResponseCode();
		Log.d(TAG,"responseCode: "+ responseCode);
		Log.d(TAG,"responseMessage: "+ urlConnection.getResponseMessage());
		
		// For error status codes getInputStream() throws IOException, so the body is read from the
		// error stream instead.
		try {
				 in = urlConnection.getInputStream();
				 
		} catch (IOException e) {
			in = urlConnection.getErrorStream();
		}
		
		// readStream() returns null only when reading fails, which is reported as an incomplete
		// response.
		String response = readStream(in);
		if(response == null){
			throw new IOException("Incomplete response");
		}
		this.lastResponse = response;
		// Error responses stop here: cookies are not captured, no file is written and registered
		// response headers keep their old values.
		if(responseCode>=400){
			printLongMsg("response: "+ this.lastResponse);
			// The JSON detail is null when the error body does not start with "{".
			throw new JsonManagerException(responseCode,getLastJsonObject(),urlConnection.getResponseMessage());
		}
		
		handleCoockies(urlConnection);

		Log.d(TAG,"filePath: "+ filePath);
		if(filePath!=null){
				stringToFile( lastResponse);
		
		}
		else {
			printLongMsg("response: "+ lastResponse);
		}
		
		for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
			String key = entry.getKey();
			// Replacing the value of an existing key does not change the map's structure, so
			// updating entries during the loop is allowed; a header missing from the response is
			// stored as null.
			responseHeaders.put(key, urlConnection.getHeaderField(key));
			}
		
	}
	
	/**
	 * Registers a header to capture, with "" as its value until a successful response fills it.
	 */
	public void setResponseHeaderTAG(String tag){
		this.responseHeaders.put(tag, "");
	}

	public int getResponseCode() {
		return responseCode;
	}
	
	public CookieManager getLastCookie() {
		return lastCookie;
	}
	
	public void setCookie(CookieManager cookie) {
		this.currentCookie = cookie;
	}
	
	
	public String getLastResponse() {
		return lastResponse;
	}

	/**
	 * Returns null when there is no response or it does not start with "{"; malformed JSON that
	 * does start with "{" raises an exception.
	 */
	public JSONObject getLastJsonObject() throws JsonManagerException {
		if(this.lastResponse==null)
			return null;
		if(this.lastResponse.startsWith("{")){
			try {
				return new JSONObject(lastResponse);
			} catch (JSONException e) {
				throw new JsonManagerException("HTTP PUT Oops", e);
			}
		}
		else
			return null;
	}
	
	/**
	 * Unlike getLastJsonObject(), a parse failure is swallowed and reported as null.
	 */
	public JSONArray getLastJsonArray()  {
		if(this.lastResponse==null)
			return null;
		try {
			if(this.lastResponse.startsWith("["))
				return new JSONArray(lastResponse);
			} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Each getter resets and returns the same shared builder, so fetching a new URL discards any
	 * URL still being built from an earlier call.
	 */
	public UrlBuilder getUrl() {
		return this.url.newUrl();
	}
	
	public UrlBuilder getBaseUrl() {
		return this.url.newBaseUrl();
	}
	
	/**
	 * Gives base/version/endPoint/userName/deviceId; userName comes from setCradentials().
	 */
	public UrlBuilder getExtendedUrl() {
		return this.url.newUrl().addUserName().addDeviceId();
	}
	
	
	public void setUserAgent(String userAgent){
		this.userAgent=userAgent;	
	}
	
	public void addHeader(String key,String value){
		this.headers.put(key, value);
	}

	/**
	 * Unlike setResponseHeaderTAG(), the placeholder value here is null.
	 */
	public void addResponseHeader(String tag) {
		this.responseHeaders.put(tag,null );
	}

	public String getResponseHeaderValue(String tag) {
		return this.responseHeaders.get(tag);
	}

	public void clearResponseHeaders() {
		this.responseHeaders.clear();
	}
	
	
	public void addValidationCookie() {
		this.addCookieLable(VALIDATION_REQUEST_COOKIE_NAME);
	}
	
	public void addCookieLable(String coockieLable) {
		this.coockieLables.add(coockieLable);
	}
	
	
	public void setCradentials(String username,String password){
		this.username=username;
		this.password=password;
		// The user name also feeds UrlBuilder.addUserName().
		this.url.setUserName(username);
	}
	
	public void setBody(Jsonable json){
		// If serialisation fails the exception is dropped and the previous body, if any, stays in
		// place.
		try {
			this.setBody(json.toJsonString());
		} catch (JSONException e) {
		}
	}
	
	
	public void setBody( String body){
		this.body=body;
	}

	public void setFilePath(String filePath) {
		this.filePath=filePath;
		
	}

	public void setEndPoint(String endPoint) {
		this.url.setEndPoint(endPoint);
		
	}

	public void setDeviceId(String deviceId) {
		this.url.setDeviceId(deviceId);
		
	}

	public void setVersion(String version) {
		this.url.setVersion(version);
		
	}


	public void setDomainName(String domainName) {
		this.url.setDomainName(domainName);
	}
	
	
	public void printLongMsg(String msg) {
	    // Logs in pieces of at most 4000 characters by recursion: a 9000-character message is
	    // written as 4000, 4000 and 1000.
	    if (msg.length() > 4000) {
	    	com.ixlator.android.cmmsclient.util.Log.d(TAG,  "" + msg.substring(0, 4000));
	        printLongMsg( msg.substring(4000));
	    } else {
	    	com.ixlator.android.cmmsclient.util.Log.d(TAG, "" + msg);
	    }
	}

	public String getDomain() {
		return this.url.getDomain();
	}
	/**
	 * read the response stream into a string.
	 * @param is - the response stream
	 */
	private String readStream(InputStream is) {
		BufferedReader in = null;
		StringBuffer sb=new StringBuffer(); 
		try {
			in = new BufferedReader(new InputStreamReader(is));
			String line;
			// readLine() drops line terminators, so a multi-line response is joined into one line.
			while( (line=in.readLine()) !=null) {
			  sb.append(line);
			}
		} catch (IOException e1) {
			return null;
		} finally {
			try {
				if(in != null){
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * save the response stream in a file.
	 * @param is - the response stream
	 */
	private void saveInputStream(InputStream is) {
		Log.d(TAG, "saveInputStream");
		try {
			File file=new File(filePath);
			if(!file.exists()){
				file.mkdirs();
				file.delete(); 
			}

			FileOutputStream fos = new FileOutputStream(new File(filePath));
            final byte[] b = new byte[1024];       
            int bytesRead;
            // read from the inputstream
            while ((bytesRead = is.read(b)) != -1) {
                // write bytes from the buffer into output stream
            	fos.write(b, 0, bytesRead);
            }
            is.close();
            fos.flush();
            fos.close();
            Log.d(TAG, "file saved successfully");
		    
		} 
		 catch (IOException e) {
			Log.e(TAG, "saveInputStream ERROR",e);
		}
		
	}
	/**
	 * save the response to string in a file.
	 * @param string - the string to save
	 */
	private void stringToFile(String string) {
		BufferedWriter bw=null;
		 try {
		    // FileWriter replaces any existing file; write errors are only logged and the request
		    // still succeeds.
		    bw = new BufferedWriter(new FileWriter(filePath));
		    bw.write(string);

		    Log.d(TAG, "file saved successfully");
		  } catch (IOException e) {
				Log.e(TAG, "stringToFile ERROR",e);
		  } finally {
		        try {
		        	if(bw !=null)
		        		bw.close();
		        } catch (IOException e) {
		        }
		    }
		
	}

	public void trustAllKeys() {
		this.trustAllKeys=true;
		
	}

}
