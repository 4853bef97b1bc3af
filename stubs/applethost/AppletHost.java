// Stand-in for a browser's applet runtime, which no machine has: shows one applet in a window,
// hands it its parameters and document base, calls init and start, and stop and destroy when the
// window is closed. showDocument and showStatus print what a browser would do.
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * java applethost.AppletHost [code=CLASS] [width=W] [height=H] [NAME=VALUE ...]
 * runs the applet CLASS (default unnamed.hm20master) W by H pixels (default 480 by 240) with
 * the given parameters; the document base is the working directory.
 */
public class AppletHost implements AppletStub, AppletContext {

    public final Applet applet;
    public final Frame frame;
    private final Map<String, String> parameters = new HashMap<>();
    private final URL documentBase;
    private boolean active;

    public AppletHost(Applet applet, Map<String, String> parameters, URL documentBase) {
        this.applet = applet;
        this.documentBase = documentBase;
        // Browsers match parameter names without regard to case.
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            this.parameters.put(e.getKey().toLowerCase(), e.getValue());
        }
        frame = new Frame(applet.getClass().getName());
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    /** Sizes the applet, calls init, shows the window and calls start. */
    public void open() {
        applet.setStub(this);
        applet.setSize(number("width", 480), number("height", 240));
        applet.init();
        // The applet sits at 0,0 of its own area, as in a page.
        Panel page = new Panel(new BorderLayout());
        page.add(applet, BorderLayout.CENTER);
        frame.add(page, BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
        active = true;
        applet.start();
    }

    public void close() {
        if (!active) {
            return;
        }
        active = false;
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    private int number(String name, int otherwise) {
        String value = getParameter(name);
        return value == null ? otherwise : Integer.parseInt(value.trim());
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public URL getDocumentBase() {
        return documentBase;
    }

    @Override
    public URL getCodeBase() {
        // Gives the document base, whereas a browser's code base is the folder the applet's
        // classes were loaded from, which can differ.
        return documentBase;
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
        applet.setSize(width, height);
        frame.pack();
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    @Override
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    @Override
    public Applet getApplet(String name) {
        return name.equalsIgnoreCase(getParameter("name")) ? applet : null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    @Override
    public void showDocument(URL url) {
        System.out.println("showDocument " + url);
    }

    @Override
    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " in " + target);
    }

    @Override
    public void showStatus(String status) {
        System.out.println("status " + status);
    }

    /**
     * Keeps nothing, so getStream always gives null and getStreamKeys nothing. The AppletContext
     * contract instead gives back a stream set under a key when that key is asked for.
     */
    @Override
    public void setStream(String key, InputStream stream) {
    }

    @Override
    public InputStream getStream(String key) {
        return null;
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq <= 0) {
                System.err.println("usage: AppletHost [code=CLASS] [width=W] [height=H] [NAME=VALUE ...]");
                System.exit(2);
            }
            parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        String code = parameters.getOrDefault("code", "unnamed.hm20master");
        Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        URL base;
        try {
            base = new File(".").getCanonicalFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        final AppletHost host = new AppletHost(applet, parameters, base);
        host.frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                System.exit(0);
            }
        });
        host.open();
    }
}
