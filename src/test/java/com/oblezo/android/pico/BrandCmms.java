/*
 * Starts a CMMS server on a free local port from a JSON config resource, first replacing its
 * quoted placeholder ports with the fixture's registrar port and a chat port. It then points the
 * app at the server by writing the server's URL as the only entry of the cmms_urls string array
 * and saving the store. It also gives the Robolectric telephony manager the IMEI constant as
 * device id. The caller keeps the returned object and calls stop when it is done.
 */
package com.oblezo.android.pico;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixlator.cmmsstub.CmmsServer;
import com.oblezo.android.pico.resource.ResourceManager;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * For the CMMS brand logins (Paltel, Pelephone, Peerless, SBB), next to AppFixture: the CMMS
 * stand-in on a free port of 127.0.0.1 with the domains of app/brands/cmms.json, whose SIP
 * server ("SIP_PORT" there) is the fixture's registrar. The app reads the CMMS addresses from
 * its cmms_urls array; they are set here through the app's string store, which that array is
 * read through.
 */
public final class BrandCmms {

    public static final String IMEI = "356938035643809";

    public final CmmsServer server;

    private BrandCmms(CmmsServer server) {
        this.server = server;
    }

    public static BrandCmms start(AppFixture app) throws Exception {
        // Chat port 0 only matters if the config holds a quoted "CHAT_PORT"; otherwise the second
        // replace changes nothing.
        return start(app, "/app/brands/cmms.json", 0);
    }

    /**
     * (Added for chat.) The same with another config, whose chat server ("CHAT_PORT" there, as in
     * app/brands/cmms-chat.json) is on chatPort of 127.0.0.1.
     */
    public static BrandCmms start(AppFixture app, String configResource, int chatPort) throws Exception {
        String config;
        // getResourceAsStream gives null for a path that is not on the classpath, so a wrong
        // configResource fails here with a NullPointerException.
        try (InputStream in = BrandCmms.class.getResourceAsStream(configResource)) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The quotes are replaced along with the placeholder, so the JSON gets a number: with
        // registrar port 5062, "SIP_PORT" becomes 5062. The first argument 0 lets the server take
        // a free port, which getPort reports once it has started.
        CmmsServer server = new CmmsServer(0, new StringReader(config.replace("\"SIP_PORT\"", String.valueOf(app.registrar.port))
                .replace("\"CHAT_PORT\"", String.valueOf(chatPort))));
        server.start();
        ResourceManager strings = ResourceManager.getInstance();
        // The one local URL replaces any earlier list under cmms_urls. The put comes before
        // saveSto so that the saved store carries it.
        strings.getCurrentSto().getStringArrayList().put("cmms_urls",
                Collections.singletonList("http://127.0.0.1:" + server.getPort() + "/cmms"));
        strings.saveSto();
        // the device the CMMS stand-in knows the user's phone by
        TelephonyManager tm = (TelephonyManager) app.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony shadow refuses getDeviceId without the read-phone-state permission, so the
        // permission is set along with the id.
        shadowOf(tm).setReadPhoneStatePermission(true);
        shadowOf(tm).setDeviceId(IMEI);
        return new BrandCmms(server);
    }

    public void stop() {
        server.stop();
    }
}
