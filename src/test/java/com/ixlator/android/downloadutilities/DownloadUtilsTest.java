/*
 * Tests DownloadUtils against an in-process HttpServer on a free loopback port. Its /packs/
 * handler records every Authorization header, checks it against fixed basic credentials and serves
 * the named file from the media test resources. downloadAndExtractTarFile fetches and unpacks an
 * archive and reports progress to a listener. copyExtractedFileToFolder then moves the unpacked
 * files into the engine folder, so the two calls must run in that order.
 */
package com.ixlator.android.downloadutilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Resource packs are fetched from an HTTP server with basic authentication, unpacked from
 * .tar.gz into a temporary folder and then moved to the engine folder. The server here runs on
 * 127.0.0.1 and serves the archives under src/test/resources/media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadUtilsTest {

	private HttpServer server;
	/**
	 * Holds every Authorization header the server receives, including null when none was sent;
	 * tests count the entries to tell whether a request was made at all.
	 */
	private final List<String> authorizations = new ArrayList<String>();
	private Context context;

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/packs/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			authorizations.add(auth);
			// The file name is the path after /packs/; for example, /packs/lp_en-US_12.tar.gz
			// gives lp_en-US_12.tar.gz.
			String name = exchange.getRequestURI().getPath().substring("/packs/".length());
			byte[] body = resource(name);
			String expected = "Basic " + Base64.getEncoder().encodeToString("voca:secret".getBytes(StandardCharsets.UTF_8));
			// Credentials are checked before the file lookup, so a wrong password gets 401 even
			// for a file that exists. Only with the right credentials does a missing file give
			// 404.
			if (!expected.equals(auth)) {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(401, -1);
			} else if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/packs/" + name;
	}

	/**
	 * Reads the whole resource into memory. It returns null both when the resource does not exist
	 * and on any read error, and the handler answers either case with 404.
	 */
	private static byte[] resource(String name) {
		try (InputStream in = DownloadUtilsTest.class.getResourceAsStream("/media/" + name)) {
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; )
				out.write(b, 0, n);
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void downloadsPackUnpacksItAndMovesItToTheEngineFolder() throws Exception {
		final List<Integer> progress = new ArrayList<Integer>();
		IDownloadProgressListener listener = new IDownloadProgressListener() {
			public void updateDownloadProgressTitle(String progressTitle) {}
			public void updateDownloadProgressMessage(String message) {}
			public void updateDownloadProgress(int p) {
				progress.add(p);
			}
		};

		assertTrue(DownloadUtils.downloadAndExtractTarFile(context, url("lp_en-US_12.tar.gz"), "voca", "secret", listener));
		// The last progress value reported must be 100.
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		// the downloaded archive is removed once unpacked
		assertFalse(context.getDatabasePath("lp_en-US_12.tar.gz").exists());

		// The engine folder does not exist beforehand; the copy step must create it and place the
		// unpacked pack folder and loose files inside it.
		File engineFolder = new File(context.getFilesDir(), "acnlp");
		assertTrue(DownloadUtils.copyExtractedFileToFolder(context, engineFolder.getPath()));
		assertEquals("acoustic model 12 for en-US\n",
				new String(Files.readAllBytes(new File(engineFolder, "lp_en-US_12/model.txt").toPath()), StandardCharsets.UTF_8));
		// Builds the expected bytes of beep_ok.raw: 1024 bytes counting 0 to 255 four times over,
		// as the byte cast wraps.
		byte[] beep = new byte[1024];
		for (int i = 0; i < beep.length; i++)
			beep[i] = (byte) i;
		assertArrayEquals(beep, Files.readAllBytes(new File(engineFolder, "beep_ok.raw").toPath()));
		// moved, not copied
		assertFalse(new File(context.getDatabasePath("temp_download"), "beep_ok.raw").exists());
	}

	@Test
	public void refusesMissingOrWrongCredentialsAndMissingFiles() {
		// An empty password makes the call fail before any request is sent, so the server records
		// no header.
		assertFalse(DownloadUtils.downloadAndExtractTarFile(context, url("lp_en-US_12.tar.gz"), "voca", "", null));
		assertTrue("no request without credentials", authorizations.isEmpty());

		// The wrong password gets 401 and the missing he-IL pack gets 404. Both requests reach the
		// server, hence two headers, and neither leaves unpacked files behind.
		assertFalse(DownloadUtils.downloadAndExtractTarFile(context, url("lp_en-US_12.tar.gz"), "voca", "wrong", null));
		assertFalse(DownloadUtils.downloadAndExtractTarFile(context, url("lp_he-IL_1.tar.gz"), "voca", "secret", null));
		assertEquals(2, authorizations.size());
		assertFalse(new File(context.getDatabasePath("temp_download"), "beep_ok.raw").exists());
	}

	@Test
	public void refusesArchiveEntryOutsideTheTargetFolder() {
		// The archive holds an entry whose path leads out of the temp_tar folder. The call must
		// fail and write nothing next to that folder.
		assertFalse(DownloadUtils.downloadAndExtractTarFile(context, url("escape.tar.gz"), "voca", "secret", null));
		assertFalse(new File(context.getDatabasePath("temp_tar").getParentFile(), "escaped.txt").exists());
	}
}
