package com.oblezo.sip.stack;

import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;

/**
 * Intialize stack,
 * add transaction servers and request servers.
 *
 */
public class SipUserAgent {
    private static UACore core;

    /**
     * When set, this route is applied to all requests; null means no predefined route.
     */
    private static Route predefinedRoute; // route for all requests

    /**
     * A null string clears the route; a non-null string is parsed and may throw SipException.
     */
    public static void setPredefinedRoute(String s) throws SipException {
        setPredefinedRoute(s != null ? new Route(s) : null);
    }

    public static void setPredefinedRoute(Route route) {
        predefinedRoute = route;
    }

    public static boolean hasPredefinedRoute() {
        return predefinedRoute != null;
    }

    public static Route getPredefinedRoute() {
        return predefinedRoute;
    }

    /**
     * Setup stack.
     *
     * @throws SipException exception
     */
    public static void initialize() throws SipException {
        // On re-initialization only the transport is closed and rebuilt; timers, transactions and
        // dialogs are set up once, on the first call.
        if (TransportManager.isInitialized()) {
            TransportManager.close();
        } else {
            SipTimer.initialize(SipConfiguration.getTimerThreads());
            TransactionManager.initialize();
            DialogManager.initialize();
        }

        // build the core
        core = new UACore();
        TransportManager.initialize(core);
    }

    /**
     * is stack initialized ?
     * @return initialized?
     */
    public static boolean isInitialized() {
        return TransportManager.isInitialized();
    }

    /**
     * Add transaction server for Method type.
     *
     * @param method method
     * @param transactionServer transaction server
     * @throws SipException exception
     */
    public static void addTransactionServer(String method, TransactionServerInterface transactionServer) throws SipException {
        // The core exists only after initialize() has run; each change below rebuilds the Allow
        // header so 405 responses list the current methods.
        if (core == null) {
            throw new IllegalStateException("Call init() before");
        }

        core.addTransactionServer(method, transactionServer);
        core.buildAllowHeader();
    }

    /**
     * Remove transaction server for Method type.
     * @param method method 
     */
    public static void removeTransactionServer(String method) {
       if (core == null) {
            throw new IllegalStateException("Call init() before");
        }

        core.removeTransactionServer(method);
        core.buildAllowHeader();
    }

    /**
     * Add request server for Method type.
     * @param method method
     * @param requestServer request server
     * @throws SipException exception
     */
    public static void addRequestServer(String method, RequestServerInterface requestServer) throws SipException {
        if (core == null) {
            throw new IllegalStateException("Call init() before");
        }

        core.addRequestServer(method, requestServer);
        core.buildAllowHeader();
    }

    /**
     * Remove request server for Method type.
     * @param method method name
     */
    public static void removeRequestServer(String method) {
       if (core == null) {
            throw new IllegalStateException("Call init() before");
        }

        core.removeRequestServer(method);
        core.buildAllowHeader();
    }

}
