/*
 * Gives subclasses an Apache HttpClient set up for JSON REST calls, plus helpers that perform GET,
 * POST, PUT and DELETE against full URLs. Every perform method first gets a client from
 * createHttpClient, then builds its request with a Basic Authorization header from authUser and
 * password plus JSON Accept and Content-Type headers. Status codes of 400 and above become
 * JsonManagerException through checkForError, and socket or connect timeouts become
 * JsonManagerException with SpecialType.CONNECTION_TIMEOUT. GET records a validationRequest cookie
 * in validationRequestCookieTmp, and a POST can carry a cookie back. Credentials, trust setting
 * and certificate list are read when a client is built, so set them first.
 */
package com.rest.android.cmsclient.data;

import android.content.Context;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base JSON Manager.
 * This class provides the low-level I/O is support of REST-based JSON
 * communications with a server.
 */
public abstract class BaseJsonManager {

    private static final String TAG = "JsonManager";

    /**
     * Client that createHttpClient returns when it is non-null. setAuthUser and setPassword clear
     * it, so the next call builds a new client that picks up the changed credentials.
     */
    private DefaultHttpClient client;
    protected Context context;
    protected String baseUrl;
    protected String scheme; // e.g., "http" or "https"
    /**
     * Host name that the credential scope in createHttpClient is bound to, together with port 443.
     */
    protected String host;
    protected String authUser;
    protected String password;
    /**
     * When true, HTTPS uses the platform's default SSL socket factory; when false, it uses
     * CustomSSLSocketFactory built with certificateList.
     */
    protected boolean useNativeTrustManager;
    protected List<String> sslCertificateIssuerFilter;

    public static final String VALIDATION_REQUEST_COOKIE_NAME = "validationRequest";
    Cookie validationRequestCookieSaved = null;
    /**
     * Last validationRequest cookie found in the client's cookie store after a GET; it is reset to
     * null at the start of each GET's cookie scan.
     */
    Cookie validationRequestCookieTmp = null;

    /**
     * Constructor is protected to force instantiation from a sub-class
     */
    protected BaseJsonManager() {

    }


