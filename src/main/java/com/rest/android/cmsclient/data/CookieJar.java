/*
 * Keeps a copy of one HTTP client's cookies so they can be moved into another client.
 * fillCookiesFromClient replaces the held list with a snapshot of a client's cookie store, and
 * addAllCookiesToRequest adds every held cookie into a given client's store.
 */
package com.rest.android.cmsclient.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

class CookieJar {
    /**
     * A synchronized wrapper, so clear, addAll and each single access do not interleave across
     * threads.
     */
    private final List<Cookie> cookies = Collections.synchronizedList(new ArrayList<Cookie>());

    public void clear() {
        cookies.clear();
    }

    /**
     * Clear all cookies and then fill with the current cookies
     */
    public void fillCookiesFromClient(DefaultHttpClient client) {
        clear();
        cookies.addAll(client.getCookieStore().getCookies());
    }

    public void addAllCookiesToRequest(DefaultHttpClient client) {
        for(Cookie cookie: cookies) {
            client.getCookieStore().addCookie(cookie);
        }
    }
}
