/*
 * Wraps a socket stream so that a read timeout is never seen by the reader. Each read is retried
 * until it returns data or end of stream, or throws some other IOException.
 */
package com.oblezo.sip.stack.transport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Socket input of a TCP/TLS connection. The socket has a read timeout so that blocked reads wake
 * up now and then; such a timeout is not an error for the reader, so the read is simply repeated.
 * A closed socket still ends the read with its exception.
 */
public class InputStreamWrapper extends FilterInputStream {

    public InputStreamWrapper(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        while (true) {
            try {
                // Returns -1 at end of stream unchanged, so the caller still sees the connection
                // end.
                return in.read();
            } catch (SocketTimeoutException e) {
                // no data yet: wait again
            }
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        while (true) {
            try {
                // Returns the underlying count or -1 as is; only SocketTimeoutException is
                // swallowed, so a single call may block for many timeout periods.
                return in.read(b, off, len);
            } catch (SocketTimeoutException e) {
                // no data yet: wait again
            }
        }
    }
}
