/*
 * Loads StackPeer through a fresh class loader per instance and drives it by reflection. call
 * finds a public static method by name and argument count and invokes it; event waits for
 * StackPeer's next event line; close runs its shutdown. Only JDK types such as String, Integer and
 * Long cross between the test and the stack, because every other class exists once per loader.
 * freePort supplies loopback ports for the stacks to listen on.
 */
package com.oblezo.sip.stack;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Enumeration;

/**
 * A SIP stack of its own: StackPeer and the whole stack loaded by a separate class loader, so
 * that two stacks (with their static state) can talk to each other inside one JVM.
 */
final class IsolatedStack implements AutoCloseable {

    /**
     * Defines every class outside the JDK anew from the bytes the test's own loader finds, so it
     * works with any class path layout (plain, or a surefire manifest jar).
     */
    private static final class Loader extends ClassLoader {
        private final ClassLoader source;

        Loader(ClassLoader source) {
            // With the platform loader as parent, only JDK classes are delegated upward. Every
            // other class reaches findClass and is defined here, so this loader gets its own
            // copies and its own statics.
            super(ClassLoader.getPlatformClassLoader());
            this.source = source;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try (InputStream in = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                // A class the source loader cannot find surfaces as ClassNotFoundException. So
                // does a read failure, with the IOException kept as the cause.
                byte[] b = in.readAllBytes();
                return defineClass(name, b, 0, b.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        @Override
        protected URL findResource(String name) {
            // Resources are served by the source loader, so files the stack reads from the class
            // path are still found.
            return source.getResource(name);
        }

        @Override
        protected Enumeration<URL> findResources(String name) throws IOException {
            return source.getResources(name);
        }
    }

    private final Class<?> peer;

    IsolatedStack() throws Exception {
        peer = new Loader(IsolatedStack.class.getClassLoader()).loadClass(StackPeer.class.getName());
    }

    /** Calls the static StackPeer method of that name. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : peer.getMethods()) {
            // The first public method with that name and argument count is used, without checking
            // parameter types, so overloads with the same count cannot be told apart. A wrong
            // argument type fails inside invoke with IllegalArgumentException.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // The stack's own exception is rethrown unwrapped so callers see it directly.
                    // Any other Throwable is wrapped in RuntimeException, because call declares
                    // only Exception.
                    Throwable cause = e.getCause();
                    if (cause instanceof Exception) {
                        throw (Exception) cause;
                    }
                    throw new RuntimeException(cause);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for the next event of this stack (null after the timeout). */
    String event() throws Exception {
        // The timeout is a Long so that it matches StackPeer.event(Long) by reflection; 10000
        // means ten seconds.
        return (String) call("event", 10000L);
    }

    @Override
    public void close() throws Exception {
        call("shutdown");
    }

    /** A port that is free on 127.0.0.1 for the transport (UDP or a stream one). */
    static int freePort(boolean udp) throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a port. The socket is closed on return, so the stack can
        // bind the same number.
        if (udp) {
            try (DatagramSocket s = new DatagramSocket(0, lo)) {
                return s.getLocalPort();
            }
        }
        try (ServerSocket s = new ServerSocket(0, 1, lo)) {
            return s.getLocalPort();
        }
    }
}
