/*
 * Sends one JSON HTTP request at a time, holding per-request inputs (headers, body, cookie labels,
 * file path) that each call uses and then resets. A caller sets those inputs, plus any credentials
 * and a cookie, then calls one of the requestX methods. request opens the connection and applies
 * headers, cookies, security and body in that order. It then connects, records a snapshot for
 * repeatRequest and reads the response. The response text, status code, selected response headers
 * and captured cookies stay readable through getters until the next request, and URL parts live in
 * one shared UrlBuilder.
 */
package com.rest.android.cmsclient.data;

import android.text.TextUtils;

import com.oblezo.mvutil.Log;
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
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {

    private static final String TAG = "HttpManager";

    /**
     * handleCoockies uses each label as a response header name and parses that header's values as
     * cookies; this is one such label.
     */
    private static final String VALIDATION_REQUEST_COOKIE_NAME = "validationRequest";

    private String username;
    private String password;
    private String body;

    private String userAgent;
    /**
     * null - the current body is kept when the last request is repeated
     */
    private String oldBody;
    /**
     * The snapshot of the last request that connected, filled by saveRequest. Until a request has
     * connected these are null, and repeatRequest then ends in a JsonManagerException that wraps
     * the resulting NullPointerException.
     */
    private Method oldMethod;
    private UrlBuilder oldUrl;
    private int oldTimeout;
    private String filePath;
    /**
     * These are one-shot: clear() empties the list after every request, so labels must be added
     * again before each call whose cookies should be captured.
     */
    private List<String> coockieLables;
    /**
     * Per-request headers, emptied by clear() after every request; oldHeaders keeps a separate
     * copy for repeatRequest.
     */
    private HashMap<String, String> headers;
    private HashMap<String, String> oldHeaders;
    /**
     * Keys are registered with a null value by addResponseHeader and are filled in after each
     * successful response. clear() does not touch this map, so both keys and values persist until
     * clearResponseHeaders.
     */
    private HashMap<String, String> responseHeaders;
    private int responseCode;
    private String lastResponse;
    /**
     * currentCookie is sent on the next request and then dropped, while lastCookie is rebuilt from
     * every successful response.
     */
    private CookieManager currentCookie;
    private CookieManager lastCookie;
    /**
     * getUrl, getBaseUrl and getExtendedUrl all reset and return this same instance, so a builder
     * obtained earlier changes along with it.
     */
    private UrlBuilder url;
    /**
     * Unless this is set to true, URLs must be https, because setSecurity casts every connection
     * to HttpsURLConnection.
     */
    private boolean useNativeTrustManager;
    private List<String> certificateList = null;

    public HttpManager() {
        coockieLables = new ArrayList<>();
        headers = new HashMap<>();
        oldHeaders = new HashMap<>();
        responseHeaders = new HashMap<>();
        url = new UrlBuilder();

    }

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    public String requestGet(int timeout, UrlBuilder url) throws JsonManagerException {
        return request(Method.GET, url, timeout);
    }

    public String requestPost(int timeout, UrlBuilder url) throws JsonManagerException {
        return request(Method.POST, url, timeout);
    }

    public String requestPut(int timeout, UrlBuilder url) throws JsonManagerException {
        return request(Method.PUT, url, timeout);
    }

    public String requestDelete(int timeout, UrlBuilder url) throws JsonManagerException {
        return request(Method.DELETE, url, timeout);
    }

    /**
     * Headers and body must be applied before connect(), and setBody comes last because opening
     * the output stream connects implicitly. A JsonManagerException, such as an HTTP error from
     * handleResponse, passes through unchanged. A connect timeout maps to CONNECTION_TIMEOUT, and
     * anything else is wrapped.
     */
    private String request(Method method, UrlBuilder url, int timeout) throws JsonManagerException {
        // A failed call therefore leaves getLastResponse returning "" rather than the previous
        // response.
        lastResponse = "";
        HttpURLConnection connection = null;
        try {
            connection = getConnection(url, method, timeout);
            setheaders(connection);
            setCoockies(connection);
            setSecurity(connection);
            setBody(connection);

            connection.connect();
            // This runs only after connect succeeds, so a request that fails to connect leaves the
            // earlier snapshot in place. It also runs before clear() in finally empties headers
            // and body.
            saveRequest(method, url, timeout);
            handleResponse(connection);
        } catch (JsonManagerException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (Throwable e) {
            throw new JsonManagerException("HTTP PUT Oops", e);
        } finally {
            // Runs on success and failure alike, so every request starts with no leftover headers,
            // body, file path or cookie labels.
            clear();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return lastResponse;
    }

    /**
     * Headers are copied entry by entry, because clear() empties the live map right after this.
     * The URL is kept as a builder reference rather than a string, so a repeat calls make() again
     * and sends whatever URL the shared builder holds at that moment.
     */
    private void saveRequest(Method method, UrlBuilder url, int timeout) {
        oldMethod = method;
        oldUrl = url;
        oldTimeout = timeout;

        oldHeaders.clear();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            oldHeaders.put(entry.getKey(), entry.getValue());
        }
        oldBody = body;
    }

    /**
     * The repeat does not re-add cookie labels, the file path or a cookie, because those were
     * consumed by the first call. Its result is read through getLastResponse. If setBody was
     * called after the last request, oldBody is null and the new body is sent, e.g. request with
     * body "x", then setBody("y"), then repeatRequest sends "y".
     */
    public void repeatRequest() throws JsonManagerException {
        headers.clear();
        for (Map.Entry<String, String> entry : oldHeaders.entrySet()) {
            headers.put(entry.getKey(), entry.getValue());
        }
        if (oldBody != null) {
            body = oldBody;
        }
        request(oldMethod, oldUrl, oldTimeout);
    }

    private void clear() {
        body = null;
        filePath = null;
        headers.clear();
        coockieLables.clear();
    }

    private HttpURLConnection getConnection(UrlBuilder url, Method method, int timeout) throws IOException {
        String urlStr = url.make();
        Log.d(TAG, "url: " + urlStr);
        URL realUrl = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
        connection.setRequestMethod(method.toString());
        // Only the connect timeout is set, so SocketTimeoutException here reflects connecting;
        // reads keep the connection's default timeout.
        connection.setConnectTimeout(timeout);
        return connection;
    }

    private void setSecurity(HttpURLConnection connection) throws IOException, KeyStoreException, CertificateException,
            NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {

        // Basic authentication is added only when both values are non-null, and it is sent on
        // every request.
        if (username != null && password != null) {
            String authorization = "Basic " + Base64Utility.encode(username + ":" + password);
            connection.setRequestProperty("Authorization", authorization);
        }
        // A new TLS context is built per request, using CustomTrustManager with the current
        // certificateList, which may be null.
        if (!useNativeTrustManager) {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new CustomTrustManager(certificateList)}, new SecureRandom());
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(sc.getSocketFactory());
        }
    }

    /**
     * Caller headers go first, so the fixed Content-Type, Accept, charset and a non-null
     * User-Agent replace any caller header of the same name.
     */
    private void setheaders(HttpURLConnection connection) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("charset", "utf-8");
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
    }

    private void setBody(final HttpURLConnection connection)
            throws IOException {
        // Without a body no output stream is opened, so the request carries none.
        if (body != null) {
            connection.setRequestProperty("Content-length", String.valueOf(body.getBytes().length));
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // getOutputStream connects implicitly, so every setRequestProperty call must come
            // before this line.
            final OutputStream wr = connection.getOutputStream();
            wr.write(body.getBytes("UTF-8"));
            wr.close();
        }
    }

    /**
     * lastCookie is always a new manager here, so it is empty rather than null when no labels were
     * registered. Only the first cookie of each parsed header value is kept, and it is stored with
     * a null URI.
     */
    private void handleCoockies(HttpURLConnection connection) {
        lastCookie = new CookieManager();
        Map<String, List<String>> headers = connection.getHeaderFields();
        for (String lable : coockieLables) {
            List<String> coockies = headers.get(lable);
            if (coockies != null) {
                for (String coockie : coockies) {
                    List<HttpCookie> c = HttpCookie.parse(coockie);
                    lastCookie.getCookieStore().add(null, c.get(0));
                }
            }
        }
    }

    /**
     * The cookie is used for exactly one request and is dropped even if the store was empty.
     * Cookies are joined by their toString() with ";", e.g. version-0 cookies a=1 and b=2 give
     * "a=1;b=2".
     */
    private void setCoockies(HttpURLConnection connection) {
        if (currentCookie != null) {
            if (currentCookie.getCookieStore().getCookies().size() > 0) {
                connection.setRequestProperty("Cookie", TextUtils.join(
                        ";", currentCookie.getCookieStore().getCookies()));
            }
            currentCookie = null;
        }
    }

    /**
     * Cookies, file output and response headers are processed only for status codes below 400.
     */
    private void handleResponse(HttpURLConnection connection)
            throws IOException, JsonManagerException, JSONException {
        responseCode = connection.getResponseCode();
        Log.d(TAG, "responseCode: " + responseCode);
        Log.d(TAG, "responseMessage: " + connection.getResponseMessage());

        // error responses carry their body on the error stream
        InputStream stream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        lastResponse = stream != null ? readStream(stream) : "";
        if (responseCode >= 400) {
            // getLastJsonObject gives null unless the body starts with "{", and it throws its own
            // JsonManagerException if such a body fails to parse.
            ErrorResponse errorResponse = new ErrorResponse(this.getLastJsonObject());
            throw new JsonManagerException(responseCode, errorResponse);
        }
        handleCoockies(connection);
        Log.d(TAG, "filePath: " + filePath);
        if (filePath != null) {
            // With a file path the text goes to that file instead of the log, and lastResponse
            // still holds it.
            stringToFile(lastResponse);
        } else {
            printLongMsg("response: " + lastResponse);
        }
        // Replacing the value of an existing key is not a structural change, so put is allowed
        // during this iteration. A header missing from the response stores null.
        for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            String value = connection.getHeaderField(name);
            responseHeaders.put(name, value);
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public CookieManager getLastCookie() {
        return lastCookie;
    }

    public void setCookie(CookieManager currentCookie) {
        this.currentCookie = currentCookie;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Returns null both when there is no response and when the text does not start with "{", e.g.
     * an array or the "" left by a failed call. It throws only when an object-like text fails to
     * parse.
     */
    public JSONObject getLastJsonObject() throws JsonManagerException {
        JSONObject jObject = null;
        if (lastResponse != null) {
            try {
                if (lastResponse.startsWith("{")) {
                    jObject = new JSONObject(lastResponse);
                }
            } catch (JSONException e) {
                throw new JsonManagerException("HTTP PUT Oops", e);
            }
            return jObject;
        } else {
            return null;
        }
    }

    /**
     * Unlike getLastJsonObject, parse errors are swallowed and give null.
     */
    public JSONArray getLastJsonArray() {
        JSONArray jArray = null;
        if (lastResponse != null) {
            try {
                if (lastResponse.startsWith("[")) {
                    jArray = new JSONArray(lastResponse);
                }
            } catch (JSONException e) {
            }
            return jArray;
        } else {
            return null;
        }
    }

    /**
     * Resets the shared builder to base URL plus "/" plus endPoint.
     */
    public UrlBuilder getUrl() {
        return url.newUrl();
    }

    public UrlBuilder getBaseUrl() {
        return url.newBaseUrl();
    }

    public UrlBuilder getExtendedUrl() {
        return url.newUrl().addUserName().addDeviceId();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void addResponseHeader(String key) {
        responseHeaders.put(key, null);
    }

    public String getResponseHeaderValue(String key) {
        return responseHeaders.get(key);
    }

    public void clearResponseHeaders() {
        responseHeaders.clear();
    }

    /**
     * Like any label, this lasts for the next request only.
     */
    public void addValidationCookie() {
        addCookieLable(VALIDATION_REQUEST_COOKIE_NAME);
    }

    public void addCookieLable(String lable) {
        coockieLables.add(lable);
    }

    /**
     * This also puts the user name into the URL builder for addUserName; setUsername changes only
     * the authentication value.
     */
    public void setCradentials(String username, String password) {
        this.username = username;
        this.password = password;
        url.setUserName(username);
    }

    /**
     * If serialization throws, the body and oldBody are left as they were.
     */
    public void setBody(Jsonable entity) {
        try {
            setBody(entity.toJsonString());
        } catch (JSONException e) {
        }
    }

    public void setBody(String body) {
        // Dropping oldBody makes repeatRequest send this new body instead of the previous one.
        oldBody = null;
        this.body = body;
    }

    /**
     * One-shot: clear() resets this after the next request.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setBaseUrl(String baseUrl) {
        url.setBaseUrl(baseUrl);
    }

    public void setEndPoint(String endPoint) {
        url.setEndPoint(endPoint);
    }

    public void setDeviceId(String deviceId) {
        url.setDeviceId(deviceId);
    }

    public void setVersion(String version) {
        url.setVersion(version);
    }

    public void setDomainName(String domainName) {
        url.setDomainName(domainName);
    }

    /**
     * Splits output into 4000-character log calls by recursion, e.g. 9000 characters are logged as
     * 4000, 4000 and 1000.
     */
    public void printLongMsg(String msg) {
        if (msg.length() > 4000) {
            Log.d(TAG, "" + msg.substring(0, 4000));
            printLongMsg(msg.substring(4000));
        } else {
            Log.d(TAG, "" + msg);
        }
    }

    public String getDomain() {
        return url.getDomain();
    }

    /**
     * readLine drops line terminators, so a multi-line response is joined without newlines.
     * Decoding uses the platform default charset, and an IOException mid-read returns what was
     * read so far.
     */
    private String readStream(InputStream is) {
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * Copies the stream into filePath in 1024-byte chunks, and errors are logged, not thrown.
     */
    private void saveInputStream(InputStream is) {
        Log.d(TAG, "saveInputStream");
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // mkdirs creates the whole path including the final name as a directory, and
                // delete removes that last one, leaving only the parent directories.
                file.mkdirs();
                file.delete();
            }
            OutputStream output = new FileOutputStream(new File(filePath));
            byte[] buffer = new byte[1024];
            int b;
            while ((b = is.read(buffer)) != -1) {
                output.write(buffer, 0, b);
            }
            is.close();
            output.flush();
            output.close();
            Log.d(TAG, "file saved successfully");
        } catch (IOException e) {
            Log.e(TAG, "saveInputStream ERROR", e);
        }
    }

    /**
     * Overwrites filePath with the text. The parent directory must already exist, and errors are
     * only logged.
     */
    private void stringToFile(String str) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(filePath));
            writer.write(str);
            Log.d(TAG, "file saved successfully");
        } catch (IOException e) {
            Log.e(TAG, "stringToFile ERROR", e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUseNativeTrustManager(boolean useNativeTrustManager) {
        this.useNativeTrustManager = useNativeTrustManager;
    }

    /**
     * Read again on each request by setSecurity, and null until set.
     */
    public void setCertificateList(List<String> certificateList) {
        this.certificateList = certificateList;
    }

}
