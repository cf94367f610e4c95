/*
 * One file is served from a local HttpServer, and DOWNURLFILE is checked in two cases. A path that
 * exists must land in the temp folder with exactly the served bytes; a missing path must end in
 * ONERROR, with the HTTP status as the error value. The download finishes apart from the frame
 * loop, so each test polls frames until the expected condition appears.
 */
package Extensions;

import static Extensions.CRunWebView2.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTest extends WebViewHost {
	private static final byte[] BODY = "served bytes".getBytes();
	private HttpServer server;
	private String base;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, and the base URL is then built from the port
		// the server actually got.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /file.txt has a handler, so a request for any other path gets HttpServer's default
		// 404 reply.
		server.createContext("/file.txt", exchange -> {
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	// Runs frames for up to ten seconds until the condition fires
	private boolean firesWithin(int condition) throws InterruptedException {
		List<Integer> fired = new ArrayList<>();
		// Up to 200 rounds of 50 ms gives about ten seconds. Conditions from every frame are
		// gathered, because a condition is reported only in the frame where it fires.
		for (int i = 0; i < 200 && !fired.contains(condition); i++) {
			Thread.sleep(50);
			fired.addAll(frame());
		}
		return fired.contains(condition);
	}

	@Test
	public void downloadWritesTheFileWithProgress() throws Exception {
		act(DOWNURLFILE, base + "/file.txt", folder.getRoot().getPath(), "got.txt");
		assertEquals(true, firesWithin(ONPROGRESS));
		assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), "got.txt").toPath()));
	}

	@Test
	public void missingFileGivesError404() throws Exception {
		act(DOWNURLFILE, base + "/missing.txt", folder.getRoot().getPath(), "none.txt");
		assertEquals(true, firesWithin(ONERROR));
		assertEquals(404, exp(GETERRORVAL).getInt());
	}
}