    /**
     * Set the client timeout.
     * @param timeoutMillis The client timeout.
     */
    private void setClientTimeout(DefaultHttpClient client, int timeoutMillis) {
        // A null client is ignored. The same value is used for both the connect timeout and the
        // socket read timeout, so 15000 gives 15 seconds for each phase, and the protocol content
        // charset is forced to UTF-8.
        if (client != null) {
            HttpParams httpParameters = client.getParams();
            httpParameters.setParameter("http.protocol.content-charset", "UTF-8");
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutMillis);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutMillis);
        }

    }


    /**
     * REST base URL
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        Log.d(TAG, "Setting Json server base URL to " + this.baseUrl);
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
        // Clearing the client makes createHttpClient build a new one, because credentials are only
        // attached while a client is being built.
        this.client = null;
    }

    public void setPassword(String password) {
        this.password = password;
        this.client = null;
    }


    /**
     * Creates the HttpClient object
     * @param timeout The client timeout
     * @return HttpClient The Http Client object
     */
    protected DefaultHttpClient createHttpClient(int timeout) {
        DefaultHttpClient client;

        // If the client has already been created, just return it
        if (this.client != null) {
            setClientTimeout(this.client, timeout);
            return this.client;
        }

        try {
            // An empty key store, loaded with a null stream and password; it is only used as the
            // argument to CustomSSLSocketFactory together with certificateList.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);

            SchemeRegistry registry = new SchemeRegistry();
            // Plain HTTP always maps to port 80. The HTTPS mapping below depends on
            // useNativeTrustManager, but both branches use port 443 with strict host name
            // verification.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // Socket factory depends on the trust manager setting
            if(useNativeTrustManager){
                SSLSocketFactory nativeSocketFactory = SSLSocketFactory.getSocketFactory();

                // Strict hostname verification for the native trust manager
                nativeSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                registry.register(new Scheme("https", nativeSocketFactory, 443));
            } else {
                CustomSSLSocketFactory customSocketFactory = new CustomSSLSocketFactory(trustStore, certificateList);

                // Strict hostname verification for the custom trust manager
                customSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                registry.register(new Scheme("https", customSocketFactory, 443));

            }

            // ThreadSafeClientConnManager lets one client serve requests from several threads at
            // once, all sharing the timeouts in params.
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(manager, params);
            // Redirects are never followed, so a 301 or 302 comes back to the caller as is.
            // Because its status is below 400, checkForError lets it through, and a GET then
            // returns null unless the redirect body starts with '[' or '{'.
            client.setRedirectHandler(new org.apache.http.client.RedirectHandler() {
                @Override
                public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                    return null;
                }
                @Override
                public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                    return false;
                }

            });
            // Digest is tried before Basic when the server offers both challenges.
            List<String> authPref = new ArrayList<String>();
            authPref.add("Digest");
            authPref.add("Basic");
            client.getParams().setParameter("http.auth.target-scheme-pref", authPref);
        } catch (Exception e) {
            // Any failure during setup falls back to a default client, which has the default
            // scheme registry and does not get the timeout argument, the redirect handler or the
            // auth preference set above.
            client = new DefaultHttpClient();
        }

        // Credentials are attached only when both user and password are non-null. The first call
        // scopes them to any host and port on the default provider; the provider set right after
        // replaces that one, leaving them scoped only to host on port 443.
        if (this.authUser != null && this.password != null) {
            client.getCredentialsProvider().setCredentials(
                    new AuthScope(null, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials(this.authUser, this.password));


            CredentialsProvider provider = new BasicCredentialsProvider();
            // Without this, some hosts will ignore auth parameters
            UsernamePasswordCredentials credentials =
                    new UsernamePasswordCredentials(this.authUser, this.password);

            provider.setCredentials(new AuthScope(this.host, 443), credentials);
            client.setCredentialsProvider(provider);

        }

        return client;
    }

    /**
     * Add an HTTP Authorization header
     * @param post
     */
    protected void addAuthorizationHeader(HttpRequestBase post) throws JsonManagerException {
        try {
            // The header goes on every request whatever the client's credentials are, so the
            // server receives Basic credentials on the first request without a challenge. A null
            // user or password is concatenated as the text "null".
            String userInfo = this.authUser + ":" + this.password;
            String base64Credentials = Base64Utility.encode(userInfo);
            post.setHeader(new BasicHeader("Authorization", "Basic " + base64Credentials));
        } catch (IOException ioe) {
            throw new JsonManagerException("Can't add Authorization header", ioe);
        }
    }

    /**
     * create an HttpGet
     */
    protected HttpGet createHttpGet(String method, List<Header> cookies) throws JsonManagerException {
        HttpGet get = new HttpGet(method);
        addAuthorizationHeader(get);
        get.setHeader("Accept", "application/json");
        get.setHeader("Content-Type", "application/json");
        // Each header is added via setHeader, which replaces an earlier header of the same name,
        // so among several headers with one name only the last is sent.
        if (cookies != null && !cookies.isEmpty()) {
            for (Header cookie : cookies) {
                get.setHeader(cookie);
            }
        }
        Log.d(TAG, "--->>> GET URL " + method);
        return get;
    }

    /**
     * Create an HttpPost
     */
    protected HttpPost createHttpPost(String method) throws JsonManagerException {
        HttpPost post = new HttpPost(method);
        addAuthorizationHeader(post);
        post.setHeader("Accept", "application/json");
        // Only POST declares the UTF-8 charset in its Content-Type; GET, PUT and DELETE send plain
        // application/json.
        post.setHeader("Content-Type", "application/json;charset=UTF-8");

        Log.d(TAG, "--->>> POST URL " + method);
        return post;
    }

    /**
     * Create an HttpPut
     */
    protected HttpPut createHttpPut(String method) throws JsonManagerException {
        HttpPut put = new HttpPut(method);
        addAuthorizationHeader(put);
        put.setHeader("Accept", "application/json");
        put.setHeader("Content-Type", "application/json");
        Log.d(TAG, "--->>> PUT URL " + method);

        return put;
    }

    /**
     * Create an HttpDelete
     */
    protected HttpDelete createHttpDelete(String method) throws JsonManagerException {
        HttpDelete delete = new HttpDelete(method);
        addAuthorizationHeader(delete);
        delete.setHeader("Accept", "application/json");
        delete.setHeader("Content-Type", "application/json");
        Log.d(TAG, "--->>> DELETE URL " + method);

        return delete;
    }

    /**
     * Utility method for streaming
     */
    public static String convertStreamToString(InputStream is) {
        // The reader decodes with the default charset in an 8192-character buffer. Line breaks are
        // normalised: every line, including the last, is followed by a single newline, so "a\r\nb"
        // becomes "a\nb\n", and an empty stream gives an empty string.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception in convertStreamToString", e);
        } finally {
            // The stream is closed here whether or not reading succeeded.
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception in closing the input stream", e);
            }
        }
        return sb.toString();
    }

    /**
     * Perform an HTTP delete.
     *
     * @param targetUrl The URL for the delete.
     */
    protected void performHttpDelete(String targetUrl, int timeout) throws JsonManagerException {
        DefaultHttpClient client = createHttpClient(timeout);
        HttpDelete delete = createHttpDelete(targetUrl);

        // The response body is never read, so success means only that the status was below 400.
        try {
            HttpResponse response = client.execute(delete);
            checkForError("DELETE", response);
        } catch (SocketTimeoutException ste) {
            // Read timeouts and connect timeouts both map to the same CONNECTION_TIMEOUT type, so
            // callers cannot tell them apart.
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (org.apache.http.conn.ConnectTimeoutException cte) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (JsonManagerException jme) {
            // Exceptions from checkForError are passed on unchanged; without this catch, the
            // Throwable branch below would wrap them as "HTTP DELETE Oops".
            throw jme;
        } catch (Throwable e) {
            throw new JsonManagerException("HTTP DELETE Oops", e);
        }
    }

    /**
     *  Perform an HTTP GET
     *
     * @param targetUrl The URL for the get.
     * @return The JSONArray or JSONObject object. Check result type with "instanceof".
     */
    protected Object performHttpGet(String targetUrl, List<Header> cookies, int timeout) throws JsonManagerException {
        Object object = null;
        DefaultHttpClient client = createHttpClient(timeout);
        HttpGet get = createHttpGet(targetUrl, cookies);

        try {
            HttpResponse response = client.execute(get);
            // The cookie store belongs to the client, so cookies from earlier responses on the
            // same client are still present, and the last cookie named validationRequest wins. The
            // scan runs before checkForError, so an error response's cookie is recorded too.
            org.apache.http.client.CookieStore cookieStore = client.getCookieStore();
            validationRequestCookieTmp = null;
            if (cookieStore != null) {
                for (Cookie cookie : cookieStore.getCookies()) {
                    if (VALIDATION_REQUEST_COOKIE_NAME.equals(cookie.getName())) {
                        validationRequestCookieTmp = cookie;
                    }
                }
            }

            checkForError("GET", response);
            Log.i(TAG, response.getStatusLine().toString());

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                Log.d(TAG, "Entity is " + (entity.isChunked() ? "" : "not") + " chunked");
                for (Header header : response.getAllHeaders()) {
                    Log.d(TAG, header.getName() + " --> " + header.getValue());
                }
                InputStream instream = entity.getContent();
                String result = convertStreamToString(instream);
                Log.i(TAG, "Result of GET:\n" + result);
                // Only the first character decides the result type: '[' gives a JSONArray, '{' a
                // JSONObject, and anything else, including leading whitespace or an empty body,
                // leaves the result null. A body of "[1,2]" yields a JSONArray, while a malformed
                // one throws JSONException and ends as "HTTP GET Oops".
                if (result.startsWith("[")) {
                    object = new JSONArray(result);
                } else if (result.startsWith("{")) {
                    object = new JSONObject(result);
                }

                // Must release the connection...
                instream.close();
            }
        }
        catch(SocketTimeoutException ste) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (org.apache.http.conn.ConnectTimeoutException cte) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (JsonManagerException jme) {
            throw jme;
        }
        catch (Throwable e) {
            throw new JsonManagerException("HTTP GET Oops", e);
        }

        return object;
    }

    /**
     *  Perform an HTTP PUT.
     *
     * @param jsonable Typically a JSONObject, if there is a body.
     * @param targetUrl The URL for the PUT.
     * @return The HttpResponse object from the PUT.
     */
    protected HttpResponse performHttpPut(Jsonable jsonable, String targetUrl, int timeout) throws JsonManagerException {

        // A null body object is rejected here, whereas the String overload accepts null and sends
        // a PUT without a body. A JSONException from toJsonString is reported as "Bad JSON".
        if (jsonable == null) {
            throw new JsonManagerException("Can't PUT a null object");
        }

        HttpResponse response = null;
        try {
            response = performHttpPut(jsonable.toJsonString(), targetUrl, timeout);
        } catch (JSONException jsone) {
            throw new JsonManagerException("Bad JSON", jsone);
        }
        return response;
    }

    /**
     *  Peform an HTTP PUT.
     *
     * @param requestBodyJSONValue Typically a JSONObject, if there is a body.
     * @param targetUrl The full URL for the PUT.
     * @return The HttpResponse object from the PUT.
     */
    protected HttpResponse performHttpPut(String requestBodyJSONValue, String targetUrl, int timeout) throws JsonManagerException {
        DefaultHttpClient client = createHttpClient(timeout);
        HttpResponse response;
        HttpPut put = createHttpPut(targetUrl);

        try {
            if (requestBodyJSONValue != null) {
                Log.d(TAG, "Body of PUT request to perform is:\n" + requestBodyJSONValue);
                StringEntity entity = new StringEntity(requestBodyJSONValue, "UTF-8");
                put.setEntity(entity);
            }
            response = client.execute(put);
        }
        catch(SocketTimeoutException ste) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (org.apache.http.conn.ConnectTimeoutException cte) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (Throwable e) {
            throw new JsonManagerException("HTTP PUT Oops", e);
        }

        // checkForError runs outside the try, so its JsonManagerException is not rewrapped by the
        // Throwable catch. On success the response is returned with its body unread, and the
        // caller consumes it, for example with getJsonObject.
        checkForError("PUT", response);
        return response;
    }

    /**
     *  Peform an HTTP POST
     *
     * @param jsonable Typically a JSONObject, if there is a body.
     * @param targetUrl The URL for the POST.
     * @return The HttpResponse object from the POST.
     */
    protected HttpResponse performHttpPost(Jsonable jsonable, String targetUrl, int timeout) throws JsonManagerException {

        // Every Jsonable POST overload serialises with toJsonString and delegates to the String
        // form; this one passes no cookie and no extra headers.
        if (jsonable == null) {
            throw new JsonManagerException("Can't POST a null object");
        }

        HttpResponse response = null;
        try {
            response = performHttpPost(jsonable.toJsonString(), targetUrl, timeout,null, null);
        } catch (JSONException jsone) {
            throw new JsonManagerException("Bad JSON", jsone);
        }
        return response;
    }

    /**
     *  Peform an HTTP POST
     *
     * @param jsonable Typically a JSONObject, if there is a body.
     * @param targetUrl The URL for the POST.
     * @param timeout   timeout in miliseconds
     * @param headers   additional header values
     * @return The HttpResponse object from the POST.
     */
    protected HttpResponse performHttpPost(Jsonable jsonable, String targetUrl, int timeout, HashMap<String, String> headers) throws JsonManagerException {

        if (jsonable == null) {
            throw new JsonManagerException("Can't POST a null object");
        }

        HttpResponse response = null;
        try {
            response = performHttpPost(jsonable.toJsonString(), targetUrl, timeout,null, headers);
        } catch (JSONException jsone) {
            throw new JsonManagerException("Bad JSON", jsone);
        }
        return response;
    }

    /**
     *  Peform an HTTP POST
     *
     * @param jsonable Typically a JSONObject, if there is a body.
     * @param targetUrl The URL for the POST.
     * @param timeout   timeout in miliseconds
     * @param validationCookie The cookie for the post headers
     * @param headers   additional header values
     * @return The HttpResponse object from the POST.
     */
    protected HttpResponse performHttpPost(Jsonable jsonable, String targetUrl, int timeout, Cookie validationCookie, HashMap<String, String> headers) throws JsonManagerException {

        if (jsonable == null) {
            throw new JsonManagerException("Can't POST a null object");
        }

        HttpResponse response = null;
        try {
            response = performHttpPost(jsonable.toJsonString(), targetUrl, timeout,validationCookie, headers);
        } catch (JSONException jsone) {
            throw new JsonManagerException("Bad JSON", jsone);
        }
        return response;
    }

    /**
     *  Peform an HTTP POST
     *
     * @param requestBodyJSONValue typically, a JSONObject string
     * @param targetUrl The full URL for the POST
     * @return The HttpResponse object from the POST.
     */
    protected HttpResponse performHttpPost(String requestBodyJSONValue, String targetUrl, int timeOut, HashMap<String, String> headers) throws JsonManagerException {
        return performHttpPost( requestBodyJSONValue,  targetUrl,  timeOut, null, headers);
    }


    /**
     *  Peform an HTTP POST
     *
     * @param requestBodyJSONValue typically, a JSONObject string
     * @param targetUrl The full URL for the POST
     * @return The HttpResponse object from the POST.
     */
    protected HttpResponse performHttpPost(String requestBodyJSONValue, String targetUrl, int timeOut, Cookie validationCookie, HashMap<String, String> headers) throws JsonManagerException {
        DefaultHttpClient client = createHttpClient(timeOut);
        HttpResponse response;
        HttpPost post = createHttpPost(targetUrl);

        // Extra headers are applied after createHttpPost has set the defaults, so a same-named
        // entry replaces them: {"Content-Type": "text/plain"} overrides the JSON content type, and
        // an "Authorization" entry overrides the Basic header.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                post.setHeader(entry.getKey(), entry.getValue());
            }
        }

        try {
            if (requestBodyJSONValue != null) {
                Log.d(TAG, "Body of POST request to perform is:\n" + requestBodyJSONValue);
                StringEntity entity = new StringEntity(requestBodyJSONValue, "UTF-8");
                post.setEntity(entity);
            }

            // The cookie is added to the client's own store, so it stays there for later requests
            // made with that client, not just for this POST.
            if (validationCookie != null) {
                org.apache.http.client.CookieStore cookieStore = client.getCookieStore();
                if (cookieStore != null)
                {
                Log.d(TAG, "HTTPPOST Set-Cookie: " + validationCookie.getName());
                    cookieStore.addCookie(validationCookie);
            }
            }

            response = client.execute(post);
        } catch (SocketTimeoutException ste) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (org.apache.http.conn.ConnectTimeoutException cte) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (Throwable e) {
            throw new JsonManagerException("HTTP POST Oops", e);
        }

        checkForError("POST", response);
        return response;
    }


    /**
     * Utility method for codes >= 400.
     */
    private void checkForError(String transactionName, HttpResponse response) throws JsonManagerException {

        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // Only 400 and above count as errors, so 3xx passes because redirects are not followed. A
        // 404 whose body parses as a JSON object becomes JsonManagerException(404, ErrorResponse);
        // a 500 with an HTML body fails parsing and becomes "http error 500" carrying the status
        // code; a missing body gives "No entity in" plus the transaction name.
        if (statusCode >= 400) {
            Log.e(TAG, transactionName + " error: " + statusCode + " " + statusLine.getReasonPhrase());

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new JsonManagerException("No entity in " + transactionName + " response");
            }

            InputStream instream;
            try {
                instream = entity.getContent();
                String result = convertStreamToString(instream);
                Log.e(TAG, transactionName + " response was:\n" + result);

                JSONObject jo;
                try {
                    jo = new JSONObject(result);
                    instream.close();
                    ErrorResponse errorResponse = new ErrorResponse(jo);
                    throw new JsonManagerException(statusCode, errorResponse);
                } catch (JSONException jsone) {
                    String message = "http error " + statusCode;
                    throw new JsonManagerException(message, statusCode);
                }

            } catch (IOException ioe) {
                throw new JsonManagerException(transactionName + ": response error", ioe);
            }
        }
    }

    /**
     * Passed to CustomSSLSocketFactory when useNativeTrustManager is false. Unlike the credential
     * setters, setting it does not clear client, so it reaches only clients built afterwards.
     */
    private List<String> certificateList = null;

    public List<String> getCertificateList() {
        return certificateList;
    }

    public void setCertificateList(List<String> certificateList) {
        this.certificateList = certificateList;
    }


    /**
     * Reads the whole body and parses it as a JSON object. A missing entity, an unreadable stream,
     * or a body that is not a JSON object (an array, HTML, empty text) all give null rather than
     * an exception, and the log line says POST whatever the request method was.
     */
    public JSONObject getJsonObject(HttpResponse response){
        JSONObject json = null;
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try{
                InputStream instream = entity.getContent();
                String result = convertStreamToString(instream);
                Log.i(TAG, "POST response was:\n" + result);
                json = new JSONObject(result);

                // Must release the connection...
                instream.close();
            } catch (Exception se){
                // ignore exception
            }
        }

        return json;
    }

}
