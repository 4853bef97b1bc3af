/*
 * Runs a throwaway Prosody instance for the chat tests. The constructor fills the config template
 * with a temp folder, a free loopback port and the plugin folder. It then registers the listed
 * users, starts the server and waits until the port accepts connections. close() stops the process
 * and deletes the folder, and the constructor also calls it when start-up fails.
 */
package mv.muc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Debian's prosody for the chat tests: writes src/test/resources/xmpp/prosody.cfg.lua with data
 * and log under a temp folder and a free loopback port, registers the users of users.txt with
 * prosodyctl, starts it and stops it again on close.
 */
public class ProsodyServer implements AutoCloseable {

	public static final String DOMAIN = "localhost";
	public static final String MUC_HOST = "mcast." + DOMAIN;

	private final File dir;
	private final Process process;
	public final int port;

	public ProsodyServer() throws Exception {
		dir = Files.createTempDirectory("prosody").toFile();
		new File(dir, "data").mkdirs();
		port = freePort();
		File config = new File(dir, "prosody.cfg.lua");
		String template = resource("/xmpp/prosody.cfg.lua");
		Files.write(config.toPath(), template.replace("@DIR@", dir.getAbsolutePath())
				.replace("@PORT@", String.valueOf(port))
				.replace("@PLUGINS@", pluginDir().getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
		// Each line holds a user name and a password separated by whitespace; lines with any other
		// number of fields, blank ones included, are skipped.
		for (String line : resource("/xmpp/users.txt").split("\n")) {
			String[] user = line.trim().split("\\s+");
			if (user.length == 2) {
				run("prosodyctl", "--config", config.getAbsolutePath(), "register", user[0], DOMAIN, user[1]);
			}
		}
		process = new ProcessBuilder("prosody", "--config", config.getAbsolutePath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		// Polls the port every 100 ms for up to 15 seconds and gives up early if the process has
		// already exited; the server's log goes into the error.
		long end = System.currentTimeMillis() + 15000;
		while (!listening()) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				close();
				throw new IOException("prosody did not start: " + log());
			}
			Thread.sleep(100);
		}
	}

	public String log() throws IOException {
		File f = new File(dir, "prosody.log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Override
	public void close() throws Exception {
		if (process != null) {
			process.destroy();
			// The process is first asked to end and is only forced after 10 seconds.
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		}
		try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
			// Reverse order reaches each file before its parent folder, so every folder is already
			// empty when File.delete gets to it.
			files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	private boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 makes the system pick a free port, which is read and then released for
		// the server to take.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** The group service module, stubs/xmpp-mcast, found from the working folder up. */
	private static File pluginDir() throws IOException {
		// Walks from the working folder up through its parents, so the tests can run from any
		// folder below the one holding stubs.
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File p = new File(d, "stubs/xmpp-mcast");
			if (new File(p, "mod_mcast.lua").exists()) {
				return p;
			}
		}
		throw new IOException("stubs/xmpp-mcast not found");
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = ProsodyServer.class.getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException(name + " missing");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void run(String... cmd) throws Exception {
		List<String> args = new ArrayList<String>();
		for (String c : cmd) {
			args.add(c);
		}
		Process p = new ProcessBuilder(args).redirectErrorStream(true)
				.redirectOutput(new File(dir, "prosodyctl.txt")).start();
		// The tool's output lands in prosodyctl.txt, which each call overwrites.
		if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
			p.destroyForcibly();
			throw new IOException("prosodyctl failed: " + String.join(" ", cmd));
		}
	}
}
