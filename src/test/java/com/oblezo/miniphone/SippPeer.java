/*
 * Starts sipp as a separate process for one call of a scenario from the test resources, logging
 * into a fresh temporary folder, and waits until its UDP port shows in /proc/net/udp before
 * returning. server makes sipp wait for the phone's requests, and client makes it call the phone's
 * SIP port from the account's proxy port. assertPassed turns sipp's exit code into a test result,
 * and stop kills the process and removes its folder.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The far end of the phone tests: a sipp process (Debian's sip-tester) running one scenario of
 * src/test/resources/phone/sipp on 127.0.0.1 for a single call, then exiting.
 */
final class SippPeer {

    static final String SIPP = "/usr/bin/sipp";

    final Process process;
    final int port;
    final File dir;

    private SippPeer(Process process, int port, File dir) {
        this.process = process;
        this.port = port;
        this.dir = dir;
    }

    /**
     * Binding port 0 lets the kernel pick a free port; the socket closes on return so the caller
     * can bind that port.
     */
    static int freeUdpPort() throws SocketException {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** sipp waiting for the phone's requests on a free port. */
    static SippPeer server(String scenario) throws Exception {
        return start(scenario, null, freeUdpPort());
    }

    /**
     * sipp on port (the account's proxy, so the phone's requests in the call come back to it)
     * sending its requests to the phone's SIP port.
     */
    static SippPeer client(String scenario, int port, int phonePort, String service) throws Exception {
        return start(scenario, "127.0.0.1:" + phonePort, port, "-s", service);
    }

    private static SippPeer start(String scenario, String remote, int port, String... extra) throws Exception {
        // Converting the resource URL to a File needs the resources on the file system rather than
        // inside a jar.
        File sf = new File(SippPeer.class.getResource("/phone/sipp/" + scenario).toURI());
        File dir = Files.createTempDirectory("sipp").toFile();
        List<String> cmd = new ArrayList<String>();
        cmd.add(SIPP);
        if (remote != null)
            cmd.add(remote);
        // -m 1 ends sipp after one call, and -timeout 30s with -timeout_error makes a stalled
        // scenario exit with an error instead of hanging.
        cmd.addAll(Arrays.asList("-sf", sf.getPath(), "-i", "127.0.0.1", "-p", String.valueOf(port),
                "-m", "1", "-nostdin", "-timeout", "30s", "-timeout_error",
                "-trace_err", "-error_file", new File(dir, "errors.log").getPath(),
                "-trace_msg", "-message_file", new File(dir, "messages.log").getPath()));
        cmd.addAll(Arrays.asList(extra));
        Process p = new ProcessBuilder(cmd).directory(dir)
                .redirectErrorStream(true).redirectOutput(new File(dir, "screen.log")).start();
        SippPeer peer = new SippPeer(p, port, dir);
        peer.awaitListening();
        return peer;
    }

    /**
     * Waits until sipp holds its UDP port on 127.0.0.1, as the kernel's socket table shows it (a
     * probe that bound the port itself could take it from sipp while it starts).
     */
    private void awaitListening() throws Exception {
        String local = String.format("0100007F:%04X", port);
        long end = System.currentTimeMillis() + 5000;
        // Stops early when sipp has already exited, for example on a scenario error, and then
        // fails with its logs.
        while (System.currentTimeMillis() < end && process.isAlive()) {
            for (String line : Files.readAllLines(Paths.get("/proc/net/udp"))) {
                String[] columns = line.trim().split("\\s+");
                // Column 0 is the row number, so the local address is column 1; the header line
                // never matches.
                if (columns.length > 1 && columns[1].equals(local)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("sipp did not start: " + log());
    }

    /** Waits for the end of the scenario; fails the test unless sipp ended it successfully. */
    void assertPassed() throws Exception {
        // 40 s is longer than sipp's own 30 s timeout, so a scenario that times out normally ends
        // by itself first.
        if (!process.waitFor(40, TimeUnit.SECONDS)) {
            process.destroy();
            fail("sipp did not end: " + log());
        }
        if (process.exitValue() != 0)
            fail("sipp exit " + process.exitValue() + ": " + log());
    }

    /** Ends sipp if still running and removes its files. */
    void stop() throws InterruptedException {
        if (process.isAlive()) {
            process.destroy();
            process.waitFor(5, TimeUnit.SECONDS);
        }
        // listFiles does not recurse and delete on the folder works only when it is empty, which
        // holds because sipp writes only plain files here.
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                f.delete();
        dir.delete();
    }

    String log() {
        StringBuilder sb = new StringBuilder();
        // screen.log is left out; read failures are appended in place of the text so the report
        // still comes out.
        for (String name : new String[] { "errors.log", "messages.log" }) {
            File f = new File(dir, name);
            if (f.exists()) {
                try {
                    sb.append("\n--- ").append(name).append('\n')
                            .append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    sb.append(e);
                }
            }
        }
        return sb.toString();
    }
}
